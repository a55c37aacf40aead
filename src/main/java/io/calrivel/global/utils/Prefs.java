package io.calrivel.global.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One-time boolean flags, kept in the "prefs_flags" preferences. A flag is off until set.
 */
public class Prefs {

    public enum Flag {ONBOARDED, PRO_RATE, AD_FREE, AUTOFIXED}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs_flags", Context.MODE_PRIVATE);
    }

    public static boolean hasFlag(Context context, Flag flag) {
        return prefs(context).getBoolean(flag.name(), false);
    }

    public static void setFlag(Context context, Flag flag) {
        prefs(context).edit().putBoolean(flag.name(), true).apply();
    }

    /**
     * Turns every flag off again.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
