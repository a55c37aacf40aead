/*
 * Two small helpers: one stores the current time in the default shared preferences under a fixed
 * key, the other prints a throwable's stack trace.
 */
package io.calrivel.global.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Diagnostics {
    private static final String BITMAP_TIMESTAMP = "adfasodfiasfd";

    public synchronized static void recordTimestamp(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(BITMAP_TIMESTAMP,
            System.currentTimeMillis()).apply();
    }

    /**
     * Anything thrown while printing is swallowed.
     */
    public static void logError(Throwable e) {
        try {
            e.printStackTrace();
        } catch (Throwable t) {
        }
    }
}
