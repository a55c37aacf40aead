/*
 * Hosts a three-page support screen: a ViewPager with FAQ, help and form pages, kept in step with
 * a bottom navigation view. An optional int extra chooses the starting tab, and subclasses can
 * override createFormFragment to supply a different third page.
 */
package io.calrivel.global.support;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.calrivel.global.R;
import io.calrivel.global.a.BaseActivity;
import io.calrivel.global.views.SupportNavigationView;

public class SupportActivity extends BaseActivity {

    /**
     * Key of the int extra read in onCreate; 1 and 2 select those tabs, any other value leaves the
     * pager on its first page.
     */
    public static String EXTRA_PAGE = "exoieru";

    /**
     * The default third page is the form in feedback mode, without the rate title.
     */
    protected Fragment createFormFragment() {
        return SupportFormFragment.newInstance(SupportFormFragment.MODE_FEEDBACK, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ahf);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportPagerAdapter adapter = new SupportPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.support_viewpager);
        pager.setAdapter(adapter);
        SupportNavigationView navigation = findViewById(R.id.support_bottom_nav);

        navigation.attachViewPager(pager);

        // The extra is read only when present. For example, 2 selects the form tab, while 0, -1 or
        // 5 take the default branch and change nothing.
        if (getIntent().hasExtra(EXTRA_PAGE)) {
            int page = getIntent().getIntExtra(EXTRA_PAGE, 0);
            switch (page) {
                case 1:
                    navigation.selectTab(1); break;
                case 2:
                    navigation.selectTab(2); break;
                case 0:
                default: break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and still returns the superclass result.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class SupportPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Created once per adapter and returned on every request for position 0, while the help
         * and form pages are built anew on each getItem call.
         */
        Fragment faqFragment;

        SupportPagerAdapter(FragmentManager fm) {
            super(fm);
            faqFragment = FaqFragment.newInstance();
        }

        @Override
        public int getCount() {
            // Three pages, positions 0 to 2; getItem also sends any other position to the form.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return faqFragment;
                case 1: return HelpFragment.newInstance();
                case 2: default: return SupportActivity.this.createFormFragment();
            }
        }
    }

}
