/*
 * Camera tips screen. A pager of sample photos comes from intent extras, with a Next button that
 * cycles through the pages. Three guide texts are rendered from HTML strings, and a looping
 * animation plays: the subject zooms out, then in, then the capture button appears, pops and
 * flashes. Each animation's end listener or a delayed Handler post starts the next step, so the
 * loop runs on the main thread.
 */
package np.com.njs.autophotos.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.calrivel.global.utils.AnimationHelper;

import java.util.ArrayList;

import np.com.njs.autophotos.activities.R;

public class SampleTutorialActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Filled from the intent in onCreate and passed to the pager adapter.
     */
    ArrayList<SampleItem> samples;
    private Button nextButton;
    /**
     * Shown and hidden by the animation chain after each zoom-in.
     */
    ImageView captureButton;


    /**
     * Html.fromHtml turns the markup in these strings into styled text.
     */
    private void setupGuideText(){
        TextView framingText = findViewById(R.id.guide_framing_text);
        TextView wallText = findViewById(R.id.guide_wall_text);
        TextView lightingText = findViewById(R.id.guide_lighting_text);

        framingText.setText(Html.fromHtml(getString(R.string.guide_framing)));
        wallText.setText(Html.fromHtml(getString(R.string.guide_wall)));
        lightingText.setText(Html.fromHtml(getString(R.string.guide_lighting)));
    }

    public void nextSample(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ats);
        setTitle(R.string.tut_camera_title);
        //Show actionbar back button
        try {
            // With no action bar, getSupportActionBar returns null and the exception is swallowed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }catch(Exception e){}
        // Defaults to the first page.
        int startPage = getIntent().getIntExtra("zzzzzxcdfg", 0);
        try{
            // A missing Bundle or a wrong type throws here and leaves an empty list. The start
            // page is clamped to the last index, e.g. 4 samples with start page 9 gives 3.
            samples = (ArrayList<SampleItem>)getIntent().getExtras().get("zzzzxcv");
            if(startPage > samples.size()-1) startPage = samples.size()-1;//If position is bigger than array, use last position!
        }catch(Exception e){
            samples = new ArrayList<>();
        }

        SampleFragment.SampleAdapter adapter = new SampleFragment.SampleAdapter(getSupportFragmentManager(), samples);

        //Setup Viewpager
        final ViewPager pager = findViewById(R.id.image_sample_viewpager);
        TabLayout tabLayout = findViewById(R.id.image_sample_tab);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Jumps to the start page without the scroll animation.
        pager.setCurrentItem(startPage, false);

        captureButton = findViewById(R.id.image_sample_capture_btn);
        nextButton = findViewById(R.id.nextSample);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps to the first page: on the last of 4 pages (index 3), next is 4, which
                // equals the count, so it becomes 0.
                int next = pager.getCurrentItem() + 1;
                if (next == adapter.getCount()) next = 0;
                pager.setCurrentItem(next);
            }
        });
        setupGuideText();


        // The arrow swings on its own, apart from the subject loop.
        findViewById(R.id.animated_down_arrow)
                .startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_up_down_pendulum));

        //Animate body - zoom out & in
        final View subject = findViewById(R.id.image_sample_subject);
        final Animation simpleAnimOut = AnimationUtils.loadAnimation(this, R.anim.anim_subject_zoom_out);
        // Both zoom animations decelerate, replacing any interpolator set in their XML.
        simpleAnimOut.setInterpolator(new DecelerateInterpolator());
        final Animation simpleAnimIn = AnimationUtils.loadAnimation(this, R.anim.anim_subject_zoom_in);
        simpleAnimIn.setInterpolator(new DecelerateInterpolator());
        simpleAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Zoom-out ending starts zoom-in, the second step of the loop.
                subject.startAnimation(simpleAnimIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        simpleAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After zoom-in ends, the button fades in over 200 ms.
                captureButton.setVisibility(View.VISIBLE);
                captureButton.startAnimation(AnimationHelper.fadeIn(200L));
                // 400 ms later the button pops and the subject flashes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_button_pop));
                        subject.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_subject_flash));
                    }
                }, 400);
                // 3000 ms later the button fades in again and the subject restarts. A View holds
                // one Animation at a time, so the 1000 ms fade-in replaces the zoom-out started
                // just before it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureButton.startAnimation(AnimationHelper.fadeIn(900L));
                        subject.startAnimation(simpleAnimOut);
                        subject.startAnimation(AnimationHelper.fadeIn(1000L));
                        // 800 ms after that the button hides and zoom-out starts again, so the
                        // whole cycle repeats.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                captureButton.setVisibility(View.GONE);
                                subject.startAnimation(simpleAnimOut);
                            }
                        }, 800);
                    }
                }, 3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starts the first cycle; the listeners keep it going.
        subject.startAnimation(simpleAnimOut);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The action bar's up button just closes this screen.
            case android.R.id.home://Handle back button press in actionbar.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
