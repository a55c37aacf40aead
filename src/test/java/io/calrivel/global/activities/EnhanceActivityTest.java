/*
 * Tests the enhance screen on a 600 x 600 cropped picture. Each adjustment button moves its seek
 * bar to a start value and tints the preview through a ColorMatrixColorFilter. Next writes the
 * enhanced file with those adjustments and opens the background check. setUp writes the cropped
 * work file that the screen loads, and open idles three seconds of looper time so loading
 * finishes. previewIsOriginal compares the preview's matrix with the identity to tell whether any
 * change is still applied.
 */
package io.calrivel.global.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import io.calrivel.global.App;
import io.calrivel.global.R;

import java.time.Duration;
import java.util.Arrays;

import np.com.njs.autophotos.activities.BackgroundRemovalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnhanceActivityTest {

    /** The cropped photo: 600 x 600 light grey with a face-like oval in the middle. */
    @Before
    public void setUp() throws Exception {
        io.calrivel.global.FlowPictures.ready();
        io.calrivel.global.FlowPictures.write(io.calrivel.global.FlowPictures.face(600, 600, 200, 140, 400, 420),
                App.AppFiles.croppedFile);
    }

    private static EnhanceActivity open() {
        // Built as IdEnhanceActivity and handled through its EnhanceActivity type.
        EnhanceActivity activity = Robolectric.buildActivity(IdEnhanceActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @Test
    public void brightnessThenDoneWritesBrighterPhotoAndOpensBackgroundCheck() {
        EnhanceActivity activity = open();
        activity.findViewById(R.id.enhance_button_brightness).performClick();
        SeekBar bar = activity.findViewById(R.id.enhance_seekbar_brightness);
        // Tapping brightness sets its bar to 110 at once.
        assertEquals(110, bar.getProgress());
        // 150 adds 50 to each channel: grey 204 becomes 254, and the face's (120, 60, 30) becomes
        // (170, 110, 80).
        bar.setProgress(150);
        activity.findViewById(R.id.common_button_next).performClick();
        // The looper is idled so anything Next posted runs before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.enhancedFile.getAbsolutePath());
        assertEquals(600, out.getWidth());
        assertEquals(Color.rgb(254, 254, 254), out.getPixel(10, 10));
        assertEquals(Color.rgb(170, 110, 80), out.getPixel(300, 280));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackgroundRemovalActivity.class.getName(), next.getComponent().getClassName());
    }

    private static boolean previewIsOriginal(EnhanceActivity activity) {
        // The preview's filter matrix equals a fresh identity matrix only when no adjustment is in
        // effect.
        ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ((ImageView) activity.findViewById(R.id.enhance_preview)).getColorFilter();
        ColorMatrix m = new ColorMatrix();
        filter.getColorMatrix(m);
        return Arrays.equals(new ColorMatrix().getArray(), m.getArray());
    }

    @Test
    public void resetAndBackUndoTheChanges() {
        EnhanceActivity activity = open();
        activity.findViewById(R.id.enhance_button_contrast).performClick();
        SeekBar contrast = activity.findViewById(R.id.enhance_seekbar_contrast);
        assertEquals(114, contrast.getProgress()); // (int) (1.15 x 100)
        assertFalse(previewIsOriginal(activity));
        // Reset puts contrast back to 100 and the preview filter back to identity.
        activity.findViewById(R.id.enhance_reset).performClick();
        assertEquals(100, contrast.getProgress());
        assertTrue(previewIsOriginal(activity));

        // The first Back with changes only undoes them; the next one drops the photo and leaves.
        activity.findViewById(R.id.enhance_button_brightness).performClick();
        assertFalse(previewIsOriginal(activity));
        // Brightness at its start value of 110 already counts as a change for Back.
        activity.onBackPressed();
        assertTrue(previewIsOriginal(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving removes the enhanced work file.
        assertFalse(App.AppFiles.enhancedFile.exists());
    }

    /**
     * Each channel may be off by 2 for rounding.
     */
    private static void assertColor(int r, int g, int b, int pixel) {
        assertEquals(r, Color.red(pixel), 2);
        assertEquals(g, Color.green(pixel), 2);
        assertEquals(b, Color.blue(pixel), 2);
    }

    @Test
    public void contrastThenSaturationMatricesAreAppliedInOrder() {
        EnhanceActivity activity = open();
        activity.findViewById(R.id.enhance_button_contrast).performClick();
        ((SeekBar) activity.findViewById(R.id.enhance_seekbar_contrast)).setProgress(150);
        activity.findViewById(R.id.enhance_button_saturation).performClick();
        ((SeekBar) activity.findViewById(R.id.enhance_seekbar_saturation)).setProgress(0);
        activity.findViewById(R.id.common_button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap out = BitmapFactory.decodeFile(App.AppFiles.enhancedFile.getAbsolutePath());
        // Contrast +50 %: 1.5 x c - 63.75, so 204 -> 242 and (120, 60, 30) -> (116, 26, 0);
        // saturation -100 % then gives each pixel its luminance (0.3086, 0.6094, 0.082).
        assertColor(242, 242, 242, out.getPixel(10, 10));
        // Grey stays 242 because the weights add up to 1. The face gives 0.3086 x 116 + 0.6094 x
        // 26 + 0.082 x 0 = 51.6, about 52.
        assertColor(52, 52, 52, out.getPixel(300, 280));
        // Without changes, Next opens the background check with the photo as it was cropped.
        EnhanceActivity plain = open();
        plain.findViewById(R.id.common_button_next).performClick();
        assertNotNull(shadowOf(plain).getNextStartedActivity());
        // With nothing changed, the enhanced file keeps the face colour (120, 60, 30).
        assertColor(120, 60, 30, BitmapFactory.decodeFile(App.AppFiles.enhancedFile.getAbsolutePath()).getPixel(300, 280));
    }
}
