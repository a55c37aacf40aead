/*
 * Editing screen built on BaseEditActivity that adds a banner ad and names BannerAdActivity as the
 * screen that follows.
 */
package np.com.njs.autophotos.activities;

import android.view.ViewGroup;

import io.calrivel.global.activities.BaseEditActivity;

import np.com.njs.autophotos.IapC;

public class EditActivity extends BaseEditActivity {

    private np.com.njs.autophotos.big.BannerAdManager adHelper;
    @Override
    protected void setupAdView() {
        // A second call reuses the existing manager, and load exceptions are swallowed so the
        // editor still opens without an ad.
        if (adHelper != null) {
            return;
        }
        ViewGroup adViewContainer = findViewById(R.id.ad_container);
        adHelper = new np.com.njs.autophotos.big.BannerAdManager(adViewContainer, !IapC.showAds());
        try {
            adHelper.loadIfNeeded();
        } catch (Exception ignore) {}
    }

    @Override
    protected Class getNextActivity() {
        return BannerAdActivity.class;
    }

    @Override
    protected void onDestroy() {
        // The manager is still null if setupAdView never ran, hence the check.
        if (adHelper != null)
            adHelper.onPause();
        super.onDestroy();
    }
}
