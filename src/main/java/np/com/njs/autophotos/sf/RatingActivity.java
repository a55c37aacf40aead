/*
 * Hosts the support form with a FeedbackFragment in star-rating mode; the base activity gets the
 * form from createFormFragment, and the screen is held in portrait.
 */
package np.com.njs.autophotos.sf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.calrivel.global.support.SupportFormActivity;
import io.calrivel.global.support.SupportFormFragment;

public class RatingActivity extends SupportFormActivity {
    @Override
    protected Fragment createFormFragment() {
        return FeedbackFragment.newInstance(SupportFormFragment.MODE_STARS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from the orientation request is ignored, leaving the default orientation.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Force portrait mode
        } catch (Exception e) {}
    }
}
