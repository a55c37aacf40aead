// Stand-in for the rate-this-app prompt helper the app calls as com.review.prompt.ReviewPrompt: keeps the prompt's state in its own preferences.
package com.review.prompt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ReviewPrompt {

    private static final String PREFS = "review_prompt";

    /**
     * Forgets launch counts and any "do not ask again", so the prompt starts over.
     */
    public static void reset(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Asks for an in-app review. There is no review service here, so the request is only counted.
     */
    public static void show(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt("requests", prefs.getInt("requests", 0) + 1).apply();
    }
}
