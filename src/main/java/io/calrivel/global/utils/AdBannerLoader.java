package io.calrivel.global.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.calrivel.global.R;

/**
 * Loads and manages an AdMob native ad banner.
 * Handles initialization, loading, and view attachment.
 */
public class AdBannerLoader {

    private View adView;
    private Context context;
    private boolean loadingAd;

    public AdBannerLoader(Context context) {
        // Use the application context to prevent leaks
        this.context = context.getApplicationContext();
    }

    /**
     * Debug log hook; currently does nothing.
     */
    private void logMessage(String msg) {
    }

    /**
     * Initializes and loads a Google AdMob native banner ad.
     */
    private void loadAd() {
        // Mark a load as in progress
        loadingAd = true;

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));

        // Determine the screen width (in dp) to use for the ad width.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float adWidthPixels = displayMetrics.widthPixels;
        // Pixels divided by density give the width in dp, e.g. 1080 px at density 3.0 is 360 dp;
        // the int cast drops any fraction.
        float adWidth = (adWidthPixels / density);
        AdView adView = new AdView(context);
        AdSize adSize = new AdSize((int)adWidth, 300);
        adView.setAdSize(adSize);

        // Set the ad unit ID and attach the listener
        adView.setAdUnitId(context.getString(R.string.admob_banner));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadingAd = false;
                // The field is set only here, so getAdView returns null until a load succeeds; the
                // local adView shadows it.
                AdBannerLoader.this.adView = adView;
                logMessage("Google native ad loaded.");
                io.calrivel.global.AnalyticsLogger.logLog("native_ad_load","ready_admob");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                logMessage("Google native ad failed to load.");
                // Clearing the flag on failure lets a later load() retry; while it stays true,
                // load() does nothing.
                loadingAd = false;
            }

            @Override
            public void onAdImpression() {
                logMessage("Google native ad impression.");
                io.calrivel.global.AnalyticsLogger.logLog("native_ad_impression","ready_admob");
            }

            @Override
            public void onAdClicked() {
                io.calrivel.global.AnalyticsLogger.logLog("native_ad_click","ready_admob");
            }
        });

        // Build the request and start loading the ad.
        try {
            adView.loadAd(AdRequests.create());
        } catch (Exception e) {
            Diagnostics.logError(e);
            // A failure thrown at once also clears the flag, so load() is not left blocked.
            loadingAd = false;
        }
    }

    /**
     * Returns the ready-to-use native ad view object.
     */
    public View getAdView() {
        return this.adView;
    }

    /**
     * Loads the ad if not already loading. Safe to call multiple times.
     */
    public void load() {
        // Skips a second request while one is still pending.
        if (loadingAd) {
            return;
        }

        try {
            loadAd();
        } catch (Exception e) {
            // Ignored
            // A failure before the request also clears the flag, so load() is not left blocked.
            loadingAd = false;
        }
    }

    /**
     * Attaches the current native ad view to the provided container layout.
     *
     * @param containerLayout The view group where the ad should be attached.
     * @return true if the ad was successfully attached, false otherwise.
     */
    public boolean attachAdTo(ViewGroup containerLayout) {
        if (containerLayout == null) {
            return false;
        }

        try {
            View adView = getAdView();
            if (adView == null) {
                load();
                return false;
            }

            ViewParent parent = adView.getParent();
            // A parent of another type cannot be detached through the cast below.
            if (parent != null && !(parent instanceof ViewGroup)) {
                // Parent is not a ViewGroup
                return false;
            }

            // Detach the ad from its previous parent
            ViewGroup previousParent = (ViewGroup) parent;
            if (previousParent != null) {
                // This removes every child of the old parent, not only the ad, so addView below
                // does not throw for a view that still has a parent.
                previousParent.removeAllViews();
            }

            // Leaves the ad as the container's only child.
            containerLayout.removeAllViews();
            containerLayout.addView(adView);
            return true;

        } catch (Exception e) {
            Diagnostics.logError(e);
            return false;
        }
    }
}
