package np.com.njs.autophotos.big;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;

/**
 * The menu's ad slot plan from remote config (backup_ad_json), e.g.
 * {"status":1,"title":"…","text":"…","url":"https://…"}. The status picks banner, house ad
 * ("backup") or nothing; the other fields fill the house ad.
 */
public class Backup {

    /**
     * Set when the remote plan says this device shows no ads (migrated users); the ad managers
     * then load nothing.
     */
    public static boolean MIGRATION_NO_ADS_MODE = false;

    public int status;
    private String title = "";
    private String text = "";
    private String url = "";

    /**
     * Invalid or empty JSON gives status 0, an empty slot.
     */
    public Backup(String json) {
        try {
            JSONObject o = new JSONObject(json);
            status = o.optInt("status", 0);
            title = o.optString("title", "");
            text = o.optString("text", "");
            url = o.optString("url", "");
        } catch (Exception e) {
            status = 0;
        }
    }

    /**
     * The house ad: title and text; a tap opens the url.
     */
    public View getAdView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_backup_ad, parent, false);
        ((TextView) view.findViewById(R.id.backup_title)).setText(title);
        ((TextView) view.findViewById(R.id.backup_text)).setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url.length() > 0) ImageUtils.openUrl(v.getContext(), url);
            }
        });
        return view;
    }
}
