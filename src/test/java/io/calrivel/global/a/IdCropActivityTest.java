/*
 * Runs the ID crop screen end to end on a 600 x 800 picture with a face-like oval. Presets and the
 * size chooser place a frame from the detected face, and Next writes the sized crop and opens the
 * enhance screen. setUp resets the static SizeSelection fields and the face watchdog prefs, then
 * writes the straightened work file the activity loads on start. Detection and loading run on
 * threads of their own, so waitFor, open and startCrop idle the main looper and sleep for real
 * until the state they need shows up. SlowFaceDetector holds detection on a latch to test a size
 * chosen before the face is known.
 */
package io.calrivel.global.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.activities.IdEnhanceActivity;
import io.calrivel.global.utils.BitmapCache;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.sizechooser.SizeSelection;
import io.calrivel.sizechooser.SnipPhotoSize;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class IdCropActivityTest {

    /**
     * Colour of the oval that FlowPictures.face draws, used to tell face pixels from the grey
     * ground.
     */
    static final int FACE = io.calrivel.global.FlowPictures.FACE;

    /** The straightened photo: 600 x 800 light grey, a face-like oval right of centre (350..470, 200..360). */
    @Before
    public void setUp() throws Exception {
        App app = io.calrivel.global.FlowPictures.ready();
        FaceWatchdog.clearPrefs(app);
        // The statics carry the previous test's choice. A ratio of 0.7 with zero margins is the
        // start state the traces below assume.
        SizeSelection.photoName = null;
        SizeSelection.certificate = false;
        SizeSelection.ratio = 0.7f;
        SizeSelection.marginX = 0;
        SizeSelection.marginY = 0;
        Bitmap bmp = io.calrivel.global.FlowPictures.face(600, 800, 350, 200, 470, 360);
        // The crop screen reads its picture from this path, so the save has to succeed before any
        // test opens the activity.
        assertTrue(BitmapCache.save(bmp, App.AppFiles.straightenedFile.getAbsolutePath()));
    }

    /** Idles the main looper until the condition holds (the crop works on threads of its own). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 5 ms of real sleep, so worker threads get
        // wall time to post their results. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static IdCropActivity open() throws InterruptedException {
        IdCropActivity activity = Robolectric.buildActivity(IdCropActivity.class).setup().visible().get();
        // Waits for both inputs that frame placement uses, the detected face and the decoded
        // source bitmap.
        waitFor(() -> activity.detectedFace != null && activity.sourceBitmap != null);
        return activity;
    }

    @Test
    public void idPresetPlacesFrameOnFaceAndSavesSizedCrop() throws Exception {
        IdCropActivity activity = open();
        activity.findViewById(R.id.crop_button_id_2x2in).performClick();
        // cropOverlay is set once a frame exists, but its position is final only after the left
        // animator stops; two more seconds flush what remains queued.
        waitFor(() -> activity.cropOverlay != null && !activity.animLeft.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Face box raised by h/3.5, 1.35 times taller; crop side = 216 / 0.62, 10 % above the raised box.
        Rect r = activity.cropOverlay.getCropRect();
        // With the oval's height of 160: raised top 200 - 160 / 3.5 = 154.3, box height 216, side
        // 216 / 0.62 = 348.4, left 410 - 174.2 = 235.8, top 154.3 - 34.8 = 119.5, all within 3 px.
        assertEquals(236, r.left, 3);
        assertEquals(119, r.top, 3);
        assertEquals(348, r.width(), 3);
        assertEquals(348, r.height(), 3);

        activity.findViewById(R.id.common_button_next).performClick();
        // The started intent is awaited before the file is read, since the save runs off the main
        // looper.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(157, next.requestCode);
        assertEquals(IdEnhanceActivity.class.getName(), next.intent.getComponent().getClassName());
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.croppedFile.getAbsolutePath());
        assertEquals(600, out.getWidth());
        assertEquals(600, out.getHeight());
        // The output is 600 / 348 = 1.72 times the frame. (300, 277) maps back to about (410, 280)
        // inside the oval, (20, 20) to (248, 131) above it, and (300, 590) to y 461 below it.
        assertEquals(FACE, out.getPixel(300, 277));
        assertEquals(Color.LTGRAY, out.getPixel(20, 20));
        assertEquals(Color.LTGRAY, out.getPixel(300, 590));
    }

    /**
     * Compares left, top, width and height, each with 3 px of slack for rounding in the placement.
     */
    static void assertRect(Rect r, int left, int top, int width, int height) {
        assertEquals(left, r.left, 3);
        assertEquals(top, r.top, 3);
        assertEquals(width, r.width(), 3);
        assertEquals(height, r.height(), 3);
    }

    /**
     * Runs the action that starts a crop, then waits as the preset test does for the frame to be
     * placed and its animation to end.
     */
    static void startCrop(IdCropActivity activity, Runnable action) throws InterruptedException {
        action.run();
        waitFor(() -> activity.cropOverlay != null && !activity.animLeft.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void sizeChooserRoundTripPlacesFrameByEyeAndChinLines() throws Exception {
        IdCropActivity activity = open();
        activity.findViewById(R.id.crop_button_standard).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(153, chooser.requestCode);
        assertEquals(SnipPhotoSize.class.getName(), chooser.intent.getComponent().getClassName());
        // The true default makes the assert fail if this boolean extra is absent; it must be
        // present and false.
        assertFalse(chooser.intent.getBooleanExtra("aklsjdf", true));
        assertNotNull(chooser.intent.getStringExtra("photo_sizes"));

        // What the chooser writes for a 35 x 45 mm size with eyes at 40 % and chin at 80 % of the height.
        SizeSelection.photoName = "Test 35x45";
        SizeSelection.scaledWidth = 350;
        SizeSelection.scaledHeight = 450;
        SizeSelection.photoWidth = 413;
        SizeSelection.photoHeight = 531;
        SizeSelection.marginX = 0.4f;
        SizeSelection.marginY = 0.8f;
        // Feeding the result back makes the activity read these statics, label the button with the
        // name and show an example dialog; the crop starts only when that dialog is dismissed.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("Test 35x45", ((Button) activity.findViewById(R.id.crop_button_standard)).getText().toString());
        Dialog example = ShadowDialog.getLatestDialog();
        assertTrue(example.isShowing());
        startCrop(activity, example::dismiss);
        // Eye row = raised face top + 0.4 x 216 = 240.7; chin = 370.3; 324 px per crop height.
        assertRect(activity.cropOverlay.getCropRect(), 284, 111, 252, 324);

        activity.findViewById(R.id.common_button_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.croppedFile.getAbsolutePath());
        // The file takes the chooser's pixel size, not the frame's 252 x 324.
        assertEquals(413, out.getWidth());
        assertEquals(531, out.getHeight());
    }

    @Test
    public void ratioCropIsClampedIntoThePictureAndKeepsItsPixelSize() throws Exception {
        IdCropActivity activity = open();
        Button ratio = activity.findViewById(R.id.crop_button_3x2);
        ratio.performClick();
        // Choosing a ratio first shows a warning dialog; its negative button is what goes on to
        // the crop here.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        startCrop(activity, () -> warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        // The ratio is stored in the same statics as a chosen size, as 3 by 2.
        assertEquals(3, SizeSelection.scaledWidth);
        assertEquals(2, SizeSelection.scaledHeight);
        assertEquals(activity.getString(R.string.crop_size_3x2), ratio.getText().toString());
        // 463 x 309 around the face would pass the right edge by 41: it shrinks to 422 x 281.
        Rect r = activity.cropOverlay.getCropRect();
        // With setUp's ratio 0.7 the height is 216 / 0.7 = 309 and the width 463. Centred on 410
        // its right edge would be 641, so 41 comes off the width: 422, height 422 / 1.5 = 281. The
        // frame then ends at the right edge 600 and keeps its top 154.3 - 30.9 = 123.
        assertRect(r, 179, 123, 421, 281);

        activity.findViewById(R.id.common_button_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.croppedFile.getAbsolutePath());
        // The saved file matches the frame in pixels.
        assertEquals(r.width(), out.getWidth());
        assertEquals(r.height(), out.getHeight());
    }

    @Test
    public void plainPictureGetsCentredFrame() throws Exception {
        // A uniform picture gives the detector no face.
        Bitmap plain = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.LTGRAY);
        BitmapCache.save(plain, App.AppFiles.straightenedFile.getAbsolutePath());
        IdCropActivity activity = Robolectric.buildActivity(IdCropActivity.class).setup().visible().get();
        waitFor(() -> activity.sourceBitmap != null);
        startCrop(activity, () -> activity.findViewById(R.id.crop_button_id_2x2in).performClick());
        assertEquals(null, activity.detectedFace);
        // 90 % of the short side, centred.
        assertRect(activity.cropOverlay.getCropRect(), 30, 130, 540, 540);
    }

    /** A detector slower than the picture copy, as on a phone: it answers once the test lets it. */
    @Implements(FaceDetector.class)
    public static class SlowFaceDetector {
        /**
         * Set by the test before the activity starts; detect blocks on it for up to 10 s.
         */
        static CountDownLatch answer;
        @RealObject FaceDetector real;

        /**
         * Waits on the latch, then calls FaceDetector's real detect through the reflector, so the
         * face found is the one the plain detector gives.
         */
        @Implementation
        protected SparseArray<Face> detect(Frame frame) {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return reflector(Detect.class, real).detect(frame);
        }

        @ForType(FaceDetector.class)
        interface Detect {
            @Direct
            SparseArray<Face> detect(Frame frame);
        }
    }

    @Test
    @Config(shadows = SlowFaceDetector.class, instrumentedPackages = "com.google.android.gms.vision")
    public void sizeChosenBeforeImportWaitsForSlowDetectionAndFramesTheFace() throws Exception {
        // A fresh latch for each run holds detection until the countDown below.
        SlowFaceDetector.answer = new CountDownLatch(1);
        // The 2 x 2 in size chosen from the main menu before the import: the crop starts right after the copy.
        SizeSelection.photoName = "2x2";
        // 1 by 1 at ratio 0.62 matches the ID preset, so the expected frame is the same 236, 119,
        // 348, 348 as in the first test.
        SizeSelection.scaledWidth = 1;
        SizeSelection.scaledHeight = 1;
        SizeSelection.ratio = 0.62f;
        IdCropActivity activity = Robolectric.buildActivity(IdCropActivity.class).setup().visible().get();
        // Gives the crop time to place a frame while the detector has not answered yet.
        for (int i = 0; i < 100 && activity.cropOverlay == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Only now may detection return; the frame placed meanwhile must then be moved onto the
        // face.
        SlowFaceDetector.answer.countDown();
        // An empty action: startCrop only waits for the placement that follows the detection.
        startCrop(activity, () -> { });
        assertRect(activity.cropOverlay.getCropRect(), 236, 119, 348, 348);
    }

    @Test
    public void saveWithRecycledSourceAndUnreadableWorkFileShowsTheErrorOnce() throws Exception {
        IdCropActivity activity = open();
        startCrop(activity, () -> activity.findViewById(R.id.crop_button_id_2x2in).performClick());
        // The source bitmap is recycled and the work file path set to null before saving. The path
        // is restored in finally because it is a static that later tests use.
        activity.sourceBitmap.recycle();
        java.io.File cropped = App.AppFiles.croppedFile;
        App.AppFiles.croppedFile = null;
        try {
            activity.onSaveClicked(null);
        } finally {
            App.AppFiles.croppedFile = cropped;
        }
        // The latest dialog is the error that the failed save shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tutorialWithoutTitleShowsItsCaption() throws Exception {
        IdCropActivity activity = open();
        // Title 0 stands for no title; the caption string must still reach the caption view.
        activity.showTutorial(activity, 0, R.string.tut_crop_fit, R.raw.tut_crop);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertEquals(activity.getString(R.string.tut_crop_fit),
                ((android.widget.TextView) tutorial.findViewById(R.id.tut_video_caption)).getText().toString());
    }

    @Test
    public void backStepsOutAndAppFinishIsPassedOn() throws Exception {
        IdCropActivity activity = open();
        startCrop(activity, () -> activity.findViewById(R.id.crop_button_id_2x2in).performClick());
        // The first Back returns to the size choice, the second leaves and drops the work file.
        activity.onBackPressed();
        // After the first Back the size button shows the default label again.
        assertEquals(activity.getString(R.string.size_country),
                ((Button) activity.findViewById(R.id.crop_button_standard)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second Back also deletes the cropped work file.
        assertFalse(App.AppFiles.croppedFile.exists());

        IdCropActivity second = open();
        // Next with no preset chosen still starts the enhance screen.
        second.findViewById(R.id.common_button_next).performClick();
        waitFor(() -> shadowOf(second).peekNextStartedActivityForResult() != null);
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent("app-finish"));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertEquals("app-finish", shadowOf(second).getResultIntent().getAction());
    }
}
