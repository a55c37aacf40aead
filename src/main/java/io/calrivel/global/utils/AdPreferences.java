/*
 * Keeps an ads-enabled flag and a saved app version code in one private shared-preferences file.
 * init sets both only on its first run, when no flag is stored yet: it saves the installed version
 * code, then stores the flag as the opposite of the AD_FREE flag from Prefs.
 */
package io.calrivel.global.utils;

import android.content.Context;

public class AdPreferences {
    private static final String PREFS = "but_okay";
    private static final String KEY_ENABLED = "very_much";
    private static final String KEY_VERSION = "the_thing";

    public static boolean isEnabled(Context context) {
        // Defaults to true, so ads read as enabled until init has stored a flag.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    private static boolean hasStoredFlag(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .contains(KEY_ENABLED);
    }

    private static void saveVersionCodeIfMissing(Context context) {
        try {
            // 0 is the default for a missing key, so the version code is written only once.
            if (getStoredVersionCode(context) == 0) {
                int v = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode;

                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_VERSION, v)
                        .apply();
            }
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    public static void init(Context context) {
        // Once a flag exists, later changes to AD_FREE are not picked up here.
        if (hasStoredFlag(context)) return;

        saveVersionCodeIfMissing(context);
        boolean adFree = Prefs.hasFlag(context, Prefs.Flag.AD_FREE);

        // If AD_FREE is set, false is stored and isEnabled returns false.
        setFlag(context, !adFree);
    }

    private static void setFlag(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .apply();
    }

    public static int getStoredVersionCode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_VERSION, 0);
    }
}
