package np.com.njs.autophotos.sf;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help and support screen; EXTRA_PAGE picks the starting page (2 = the feedback form).
 */
public class HelpSupportActivity extends AppCompatActivity {
    public static String EXTRA_PAGE = "exoieru";
}
