package np.com.njs.autophotos.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

/**
 * Base of the main, preview, print and My Photos screens. Billing, the ads helper and the pro
 * dialog (showTutorialDialog with its UnlockCallback) come from BillingActivity; this adds hint
 * tooltips, the interstitial, the action bar set-up and a hook for ads that change while the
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
     * Shows the text in the app's tooltip next to the anchor, replacing the hint shown before,
     * until it is tapped or clearHints runs.
     */
    protected void showHint(final View anchor, final int textRes) {
        if (anchor == null) {
            return;
        }
        showTooltip(anchor, textRes);
    }

    /**
     * Dismisses the hint still shown.
     */
    protected void clearHints() {
        dismissTooltip();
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
