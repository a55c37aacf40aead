package io.calrivel.global;

import android.net.Uri;

/**
 * The last photo an editor saved: done is set with its uri when an editor finishes with a saved
 * file, so a screen further back can pick it up.
 */
public class PendingResult {
    public static boolean done;
    public static Uri uri;
}
