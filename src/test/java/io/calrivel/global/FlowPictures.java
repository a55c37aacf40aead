package io.calrivel.global;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: a ready app for the edit flow, light grey pictures with a face-like oval, PNG files. */
public final class FlowPictures {

    public static final int FACE = Color.rgb(120, 60, 30);

    /** Grants storage and camera, makes the app's files and runs AsyncTasks in place. */
    public static App ready() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.ensureFiles();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    /** A w x h light grey picture with a FACE oval in the given box. */
    public static Bitmap face(int w, int h, float left, float top, float right, float bottom) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.LTGRAY);
        Paint p = new Paint();
        p.setColor(FACE);
        new Canvas(bmp).drawOval(left, top, right, bottom, p);
        return bmp;
    }

    /** Writes the picture to the file as PNG. */
    public static void write(Bitmap bmp, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private FlowPictures() {}
}
