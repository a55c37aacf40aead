/*
 * Gives the Robolectric tests in this package a common starting state and sample images. reset
 * grants the storage permissions, clears two preference files, both photo folders and the shared
 * AppState photo lists and flags, and makes ShadowPausedAsyncTask run the background part of each
 * AsyncTask on the calling thread. After that, save and photo write solid-colour bitmaps with a
 * chosen DPI and modification time. Tests call reset first, in @Before, so the images they save
 * are the only files the activities find. idle drains the paused main looper so that queued UI
 * work runs before assertions.
 */
package np.com.njs.autophotos.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import io.calrivel.global.AppState;
import io.calrivel.global.utils.ImageUtils;

import java.io.File;

import np.com.njs.autophotos.PaidState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: clean photo folders, unpaid user, AsyncTasks run in place, saved photos with a DPI. */
public final class PhotoFiles {

    public static Context reset() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ctx.getSharedPreferences("a.saadpifafsd", Context.MODE_PRIVATE).edit().clear().commit();
        for (File dir : new File[] {ImageUtils.getIdPhotosDir(), ImageUtils.getPrintsDir()}) {
            File[] files = dir.listFiles();
            // listFiles returns null when the folder is missing or unreadable, so the loop is
            // skipped instead of throwing. Only plain files go, because File.delete fails on a
            // non-empty subfolder.
            if (files != null) for (File f : files) f.delete();
        }
        // AppState is a singleton with static fields that outlive a single test, so its lists and
        // the new-photo flag and URI are put back here by hand.
        AppState.getInstance().photos.clear();
        AppState.getInstance().selectedPhotos.clear();
        AppState.hasNewPhoto = false;
        AppState.lastPhotoUri = null;
        ctx.getSharedPreferences("OUOIUFD", Context.MODE_PRIVATE).edit().clear().commit();
        PaidState.reset();
        // From here on, every AsyncTask executes its work inline. Results posted to the main
        // looper still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return ctx;
    }

    public static File save(File dir, String name, int w, int h, int color, int dpi, long modified) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File file = new File(dir, name);
        ImageUtils.saveBitmap(RuntimeEnvironment.getApplication(), bmp, file.getAbsolutePath(), 100, 0, dpi);
        // Writing the file stamps it with the current time, so the timestamp is set afterwards.
        // Tests pass fixed values such as 1_000_000 ms for the first photo and 2_000_000 ms for a
        // second one.
        file.setLastModified(modified);
        return file;
    }

    public static File photo(String name, int dpi, long modified) throws Exception {
        // A 300 x 400 blue image in the ID photos folder. PreviewActivityTest expects these sizes
        // to show up as "300px" and "400px" in the info dialog.
        return save(ImageUtils.getIdPhotosDir(), name, 300, 400, Color.BLUE, dpi, modified);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoFiles() {}
}
