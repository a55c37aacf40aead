/*
 * Manages one banner ad inside a container view supplied by the caller. The constructor decides
 * once whether ads are off, from the forced flag or Backup.MIGRATION_NO_ADS_MODE. It shrinks the
 * container to zero height when ads are off or no network is present. loadIfNeeded then adds and
 * loads a smart-size AdView, unless ads are off or remote config disables banners.
 */
package np.com.njs.autophotos.big;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.utils.AdRequests;
import io.calrivel.global.utils.ImageUtils;

import np.com.njs.autophotos.app.R;

public class BannerAdManager {

    private ViewGroup container;
    private Context context;
    private final boolean noAds;

    public BannerAdManager(ViewGroup container, boolean forcedNoAds) {
        this.container = container;
        noAds = forcedNoAds || Backup.MIGRATION_NO_ADS_MODE;
        // With a null container, context stays null. Every other method checks the container
        // first, so none of them ever reaches the null context.
        if (container == null) return;
        context = container.getContext().getApplicationContext();
        // collapse the banner area when no ad will be shown
        if (noAds || !ImageUtils.isNetworkAvailable(context)) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.height = 0;
            container.setLayoutParams(layoutParams);
        }
    }

    private void loadBanner() {
        if (container == null) return;

        container.removeAllViews();
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        AdView adView = new AdView(context);

        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(context.getString(R.string.admob_banner));
        // Failures while adding the view or loading the ad are swallowed, which leaves the
        // container empty or the banner blank.
        try {
            container.addView(adView);
        } catch (Exception e) {
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        try {
            adView.loadAd(AdRequests.create());
        } catch (Exception e) {
        }
    }

    public void onPause() {
    }

    /**
     * Takes the banner out of the container when its screen is destroyed.
     */
    public void destroy() {
        if (container != null) container.removeAllViews();
    }

    /**
     * Clears any earlier banner before loadBanner builds a new AdView, so repeated calls leave at
     * most one banner in the container.
     */
    public void loadIfNeeded() {
        if (noAds || container == null) return;
        if (RemoteConfigValues.isNoBanners()) return;
        container.removeAllViews();
        loadBanner();
    }
}
