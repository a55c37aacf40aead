/*
 * Checks the app's entry points under Robolectric. The manifest routes launcher and share intents
 * to LauncherActivity, and App.onCreate sets up its services. The splash goes to the main menu, to
 * onboarding on a first start, or to the import with a shared image. Work is spread over loader
 * threads and timed posts, so waitFor runs the main looper's clock while polling for messages from
 * those threads, up to a 15 s wall-clock deadline. resolved builds explicit intents from the real
 * manifest, and setUp resets App.lastItemId so analytics checks start from a known value.
 */
package io.calrivel.global.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.ScreenScale;
import io.calrivel.global.activities.IdStraightenActivity;
import io.calrivel.global.utils.Prefs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import np.com.njs.autophotos.activities.ImportActivity;
import np.com.njs.autophotos.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The Robolectric application, cast to App to reach its setup and preferences.
     */
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        App.lastItemId = "none";
    }

    /** Runs the main looper, with its clock, until the condition holds (loader threads included). */
    private static void waitFor(BooleanSupplier condition) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15_000;
        // A first 50 ms idle runs whatever the start posted before the condition is tested.
        looper.idleFor(Duration.ofMillis(50));
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // poll waits up to 20 ms for messages posted from other threads; then 200 ms of looper
            // clock runs any delayed posts that came due.
            looper.poll(20);
            looper.idleFor(Duration.ofMillis(200));
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }

    private Intent resolved(Intent intent) {
        // Restricting the query to the app's own package keeps the match to its manifest. Exactly
        // one activity must answer, and its class name makes the intent explicit.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        return intent.setClassName(app, found.get(0).activityInfo.name);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void manifestLaunchesSplashInAppWithAllItsServices() throws Exception {
        Intent launch = resolved(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        Intent share = resolved(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        assertEquals(LauncherActivity.class.getName(), share.getComponent().getClassName());

        // App.onCreate ran in full: remote config defaults, screen scale, crash handler, analytics.
        Field initialized = AnalyticsLogger.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        app.onCreate();
        // The instance getter must return the application that ran onCreate.
        assertSame(app, App.getInstance());
        assertEquals("http://127.0.0.1:8089/", App.getBaseUrl());
        assertTrue(RemoteConfigValues.getPhotoSizes().startsWith("{\"categories\":"));
        // 360 comes from the w360dp qualifier in @Config.
        assertEquals(360, ScreenScale.dpWidth);
        // The default handler is a nested class of App, so its name starts with App$.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(App.class.getName() + "$"));
        AnalyticsLogger.logSourceItem("menu", "x");
        // While analytics is on, logSourceItem records the item id on App.
        assertEquals("x", App.lastItemId);
        // The user's opt-out in the settings stops it.
        app.getSharedPreferences("OUOIUFD", 0).edit().putBoolean("aslkdjf", false).commit();
        AnalyticsLogger.logSourceItem("menu", "y");
        // With the preference written false, the call leaves the id at x.
        assertEquals("x", App.lastItemId);
    }

    @Test
    public void laterStartGoesStraightToMainAfterTheMinimumTime() {
        // The onboarded flag is what sends a later start past the onboarding.
        Prefs.setFlag(app, Prefs.Flag.ONBOARDED);
        long start = System.currentTimeMillis();
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class,
                resolved(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        // Wall-clock time measured from before the build: the hand-off to the main menu takes at
        // least 800 ms.
        assertTrue(System.currentTimeMillis() - start >= 800);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The call-to-action holder is never shown on this path.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_cta_holder).getVisibility());
    }

    @Test
    public void onboardingEndsWithDoneAndACancelledOneClosesTheSplash() {
        // With no onboarded flag, the splash shows its call to action once loading ends.
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View holder = splash.findViewById(R.id.splash_cta_holder);
        waitFor(() -> holder.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.splash_cta).performClick();
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(OnboardingActivity.class.getName(), started.intent.getComponent().getClassName());
        // Cancelling the onboarding closes the splash and leaves the flag unset.
        shadowOf(splash).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertFalse(Prefs.hasFlag(app, Prefs.Flag.ONBOARDED));

        // The four steps: Next comes on once each step's animation has played; the last is Done.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, started.intent).setup().get();
        Button next = onboarding.findViewById(R.id.demo_next);
        int[] steps = {R.id.demo_container_crop, R.id.demo_container_removebg, R.id.demo_container_combine};
        // Each pass waits for Next to come on, clicks it and waits for the next container to show.
        for (int step : steps) {
            waitFor(next::isEnabled);
            next.performClick();
            waitFor(() -> onboarding.findViewById(step).getVisibility() == View.VISIBLE);
        }
        assertEquals(onboarding.getString(R.string.common_done), next.getText().toString());
        waitFor(next::isEnabled);
        next.performClick();
        // Done finishes the onboarding with RESULT_OK.
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
    }

    @Test
    public void sharedImageOpensMainThenTheImportWithIt() throws Exception {
        Prefs.setFlag(app, Prefs.Flag.ONBOARDED);
        File png = new File(app.getCacheDir(), "shared.png");
        // A 40 x 30 picture is written to the cache dir and shared by file Uri.
        io.calrivel.global.FlowPictures.write(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), png);
        Uri uri = Uri.fromFile(png);
        Intent send = resolved(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class, send).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        // Started last, so taken first: the import on top of the main menu.
        Intent toImport = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(ImportActivity.class.getName(), toImport.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, toImport.getAction());
        assertEquals("image/png", toImport.getType());
        assertEquals(uri, toImport.getParcelableExtra(Intent.EXTRA_STREAM));
        // The splash sets this boolean extra to true on the import intent.
        assertTrue(toImport.getBooleanExtra("flfllaf", false));

        // The import intent the splash built is handed to a real ImportActivity.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, toImport).setup().get();
        waitFor(() -> shadowOf(importer).peekNextStartedActivity() != null);
        Intent straighten = shadowOf(importer).getNextStartedActivity();
        assertEquals(IdStraightenActivity.class.getName(), straighten.getComponent().getClassName());
        // The straighten intent carries the copy as a file Uri; decoding it shows the copy kept
        // the 40 x 30 size.
        Bitmap copy = BitmapFactory.decodeFile(straighten.getData().getPath());
        assertEquals(40, copy.getWidth());
        assertEquals(30, copy.getHeight());
        assertTrue(importer.isFinishing());
    }
}
