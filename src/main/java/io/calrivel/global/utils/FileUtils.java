package io.calrivel.global.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The private folder for the photo work files. It is kept apart from the cache folder, since
 * App.clearData empties both.
 */
public class FileUtils {

    public static File getWorkFolder(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "work");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        return dir;
    }

    /**
     * True when the work folder can be had, so the frame work may start.
     */
    public static boolean isSupported(Context context) {
        try {
            return getWorkFolder(context).isDirectory();
        } catch (IOException e) {
            return false;
        }
    }
}
