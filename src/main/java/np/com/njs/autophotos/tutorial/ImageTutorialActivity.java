/*
 * Shows a swipeable pager of tutorial images given in the launching intent, with tab dots and an
 * optional animated finger hint. The image list and start page come from intent extras.
 * TutorialFragment's adapter turns the list into pages. The finger is hidden for good once a page
 * after the first is selected.
 */
package np.com.njs.autophotos.tutorial;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import np.com.njs.autophotos.activities.R;

public class ImageTutorialActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Shared by setupFinger and the page listener, which hides it.
     */
    private ImageView finger;

    private void setupFinger() {
        finger = findViewById(R.id.tut_finger);
        //Finger is only animated when the launching intent asks for it.
        if (getIntent().hasExtra("zzzzzrtyu")) {
            finger.setVisibility(View.VISIBLE);
            finger.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tut_viewpager));
        }else {
            finger.clearAnimation();
            finger.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ati);
        setupFinger();

        //Get data from bundle
        ArrayList images;
        // Defaults to the first page.
        int startPage = getIntent().getIntExtra("zzzzzsw", 0);
        try{
            // A missing Bundle or a value that is not an ArrayList throws here, and the pager gets
            // an empty list. The start page is clamped to the last index, e.g. 3 images with start
            // page 5 gives 2.
            images = (ArrayList)getIntent().getExtras().get("zzzzzxcfghj");
            if(startPage > images.size()-1) startPage = images.size()-1;//If position is bigger than array, use last position!
        }catch(Exception e){
            images = new ArrayList<>();
        }
        TutorialFragment.TutorialPagerAdapter adapter = new TutorialFragment.TutorialPagerAdapter(getSupportFragmentManager(), images);

        //Setup Viewpager
        ViewPager pager = findViewById(R.id.image_tutorial_viewpager);
        TabLayout tabLayout = findViewById(R.id.image_tutorial_tab);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {//Hide finger on swipe
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Only leaving the first page hides the finger; going back to page 0 does not show
                // it again.
                if(position>0){
                    finger.setVisibility(View.GONE);
                    finger.clearAnimation();
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Jumps to the start page without the scroll animation.
        pager.setCurrentItem(startPage, false);
    }
}
