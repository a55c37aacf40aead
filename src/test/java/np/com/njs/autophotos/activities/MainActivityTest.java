/*
 * Robolectric tests of MainActivity check the photo badge, the menu items, the pro card and the
 * options menu. They also check that the state pollers stop once the activity is destroyed, and
 * how the back button behaves with and without saved photos. setUp resets paid state, grants
 * storage permission and clears AppState's new-photo flag and cached recent list, so each activity
 * counts the files on disk again. waitFor drives the main looper until a condition holds or a
 * wall-clock limit passes, for results that depend on background work.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import io.calrivel.global.App;
import io.calrivel.global.AppState;
import io.calrivel.global.utils.ImageUtils;

import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import np.com.njs.autophotos.PaidState;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        PaidState.reset();
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppState.hasNewPhoto = false;
        AppState.getInstance().recentPhotos = null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The cast is needed because poll is a ShadowPausedLooper method.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // The 15-second limit is real time, not looper time, because the wait covers background
        // threads.
        long deadline = System.currentTimeMillis() + 15_000;
        // One idle comes before the first check, so work that is already posted counts.
        looper.idleFor(Duration.ofMillis(50));
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // poll waits up to 50 ms for messages from other threads; idleFor then runs them and
            // moves the clock on 50 ms.
            looper.poll(50);
            looper.idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so a timeout fails here with a
        // message.
        assertTrue("condition reached", condition.getAsBoolean());
    }

    private static void writePhoto(File dir, String name) throws Exception {
        dir.mkdirs();
        // Noise, so the file is over the 1 KB an image needs to count.
        Bitmap noise = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise every run. The OR with 0xFF000000 keeps each pixel
        // fully opaque.
        Random random = new Random(1);
        for (int i = 0; i < 64 * 64; i++) noise.setPixel(i % 64, i / 64, 0xFF000000 | random.nextInt());
        io.calrivel.global.FlowPictures.write(noise, new File(dir, name));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsItsItemsBadgeProCardAndOptions() throws Exception {
        writePhoto(ImageUtils.getIdPhotosDir(), "ID_1.png");
        writePhoto(ImageUtils.getIdPhotosDir(), "ID_2.png");
        writePhoto(ImageUtils.getPrintsDir(), "Print_1.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.menu_btn_mine_badge);
        // Two ID photos and one print make the badge read "3".
        waitFor(() -> "3".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        for (int id : new int[]{R.id.menu_btn_import, R.id.menu_btn_mine, R.id.menu_btn_help, R.id.menu_btn_guide, R.id.menu_subheader}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertEquals(main.getString(R.string.online_whatsnew), text(main, R.id.menu_subheader_text));
        // The pro card fills in on the first poll, one second in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The pro title is the welcome_sale text formatted with 50.
        assertEquals(String.format(main.getString(R.string.welcome_sale), 50), text(main, R.id.menu_btn_pro_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_btn_pro_cta).getVisibility());
        Menu options = shadowOf(main).getOptionsMenu();
        assertEquals(7, options.size());
        assertEquals(main.getString(R.string.menu_about), options.findItem(R.id.menu_main_info).getTitle().toString());
    }

    /** Once the menu is destroyed its pollers stop and no longer touch its views. */
    @Test
    public void theStatePollersStopWhenTheMenuIsDestroyed() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller.pause().stop().destroy();
        // The icon is changed by hand after destroy. Twenty simulated seconds cover many poll
        // periods, so an unchanged value shows that no poller ran.
        controller.get().proIcon.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.INVISIBLE, controller.get().proIcon.getVisibility());
    }

    @Test
    public void backShowsTheExitPanelWithPhotosOrElseNeedsASecondPress() throws Exception {
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved photos, the first back press does not finish the activity; the second
        // does.
        plain.onBackPressed();
        assertFalse(plain.isFinishing());
        plain.onBackPressed();
        assertTrue(plain.isFinishing());

        writePhoto(ImageUtils.getIdPhotosDir(), "ID_1.png");
        // AppState is reloaded so the next activity sees the new photo.
        AppState.getInstance().reload();
        MainActivity withPhotos = Robolectric.buildActivity(MainActivity.class).setup().get();
        withPhotos.onBackPressed();
        // Half a second lets the exit panel show before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(withPhotos.isFinishing());
        assertEquals(View.VISIBLE, withPhotos.findViewById(R.id.exit_container).getVisibility());
        withPhotos.findViewById(R.id.exit_button_finish).performClick();
        assertTrue(withPhotos.isFinishing());
    }
}
