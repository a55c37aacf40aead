/*
 * Builds a row of equally wide text tabs in code, one for each entry of TAB_TITLES, and keeps
 * exactly one of them highlighted. Selection flows both ways. A tap goes through selectTab, which
 * highlights the tab and moves the attached pager. A page change that the pager reports comes back
 * through markSelected alone, which never touches the pager. Tab i stands for pager page i. Until
 * attachViewPager runs, taps only move the highlight.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import io.calrivel.global.R;

/**
 * The bottom bar of the support screen: one tab per page (FAQ, help, contact). Tapping a tab
 * shows its page, and swiping the pager moves the selection.
 */
public class SupportNavigationView extends LinearLayout {

    private static final int[] TAB_TITLES = {R.string.support_tab_faq, R.string.support_tab_help, R.string.support_tab_contact};

    /**
     * Sized from TAB_TITLES, so a tab's index matches both its title and its page.
     */
    private final TextView[] tabs = new TextView[TAB_TITLES.length];
    private ViewPager pager;

    public SupportNavigationView(Context context) {
        super(context);
        init();
    }

    public SupportNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            // A final copy is made so that each click listener captures its own tab's index.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(TAB_TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Converts 14 dp to pixels for the screen density; at density 2.0 this gives 28 px on
            // each side.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            // A width of 0 with weight 1 splits the row's width equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabs[i] = tab;
        }
        // The first tab is highlighted until a pager is attached.
        markSelected(0);
    }

    public void attachViewPager(ViewPager viewPager) {
        this.pager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // The pager may already be on another page, so the highlight is brought in line with it.
        markSelected(viewPager.getCurrentItem());
    }

    public void selectTab(int index) {
        // Out-of-range indices are ignored, so nothing is highlighted and the pager does not move.
        if (index < 0 || index >= tabs.length) return;
        markSelected(index);
        // If the pager is already on this page, it is not moved. When it does move, its page
        // listener marks the same tab a second time, which changes nothing.
        if (pager != null && pager.getCurrentItem() != index) {
            pager.setCurrentItem(index);
        }
    }

    private void markSelected(int index) {
        // A page beyond the last tab leaves the previous highlight in place.
        if (index < 0 || index >= tabs.length) return;
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == index;
            tabs[i].setTextColor(ContextCompat.getColor(getContext(), on ? R.color.primary : R.color.lighter_text));
            tabs[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            tabs[i].setSelected(on);
        }
    }
}
