/*
 * Static helpers for the size chooser: preference flags for custom sizes, a grid estimate of how
 * many photos fit on a paper, a file-name sanitizer and the stored print DPI. countFit does the
 * fit estimate, and minMaxCounts runs it for both paper orientations.
 */
package io.calrivel.sizechooser;

import android.content.Context;

import java.util.Arrays;

public class SizeUtils {

    /**
     * Sets a flag in "custom_size_tooltip_prefs"; nothing here resets it, so once set it stays
     * true.
     */
    static void markCustomPaperUsed(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("custom_size_tooltip_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("custom_paper_used",true).apply();
    }

    static void markCustomPhotoUsed(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("custom_size_tooltip_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("custom_photo_used",true).apply();
    }

    /**
     * Fills rows of unrotated photos, then adds one strip of rotated photos if the leftover height
     * strictly exceeds the photo width. Example: photo 2x4 on paper 9x11 gives 2 rows of 4 (8),
     * leftover 3 > 2, then 2 rotated photos across 9, total 10.
     */
    private static int countFit(int objWidth, int objHeight, int paperWidth, int paperHeight) {
        // A photo that does not fit unrotated returns 0 without trying the rotated strip.
        if(objHeight > paperHeight || objWidth > paperWidth) {
            return 0;
        }
        int rowCount = 0, perRow = 0;

        int usedHeight = 0;
        while(usedHeight + objHeight <= paperHeight) {
            int usedWidth = 0;
            perRow = 0;
            while(usedWidth + objWidth <= paperWidth) {
                perRow++;
                usedWidth += objWidth;
            }
            rowCount++;
            usedHeight += objHeight;
        }
        int result = perRow * rowCount;

        if((paperHeight - usedHeight) > objWidth) {
            int usedWidth = 0;
            while(usedWidth + objHeight <= paperWidth) {
                result++;
                usedWidth += objHeight;
            }
        }
        return result;
    }

    static int[] minMaxCounts(int photoWidth, int photoHeight, int paperWidth, int paperHeight) {
        int count1 = SizeUtils.countFit(photoWidth, photoHeight, paperWidth, paperHeight);
        // The second call swaps the paper sides, so the result is {fewer, more} over the two
        // orientations.
        int count2 = SizeUtils.countFit(photoWidth, photoHeight, paperHeight, paperWidth);
        return new int[]{Math.min(count1,count2), Math.max(count1, count2)};
    }


    public static class Sanitizer {
        final static int[] reserved = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                    15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};
        static {
            // binarySearch below needs a sorted array, so the table is sorted once when the class
            // loads.
            Arrays.sort(reserved);
        }

        /**
         * Walks by code point, so a surrogate pair is copied or replaced as one character; each
         * code point in the table becomes one '_'.
         */
        public static String sanitize(String input) {
             StringBuilder builder = new StringBuilder();
             final int len = input.codePointCount(0, input.length());

            for (int i = 0; i < len; i++) {
                int codepoint = input.codePointAt(input.offsetByCodePoints(0, i));
                if (Arrays.binarySearch(reserved, codepoint) < 0) {
                    builder.appendCodePoint(codepoint);
                } else {
                    builder.appendCodePoint('_');
                }
            }
            return builder.toString();
        }
    }

    public static void saveDpi(Context context, int dpi) {
        if(context == null) return;
        android.content.SharedPreferences state = context.getSharedPreferences("a.saadpifafsd", Context.MODE_PRIVATE);
        // save data.
        if(state != null) {
            android.content.SharedPreferences.Editor editor = state.edit();
            editor.putInt("dpi", dpi);
            editor.apply();
        }
    }
    /**
     * Returns 300 when the context is null or nothing was saved, matching the 300-dpi basis of
     * PaperSize.scaledWidth and scaledHeight.
     */
    public static int loadDpi(Context context) {
        // on null, return default value.
        if(context == null) return 300;
        android.content.SharedPreferences state = context.getSharedPreferences("a.saadpifafsd", Context.MODE_PRIVATE);
        // load dpi
        int dpi = 300;
        if(state != null) {
            dpi = state.getInt("dpi", 300);
        }
        return dpi;
    }
}
