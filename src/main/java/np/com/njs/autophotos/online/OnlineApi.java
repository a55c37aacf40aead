package np.com.njs.autophotos.online;

import android.content.Context;

import io.calrivel.global.utils.BaseURLActivity;

/**
 * Where the online background removal is reached: the service path under the base URL set in
 * the app's settings (BaseURLActivity). The same URL answers the quota check (GET) and takes the
 * upload (POST).
 */
public class OnlineApi {

    public static String service(Context context, String path) {
        String base = BaseURLActivity.getBaseUrl(context);
        if (base.length() > 0 && !base.endsWith("/")) base = base + "/";
        return base + path;
    }
}
