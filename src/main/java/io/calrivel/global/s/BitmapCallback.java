package io.calrivel.global.s;

import android.graphics.Bitmap;

/**
 * Receives the bitmap a dialog has finished working on.
 */
public interface BitmapCallback {
    void onResult(Bitmap bitmap);
}
