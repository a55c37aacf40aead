package io.calrivel.global.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import io.calrivel.global.utils.Diagnostics;

/**
 * Starts screens from menus. A screen that cannot be started is reported, not thrown.
 */
public class Launcher {

    public static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Diagnostics.logError(e);
        }
    }
}
