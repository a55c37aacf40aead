package io.calrivel.global.service;

import android.content.Context;
import android.content.Intent;

import io.calrivel.global.utils.Diagnostics;

/**
 * Starts a background service; where the system refuses (the app is not in the foreground on
 * Android 8+), the work is skipped rather than crashing the caller.
 */
public class ServiceLauncher {

    public static void start(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Diagnostics.logError(e);
        }
    }
}
