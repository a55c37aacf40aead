package io.calrivel.global.callbacks;

import android.graphics.Bitmap;

/**
 * Receives the bitmap a dialog or task has finished.
 */
public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}
