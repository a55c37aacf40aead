/*
 * Turns a content or file Uri into a filesystem path where possible, and also holds small helpers
 * for paths, dates and file names. getPath tries document-provider Uris first, then general
 * content Uris through the media "_data" column, then file Uris. Some content Uris have no usable
 * column. For those from the two listed authorities, the image is decoded and saved to the cache,
 * and that copy's path is returned.
 */
package io.calrivel.global.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UriPathUtils {

    /**
     * Returns null when no branch finds a path. Declares IOException because opening the input
     * stream for the decode-and-copy case can fail.
     */
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) throws IOException {

        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // A document ID such as "primary:DCIM/a.jpg" splits into type "primary" and the
                // relative path "DCIM/a.jpg".
                String[] split = docId.split(":");
                String type = split[0];

                // Only the primary volume is mapped, to the external storage directory plus
                // "/DCIM/a.jpg". Other volumes fall through to the content branch below. There,
                // their externalstorage authority sends them to the decode-and-copy path.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document ID is parsed as a number and appended to the public downloads Uri.
                // The row's "_data" column gives the path.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                return getDataColumn(context, contentUri, null, null);
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                // For example, "image:42" selects the Images table and queries it with "_id=?"
                // bound to "42".
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;

                switch (type) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        // Other types, e.g. "document", are not looked up, so no path is found.
                        return null;
                }

                String selection = "_id=?";
                String[] selectionArgs = new String[] {split[1]};

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.toString();
            // These two authorities are handled by copying the image, not by a path lookup.
            if (path.startsWith("content://com.google.android.apps.photos.content")
                    || path.startsWith("content://com.android.externalstorage.documents")) {

                // no file path available: decode the image and save a local copy
                InputStream is = context.getContentResolver().openInputStream(Uri.parse(path));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                ImageUtils.closeQuietly(is);

                // The copy is named with the timestamp plus ".jpg". The result is a path under the
                // cache, not the image's original location.
                return ImageUtils.saveBitmapToCache(context, bitmap, ImageUtils.getTimestamp(false) + ".jpg");
            }

            // Any other content Uri is queried directly for its "_data" column.
            return getDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Returns the "_data" value of the first row, or null when the query returns no cursor or no
     * rows. The finally block closes the cursor on every path, including when
     * getColumnIndexOrThrow throws because the column is absent.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                ImageUtils.closeQuietly(cursor);
            }
        }
        return null;
    }

    public static String formatModifiedTime(Context context, final File file) {
        // Formats the file's last-modified time with date, year and time, using the context's
        // locale and settings.
        return DateUtils.formatDateTime(context, file.lastModified(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Removes every occurrence of the prefix, not just a leading one. For example,
     * "/storage/emulated/0/DCIM/a.jpg" becomes "/DCIM/a.jpg".
     */
    public static String removeEmulatedPrefix(String path) {
        if (!path.contains("/storage/emulated/0")) {
            return path;
        }
        return path.replace("/storage/emulated/0", "");
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static class ReservedChars {
        /**
         * The list holds the control code points 0 to 31 and the characters " < > | : * ? \ /. Any
         * of them found in a name is replaced.
         */
        final static int[] reservedCodePoints = {'"', '<', '>', '|', 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, ':', '*', '?', '\\', '/'};
        static {
            // binarySearch needs a sorted array, and the literal is not in order. This sort runs
            // once, when the class loads.
            Arrays.sort(reservedCodePoints);
        }

        /**
         * Returns a new string of the same length in code points, with each reserved one replaced
         * by '_'. For example, "a:b?.txt" becomes "a_b_.txt".
         */
        public static String replaceReserved(String name) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < name.length(); ) {
                int cp = name.codePointAt(i);
                int idx = Arrays.binarySearch(reservedCodePoints, cp);
                if (idx < 0) {
                    sb.appendCodePoint(cp);
                } else {
                    sb.appendCodePoint('_');
                }
                // Advancing by the code point's char count keeps surrogate pairs such as emoji
                // whole. They are copied unchanged.
                i += Character.charCount(cp);
            }
            return sb.toString();
        }
    }
}
