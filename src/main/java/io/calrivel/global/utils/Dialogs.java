/*
 * Builds and shows alert dialogs for an activity: a file details box, an OK/Cancel confirmation, a
 * single-choice list and a rewarded-video prompt. Each method attaches optional Runnable or
 * ChoiceListener callbacks to the buttons and to cancellation, then shows the dialog at once.
 * Nothing is returned or kept.
 */
package io.calrivel.global.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;

public class Dialogs {
    /**
     * Receives the tapped index from showList, or -1 when the list is cancelled.
     */
    public interface ChoiceListener {
        void choose(int index);
    }

    /**
     * Name, folder, size, modification time, DPI and pixel dimensions are all gathered before the
     * try, so an exception while gathering propagates to the caller, while one thrown while
     * building or showing the dialog is swallowed.
     */
    public static void showFileInfo(Activity activity, Uri fileUri) {
        String path = fileUri.getPath();
        File file = new File(path);
        String filename = file.getName();
        String folder = UriPathUtils.removeEmulatedPrefix(file.getParent());
        String lastModified = UriPathUtils.formatModifiedTime(activity, file);
        String filesize = ImageUtils.formatSize((double) file.length());
        int dpi = PngDpi.readDpi(activity, fileUri);
        int[] size = BitmapUtils.getImageSize(activity, fileUri, 0);

        // readDpi returns -1 on any failure, so dpi <= 1 covers both a file without a density and
        // one that could not be read; a 300 dpi PNG shows "300 DPI".
        String resolution = dpi <= 1 ? "N/A" : (dpi + " DPI"), content = activity.getString
            (io.calrivel.global.R.string.common_filename) + "\n" + filename + "\n\n" + activity
            .getString(io.calrivel.global.R.string.common_width) + ": " + size[0] + "px\n\n" + activity
            .getString(io.calrivel.global.R.string.common_height) + ": " + size[1] + "px\n\n" + activity
            .getString(io.calrivel.global.R.string.image_resolution) + ": " + resolution + "\n\n" +
            activity.getString(io.calrivel.global.R.string.common_filesize) + filesize + "\n\n" + activity
            .getString(io.calrivel.global.R.string.common_file_type) + ImageUtils.getFormatName(filename)
            + "\n\n" + lastModified + "\n\n";

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setIcon(io.calrivel.global.R.drawable.ic_tiny_folder).setTitle(folder).setMessage
                (content).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * With a null accept, OK only dismisses the dialog. reject runs on Cancel and also whenever
     * the dialog is cancelled, for example with the back key, so both ways of declining reach the
     * same callback.
     */
    public static void showConfirm(Activity activity, String title, String message,
                                   final Runnable reject, final Runnable accept) {
        new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(message).setTitle(title)
            .setPositiveButton(io.calrivel.global.R.string.common_ok, accept == null ? null : new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accept.run();
            }
        }).setNegativeButton(io.calrivel.global.R.string.common_cancel, reject == null ? null : new DialogInterface
            .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reject.run();
            }
        }).setOnCancelListener(reject != null ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reject.run();
            }
        } : null).show();
    }

    /**
     * With a null listener, tapping an item only dismisses the dialog and cancelling reports
     * nothing.
     */
    public static void showList(Activity activity, String title, String[] choices, final
    ChoiceListener listener) {
        new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(title).setItems
            (choices, listener == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.choose(which);
                }
            }).setOnCancelListener(listener != null ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // -1 lets the listener tell a dismissal apart from a choice of item 0.
                listener.choose(-1);
            }
        } : null).show();
    }

    /**
     * Offers a rewarded video: the positive button (labelled cta) runs watch. With saveAsIs, a
     * second button offers to go on without it. Cancel does nothing.
     */
    public static void showRewardPrompt(Activity activity, String cta, String intro,
                                        final Runnable saveAsIs, final Runnable watch) {
        // watch is run without a null check, so callers must pass one.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage(intro)
            .setPositiveButton(cta, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    watch.run();
                }
            })
            .setNegativeButton(io.calrivel.global.R.string.common_cancel, null);
        if (saveAsIs != null) {
            builder.setNeutralButton(io.calrivel.global.R.string.common_skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAsIs.run();
                }
            });
        }
        builder.show();
    }
}
