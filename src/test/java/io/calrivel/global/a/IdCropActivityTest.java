package io.calrivel.global.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.activities.IdEnhanceActivity;
import io.calrivel.global.utils.BitmapCache;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.sizechooser.SizeSelection;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class IdCropActivityTest {

    static final int FACE = Color.rgb(120, 60, 30);

    /** The straightened photo: 600 x 800 light grey, a face-like oval right of centre (350..470, 200..360). */
    @Before
    public void setUp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.ensureFiles();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FaceWatchdog.clearPrefs(app);
        SizeSelection.photoName = null;
        SizeSelection.certificate = false;
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.LTGRAY);
        Paint p = new Paint();
        p.setColor(FACE);
        new Canvas(bmp).drawOval(350, 200, 470, 360, p);
        assertTrue(BitmapCache.save(bmp, App.AppFiles.straightenedFile.getAbsolutePath()));
    }

    /** Idles the main looper until the condition holds (the crop works on threads of its own). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static IdCropActivity open() throws InterruptedException {
        IdCropActivity activity = Robolectric.buildActivity(IdCropActivity.class).setup().visible().get();
        waitFor(() -> activity.detectedFace != null && activity.sourceBitmap != null);
        return activity;
    }

    @Test
    public void idPresetPlacesFrameOnFaceAndSavesSizedCrop() throws Exception {
        IdCropActivity activity = open();
        activity.findViewById(R.id.crop_button_id_2x2in).performClick();
        waitFor(() -> activity.cropOverlay != null && !activity.animLeft.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Face box raised by h/3.5, 1.35 times taller; crop side = 216 / 0.62, 10 % above the raised box.
        Rect r = activity.cropOverlay.getCropRect();
        assertEquals(236, r.left, 3);
        assertEquals(119, r.top, 3);
        assertEquals(348, r.width(), 3);
        assertEquals(348, r.height(), 3);

        activity.findViewById(R.id.common_button_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(157, next.requestCode);
        assertEquals(IdEnhanceActivity.class.getName(), next.intent.getComponent().getClassName());
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.croppedFile.getAbsolutePath());
        assertEquals(600, out.getWidth());
        assertEquals(600, out.getHeight());
        assertEquals(FACE, out.getPixel(300, 277));
        assertEquals(Color.LTGRAY, out.getPixel(20, 20));
        assertEquals(Color.LTGRAY, out.getPixel(300, 590));
    }
}
