package np.com.njs.autophotos.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import io.calrivel.global.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the main, preview, print and My Photos screens. Billing, the ads helper and the pro
 * dialog (showTutorialDialog with its UnlockCallback) come from BillingActivity; this adds hint
 * bubbles, the interstitial, the action bar set-up and a hook for ads that change while the
 * screen is open.
 */
public abstract class BaseActivity extends BillingActivity {

    /**
     * True between onResume and onPause.
     */
    protected boolean visible;
    /**
     * Set when the ads changed while the screen was not visible; the screen refreshes its ad slot
     * when it sees it and clears it.
     */
    protected boolean refreshPending;
    /**
     * Whether a failed save is also reported by the screen itself, besides the save dialog.
     */
    protected boolean showSaveError = true;

    private final List<PopupWindow> hints = new ArrayList<>();

    /**
     * Whether the action bar shows the up arrow; the main screen has none.
     */
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * Whether the action bar shows the screen title.
     */
    protected boolean hasTitle() {
        return true;
    }

    /**
     * Called on a visible screen after the ads were set up again (a purchase or restore changed
     * what is shown).
     */
    protected void onAdsChanged() {
    }

    @Override
    protected void refreshAds() {
        super.refreshAds();
        if (visible) {
            onAdsChanged();
        } else {
            refreshPending = true;
        }
    }

    /**
     * Shows the interstitial of the ads helper if one has loaded.
     */
    protected void showInterstitialAd() {
        if (helper != null) {
            helper.showInterstitial();
        }
    }

    /**
     * Shows a bubble with the text under the anchor until it is tapped or clearHints runs. It is
     * posted to the anchor, so it can be called from onCreate, before the window is attached.
     */
    protected void showHint(final View anchor, final int textRes) {
        if (anchor == null) {
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || anchor.getWindowToken() == null) {
                    return;
                }
                TextView text = new TextView(BaseActivity.this);
                int padding = (int) ImageUtils.dpToPx(8);
                text.setPadding(padding, padding, padding, padding);
                text.setText(textRes);
                text.setTextColor(Color.WHITE);
                text.setBackgroundColor(0xE0303030);
                final PopupWindow hint = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hint.dismiss();
                    }
                });
                hint.showAsDropDown(anchor);
                hints.add(hint);
            }
        });
    }

    /**
     * Dismisses every hint bubble still shown.
     */
    protected void clearHints() {
        for (PopupWindow hint : hints) {
            hint.dismiss();
        }
        hints.clear();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(hasBackButton());
            actionBar.setDisplayShowTitleEnabled(hasTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        clearHints();
        super.onPause();
    }
}
