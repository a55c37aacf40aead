/*
 * Robolectric tests cover how ImportActivity takes in a picture: from the gallery, from a share
 * intent and in sample mode. Each accepted picture is passed to IdStraightenActivity. A file that
 * is not a picture leaves the screen open, and taps are logged in the state report. setUp grants
 * storage and camera permission and makes AsyncTask work run inline, so background imports finish
 * before the looper is idled. tearDown undoes that override. facePicture makes a test image file:
 * a light background with a skin-toned oval and two dark eyes.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import io.calrivel.global.App;
import io.calrivel.global.activities.IdStraightenActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // AsyncTask bodies run on the calling thread at once instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The executor override is static, so it is reset after every test.
        ShadowPausedAsyncTask.reset();
    }

    /** A plain light background with a face-like oval and two eyes. */
    static File facePicture(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(225, 232, 240));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(198, 134, 66));
        // The oval covers 35–65% of the width and 25–70% of the height. For 400 x 500 that is x
        // 140–260, y 125–350.
        c.drawOval(w * 0.35f, h * 0.25f, w * 0.65f, h * 0.7f, p);
        p.setColor(Color.rgb(30, 30, 30));
        // The eyes sit at 44% and 56% of the width and 42% of the height, with a radius of 2% of
        // the width. For 400 x 500 that is centres (176, 210) and (224, 210), radius 8.
        c.drawCircle(w * 0.44f, h * 0.42f, w * 0.02f, p);
        c.drawCircle(w * 0.56f, h * 0.42f, w * 0.02f, p);
        File file = File.createTempFile("face", ".png");
        io.calrivel.global.FlowPictures.write(bmp, file);
        return file;
    }

    @Test
    public void galleryPickIsCopiedAndOpensStraighten() throws Exception {
        File picked = facePicture(400, 500);
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // Just setting up the import screen must already give App.AppFiles.sourceFile a value.
        assertNotNull(App.AppFiles.sourceFile);
        activity.findViewById(R.id.import_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery tap starts a chooser for a result, not the gallery directly.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The result comes back with a file Uri to the picture, as a picker would send it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IdStraightenActivity.class.getName(), next.getComponent().getClassName());
        File copy = new File(next.getData().getPath());
        // The straighten screen is given a copy with exactly the bytes of the picked file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));

        // The straighten step writes the first work file from that copy.
        Robolectric.buildActivity(IdStraightenActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After setup and an idle, the straighten screen has written a non-empty source file.
        assertTrue(App.AppFiles.sourceFile.length() > 0);
    }

    @Test
    public void reportsNameTheCameraAndGalleryTaps() {
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        activity.findViewById(R.id.import_camera).performClick();
        activity.findViewById(R.id.import_gallery).performClick();
        // Each set flag is a line of its own; the session log's lines name the taps after a date.
        java.util.List<String> lines = java.util.Arrays.asList(io.calrivel.global.utils.StateLogger.fullReport(activity).split("\n"));
        // The lines are passed as the failure message, so a failing run prints the whole report.
        assertTrue(lines.toString(), lines.contains("IMPORT_CAMERA") && lines.contains("IMPORT_GALLERY"));
    }

    @Test
    public void sharedImageAndSampleModeImportAtOnce() throws Exception {
        File shared = facePicture(300, 400);
        // A share carries the picture as EXTRA_STREAM. Importing starts without a tap, and the
        // import screen finishes.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ActivityController<ImportActivity> fromShare = Robolectric.buildActivity(ImportActivity.class, send).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(fromShare.get()).getNextStartedActivity();
        assertEquals(IdStraightenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(fromShare.get().isFinishing());

        // The boolean extra "alksdffff" set to true is what starts sample mode here.
        Intent sample = new Intent().putExtra("alksdffff", true);
        ImportActivity fromSample = Robolectric.buildActivity(ImportActivity.class, sample).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(fromSample).getNextStartedActivity();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the image bounds are decoded; a positive width shows the sample file is a readable
        // image.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(next.getData().getPath(), o);
        assertTrue(o.outWidth > 0);

        // A file that is no picture keeps the screen open for another choice.
        File text = File.createTempFile("note", ".txt");
        Files.write(text.toPath(), "not a photo".getBytes());
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        activity.findViewById(R.id.import_gallery).performClick();
        // The result is delivered against the chooser intent that the gallery tap started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // No next screen was started, and the gallery button is enabled for another choice.
        assertTrue(activity.findViewById(R.id.import_gallery).isEnabled());
    }
}
