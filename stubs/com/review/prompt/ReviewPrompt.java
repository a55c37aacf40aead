// Stand-in for the rate-this-app prompt helper the app calls as com.review.prompt.ReviewPrompt (an in-app review prompt library): asks the store for the review flow, remembers "never again" in its own preferences.
package com.review.prompt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The review flow belongs to the store app. Without it, as on a device where the store declines
 * to show the flow, show() records the request and returns without a screen. Once the user has
 * rated or written to support, stop() keeps the prompt from coming back; reset() clears that.
 * The state lives in the "apprate_prefs" preferences ("dont_show_again", "prompt_count").
 */
public class ReviewPrompt {

    private static final String PREFS = "apprate_prefs";
    private static final String KEY_STOPPED = "dont_show_again";
    private static final String KEY_COUNT = "prompt_count";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns whether a prompt was asked for: false once the user asked not to be prompted again.
     */
    public static boolean show(Activity activity) {
        if (activity == null || isStopped(activity)) {
            return false;
        }
        SharedPreferences p = prefs(activity);
        p.edit().putInt(KEY_COUNT, p.getInt(KEY_COUNT, 0) + 1).apply();
        return true;
    }

    public static void stop(Context context) {
        if (context == null) return;
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static void reset(Context context) {
        if (context == null) return;
        prefs(context).edit().clear().apply();
    }

    private static boolean isStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }
}
