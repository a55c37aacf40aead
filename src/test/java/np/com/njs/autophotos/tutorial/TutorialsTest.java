/*
 * Robolectric tests drive three tutorial screens: the photo sample guide opened from the main
 * menu, the video tutorial and the image tutorial. Each test builds its activity from an intent
 * and runs the paused main looper for 100 ms through idle() so the pagers lay out their first
 * pages. It then reads views off ViewPager children and clicks buttons. Frame callbacks stay
 * paused for the whole of each test and are resumed after it.
 */
package np.com.njs.autophotos.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.ArrayList;

import np.com.njs.autophotos.activities.MainActivity;
import np.com.njs.autophotos.activities.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    // The guide's arrow and the swipe hint animate for ever: frames run only as the test moves the clock.
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resumeFrames() {
        // The paused flag is static in ShadowChoreographer, so it is reset here to keep it from
        // carrying into later tests in the same process.
        ShadowChoreographer.setPaused(false);
    }

    private static void idle() {
        // With the looper paused, this moves the main looper clock on by 100 ms and runs the tasks
        // that fall due by then, such as posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The photo guide from the main menu: 18 good and bad samples, Next goes round. */
    @Test
    public void sampleGuideFromTheMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_btn_guide).performClick();
        // The click only records the started intent, so the test builds the guide from that intent
        // itself and the guide gets the menu's extras.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(SampleTutorialActivity.class.getName(), guide.getComponent().getClassName());

        SampleTutorialActivity activity = Robolectric.buildActivity(SampleTutorialActivity.class, guide).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.image_sample_viewpager);
        assertEquals(18, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Child 0 is taken as page 0, the current item right after setup.
        TextView title = pager.getChildAt(0).findViewById(R.id.imgSampleTitle);
        assertEquals(activity.getString(R.string.sample_perfect), title.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.material_green), title.getCurrentTextColor());

        View next = activity.findViewById(R.id.nextSample);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // The first click took the pager to 1, and 17 more give 18, one past the last index 17, so
        // Next wraps round to 0.
        for (int i = 1; i < 18; i++) next.performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    /** Video tutorials open on the asked page and play its video; close leaves. */
    @Test
    public void videoTutorialPlaysTheChosenPage() {
        ArrayList<TutorialItem> items = new ArrayList<>();
        items.add(new TutorialItem(R.raw.tut_bg_manual, "manual"));
        items.add(new TutorialItem(R.raw.tut_bg_auto, "auto"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("tutorial_data", items).putExtra("default_page", 5);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem()); // page 5 of 2 is the last
        View page = null;
        // The page is found by its description, not by child index; if no child says auto, page
        // stays null and the lookup below throws NullPointerException.
        for (int i = 0; i < pager.getChildCount(); i++)
            if ("auto".contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.descriptionView)).getText()))
                page = pager.getChildAt(i);
        VideoView video = page.findViewById(R.id.videoView);
        // The video path is an android.resource URI ending in the raw resource id of the auto
        // item.
        assertEquals("android.resource://io.calrivel.global/" + R.raw.tut_bg_auto, shadowOf(video).getVideoPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());

        page.findViewById(R.id.closeButton).performClick();
        // isFinishing is true only once finish() has been called, so the close button ends the
        // activity.
        assertTrue(activity.isFinishing());
    }

    /** The image tutorial shows its pages; the swipe hint shows when asked and goes on the first swipe. */
    @Test
    public void imageTutorialHidesTheHintOnSwipe() {
        ArrayList<SampleItem> pages = new ArrayList<>();
        pages.add(new SampleItem(R.string.sample_perfect, R.string.sample_perfect_detail, R.drawable.sample_good_perfect,
                0xFFE8F5E9, 0xFF4CAF50, R.drawable.ic_checked));
        pages.add(new SampleItem(R.string.sample_title_child, R.string.sample_child_cover, R.drawable.sample_bad_childhead,
                0xFFFFEBEE, 0xFFF44336, R.drawable.ic_unchecked));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageTutorialActivity.class)
                .putExtra("zzzzzxcfghj", pages).putExtra("zzzzzsw", 0).putExtra("zzzzzrtyu", true);
        ImageTutorialActivity activity = Robolectric.buildActivity(ImageTutorialActivity.class, intent).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.image_tutorial_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.imgTutTitle);
        assertEquals(activity.getString(R.string.sample_perfect), title.getText().toString());
        // The fifth argument of the first SampleItem, 0xFF4CAF50, is the colour its title must
        // show.
        assertEquals(0xFF4CAF50, title.getCurrentTextColor());
        View finger = activity.findViewById(R.id.tut_finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        pager.setCurrentItem(1);
        // No idle runs in between, so the hint is hidden within the page change itself.
        assertEquals(View.GONE, finger.getVisibility());

        ImageTutorialActivity plain = Robolectric.buildActivity(ImageTutorialActivity.class,
                new Intent().putExtra("zzzzzxcfghj", pages)).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.tut_finger).getVisibility());
    }
}
