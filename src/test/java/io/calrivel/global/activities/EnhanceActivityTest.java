package io.calrivel.global.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.SeekBar;

import io.calrivel.global.App;
import io.calrivel.global.R;

import java.io.FileOutputStream;
import java.time.Duration;

import np.com.njs.autophotos.activities.BackgroundRemovalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EnhanceActivityTest {

    static final int FACE = Color.rgb(120, 60, 30);

    /** The cropped photo: 600 x 600 light grey with a face-like oval in the middle. */
    @Before
    public void setUp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.ensureFiles();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap bmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.LTGRAY);
        Paint p = new Paint();
        p.setColor(FACE);
        new Canvas(bmp).drawOval(200, 140, 400, 420, p);
        FileOutputStream out = new FileOutputStream(App.AppFiles.croppedFile);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static EnhanceActivity open() {
        EnhanceActivity activity = Robolectric.buildActivity(IdEnhanceActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @Test
    public void brightnessThenDoneWritesBrighterPhotoAndOpensBackgroundCheck() {
        EnhanceActivity activity = open();
        activity.findViewById(R.id.enhance_button_brightness).performClick();
        SeekBar bar = activity.findViewById(R.id.enhance_seekbar_brightness);
        assertEquals(110, bar.getProgress());
        bar.setProgress(150);
        activity.findViewById(R.id.common_button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.enhancedFile.getAbsolutePath());
        assertEquals(600, out.getWidth());
        assertEquals(Color.rgb(254, 254, 254), out.getPixel(10, 10));
        assertEquals(Color.rgb(170, 110, 80), out.getPixel(300, 280));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackgroundRemovalActivity.class.getName(), next.getComponent().getClassName());
    }
}
