/*
 * Shows tutorial items from the launching intent in a portrait pager, and rebuilds the pager, tabs
 * and page listener on every resume. onCreate locks the orientation and sets the layout. onResume
 * reads the "tutorial_data" list and the "default_page" index, builds a VideoAdapter, binds tabs
 * when there is more than one item, and calls playItem on the adapter as each page is selected.
 */
package np.com.njs.autophotos.tutorial;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import np.com.njs.autophotos.res.R;

public class TutorialActivity extends AppCompatActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If locking the orientation fails, the exception is swallowed so the screen still opens.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            //ignoring this
        }

        setContentView(R.layout.atv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<TutorialItem> tutorials = new ArrayList<>();
        int defaultPage = getIntent().getIntExtra("default_page", 0);

        // When the list extra is missing or of another type, the exception skips the clamp,
        // leaving an empty list and the page index as requested.
        try {
            tutorials.addAll((ArrayList<TutorialItem>) getIntent().getExtras().get("tutorial_data"));

            // Clamps to the last index, e.g. three items with default_page 5 give page 2.
            if (defaultPage > tutorials.size() - 1)
                defaultPage = tutorials.size() - 1;

        } catch (Exception e) {
            //use default values
        }

        final VideoAdapter adapter = new VideoAdapter(getSupportFragmentManager(), tutorials, defaultPage);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The listener added on the last resume holds the old adapter.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        if (tutorials.size() == 1)
            tabLayout.setVisibility(View.GONE);
        else
            tabLayout.setupWithViewPager(viewPager);

        // Added before setCurrentItem, so a jump that selects another page also reaches playItem.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                adapter.playItem(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        viewPager.setCurrentItem(defaultPage, false);
    }
}
