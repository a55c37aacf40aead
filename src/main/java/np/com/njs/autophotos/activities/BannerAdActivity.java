/*
 * Banner screen that creates a banner ad manager once, in its ad container, and otherwise defers
 * to BaseBannerActivity, giving ResultActivity as the next screen, no pro requirement and a target
 * size of 500.
 */
package np.com.njs.autophotos.activities;

import android.widget.FrameLayout;

import io.calrivel.global.activities.BaseBannerActivity;

import np.com.njs.autophotos.IapC;

public class BannerAdActivity extends BaseBannerActivity {

    private np.com.njs.autophotos.big.BannerAdManager adHelper;

    @Override
    protected void setupBannerAd() {
        // Later calls keep the first manager, so only one banner is created and loaded.
        if (adHelper != null) {
            return;
        }
        FrameLayout adViewContainer = findViewById(R.id.ad_container);
        adHelper = new np.com.njs.autophotos.big.BannerAdManager(adViewContainer, !IapC.showAds());
        adHelper.loadIfNeeded();
    }

    @Override
    protected void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    protected Class getNextScreen() {
        return ResultActivity.class;
    }

    @Override
    protected boolean requiresPro() {
        return false;
    }

    @Override
    protected int getTargetSize() {
        return 500;
    }
}
