/*
 * Tests the help, feedback and rating screens against a local FeedbackServer. Before each test the
 * cached Retrofit instance in FeedbackApi is cleared and a new server is started, and after each
 * test the server is stopped. The send tests then save the server's address on the base-URL screen
 * and open the contact page of HelpSupportActivity. They fill the form, submit, poll the main
 * looper until the result dialog shows, and inspect the JSON the server received. Other tests
 * check FeedbackFragment.errorMessage on built Retrofit error responses, and check that the rating
 * screen shows a different group for each face.
 */
package np.com.njs.autophotos.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.calrivel.global.R;
import io.calrivel.global.support.SupportActivity;
import io.calrivel.global.utils.BaseURLActivity;
import io.calrivel.stubserver.FeedbackServer;
import np.com.njs.autophotos.activities.MainActivity;
import np.com.njs.autophotos.sf.r.api.FeedbackApi;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    /**
     * A fresh server for each test, created in setUp and stopped in tearDown.
     */
    private FeedbackServer server;

    @Before
    public void setUp() throws Exception {
        // The feedback client keeps its Retrofit (and so its base URL) for the process.
        java.lang.reflect.Field f = FeedbackApi.class.getDeclaredField("retrofit");
        f.setAccessible(true);
        // Clearing the static field makes the next feedback call build a new Retrofit instance
        // from the base URL saved by this test. Without this, it would keep the URL of an earlier
        // test's server.
        f.set(null, null);
        server = new FeedbackServer();
        // Port 0 leaves the choice of port to the server, so tests read the address through
        // server.baseUrl().
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves the server's URL on the base-URL screen, as a developer points the app at this machine. */
    private void pointAppAtServer() {
        BaseURLActivity screen = Robolectric.buildActivity(BaseURLActivity.class).setup().get();
        // The base-URL screen builds its layout in code, and these child indexes depend on it:
        // child 0 is the URL field and child 3 is the save button.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(server.baseUrl());
        layout.getChildAt(3).performClick(); // SAVE
        assertEquals("Base Url saved.", ShadowToast.getTextOfLatestToast());
        // Confirms the save took effect before any feedback call reads the base URL.
        assertEquals(server.baseUrl(), BaseURLActivity.getBaseUrl(screen));
    }

    private HelpSupportActivity openContactForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpSupportActivity.class)
                .putExtra(SupportActivity.EXTRA_PAGE, 2);
        return openContactForm(intent);
    }

    private HelpSupportActivity openContactForm(Intent intent) {
        HelpSupportActivity activity = Robolectric.buildActivity(HelpSupportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the page extra, the form is reached by tapping the third item of the bottom
        // navigation. The assert below checks that either route ends on page 2.
        if (!intent.hasExtra(SupportActivity.EXTRA_PAGE)) {
            ((android.view.ViewGroup) activity.findViewById(R.id.support_bottom_nav)).getChildAt(2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.support_viewpager)).getCurrentItem());
        return activity;
    }

    private static void fill(View form, String email, String text) {
        ((EditText) form.findViewById(R.id.support_input_email)).setText(email);
        ((EditText) form.findViewById(R.id.support_input_feedback)).setText(text);
    }

    private static View form(HelpSupportActivity activity) {
        ViewPager pager = activity.findViewById(R.id.support_viewpager);
        // Searches the pager's existing child views for the one holding the feedback field, rather
        // than trusting a child index to match the page number.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.support_input_feedback) != null) return page;
        }
        throw new AssertionError("no form page");
    }

    /** Waits for the server's answer, which Retrofit hands to the main thread. */
    private static void awaitAnswer(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 3000 times with a 10 ms sleep, about 30 seconds in all. Each pass idles the
        // main looper so that the posted Retrofit callback can run. On timeout it returns quietly,
        // and the asserts that follow report the failure.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void feedbackFromTheContactFormReachesTheServer() throws Exception {
        pointAppAtServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_btn_help).performClick();
        HelpSupportActivity activity = openContactForm(shadowOf(main).getNextStartedActivity());
        View form = form(activity);
        fill(form, "me@example.org", "  The crop is great  ");
        form.findViewById(R.id.support_button_feedback).performClick();

        awaitAnswer(() -> ShadowAlertDialogLatest() != null);
        assertEquals(1, server.received().size());
        JsonObject sent = server.received().get(0);
        assertEquals("me@example.org", sent.get("email").getAsString());
        assertTrue(sent.get("feedback").getAsString().startsWith("The crop is great\n"));
        // The sent feedback carries appended details, which include an "Orders:" section.
        assertTrue(sent.get("feedback").getAsString().contains("Orders:"));
        assertTrue(sent.get("appInfo").getAsString().contains("[io.calrivel.global]"));
        assertFalse(sent.get("recaptchaToken").getAsString().isEmpty());
        // A successful send sets the rate prompt's dont_show_again flag in apprate_prefs.
        assertTrue(activity.getSharedPreferences("apprate_prefs", 0).getBoolean("dont_show_again", false));

        AlertDialog dialog = ShadowAlertDialogLatest();
        assertEquals(activity.getString(R.string.support_feedback_success),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK on the success dialog finishes the help activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The form's checks: a bad address or blank text stops the send with an error on the field. */
    @Test
    public void formRejectsBadEmailAndBlankFeedback() throws Exception {
        pointAppAtServer();
        HelpSupportActivity activity = openContactForm();
        View form = form(activity);
        EditText email = form.findViewById(R.id.support_input_email);
        EditText text = form.findViewById(R.id.support_input_feedback);

        // "me@" fails the address check, and the error is set on the email field.
        fill(form, "me@", "hello");
        form.findViewById(R.id.support_button_feedback).performClick();
        assertEquals(activity.getString(R.string.email_address), email.getError().toString());

        // Feedback made only of spaces counts as blank and sets its error on the text field.
        fill(form, "", "   ");
        form.findViewById(R.id.support_button_feedback).performClick();
        assertEquals(activity.getString(R.string.rate_hint_suggest), text.getError().toString());

        // An empty address is allowed.
        fill(form, "", "no address");
        form.findViewById(R.id.support_button_feedback).performClick();
        // Waits for both the stored request and the dialog, since either can come first.
        awaitAnswer(() -> server.received().size() == 1 && ShadowAlertDialogLatest() != null);
        assertEquals("", server.received().get(0).get("email").getAsString());
    }

    /** A refused send: the server's message is what the app shows, and the feedback goes to email instead. */
    @Test
    public void refusedFeedbackShowsTheServersMessage() throws Exception {
        Response<Object> refused = Response.error(422, ResponseBody.create(MediaType.get("application/json"),
                "{\"message\":\"The feedback is empty.\"}"));
        // A JSON body with a "message" field gives that message as it stands.
        assertEquals("The feedback is empty.", FeedbackFragment.errorMessage(refused));
        Response<Object> bare = Response.error(500, ResponseBody.create(MediaType.get("text/plain"), "{}"));
        // With no "message" field, the result falls back to "Error <code>: <status message>".
        // Retrofit's Response.error sets the status message to "Response.error()", so this gives
        // "Error 500: Response.error()".
        assertEquals("Error 500: Response.error()", FeedbackFragment.errorMessage(bare));
        Response<Object> notJson = Response.error(502, ResponseBody.create(MediaType.get("text/html"), "<html>"));
        // A body that is not JSON also takes the fallback, so only the prefix is checked.
        assertTrue(FeedbackFragment.errorMessage(notJson).startsWith("Error 502: "));
    }

    /** The rating screen opens on the faces; the sad face leads to the problem form, the others to rating. */
    @Test
    public void ratingScreenLeadsByFace() {
        // a rating push opens the main menu with the rating extra, which opens the rating screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("asidfi9sd9f", true)).setup().get();
        // The extra asidfi9sd9f makes MainActivity start RatingActivity right away.
        Intent rating = shadowOf(main).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class, rating).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.support_group_stars).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.support_group_email).getVisibility());

        ((Button) activity.findViewById(R.id.emoji_happy)).performClick();
        // The happy face swaps the stars group for the rate group.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.support_group_rate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.support_group_stars).getVisibility());

        activity.findViewById(R.id.emoji_sad).performClick();
        // The sad face swaps the rate group for the email group.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.support_group_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.support_group_rate).getVisibility());

        activity.findViewById(R.id.support_button_email).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        // The email button sends the feedback through a chooser intent, not through the server.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    private static AlertDialog ShadowAlertDialogLatest() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns the latest dialog only when it is an androidx AlertDialog that is showing, and
        // null otherwise, so that polling waits for the result dialog itself.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }
}
