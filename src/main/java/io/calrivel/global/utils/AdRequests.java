package io.calrivel.global.utils;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the request every ad load sends.
 */
public class AdRequests {

    public static AdRequest create() {
        return new AdRequest.Builder().build();
    }
}
