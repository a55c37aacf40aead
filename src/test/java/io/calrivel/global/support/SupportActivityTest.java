/*
 * Tests the help screen reached from the main menu: a ViewPager with three pages, a FAQ
 * RecyclerView whose rows open and close their answers, and a help page in a WebView. The pager
 * holds only the pages it has created as children, so page() searches them for a view id instead
 * of using a page index. The second test binds an opened row to another question, as recycling
 * does, and expects the answer to start closed.
 */
package io.calrivel.global.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import io.calrivel.global.R;
import np.com.njs.autophotos.activities.MainActivity;
import np.com.njs.autophotos.sf.HelpSupportActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    /**
     * Returns the view with the id from the first child page that holds it; throws when none does,
     * for example when the pager has not created that page yet.
     */
    private static View page(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(id) != null) return pager.getChildAt(i).findViewById(id);
        throw new AssertionError("page not shown");
    }

    /** Help from the main menu: the FAQ page lists the questions and opens and closes an answer; the help tab loads the help page. */
    @Test
    public void faqAndHelpPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_btn_help).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpSupportActivity.class.getName(), opened.getComponent().getClassName());
        HelpSupportActivity activity = Robolectric.buildActivity(HelpSupportActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.support_viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());

        RecyclerView faq = (RecyclerView) page(pager, R.id.support_faq_list);
        // Laid out 4000 pixels tall so all six FAQ rows exist as children, making getChildAt
        // indexes equal to adapter positions.
        faq.measure(0, 0);
        faq.layout(0, 0, 480, 4000);
        assertEquals(6, faq.getAdapter().getItemCount());
        View row = faq.getChildAt(3);
        TextView answer = row.findViewById(R.id.faq_answer);
        assertEquals(View.GONE, answer.getVisibility());
        // Clicking the same question toggles: the first click shows the answer, the second hides
        // it again.
        row.findViewById(R.id.faq_question).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(answer.getText().toString().contains(activity.getString(R.string.dev_email)));
        row.findViewById(R.id.faq_question).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        // the print answer names the saved print DPI
        assertTrue(((TextView) faq.getChildAt(1).findViewById(R.id.faq_answer)).getText().toString().contains("300 DPI"));

        ViewGroup tabs = activity.findViewById(R.id.support_bottom_nav);
        // Tab 1 of the bottom navigation moves the pager to page 1; idling lets that page be
        // created before page() looks for the web view.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        WebView help = (WebView) page(pager, R.id.support_help_webview);
        ShadowWebView web = shadowOf(help);
        assertEquals(activity.getString(R.string.help_url), web.getLastLoadedUrl());
        // The help page's client is expected to take this goto URL itself and start the app
        // details settings for the Play Store package instead of loading it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(help, "goto://external/app/googleplayinfo"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.android.vending", details.getDataString());
    }

    /** An opened answer does not carry over to the question its row is reused for. */
    @Test
    @SuppressWarnings("unchecked")
    public void aReusedFaqRowStartsClosed() {
        HelpSupportActivity activity = Robolectric.buildActivity(HelpSupportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView faq = (RecyclerView) page((ViewPager) activity.findViewById(R.id.support_viewpager), R.id.support_faq_list);
        faq.measure(0, 0);
        faq.layout(0, 0, 480, 4000);
        View row = faq.getChildAt(0);
        row.findViewById(R.id.faq_question).performClick();
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) faq.getAdapter()).bindViewHolder(faq.getChildViewHolder(row), 5);
        assertEquals(View.GONE, row.findViewById(R.id.faq_answer).getVisibility());
    }
}
