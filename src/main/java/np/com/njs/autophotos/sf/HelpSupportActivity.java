package np.com.njs.autophotos.sf;

import androidx.fragment.app.Fragment;

import io.calrivel.global.support.SupportActivity;
import io.calrivel.global.support.SupportFormFragment;

/**
 * The app's help and support screen: FAQ, help page, and a feedback form that posts to the
 * feedback server. EXTRA_PAGE picks the starting page (2 = the form).
 */
public class HelpSupportActivity extends SupportActivity {

    @Override
    protected Fragment createFormFragment() {
        return FeedbackFragment.newInstance(SupportFormFragment.MODE_FEEDBACK);
    }
}
