/*
 * Tests the straighten screen on a 400 x 300 picture. It covers quarter turns, a tilt set by
 * dragging the degree ruler, mirroring, reset and Back, and the straightened file that Next writes
 * before opening the crop screen. open sets the class and the picture Uri on the given intent, so
 * a test can add the adjust_angle and adjust_tilt hints first; it then idles one second of looper
 * time. Output pixels are checked where the face oval and the grey ground land after each edit.
 * Two more tests check that BitmapCache.load leaves a plain picture closed and that a reset with a
 * 45 degree hint returns.
 */
package io.calrivel.global.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.a.IdCropActivity;
import io.calrivel.global.utils.BitmapCache;
import io.calrivel.global.views.DegreeRulerView;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StraightenActivityTest {

    /**
     * Written fresh in setUp to the app cache dir and given to each activity as its data Uri.
     */
    private File photo;

    /** A 400 x 300 grey picture with a dark face-like oval left of centre (x 60..140, y 80..200). */
    @Before
    public void setUp() throws Exception {
        App app = io.calrivel.global.FlowPictures.ready();
        photo = new File(app.getCacheDir(), "face.png");
        io.calrivel.global.FlowPictures.write(io.calrivel.global.FlowPictures.face(400, 300, 60, 80, 140, 200), photo);
    }

    private StraightenActivity open(Intent intent) {
        // The intent is aimed at IdStraightenActivity, which the tests then handle through its
        // StraightenActivity type.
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
        // One tap turns the wrapper view by 90 degrees.
        assertEquals(90f, activity.findViewById(R.id.straighten_relativelayout_wrapper).getRotation(), 0f);
        activity.findViewById(R.id.common_button_next).performClick();
        idle(1);
        Bitmap out = BitmapCache.load(App.AppFiles.straightenedFile.getAbsolutePath());
        // A quarter turn swaps the sides, from 400 x 300 to 300 x 400.
        assertEquals(300, out.getWidth());
        assertEquals(400, out.getHeight());
        // The face (left of centre, upper middle) is now at the top after a clockwise quarter turn.
        assertEquals(Color.rgb(120, 60, 30), out.getPixel(160, 100) | 0xff000000);
        // (150, 300) comes from source (300, 149), right of the oval, so it is grey.
        assertEquals(Color.LTGRAY, out.getPixel(150, 300));
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IdCropActivity.class.getName(), next.getComponent().getClassName());
        // Without hints from the intent the automatic button stays off.
        assertFalse(activity.findViewById(R.id.straighten_button_automatic).isEnabled());
    }

    /** Drags the ruler by two thirds of its width to the left: +10 degrees. */
    private static void drag(DegreeRulerView ruler) {
        float w = ruler.getWidth();
        // Down near the right end, then move and up two thirds of the width further left, 10 ms
        // apart.
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.9f, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.9f - w * 2 / 3, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.9f - w * 2 / 3, 5, 0));
    }

    @Test
    public void tiltCoverScaleMirrorAndBack() {
        StraightenActivity activity = open(new Intent());
        DegreeRulerView ruler = activity.findViewById(R.id.straighten_degrees_slider);
        drag(ruler);
        assertEquals(10f, ruler.getDegrees(), 0.01f);
        // Cover scale for a 4:3 picture: cos(atan(4/3) - 10deg) / cos(atan(4/3)) = 1.216.
        float[] m = new float[9];
        ((ImageView) activity.findViewById(R.id.straighten_imageview_preview)).getImageMatrix().getValues(m);
        // The image matrix mixes scale and rotation; the length of (scale x, skew y) is the scale
        // whatever the angle. atan(4/3) = 53.13 degrees, and cos(43.13) / cos(53.13) = 0.730 / 0.6
        // = 1.216.
        assertEquals(1.216f, (float) Math.hypot(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y]), 0.01f);
        activity.findViewById(R.id.straighten_button_mirror).performClick();
        // Mirroring sets the preview holder's scale x to -1.
        assertEquals(-1f, activity.findViewById(R.id.straighten_relativelayout_previewholder).getScaleX(), 0f);

        // Back reverts the edits first, and only a second Back leaves.
        activity.onBackPressed();
        assertEquals(1f, activity.findViewById(R.id.straighten_relativelayout_previewholder).getScaleX(), 0f);
        assertEquals(0f, ruler.getDegrees(), 0f);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mirroredTiltIsSavedCoveringTheFrame() {
        StraightenActivity activity = open(new Intent());
        drag(activity.findViewById(R.id.straighten_degrees_slider));
        activity.findViewById(R.id.straighten_button_mirror).performClick();
        idle(1);
        activity.findViewById(R.id.common_button_next).performClick();
        idle(1);
        Bitmap out = BitmapCache.load(App.AppFiles.straightenedFile.getAbsolutePath());
        // A tilt without a quarter turn keeps the 400 x 300 size.
        assertEquals(400, out.getWidth());
        assertEquals(300, out.getHeight());
        // The face moved to the right half; the corners are still covered by the picture.
        assertEquals(Color.rgb(120, 60, 30), out.getPixel(320, 155) | 0xff000000);
        assertEquals(Color.LTGRAY, out.getPixel(100, 140) | 0xff000000);
        // Opaque corners show that the cover scale kept the tilted picture over the whole frame.
        assertEquals(0xff, Color.alpha(out.getPixel(0, 0)));
        assertEquals(0xff, Color.alpha(out.getPixel(399, 299)));
    }

    /** A plain picture is no cache: load decodes it and leaves no descriptor open on it. */
    @Test
    public void loadingAPlainPictureLeavesItClosed() throws Exception {
        // Loads first, then looks for any open descriptor still pointing at the file.
        assertEquals(400, BitmapCache.load(photo.getPath()).getWidth());
        Path real = photo.toPath().toRealPath();
        // /proc/self/fd lists this process's descriptors as symbolic links to what they hold open,
        // so the check needs a host with that directory.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between the listing and the read of its link, such as
                    // the one the listing itself holds; those are skipped.
                    assertFalse(real.equals(Files.readSymbolicLink(fd)));
                } catch (NoSuchFileException gone) {
                }
            }
        }
    }

    @Test
    public void automaticAdjustFollowsTheIntentHints() {
        StraightenActivity activity = open(new Intent().putExtra("adjust_angle", 180).putExtra("adjust_tilt", 5f));
        // With hints in the intent, the automatic button is on and the hinted angle and tilt are
        // applied at once.
        assertTrue(activity.findViewById(R.id.straighten_button_automatic).isEnabled());
        assertEquals(180f, activity.findViewById(R.id.straighten_relativelayout_wrapper).getRotation(), 0f);
        assertEquals(5f, ((DegreeRulerView) activity.findViewById(R.id.straighten_degrees_slider)).getDegrees(), 0.01f);
        // Reset keeps the hinted quarter turns but drops the tilt; the automatic button tilts again.
        activity.findViewById(R.id.straighten_reset).performClick();
        assertEquals(180f, activity.findViewById(R.id.straighten_relativelayout_wrapper).getRotation(), 0f);
        assertEquals(0f, ((DegreeRulerView) activity.findViewById(R.id.straighten_degrees_slider)).getDegrees(), 0f);
        activity.findViewById(R.id.straighten_button_automatic).performClick();
        idle(1);
        // The automatic button applies the hinted 5 degree tilt again.
        assertEquals(5f, ((DegreeRulerView) activity.findViewById(R.id.straighten_degrees_slider)).getDegrees(), 0.01f);
        activity.findViewById(R.id.common_button_next).performClick();
        idle(1);
        Bitmap out = BitmapCache.load(App.AppFiles.straightenedFile.getAbsolutePath());
        // Half a turn puts the face right of centre, below the middle.
        assertEquals(Color.rgb(120, 60, 30), out.getPixel(300, 160) | 0xff000000);
        assertEquals(Color.LTGRAY, out.getPixel(100, 140) | 0xff000000);
    }

    /** The reset holds the main thread while it turns: a guard stops the thread if it has not ended in 30 s. */
    @Test
    @SuppressWarnings("deprecation")
    public void resetWithAnAngleHintOffTheQuarterTurnsEnds() {
        // 45 is not a whole number of quarter turns.
        StraightenActivity activity = open(new Intent().putExtra("adjust_angle", 45));
        Thread main = Thread.currentThread();
        Thread guard = new Thread(() -> {
            try {
                // If the click has not returned after 30 s, the guard stops the test thread, so a
                // reset that never ends fails the test rather than leaving it stuck.
                Thread.sleep(30000);
                main.stop();
            } catch (InterruptedException ended) {
            }
        });
        guard.start();
        try {
            activity.findViewById(R.id.straighten_reset).performClick();
        } finally {
            // Interrupting ends the guard's sleep once the click returns, so the guard leaves the
            // thread alone.
            guard.interrupt();
        }
        // The reset must leave the wrapper at no turn, or at a whole number of full turns.
        assertEquals(0f, activity.findViewById(R.id.straighten_relativelayout_wrapper).getRotation() % 360, 0f);
    }
}
