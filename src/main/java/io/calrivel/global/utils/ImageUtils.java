/*
 * Static helpers for an Android photo app, with no shared state between them. They cover point
 * geometry, folder lookup under the public DCIM and Pictures folders and the app's internal files
 * directory, bitmap saving with a DPI stamp, intents for sharing, mailing, printing and viewing,
 * and small view, toast and snackbar helpers. Each folder getter calls ensureDirectory on every
 * call, so the folder is created on first use. createIdPhotoFile picks a free name in the ID
 * photos folder, saveBitmap writes the bytes, and saveBitmap then calls scanIdPhotos so the media
 * scanner indexes the result.
 */
package io.calrivel.global.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.calrivel.global.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class ImageUtils {


    /**
     * Skips the square root, which is enough when only comparing lengths, as isObtuseAngle does;
     * (0,0) to (3,4) gives 25.
     */
    public static double squaredDistance(PointF p1, PointF p2) {
        return Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2);
    }

    /**
     * Height from p1 onto the line p2-p3 via Heron's formula: area = sqrt(s(s-a)(s-b)(s-c)) and
     * height = 2*area/c. The distances are truncated to int and s uses integer division. Example:
     * p1=(0,4), p2=(0,0), p3=(3,0) gives a=4, b=5, c=3, s=6, area=sqrt(6*2*1*3)=6, t=12, so the
     * result is 4.
     */
    public static double triangleHeight(PointF p1, PointF p2, PointF p3) {
        int a = ImageUtils.distance(p1, p2);
        int b = ImageUtils.distance(p1, p3);
        int c = ImageUtils.distance(p2, p3);
        // When p2 and p3 coincide there is no base line, so the distance from p1 to that point is
        // returned and the division by zero is avoided.
        if (c == 0) {
            return a;
        }
        int s = (a + b + c) / 2;
        double t = 2 * Math.sqrt(s * (s - a) * (s - b) * (s - c));
        return t / c;
    }

    /**
     * Below Nougat a plain file: URI is returned. From N on, the URI comes from FileProvider under
     * the authority "<package>.provider", which has to match a provider that covers the file's
     * folder, otherwise getUriForFile throws IllegalArgumentException.
     */
    public static Uri toUri(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static File getIdPhotosDir() {
        File file = new File(getDcimDir(), "ID-Photos");
        // The result of mkdirs is swallowed inside ensureDirectory, so the returned File may still
        // not exist.
        ensureDirectory(file);
        return file;
    }

    public static File getUndoDir(Context context) throws IOException {
        File undoDir = new File(context.getFilesDir(), "undo");
        ensureDirectory(undoDir);
        return undoDir;
    }

    /**
     * The boolean from saveBitmapFile is ignored, so the path is returned even if writing failed;
     * the format comes from getCompressFormat, not from the filename.
     */
    static String saveBitmapToCache(Context context, Bitmap bitmap, String filename) throws IOException {
        String result = new File(getCacheDir(context), filename).getAbsolutePath();
        ImageUtils.saveBitmapFile(bitmap, new File(result));
        return result;
    }

    public static void showLongSnackbar(Activity context, int id) {
        showLongSnackbar(context, context.getString(id));
    }

    public static void showLongSnackbar(Activity context, String msg) {
        try {
            // Any exception from building or showing the snackbar is swallowed, so a call on a
            // torn-down activity does nothing.
            Snackbar.make(context.getWindow().getDecorView(), msg, Snackbar.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }


    public static void setHidden(View v, boolean hidden) {
        // GONE also removes the view from layout, unlike setVisible, which uses INVISIBLE and
        // keeps the space.
        v.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * A disabled view is also dimmed.
     */
    public static void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1f : 0.4f);
    }

    public static boolean isImageFile(File f) {
        // Null, directories and files under 1024 bytes are rejected before the name is checked.
        if (f == null || f.isDirectory() || f.length() < 1024) {
            return false;
        }
        return isImageName(f.getName());
    }

    public static boolean isImageName(String name) {
        // Only the extension is tested, case-insensitively after trimming, so "Photo.JPG " passes;
        // the file content is never read.
        name = name.toLowerCase().trim();
        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".jpg2000") || name.endsWith(".webp") || name.endsWith(".tiff") || name.endsWith(".bmp") || name.endsWith(".gif");
    }

    public static File getPrintsDir() {
        File file = new File(getDcimDir(), "ID-Photo-Prints");
        ensureDirectory(file);
        return file;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            // Produces e.g. "v12 (1.3)"; any failure is logged and the fixed "v1.0.0" is returned
            // instead.
            return "v" + pi.versionCode + " (" + pi.versionName + ")";
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        return "v1.0.0";
    }

    public static boolean isInPrintsDir(String path) {
        try {
            // A substring test on lowercased absolute paths, so files in subfolders of the prints
            // folder also match. Calling getPrintsDir creates that folder as a side effect, and
            // any exception, such as a null path, yields false.
            return path.toLowerCase().contains(getPrintsDir().getAbsolutePath().toLowerCase());
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Photos saved by the app are named ID_<timestamp> (createIdPhotoFile). Any other image found
     * in the old folder is a print sheet, which belongs in the prints directory.
     */
    public static boolean belongsInAlternateDirectory(File file) {
        // The prefix test is case-insensitive, so "id_..." also counts as an app photo.
        return !file.getName().toUpperCase().startsWith("ID_");
    }

    public static Bitmap.CompressFormat getCompressFormat() {
        // WebP from API 18 on, PNG before; saveBitmapFile and saveBitmapToCache use this choice
        // regardless of the file extension.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr == null) {
            return false;
        }
        NetworkInfo ni = connectivityMgr.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still connecting; a missing
        // service or no active network gives false.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static String getAppLabel(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            String version = null;
            // getLongVersionCode exists from P on, and older releases read the int versionCode
            // field; both branches give e.g. "MyApp v12 (1.3)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = pm.getApplicationLabel(ai) + " v" + pi.getLongVersionCode() + " (" + pi.versionName + ")";
            } else {
                version = pm.getApplicationLabel(ai) + " v" + pi.versionCode + " (" + pi.versionName + ")";
            }
            return version;
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        return "Unknown";
    }

    /**
     * Probes write access by creating and then deleting "thumbs.tmp" at the external storage root.
     * An existing file of that name is only tested with canWrite and is left in place, and any
     * exception gives false.
     */
    public static boolean canWriteExternalStorage() {
        try {
            boolean result = true;
            File thumbsTm = new File(Environment.getExternalStorageDirectory(), "thumbs.tmp");
            if (thumbsTm.exists()) {
                result = thumbsTm.canWrite();
            } else {
                try {
                    boolean exists = thumbsTm.createNewFile();
                    result = exists && thumbsTm.canWrite();
                    if (exists) {
                        thumbsTm.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    private static File getDcimDir() {
        // The public DCIM folder, which is the parent of the ID photo, prints and Photomaker
        // folders.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public static void scanIdPhotos(Context context) {
        scanMediaFiles(context, getIdPhotosDir());
    }

    public static float dpToPx(float dp) {
        // Uses the system display density, so 16dp at density 2.0 gives 32px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int squaredDistance(Point p1, Point p2) {
        // Stays in int arithmetic, so a coordinate difference above 46340 on one axis squares past
        // Integer.MAX_VALUE.
        return ((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y));
    }

    public static int distance(PointF p1, PointF p2) {
        // The result is truncated toward zero: (0,0) to (1,1) is about 1.41, which gives 1.
        return (int) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    public static int getStartPadding(View view) {
        // Start padding follows right-to-left layouts from API 17; earlier releases fall back to
        // left padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return view.getPaddingStart();
        } else {
            return view.getPaddingLeft();
        }
    }

    private static Intent createEmailIntent(Context ctx, String body, String log) {
        // The recipient address comes from the Firebase Remote Config key "email"; the subject is
        // the app label followed directly by "Support / Feedback".
        final String to = FirebaseRemoteConfig.getInstance().getString("email");
        final String title = getAppLabel(ctx) + "Support / Feedback";
        try {
            // A non-empty log is Base64-encoded (DEFAULT flags wrap lines at 76 characters) and
            // appended between the startlog and endlog markers. Any encoding failure leaves the
            // body unchanged.
            if (log != null && log.length() > 0) {
                byte[] data = Base64.encode(log.getBytes(), Base64.DEFAULT);
                body += ("\n\n\n\n\n\n\n\n\n\n\n----startlog----\n");
                body += (new String(data, "UTF-8") + "\n----endlog----\n\n\n\n\n\n\n\n");
            }
        } catch (Exception e) {
        }

        Uri.parse("mailto:");
        // ACTION_SEND with type message/rfc822 makes the chooser offer mail apps, and NEW_TASK
        // allows starting it from a non-activity context.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static File getPicturesDir() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ensureDirectory(file);
        return file;
    }

    public static File getCacheDir(Context context) throws IOException {
        // This lives under the internal files directory rather than the system cache, so the OS
        // does not clear it; cleanUp empties it instead.
        File cacheDir = new File(context.getFilesDir(), "cache");
        ensureDirectory(cacheDir);
        return cacheDir;
    }

    public static File copyUriToFile(Context context, Uri uri) throws Exception {
        // Copies the content behind the URI into a new timestamp-named ".data" file; copyStream
        // closes both streams when it finishes.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        File tmpCacheFile = new File(getCacheDir(context), ImageUtils.getTimestamp(false) + ".data");
        FileOutputStream outStream = new FileOutputStream(tmpCacheFile);
        copyStream(inputStream, outStream);
        return tmpCacheFile;
    }

    /**
     * ext must include the dot: ".jpg" gives "ID_<17-digit timestamp>.jpg". The method only picks
     * a free name and does not create the file.
     */
    public static File createIdPhotoFile(String ext) {
        String fileName = "ID_" + ImageUtils.getTimestamp(false) + ext;
        File res = new File(ImageUtils.getIdPhotosDir(), fileName);
        // While the name is taken, a fresh timestamp plus a suffix "_1", "_2", and so on is tried
        // until no file of that name exists.
        for (int i = 0; res.exists(); i++) {
            fileName = "ID_" + ImageUtils.getTimestamp(false) + "_" + (i + 1) + ext;
            res = new File(ImageUtils.getIdPhotosDir(), fileName);
        }
        return res;
    }

    /**
     * Picks the largest binary unit that size reaches and prints two decimals in the US locale:
     * 1536 gives "1.50KB", 3145728 gives "3.00MB", and 512 gives "512.00" with no unit.
     */
    public static String formatSize(double size) {
        final double gig = 1024 * 1024 * 1024;
        if (size >= gig) {
            return String.format(Locale.US, " %.2fGB", size / gig);
        }
        final double meg = 1024 * 1024;
        if (size >= meg) {
            return String.format(Locale.US, "%.2fMB", size / meg);
        }
        final double kb = 1024;
        if (size >= kb) {
            return String.format(Locale.US, "%.2fKB", size / kb);
        }
        return String.format(Locale.US, "%.2f", size);
    }

    public static String getTimestamp(boolean formatForDisplay) {
        // The file form has 17 digits down to milliseconds; the display form separates fields with
        // dashes and underscores. A new formatter is built on each call, so no SimpleDateFormat is
        // shared between threads.
        String fmt = formatForDisplay ? "yyyy-MM-dd_HH-mm-ss_SSS" : "yyyyMMddHHmmssSSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt, Locale.US);
        simpleDateFormat.setLenient(false);
        return simpleDateFormat.format(new java.util.Date());
    }

    public static void showSnackbar(Activity context, int id) {
        showSnackbar(context, context.getString(id));
    }

    public static void shareImage(Activity context, Uri imageUri, String mimeType, String title) {
        // The single URI is wrapped in a list so that it goes through the same fallback handling
        // as several images.
        final ArrayList<Uri> images = new ArrayList<Uri>();
        images.add(imageUri);
        shareImages(context, images, mimeType, title);
    }

    public static void showSnackbar(Activity context, String msg) {
        try {
            Snackbar.make(context.getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void sendEmail(Activity context, String body, String log) {
        final Intent intent = createEmailIntent(context, body, log);
        try {
            // The chooser title is the email_send string plus the recipient. If no app handles the
            // intent, an alert with error_intent_email is shown instead.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send) + ": " + FirebaseRemoteConfig.getInstance().getString("email")));
        } catch (ActivityNotFoundException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.error_intent_email);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void shareImages(Activity context, ArrayList<Uri> images, String mimeType, String title) {
        try {
            // The first attempt passes the URIs unchanged. If starting the share throws, for
            // example FileUriExposedException for a file: URI on N and later, the retry converts
            // file: URIs to FileProvider URIs. If that also fails, the first error's message is
            // logged and a dialog is shown.
            shareImages(context, images, mimeType, title, false);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                shareImages(context, images, mimeType, title, true);
            } catch (Exception e2) {
                e2.printStackTrace();
                io.calrivel.global.AnalyticsLogger.logError("v5 Share", e.getMessage());
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(context.getString(R.string.error_share_image))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        }
    }

    public static void shareImages(Activity context, ArrayList<Uri> images, String mimeType, String title, boolean isFallback) {
        final ArrayList<Uri> result = new ArrayList<Uri>();
        for (Uri image : images) {
            // Only in fallback mode are file-scheme URIs converted; content URIs always pass
            // through unchanged.
            if (image.getScheme().equals("file") && isFallback) {
                result.add(toUri(context, new File(image.getPath())));
            } else {
                result.add(image);
            }
        }
        Intent shareIntent = new Intent();
        // Exactly one image uses ACTION_SEND with a single stream. Any other count, including an
        // empty list, uses ACTION_SEND_MULTIPLE with the whole list.
        if (images.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, result.get(0));
            shareIntent.setDataAndType(result.get(0), mimeType);
        } else {
            for (Uri image : result) {
            }
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
        }
        // The read grant lets the receiving app open content URIs. The setType call below clears
        // the data set by setDataAndType, so receivers get the images through EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(mimeType);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static void saveBitmap(Context context, Bitmap bmp, String path) throws IOException {
        // Full quality, no minimum size, and the DPI from SizeUtils.loadDpi.
        saveBitmap(context, bmp, path, 100, 0, io.calrivel.sizechooser.SizeUtils.loadDpi(context));
    }

    /**
     * Only .jpg or .jpeg paths produce JPEG; every other path, .webp included, is written as PNG,
     * which ignores quality. The bitmap is recycled after compressing, so the caller must not use
     * it afterward.
     */
    public static void saveBitmap(Context context, Bitmap bmp, String path, int quality, int min_size, int dpi) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final FileOutputStream out = new FileOutputStream(file);
        try {
            boolean isJpeg = path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg");
            Bitmap.CompressFormat format = isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            bmp.compress(format, quality, baos);
            bmp.setHasAlpha(!isJpeg);
            BitmapUtils.recycleBitmap(bmp);
            final byte[] array = baos.toByteArray();
            // A dpi of zero or less falls back to the same default the short overload passes.
            if (dpi <= 0) {
                dpi = io.calrivel.sizechooser.SizeUtils.loadDpi(context);
            }
            if (isJpeg) {
                // The JPEG branch writes the same array it passes here, while the PNG branch
                // writes the array that insertDpi returns.
                PngDpi.writeJfifDpi(array, dpi);
                // pad the output up to the minimum size
                if (min_size > array.length) {
                    // The image bytes are followed by zero bytes up to min_size: a 40000-byte JPEG
                    // with min_size 100000 gets 60000 zeros. The PNG branch never pads.
                    byte[] padded = new byte[min_size];
                    System.arraycopy(array, 0, padded, 0, array.length);
                    out.write(padded);
                } else {
                    out.write(array);
                }
            } else {
                out.write(PngDpi.insertDpi(array, dpi));
            }
            out.flush();
        } finally {
            // The stream is closed even when writing throws; in that case the media scan below is
            // skipped.
            closeQuietly(out);
        }
        // Rescans the whole ID photos folder, whatever folder path was written to.
        scanIdPhotos(context);
    }

    public static void scanMediaFiles(Context context, File dir) {
        // Only the top level is scanned. Subfolders and names starting with "." are skipped.
        final File[] files = dir.listFiles();
        final List<String> paths = new ArrayList<String>();
        final List<String> types = new ArrayList<String>();
        // listFiles returns null when dir is missing or not a directory.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.getName().startsWith(".")) {
                paths.add(file.getAbsolutePath());
                // identify the mime types
                types.add(file.getName().endsWith("jpg") || file.getName().endsWith("jpeg") || file.getName().endsWith("JPG") || file.getName().endsWith("JPEG") ?
                        "image/jpeg" :
                        file.getName().endsWith("png") || file.getName().endsWith("PNG") ? "image/png" : "image/*");
            }
        }
        // paths and types stay parallel, one MIME type per path, as scanFile expects.
        final String[] pathsArray = new String[paths.size()];
        paths.toArray(pathsArray);
        final String[] typesArray = new String[types.size()];
        types.toArray(typesArray);
        // The application context is used for the scan, and the completion callback does nothing.
        MediaScannerConnection.scanFile(context.getApplicationContext(), pathsArray, typesArray, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            url = "http://" + url;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Exceptions from startActivity, such as ActivityNotFoundException, reach the caller.
        context.startActivity(intent);
    }

    /**
     * Each scanned path that still has a MediaStore entry reports its URI, and that entry is then
     * deleted through the content resolver. The lock covers only starting the scan; callbacks run
     * later.
     */
    public static synchronized void removeMediaEntries(final Context context, String[] paths) {
        try {
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static void clickAfterDelay(final View view, long millis) {
        // The click runs on the view's handler after millis milliseconds.
        view.postDelayed(new Runnable() {
            public void run() {
                view.performClick();
            }
        }, millis);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setVisible(View view, boolean visible) {
        // A null view is ignored. INVISIBLE keeps the layout space, unlike setHidden.
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void scaleToFit(ImageView imageView, Bitmap bmp, float maxWidth, float maxHeight) {
        // Only scales up. Each axis factor is max/size when the bitmap is smaller than the limit,
        // else 1, and the smaller factor wins. A 200x100 bitmap with max 400x400 gets factors 2
        // and 4, so 2; a bitmap already wider than maxWidth gets 1.
        final float xScale = bmp.getWidth() < maxWidth ? maxWidth / bmp.getWidth() : 1f;
        final float yScale = bmp.getHeight() < maxHeight ? maxHeight / bmp.getHeight() : 1f;
        final float newScale = Math.min(xScale, yScale);
        imageView.setScaleX(newScale);
        imageView.setScaleY(newScale);
    }

    public static void setCompoundDrawables(TextView btn, int startDrawable, int topDrawable, int endDrawable, int bottomDrawable) {
        // Resource ids, with 0 for no drawable; relative placement follows right-to-left layouts
        // from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    startDrawable,
                    topDrawable,
                    endDrawable,
                    bottomDrawable);
        } else {
            btn.setCompoundDrawablesWithIntrinsicBounds(
                    startDrawable,
                    topDrawable,
                    endDrawable,
                    bottomDrawable);
        }
    }

    public static void setCompoundDrawables(TextView btn, Drawable startDrawable, Drawable topDrawable, Drawable endDrawable, Drawable bottomDrawable) {
        // The same as the resource-id overload, with null for no drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    startDrawable,
                    topDrawable,
                    endDrawable,
                    bottomDrawable);
        } else {
            btn.setCompoundDrawablesWithIntrinsicBounds(
                    startDrawable,
                    topDrawable,
                    endDrawable,
                    bottomDrawable);
        }
    }

    public static void ensureDirectory(File file) {
        try {
            // Both the mkdirs result and any Throwable are ignored, so callers cannot tell whether
            // creation failed.
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outStream) throws IOException {
        // 10 KB buffer; both streams are closed in the finally block even on failure, so neither
        // can be reused by the caller.
        byte[] buffer = new byte[1024 * 10];
        int c;
        try {
            while ((c = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, c);
            }
            outStream.flush();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outStream);
        }
    }

    public static void closeQuietly(Object obj) {
        if (obj == null) {
            return;
        }
        try {
            // Scanner is handled in its own branch, other Closeable objects are closed, and any
            // other object is ignored; errors while closing are swallowed.
            if (obj instanceof Scanner) {
                ((Scanner) obj).close();
            } else if (obj instanceof Closeable) {
                ((Closeable) obj).close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void logMessage(String msg, String tag) {

    }


    public static boolean printBitmap(Activity context, Bitmap bitmap, String title) {
        try {
            // Fit mode scales the bitmap to the page. true means the job was handed to the print
            // framework, and any exception gives false.
            final PrintHelper printHelper = new PrintHelper(context);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(title, bitmap);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }


    public static boolean saveBitmapFile(Bitmap bitmap, File dstFile) {
        // Alpha is forced on, and the existing file is deleted before writing. The format comes
        // from getCompressFormat at quality 100.
        bitmap.setHasAlpha(true);
        if (dstFile.exists()) {
            dstFile.delete();
        }
        try {
            final FileOutputStream out = new FileOutputStream(dstFile);
            bitmap.compress(getCompressFormat(), 100, out);
            out.flush();
            closeQuietly(out);
            return true;
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        return false;
    }

    public static boolean isInBounds(PointF p, int w, int h) {
        // Half-open ranges: x in [0,w) and y in [0,h), so (w,0) is outside.
        return p.x >= 0 && p.x < w && p.y >= 0 && p.y < h;
    }

    /**
     * Checks whether the side a-c is longer than both sides b-a and b-c,
     * i.e. whether the angle at b is the largest angle of the triangle.
     */
    public static boolean isObtuseAngle(PointF a, PointF b, PointF c) {
        // Compares squared lengths, which keeps the same order as the real lengths without a
        // square root.
        double baSquared = squaredDistance(b, a);
        double bcSquared = squaredDistance(b, c);
        double acSquared = squaredDistance(a, c);
        // Strict comparison, so a right angle also counts: a=(0,0), b=(1,1), c=(2,0) gives ba²=2,
        // bc²=2, ac²=4, so the result is true.
        return acSquared > baSquared && acSquared > bcSquared;
    }

    public static int[] decodeAndSave(Context context, Uri uri, File dst) throws Throwable {
        try {
            // Loads the image with a size limit as ARGB_8888, saves it to dst through BitmapCache,
            // and returns the loaded bitmap's width and height. Any Throwable reaches the caller
            // unchanged.
            Bitmap bmp = BitmapUtils.loadBitmapLimited(context, uri, false, Bitmap.Config.ARGB_8888);
            BitmapCache.save(bmp, dst.getAbsolutePath());
            return new int[]{bmp.getWidth(), bmp.getHeight()};
        } catch (Throwable e) {
            throw e;
        }
    }

    public static Drawable[] getDrawablesCompat(TextView view) {
        // Returns start, top, end and bottom drawables from API 17, or left, top, right and bottom
        // before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return view.getCompoundDrawablesRelative();
        }
        return view.getCompoundDrawables();
    }

    public static File getPhotomakerDir() {
        // Unlike the other folder getters, this one does not create the folder.
        return new File(getDcimDir(), "Photomaker");
    }

    public static File createUndoFile(Context context) throws IOException {
        // Only builds a timestamped .png name in the undo folder; the file is not created.
        return new File(getUndoDir(context), getTimestamp(false) + ".png");
    }

    public static String getFormatName(String path) {
        String format = path.toLowerCase().trim();
        if (format.endsWith(".jpg") || format.endsWith(".jpeg")) {
            return "JPEG";
        }
        // This test has no dot, so any path ending in "png" maps to PNG; unknown extensions give
        // "???".
        if (format.endsWith("png")) {
            return "PNG";
        }
        if (format.endsWith(".webp")) {
            return "WEBP";
        }
        if (format.endsWith(".tiff")) {
            return "TIFF";
        }
        if (format.endsWith(".bmp")) {
            return "BMP";
        }
        if (format.endsWith(".gif")) {
            return "GIF";
        }
        return "???";
    }

    public static void showIndefiniteSnackbar(final Activity context, int msgId) {
        final Snackbar snackbar = Snackbar.make(context.getWindow().getDecorView(), context.getString(msgId),
                Snackbar.LENGTH_INDEFINITE
        );
        // Set an action on it, and a handler
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK action closes the activity, and LENGTH_INDEFINITE keeps the snackbar up
                // until then.
                context.finish();
            }
        });
        snackbar.show();
    }

    public static void openStoreListing(Activity context, String notFound) {
        // The market: scheme is handled by an installed store app; if there is none, the notFound
        // text is shown in a snackbar.
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ImageUtils.showSnackbar(context, notFound);
        }
    }

    public static void deleteRecursively(Context context, File dstFile) {
        // Nothing is deleted without WRITE_EXTERNAL_STORAGE, and this is checked again at every
        // level of recursion.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        if (dstFile.isDirectory()) {
            // Children are deleted first, because File.delete fails on a non-empty directory.
            for (File c : dstFile.listFiles()) {
                deleteRecursively(context, c);
            }
        }
        dstFile.delete();
    }

    public static boolean isLargeImage(File imageFile) {
        final int[] size = BitmapUtils.readImageSizeFromPath(imageFile.getAbsolutePath());
        // Both sides must exceed 960, so 1000x900 is not large.
        return size[0] > 960 && size[1] > 960;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the top-level files of getCacheDir, the temporary copies made while importing and
     * saving; the folder itself stays.
     */
    public static void cleanUp(Context context) {
        try {
            File[] files = getCacheDir(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    // A non-empty subfolder cannot be removed by delete and stays in place.
                    file.delete();
                }
            }
        } catch (IOException e) {
            Diagnostics.logError(e);
        }
    }

    /**
     * Opens the image in a viewer app; a file: URI is handed over as a content URI (see toUri).
     */
    public static void openImage(Activity context, Uri imageUri) {
        Uri uri = "file".equals(imageUri.getScheme()) ? toUri(context, new File(imageUri.getPath())) : imageUri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // The read grant lets the viewer open the FileProvider URI; if no viewer app exists, a
        // snackbar with error_no_viewer is shown.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showSnackbar(context, context.getString(R.string.error_no_viewer));
        }
    }
}
