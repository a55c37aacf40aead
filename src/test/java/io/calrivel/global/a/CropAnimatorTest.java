package io.calrivel.global.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.calrivel.sizechooser.SizeSelection;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropAnimatorTest {

    @Before
    public void setUp() throws Exception {
        io.calrivel.global.FlowPictures.ready();
        // The size chosen by an earlier test stays in these statics: start from none.
        for (java.lang.reflect.Field f : SizeSelection.class.getFields()) {
            Class<?> t = f.getType();
            f.set(null, t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : t == boolean.class ? (Object) false : null);
        }
    }

    @Test
    public void onboardingCropDemoFramesTheSampleFace() throws Exception {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.nextButton.performClick();
        assertFalse(activity.nextButton.isEnabled());
        // Next comes back when the frame snaps onto the face, 1.5 s into the demo.
        IdCropActivityTest.waitFor(() -> activity.nextButton.isEnabled());
        assertTrue(activity.cropImageView.overlays.size() == 1);
        // First preset: 600 x 600 at head ratio 0.62 around the sample face (top 78, height 200, centre x 180).
        IdCropActivityTest.assertRect(activity.cropImageView.overlays.get(0).getCropRect(), 19, 46, 323, 323);
    }
}
