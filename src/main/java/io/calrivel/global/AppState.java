package io.calrivel.global;

import android.net.Uri;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.sizechooser.PhotoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-memory state shared by the screens of one session: the photo just made (set by the result
 * screen, shown by the main menu) and the list of saved photos.
 */
public class AppState {

    /**
     * The photo the last run of the flow saved, its size, and whether the menu has yet to show it.
     */
    public static Uri lastPhotoUri;
    public static boolean hasNewPhoto;
    public static PhotoSize lastPhotoSize;
    public static boolean promoActive;
    /**
     * Where the store was opened from, for the store's analytics.
     */
    public static String storeSource;

    private static AppState instance;

    /**
     * Saved photos in the photos and prints folders, newest first.
     */
    public List<File> recentPhotos;
    private long loadedAt;

    public static synchronized AppState getInstance() {
        if (instance == null) instance = new AppState();
        return instance;
    }

    /**
     * The list is reloaded when it was never loaded, when a new photo was saved, or after 30 s.
     */
    public boolean isStale() {
        return recentPhotos == null || hasNewPhoto
                || System.currentTimeMillis() - loadedAt > 30000;
    }

    public void reload() {
        List<File> photos = new ArrayList<>();
        for (File dir : new File[]{ImageUtils.getIdPhotosDir(), ImageUtils.getPrintsDir()}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (ImageUtils.isImageFile(f)) photos.add(f);
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        recentPhotos = photos;
        loadedAt = System.currentTimeMillis();
    }
}
