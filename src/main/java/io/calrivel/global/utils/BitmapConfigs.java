package io.calrivel.global.utils;

import android.graphics.Bitmap;

/**
 * The pixel formats to try for a large bitmap: full colour first, then the half-size fallback.
 */
public class BitmapConfigs {
    public static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config FALLBACK = Bitmap.Config.RGB_565;
}
