package io.calrivel.global.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.a.IdCropActivity;
import io.calrivel.global.utils.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StraightenActivityTest {

    private File photo;

    /** A 400 x 300 grey picture with a dark face-like oval left of centre (x 60..140, y 80..200). */
    @Before
    public void setUp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.ensureFiles();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.LTGRAY);
        Paint p = new Paint();
        p.setColor(Color.rgb(120, 60, 30));
        new Canvas(bmp).drawOval(60, 80, 140, 200, p);
        photo = new File(app.getCacheDir(), "face.png");
        FileOutputStream out = new FileOutputStream(photo);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private StraightenActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), IdStraightenActivity.class);
        intent.setData(Uri.fromFile(photo));
        StraightenActivity activity = Robolectric.buildActivity(IdStraightenActivity.class, intent).setup().visible().get();
        idle(1);
        return activity;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void rotateThenNextWritesTurnedFileAndOpensCrop() {
        StraightenActivity activity = open(new Intent());
        activity.findViewById(R.id.straighten_button_rotate).performClick();
        idle(1);
        assertEquals(90f, activity.findViewById(R.id.straighten_relativelayout_wrapper).getRotation(), 0f);
        activity.findViewById(R.id.common_button_next).performClick();
        idle(1);
        Bitmap out = BitmapCache.load(App.AppFiles.straightenedFile.getAbsolutePath());
        assertEquals(300, out.getWidth());
        assertEquals(400, out.getHeight());
        // The face (left of centre, upper middle) is now at the top after a clockwise quarter turn.
        assertEquals(Color.rgb(120, 60, 30), out.getPixel(160, 100) | 0xff000000);
        assertEquals(Color.LTGRAY, out.getPixel(150, 300));
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IdCropActivity.class.getName(), next.getComponent().getClassName());
    }
}
