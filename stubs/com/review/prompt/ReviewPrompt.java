// Stand-in for the rate-this-app prompt helper the app calls as com.review.prompt.ReviewPrompt: keeps the prompt's state in its own preferences.
package com.review.prompt;

import android.content.Context;

public class ReviewPrompt {

    private static final String PREFS = "review_prompt";

    /**
     * Forgets launch counts and any "do not ask again", so the prompt starts over.
     */
    public static void reset(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
