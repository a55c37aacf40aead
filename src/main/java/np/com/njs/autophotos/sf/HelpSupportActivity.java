package np.com.njs.autophotos.sf;

import io.calrivel.global.support.SupportActivity;

/**
 * The app's help and support screen: the help pages, FAQ and feedback form of SupportActivity.
 */
public class HelpSupportActivity extends SupportActivity {
}
