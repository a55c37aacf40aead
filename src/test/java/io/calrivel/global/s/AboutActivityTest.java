package io.calrivel.global.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Calendar;

import io.calrivel.global.R;
import np.com.njs.autophotos.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Finds a link row by its view tag inside the about items holder; findViewWithTag returns null
     * when no child has the tag, so a renamed tag fails at the click as a NullPointerException.
     */
    private static View link(AboutActivity activity, String tag) {
        return ((LinearLayout) activity.findViewById(R.id.about_items_holder)).findViewWithTag(tag);
    }

    /** From the main menu: version, copyright with this year, store link, terms and privacy in the browser, licences in the app. */
    @Test
    public void aboutShowsVersionCopyrightAndLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_info);
        // The intent the menu click produced is the one that builds the about screen, so the
        // screen starts exactly as the app would start it.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("v1 (1.0)", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        String copyright = ((TextView) activity.findViewById(R.id.about_copyright)).getText().toString();
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        activity.findViewById(R.id.about_update).performClick();
        // The update button is expected to open the store page for this package through a market
        // URI.
        assertEquals(Uri.parse("market://details?id=io.calrivel.global"), shadowOf(activity).getNextStartedActivity().getData());

        link(activity, "tos").performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(activity.getString(R.string.terms_url), terms.getDataString());
        link(activity, "privacy").performClick();
        assertEquals(activity.getString(R.string.privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());

        link(activity, "licenses").performClick();
        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals(activity.getString(R.string.common_licenses), licences.getStringExtra(WebViewActivity.EXTRA_TITLE));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, licences).setup().get();
        assertEquals(activity.getString(R.string.common_licenses), web.getTitle().toString());
        // The web view is reached as the first child of the first child of the content frame, so a
        // change in the activity's view nesting breaks this chain of casts.
        WebView webView = (WebView) ((FrameLayout) ((FrameLayout) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(activity.getString(R.string.licenses_url), url);
        // the page it loads is one of the app's assets
        try (InputStream page = web.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The substring assumes the licences URL starts with the asset prefix;
            // AssetManager.open throws when the path is absent, so getting here already shows the
            // file exists.
            assertNotNull(page);
        }
    }
}
