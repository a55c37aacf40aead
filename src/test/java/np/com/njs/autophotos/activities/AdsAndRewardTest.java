/*
 * Checks how ads and the reward offer follow the paid state and remote config. That covers the
 * banner step, the backup ad in the main menu, users migrated without ads, and the what's-new demo
 * with its rewarded-video offer. remote() sets Firebase Remote Config defaults to stand in for
 * server values, and tearDown puts back the local_config defaults. PaidState.reset runs before and
 * after each test because IapC and Backup keep their state in static fields. idle() advances the
 * main looper clock so that delayed ad and backup work runs.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.calrivel.global.utils.AdPreferences;
import io.calrivel.global.utils.Prefs;
import io.calrivel.sizechooser.SnipPhotoSize;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.PaidState;
import np.com.njs.autophotos.big.Backup;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.i.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRewardTest {

    @Before
    public void setUp() throws Exception {
        PaidState.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the local_config defaults so values set by remote() do not leak into later
        // tests.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(io.calrivel.global.R.xml.local_config));
        PaidState.reset();
    }

    /** Remote config as the server would send it (the defaults are what the app reads offline). */
    private static void remote(String... keyValues) throws Exception {
        Map<String, Object> values = new HashMap<>();
        // Arguments come in key and value pairs, and an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(values));
    }

    private static void await(final Task<?> task) throws Exception {
        // Tasks.await may not be called on the main thread, so it runs on a helper thread that the
        // caller joins. A timeout or failure is ignored after 10 s.
        Thread waiter = new Thread(() -> {
            try {
                Tasks.await(task, 10, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        });
        waiter.start();
        waiter.join();
    }

    private static void idle(int seconds) {
        // Moves the looper clock forward, running every post whose delay falls inside that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bannerStepShowsTheBannerSlotOnlyToFreeUsers() {
        Uri photo = Uri.parse("file:///none.png");
        BannerAdActivity step = Robolectric.buildActivity(BannerAdActivity.class, new Intent().setData(photo)).setup().get();
        idle(1);
        FrameLayout slot = step.findViewById(R.id.ad_container);
        // A free user gets exactly one child in the slot, an AdView.
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof AdView);
        step.findViewById(R.id.banner_next).performClick();
        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // The next button passes the same photo Uri on to ResultActivity.
        assertEquals(photo, next.getData());

        // Paid: no banner, and the slot takes no room.
        PaidState.pay(Skus.AD_FREE);
        BannerAdActivity paid = Robolectric.buildActivity(BannerAdActivity.class, new Intent().setData(photo)).setup().get();
        FrameLayout none = paid.findViewById(R.id.ad_container);
        assertEquals(0, none.getChildCount());
        // When paid, the slot is empty and its height is 0.
        assertEquals(0, none.getLayoutParams().height);
    }

    @Test
    public void menuAdSlotFallsBackToTheBackupAdAndClosesWhenPaid() throws Exception {
        // The backup_ad_json value is used as it stands.
        remote("backup_ad_json", "{|status|:1,|title|:|House ad|,|text|:|Try it|,|url|:||}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds are enough for the banner to fail and for the backup to be shown.
        idle(3);
        // The banner loads nothing, so the backup ad from remote config shows.
        LinearLayout slot = main.findViewById(R.id.menu_backup_holder);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("House ad", ((TextView) slot.getChildAt(0).findViewById(R.id.backup_title)).getText().toString());
        PaidState.pay(Skus.AD_FREE);
        // Within 8 s of paying, the main screen removes the backup and hides the slot.
        idle(8);
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void migratedUsersWithoutAdsGetTheBackupAndNoBanners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // First run of a user who had the ad-free flag: ads stay off even if the flag goes later.
        Prefs.setFlag(context, Prefs.Flag.AD_FREE);
        // The first init records that ads are off while the AD_FREE flag is set.
        AdPreferences.init(context);
        Prefs.clear(context);
        AdPreferences.init(context);
        // After the flags are cleared, a second init still keeps ads off.
        assertFalse(AdPreferences.isEnabled(context));

        remote("backup_ad_json", "{|status|:9,|title|:|House ad|}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3);
        // On start the main screen switches to migration no-ads mode for this user.
        assertTrue(Backup.MIGRATION_NO_ADS_MODE);
        LinearLayout slot = main.findViewById(R.id.menu_backup_holder);
        assertEquals(1, slot.getChildCount());
        // The one child is the backup view, not a banner.
        assertFalse(slot.getChildAt(0) instanceof AdView);
        BannerAdActivity step = Robolectric.buildActivity(BannerAdActivity.class).setup().get();
        // The banner step shows nothing either.
        assertEquals(0, ((FrameLayout) step.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void whatsNewOffersTheDemoAndNoRewardWithoutAnAd() throws Exception {
        // crazy_oks is the remote flag that enables the demo offer.
        remote("crazy_oks", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
        main.findViewById(R.id.menu_subheader).performClick();
        AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.common_unlock_now), demo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(R.string.common_cancel), demo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        // No rewarded ad loaded: no offer follows, nothing opens, nothing is unlocked.
        assertSame(demo, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Neither a reward nor premium came from the click.
        assertFalse(IapC.rewardEarned || IapC.isPremium());

        // The offer is on (flag from remote config): the subheader and what's new lead to the
        // free sample flow, and back from the store the video is offered only if one loaded.
        PaidState.reset();
        // The pref key is set on the default shared preferences as it stands. With it set, a new
        // main screen starts with the reward offer active.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("F00B4R3RCF6", true).commit();
        MainActivity offer = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
        assertTrue(IapC.rewardOfferActive);
        assertEquals(offer.getString(R.string.bg_title), ((TextView) offer.findViewById(R.id.menu_subheader_text)).getText().toString());
        offer.findViewById(R.id.menu_subheader).performClick();
        IntentForResult sizes = shadowOf(offer).getNextStartedActivityForResult();
        assertEquals(SnipPhotoSize.class.getName(), sizes.intent.getComponent().getClassName());
        assertEquals(1238, sizes.requestCode);
        // The size chooser is started with the boolean extra asdfaoisd set to true, and with the
        // same request code the import button uses.
        assertTrue(sizes.intent.getBooleanExtra("asdfaoisd", false));
        // The latest dialog before the store visit, used below to show that no new dialog opens.
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        offer.pro(null);
        IntentForResult store = shadowOf(offer).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), store.intent.getComponent().getClassName());
        // A cancelled store visit with no loaded video offers nothing, so no new dialog appears.
        shadowOf(offer).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        idle(1);
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
