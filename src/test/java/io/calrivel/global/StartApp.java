package io.calrivel.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.calrivel.stubserver.BackgroundRemovalServer;
import io.calrivel.stubserver.FeedbackServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Starts the app as Android does and walks a new user's first run: the manifest's LAUNCHER
 * activity, its call to action, the onboarding (skipped), and the main menu. Every screen reached
 * is printed with the texts its view tree shows. Not part of the normal test run; start it with
 * {@code mvn -o -B test -Pstart} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * START STUB SERVERS HERE: the stand-ins (stubs/) for the servers the app talks to are
     * started in this method, before the app's first screen, and stopped in {@link #stopStubServers()}.
     */
    private void startStubServers() throws Exception {
        feedback = new FeedbackServer();
        feedback.start(0);
        new BackgroundRemovalServer(10, 10).attach(feedback.httpServer());
        // The app's own base-URL setting points the REST clients at this machine.
        RuntimeEnvironment.getApplication().getSharedPreferences("base_url_prefs", 0).edit()
                .putString("base_url", feedback.baseUrl()).commit();
        System.out.println("STUB feedback and background removal at " + feedback.baseUrl());
    }

    @After
    public void stopStubServers() {
        if (feedback != null) feedback.stop();
    }

    private FeedbackServer feedback;

    @Test
    public void start() throws Exception {
        startStubServers();
        App app = (App) RuntimeEnvironment.getApplication();

        // The launcher's query: the app's MAIN/LAUNCHER activity, as the manifest declares it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals("one launcher activity", 1, found.size());
        launch.setClassName(app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        ActivityController<? extends Activity> splashController = open(launch);
        Activity splash = splashController.get();
        // The splash shows its call to action once its loader is done.
        View cta = splash.findViewById(R.id.splash_cta);
        View ctaHolder = splash.findViewById(R.id.splash_cta_holder);
        waitFor(() -> ctaHolder.getVisibility() == View.VISIBLE);
        print(splash);

        cta.performClick();
        ShadowActivity.IntentForResult onboardingIntent = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull("the call to action opens a screen", onboardingIntent);
        splashController.pause().stop();

        ActivityController<? extends Activity> onboardingController = open(onboardingIntent.intent);
        Activity onboarding = onboardingController.get();
        print(onboarding);
        onboarding.findViewById(R.id.demo_skip).performClick();
        ShadowActivity onboardingShadow = shadowOf(onboarding);
        onboardingController.pause();

        // The result goes back to the splash as Android delivers it: on restart, before resume.
        splashController.restart();
        shadowOf(splash).receiveResult(onboardingIntent.intent, onboardingShadow.getResultCode(),
                onboardingShadow.getResultIntent());
        splashController.resume();
        idle();
        onboardingController.stop().destroy();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opens the next screen", next);
        ActivityController<? extends Activity> mainController = open(next);
        splashController.pause().stop().destroy();
        print(mainController.get());
        assertFalse(mainController.get().isFinishing());
        mainController.pause().stop().destroy();
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, waking when a message arrives from another
     * thread (up to 10 s).
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            looper.poll(200);
            idle();
        }
        assertEquals("condition reached", true, condition.getAsBoolean());
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + activity.getClass().getName());
        for (String text : texts) System.out.println("    " + text);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
