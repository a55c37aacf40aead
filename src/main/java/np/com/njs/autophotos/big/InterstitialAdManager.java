/*
 * Loads and shows full-screen ads unless ads are turned off by the forced flag,
 * Backup.MIGRATION_NO_ADS_MODE or remote config. showInterstitial displays the held ad only if it
 * has finished loading, then requests the next one. loadIfNeeded must therefore run once before
 * the first show can display anything.
 */
package np.com.njs.autophotos.big;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.utils.AdRequests;
import io.calrivel.global.utils.Diagnostics;

import np.com.njs.autophotos.app.R;

public class InterstitialAdManager {

    private final boolean noAds;
    private Context context;
    private InterstitialAd interstitialAd;

    public InterstitialAdManager(Context context, boolean forcedNoAds) {
        // The application context is kept instead of the passed one.
        this.context = context.getApplicationContext();
        noAds = forcedNoAds || Backup.MIGRATION_NO_ADS_MODE;
    }

    private void loadInterstitial() {
        if (this.noAds)
            return;
        try {
            MobileAds.initialize(this.context, this.context.getString(R.string.admob_app_id));
            // Each load replaces the held ad object with a new one.
            this.interstitialAd = new InterstitialAd(this.context);
            this.interstitialAd.setAdUnitId(this.context.getString(R.string.admob_interstitial));
            this.interstitialAd.loadAd(AdRequests.create());
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    public void showInterstitial() {
        if (this.noAds)
            return;
        try {
            if (this.interstitialAd != null && this.interstitialAd.isLoaded())
                this.interstitialAd.show();
            // A fresh load starts after every show attempt, whether or not an ad was actually
            // displayed.
            this.loadIfNeeded();
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    public void loadIfNeeded() {
        if (this.noAds)
            return;
        if (RemoteConfigValues.isNoInterstitials())
            return;
        this.loadInterstitial();
    }

    /**
     * Drops the current ad, so the next load starts from a fresh one.
     */
    public void reset() {
        this.interstitialAd = null;
    }
}
