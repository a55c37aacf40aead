// Stand-in for the JNI bitmap operations library: the same operations in plain Java.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

/**
 * Quarter turns and flips. Each operation returns a new mutable bitmap of the source's config
 * and recycles the source, so callers replace their reference with the result. A null source
 * gives null. Angles are clockwise. The pixels move one row at a time, so only one row of the
 * picture is held outside the two bitmaps.
 */
public final class BitmapOperations {

    private BitmapOperations() {
    }

    /** Turns 90° clockwise: a W×H source gives H×W, src(x, y) goes to dst(H-1-y, x). */
    public static Bitmap rotateCw90(Bitmap src) {
        return transform(src, 90, false, false);
    }

    /** Turns 180°: src(x, y) goes to dst(W-1-x, H-1-y). */
    public static Bitmap rotate180(Bitmap src) {
        return transform(src, 180, false, false);
    }

    /** Turns 90° counter-clockwise (270° clockwise): src(x, y) goes to dst(y, W-1-x). */
    public static Bitmap rotateCcw90(Bitmap src) {
        return transform(src, 270, false, false);
    }

    /** Mirrors top and bottom: src(x, y) goes to dst(x, H-1-y). */
    public static Bitmap flipVertical(Bitmap src) {
        return transform(src, 0, false, true);
    }

    /** Mirrors left and right: src(x, y) goes to dst(W-1-x, y). */
    public static Bitmap flipHorizontal(Bitmap src) {
        return transform(src, 0, true, false);
    }

    /**
     * Turns clockwise by a multiple of 90 degrees (negative values turn the other way, e.g. -90
     * is 270). Other angles, and 0, return the source itself, untouched.
     */
    public static Bitmap rotate(Bitmap src, int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        switch (d) {
            case 90:
                return rotateCw90(src);
            case 180:
                return rotate180(src);
            case 270:
                return rotateCcw90(src);
            default:
                return src;
        }
    }

    private static Bitmap transform(Bitmap src, int degrees, boolean flipH, boolean flipV) {
        if (src == null) {
            return null;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        final boolean quarter = degrees == 90 || degrees == 270;
        Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap dst = Bitmap.createBitmap(quarter ? h : w, quarter ? w : h, config);
        dst.setDensity(src.getDensity());
        dst.setHasAlpha(src.hasAlpha());
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            switch (degrees) {
                case 90:
                    // source row y becomes destination column h-1-y, read top to bottom
                    dst.setPixels(row, 0, 1, h - 1 - y, 0, 1, w);
                    break;
                case 180:
                    reverse(row);
                    dst.setPixels(row, 0, w, 0, h - 1 - y, w, 1);
                    break;
                case 270:
                    // source row y becomes destination column y, read bottom to top
                    reverse(row);
                    dst.setPixels(row, 0, 1, y, 0, 1, w);
                    break;
                default:
                    if (flipH) {
                        reverse(row);
                    }
                    dst.setPixels(row, 0, w, 0, flipV ? h - 1 - y : y, w, 1);
                    break;
            }
        }
        src.recycle();
        return dst;
    }

    private static void reverse(int[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
