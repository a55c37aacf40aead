/*
 * Drives the onboarding demo steps under Robolectric. It checks where the crop demo's frame lands
 * on the sample face. It checks that the combine step builds its tiles only on a later pass when
 * its grid has a height but no width. It also checks that Skip on the background step stops its
 * repeating animation. The main looper is advanced by hand with idleFor, so every timed step runs
 * only when a test moves the clock. openOn puts an activity on a chosen step by swapping container
 * visibility, and the first test borrows IdCropActivityTest's waitFor and assertRect.
 */
package io.calrivel.global.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import io.calrivel.global.R;

import io.calrivel.sizechooser.SizeSelection;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CropAnimatorTest {

    @Before
    public void setUp() throws Exception {
        io.calrivel.global.FlowPictures.ready();
        // The size chosen by an earlier test stays in these statics: start from none.
        for (java.lang.reflect.Field f : SizeSelection.class.getFields()) {
            Class<?> t = f.getType();
            // Static fields are set with a null receiver. Primitives get a boxed zero or false,
            // since Field.set rejects null for a primitive type, and every other type gets null.
            f.set(null, t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : t == boolean.class ? (Object) false : null);
        }
    }

    @Test
    public void onboardingCropDemoFramesTheSampleFace() throws Exception {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().visible().get();
        // One second of looper time lets the first step settle before Next is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.nextButton.performClick();
        // Pressing Next starts the crop demo and keeps the button off until the demo reaches its
        // end state.
        assertFalse(activity.nextButton.isEnabled());
        // Next comes back when the frame snaps onto the face, 1.5 s into the demo.
        IdCropActivityTest.waitFor(() -> activity.nextButton.isEnabled());
        assertTrue(activity.cropImageView.overlays.size() == 1);
        // First preset: 600 x 600 at head ratio 0.62 around the sample face (top 78, height 200, centre x 180).
        IdCropActivityTest.assertRect(activity.cropImageView.overlays.get(0).getCropRect(), 19, 46, 323, 323);
    }

    /** Opens the onboarding on the given step, as if Next had led there. */
    static OnboardingActivity openOn(ActivityController<OnboardingActivity> controller, int step) {
        OnboardingActivity activity = controller.setup().get();
        // Hiding the capture container and showing the chosen one is all that marks the current
        // step, so Next then acts from that step.
        activity.findViewById(R.id.demo_container_capture).setVisibility(View.GONE);
        activity.findViewById(step).setVisibility(View.VISIBLE);
        return activity;
    }

    @Test
    public void combineStepWithTheGridMeasuredInHeightOnlyBuildsItsTilesLater() {
        OnboardingActivity activity = openOn(Robolectric.buildActivity(OnboardingActivity.class), R.id.demo_container_removebg);
        // Width 0 with an exact height of 720: the grid has a height to size tiles from but no
        // width yet.
        activity.combineGrid.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        activity.nextButton.performClick();
        // Right after the click no tile exists; they are added only once the looper runs again.
        assertEquals(0, activity.combineGrid.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.combineGrid.getChildCount() > 0);
    }

    @Test
    public void skipOnTheBackgroundStepEndsItsLoop() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class);
        OnboardingActivity activity = openOn(controller, R.id.demo_container_crop);
        // Next from the crop step leads to the background step, whose loop Skip then ends.
        activity.nextButton.performClick();
        activity.findViewById(R.id.demo_skip).performClick();
        // The activity is torn down at once, while the loop's current cycle is still queued on the
        // looper.
        controller.pause().stop().destroy();
        // The cycle under way plays out; no new one starts after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View output = activity.findViewById(R.id.demo_removebg_output);
        // Clearing the background marks the point after which a new cycle would paint it again;
        // still null four seconds later means none began.
        output.setBackground(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(output.getBackground());
    }
}
