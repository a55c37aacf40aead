/*
 * Builds a printable paper image out of ID photos. The size chooser runs first, and its result
 * sets the paper dimensions (applyPaperSize), builds a white bitmap and canvas
 * (refreshPaperBitmap) and redraws the content (repaintPhotos). In automatic mode, layoutPhotos
 * tiles copies of the first photo in a spaced grid, with a rotated row at the bottom when there is
 * room. With several photos and an entitlement, the user instead taps thumbnails to place photos
 * one at a time, and placePhoto flows them left to right in rows. The printBitmap, paperCanvas,
 * placedPhotos, spacing fields and the autoLayout flag are shared by all of these paths. Saving
 * writes the bitmap on a background thread, then opens the success screen and finishes.
 */
package np.com.njs.autophotos.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.PaperSizes;
import io.calrivel.global.button.MediaItem;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.BitmapConfigs;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.UriPathUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.views.LoadingDialog;
import io.calrivel.sizechooser.SizeUtils;
import io.calrivel.sizechooser.SearchEditTextNoGif;
import io.calrivel.sizechooser.SizeSelection;
import io.calrivel.sizechooser.SnipPaperSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;

/**
 * Nothing can be drawn until the first paper-size result arrives, because paperCanvas is only
 * created in refreshPaperBitmap.
 */
public class PrintActivity extends BaseActivity {
    /**
     * Request code for the paper size chooser; its result is handled in onActivityResult.
     */
    private static final int REQUEST_PAPER_SIZE = 154;
    /**
     * Request code for picking one more photo; the picked URI comes back in the "thanks" extra.
     */
    private static final int REQUEST_PICK_PHOTO = 1101;

    /**
     * Horizontal strip of photo thumbnails, hidden in the free mode set up by onCreate.
     */
    LinearLayout selectedPhotosHolder;
    Button saveButton, choosePaperButton, addAllButton, addItemButton;
    /**
     * Displays printBitmap; it is rotated by rotationAnimator and cleared before the bitmap is
     * saved or recycled.
     */
    ImageView paperPreview, rotateButton;
    HorizontalScrollView itemsScroller;
    RelativeLayout firstItemView;
    /**
     * paperSizeName comes from the size chooser; fileName starts as a timestamp and becomes the
     * final name with its extension once the save dialog is confirmed.
     */
    private String paperSizeName, fileName;
    /**
     * photoBitmap is the first photo as used by the automatic layout; printBitmap is the paper
     * that gets saved.
     */
    private Bitmap photoBitmap, printBitmap;
    /**
     * Created over printBitmap in refreshPaperBitmap, and null until the first paper size is
     * chosen.
     */
    private Canvas paperCanvas;
    /**
     * copies starts at -1, meaning not set yet, and maxFit then fills it with the fit count.
     * topMargin is the manual-mode gap, used both between photos and at the edges. hSpacing and
     * vSpacing are the automatic-mode gaps in pixels.
     */
    private int paperWidth, paperHeight, copies = -1, maxCopies, printedCount, topMargin = 0, hSpacing = 0, vSpacing = 0;
    private File savedFile;
    private TextView copiesText;
    /**
     * Every photo received through the intent or picked later; the automatic layout only ever
     * draws the first one.
     */
    private ArrayList<MediaItem> photos = new ArrayList<>();
    /**
     * Photos placed by hand, in placement order; undo and the row flow both read the last entry.
     */
    private ArrayList<PrintActivity.PlacedPhoto> placedPhotos = new ArrayList<>();
    /**
     * photosEnabled is false in free mode and gates the hints. autoLayout is true while the paper
     * holds the automatic grid rather than hand-placed photos.
     */
    boolean photosEnabled = true, gapHintPending = true, rotateHintPending = true, autoLayout;
    /**
     * Set by the first accepted paper size, so that later cancels of the chooser no longer close
     * the screen.
     */
    private boolean paperChosen = false;
    /**
     * refreshPaperBitmap ends this animator if it is running, then replaces it with a float
     * animation from -90 to 0 degrees before starting it.
     */
    ValueAnimator rotationAnimator = ValueAnimator.ofInt(-90, 0);

    /**
     * Recycles any old paper and allocates a new paperWidth by paperHeight bitmap. The ARGB config
     * is tried first and the fallback config second; if both fail, an error is shown and a 10 by
     * 10 placeholder is kept so the canvas code below still has a bitmap.
     */
    private void refreshPaperBitmap() {
        try {
            if (printBitmap != null) {
                BitmapUtils.recycleBitmap(printBitmap);
                printBitmap = null;
            }
            // The null check turns a null result into a throwable, so the fallback branch below
            // also covers it.
            printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, BitmapConfigs.ARGB);
            if (printBitmap == null) {
                throw new Throwable("BITMAP Null on ARGB");
            }
        } catch (Throwable t) {
            Diagnostics.logError(t);
            try {
                printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, BitmapConfigs.FALLBACK);
            } catch (Throwable t2) {
                Diagnostics.logError(t2);
                showError(t2);
                // Reached only after showError, whose OK button finishes the activity.
                printBitmap = Bitmap.createBitmap(10, 10, BitmapConfigs.FALLBACK);
            }
        }

        // The canvas and preview are rebuilt because the old bitmap was recycled; the paper starts
        // plain white.
        paperCanvas = new Canvas(printBitmap);
        paperCanvas.drawColor(Color.WHITE);
        paperPreview.setImageBitmap(printBitmap);

        // Ending a running animation jumps it to its final value before it is replaced.
        if (rotationAnimator.isRunning()) {
            rotationAnimator.end();
        }

        paperPreview.setAdjustViewBounds(true);
        // The preview swings from -90 degrees back to 0 over 300 ms each time the paper is
        // rebuilt, for example after a rotation.
        rotationAnimator = ValueAnimator.ofFloat(-90f, 0f);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The modulo only keeps the value within one turn; with a range of -90 to 0 it
                // never changes the value.
                float value = (((float)animation.getAnimatedValue()) % 360);
                paperPreview.setRotation(value);
            }
        });
        rotationAnimator.setDuration(300);
        rotationAnimator.start();
    }

    /**
     * Shown on Save and on Back. Confirming renames and saves the paper in the background, while
     * Discard closes the screen without saving.
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void showSaveDialog() {
        // The suggested name is the paper name with all whitespace removed, joined to a timestamp
        // by an underscore.
        fileName = ImageUtils.getTimestamp(false);
        final View view = getLayoutInflater().inflate(R.layout.dren, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PrintActivity.this);
        dialogBuilder.setView(view);

        final SearchEditTextNoGif fileNameView = view.findViewById(R.id.rename_filename);
        final RadioGroup fileTypeGroup = view.findViewById(R.id.fileTypeRadioGroup);
        fileNameView.setText(paperSizeName.replaceAll("\\s+","") + "_" + fileName);

        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(R.string.print_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reserved characters are replaced before the extension is added, so the dot of
                // the extension is left untouched.
                String newFileName = UriPathUtils.ReservedChars.replaceReserved(fileNameView.getText().toString());
                int selectedId;
                selectedId = fileTypeGroup.getCheckedRadioButtonId();
                // If neither file type is checked, no extension is appended.
                if (selectedId == R.id.fileTypeJpeg) {
                    newFileName += ".jpg";
                } else if (selectedId == R.id.fileTypePng) {
                    newFileName += ".png";
                }
                fileName = newFileName;
                // saveInBackground reads fileName, so it must be assigned first.
                saveInBackground();
                // Records that the save button has been used, which stops later help and
                // first-photo hints.
                showSaveHint();
            }
        });
        dialogBuilder.setNegativeButton(R.string.common_save_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrintActivity.this.finish();
            }
        });
        dialogBuilder.setTitle(R.string.print_filename);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        ImageUtils.setCompoundDrawables(dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                R.drawable.ic_save_dark, 0, 0, 0);
    }

    /**
     * With clearAll, or when the paper holds the automatic grid, everything is wiped and manual
     * mode resumes. Otherwise only the last placed photo is removed, by painting white over its
     * bounds. Neighbours are not redrawn, so any overlap with them would also be blanked.
     */
    private void undo(boolean clearAll) {
        if (clearAll || autoLayout) {
            clearPaper();
            placedPhotos.clear();
            autoLayout = false;
        } else {
            // An empty list makes a single undo do nothing.
            if (placedPhotos.size() > 0) {
                PrintActivity.PlacedPhoto lastPlaced = placedPhotos.get(placedPhotos.size() - 1);
                if (placedPhotos.contains(lastPlaced) && placedPhotos.remove(lastPlaced)) {
                    Paint clearPaint = new Paint();
                    clearPaint.setColor(Color.WHITE);
                    clearPaint.setStyle(Paint.Style.FILL);
                    clearPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                    // The bounds include the 3 px inset used by drawPhoto, so the full rectangle
                    // covers the whole drawn photo.
                    paperCanvas.drawRect(lastPlaced.bounds, clearPaint);
                }
            }
        }

        paperPreview.invalidate();
    }

    /**
     * Shows a non-cancelable progress dialog, runs saveBitmap off the main thread and then reacts
     * to its result.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            LoadingDialog progress = new LoadingDialog(PrintActivity.this);

            @Override
            protected void onPreExecute() {
                progress.setMessage(getString(R.string.common_wait));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
                // saveBitmap recycles printBitmap, so the preview must drop it first or it would
                // try to draw a recycled bitmap.
                paperPreview.setImageBitmap(null);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return saveBitmap();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaved(result);
            }

            // On success the prints folder is rescanned so the file shows in the gallery, and the
            // success screen takes over. On failure a toast is shown and the paper is rebuilt
            // blank, so its previous contents are lost.
            protected void onSaved(Boolean result) {
                progress.dismiss();
                if (result) {
                    ImageUtils.scanMediaFiles(getApplicationContext(), ImageUtils.getPrintsDir());
                    openSuccessScreen();
                } else {
                    ImageUtils.showToast(PrintActivity.this,
                            R.string.error_could_not_save_photo);
                    refreshPaperBitmap();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Paints the whole canvas white but leaves placedPhotos unchanged; callers clear or rebuild
     * the list themselves. Before the first paper size there is no canvas and nothing happens.
     */
    private void clearPaper() {
        if (paperCanvas == null) {
            return;
        }
        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.WHITE);
        paperCanvas.drawRect(0, 0, paperCanvas.getWidth(), paperCanvas.getHeight(), clearPaint);
        paperPreview.invalidate();
    }

    /**
     * Right edge of the last placed photo, or 0 if none; placePhoto adds topMargin to it to get
     * the next left edge.
     */
    private int lastItemRight() {
        if (placedPhotos.size() == 0) {
            return 0;
        }
        return placedPhotos.get(placedPhotos.size() - 1).bounds.right;
    }

    /**
     * Runs on the background thread. savedFile is kept for openSuccessScreen, and printBitmap is
     * released only after a successful write, so a failure leaves it in place for
     * refreshPaperBitmap to recycle.
     */
    private boolean saveBitmap() {
        savedFile = new File(ImageUtils.getPrintsDir(), fileName);
        try {
            ImageUtils.saveBitmap(this, printBitmap, savedFile.getAbsolutePath());
            BitmapUtils.recycleBitmap(printBitmap);
            printBitmap = null;
            System.gc();
            return true;
        } catch (Throwable t) {
            Diagnostics.logError(t);
            return false;
        }
    }

    /**
     * Copies the chosen size from SizeSelection's static fields and shows the paper name on the
     * chooser button. The bitmap itself is rebuilt separately by refreshPaperBitmap.
     */
    private void applyPaperSize() {
        paperWidth = SizeSelection.widthPx;
        paperHeight = SizeSelection.heightPx;
        paperSizeName = SizeSelection.paperName;
        choosePaperButton.setText(paperSizeName);
    }

    /**
     * Opens SaveSuccess with the file and folder paths, and returns the file URI to the caller as
     * RESULT_OK before finishing.
     */
    private void openSuccessScreen() {
        Intent intent = new Intent(this, SaveSuccess.class);
        intent.putExtra(SaveSuccess.EXTRA_FILE_PATH, savedFile.getAbsolutePath());
        intent.putExtra(SaveSuccess.EXTRA_FOLDER_PATH, ImageUtils.getPrintsDir().getAbsolutePath());
        intent.putExtra(SaveSuccess.EXTRA_SOURCE, "ID-Photo-Prints");
        startActivity(intent);

        Intent ret = new Intent();
        ret.setData(Uri.fromFile(savedFile));
        setResult(Activity.RESULT_OK, ret);

        finish();
    }

    /**
     * Multi-photo mode needs more than one photo and also one of the three entitlement flags. A
     * single photo therefore always gets the automatic copy layout.
     */
    private boolean isProVersion() {
        return (photos.size() > 1) && (IapC.isPurchased(Skus.MULTIPLE)
                || IapC.proUnlocked || IapC.proGranted);
    }

    /**
     * Looks up the views and wires every button. Most handlers first record a StateLogger key,
     * which the hint checks read later.
     */
    private void bindViews() {
        saveButton = findViewById(R.id.common_button_next);
        paperPreview = findViewById(R.id.print_preview);
        selectedPhotosHolder = findViewById(R.id.selected_photos_holder);
        choosePaperButton = findViewById(R.id.print_choose_paper);
        rotateButton = findViewById(R.id.print_button_orientation);
        addAllButton = findViewById(R.id.print_button_addall);
        addItemButton = findViewById(R.id.print_button_add_item);
        itemsScroller = findViewById(R.id.print_items_scroller);
        copiesText = findViewById(R.id.print_num_copies_text);

        findViewById(R.id.common_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateLogger.setState(PrintActivity.this,
                        StateLogger.StateKeys.printSaveButton);
                onClickSave(v);
            }
        });
        findViewById(R.id.print_button_orientation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateLogger.setState(PrintActivity.this,
                        StateLogger.StateKeys.printRotateButton);
                onClickRotate(v);
            }
        });
        findViewById(R.id.print_button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo(false);
            }
        });
        // A long press on undo clears the whole paper rather than only the last photo.
        findViewById(R.id.print_button_undo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                undo(true);
                return true;
            }
        });
        findViewById(R.id.print_button_gap_dec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateLogger.setState(PrintActivity.this,
                        StateLogger.StateKeys.printGapButton);
                onGapDecreased(v);
            }
        });
        findViewById(R.id.print_button_gap_inc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateLogger.setState(PrintActivity.this,
                        StateLogger.StateKeys.printGapButton);
                onGapIncreased(v);
            }
        });
        findViewById(R.id.print_choose_paper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizeChooser(v);
            }
        });
        findViewById(R.id.print_button_addall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateLogger.setState(PrintActivity.this,
                        StateLogger.StateKeys.printAddButton);
                layoutPhotos(true);
            }
        });
        // The copy count stays between 1 and maxCopies. Each change redraws the automatic grid
        // without recomputing the gaps.
        findViewById(R.id.print_button_copies_dec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copies <= 1) {
                    return;
                }
                copies--;
                layoutPhotos(false);
            }
        });
        findViewById(R.id.print_button_copies_inc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copies >= maxCopies) {
                    return;
                }
                copies++;
                layoutPhotos(false);
            }
        });
        // Opens the picker; the chosen photo is added in onActivityResult under
        // REQUEST_PICK_PHOTO.
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getPhoto = new Intent(getApplicationContext(), PickImageActivity.class);
                getPhoto.setAction(Intent.ACTION_PICK);
                getPhoto.putExtra("welcome", true);
                startActivityForResult(getPhoto, REQUEST_PICK_PHOTO);
            }
        });
        findViewById(R.id.common_button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
    }

    /**
     * After 1 second, points at the gap button, but only if photos are enabled, the hint is still
     * pending and the gap key has not been recorded yet.
     */
    private void scheduleGapHint() {
        clearHints();

        final Handler hintHandler = new Handler();
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (photosEnabled && gapHintPending && !isGapHintShown()) {
                    showHint(findViewById(R.id.print_button_gap_inc), R.string.tut_print_tour_gap);
                    gapHintPending = false;
                }
            }
        }, 1000);
    }

    /**
     * In multi-photo mode this plays the placement tutorial; otherwise a plain help dialog is
     * shown.
     */
    private void showHelp() {
        StateLogger.setState(this, StateLogger.StateKeys.printHelpButton);
        if (isProVersion()) {
            showTutorial(this, R.string.myphotos_combine,
                    R.string.tut_print_tour_add_detail, R.raw.tut_addtopaper);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_help)
                    .setMessage(R.string.helper_print_info)
                    .setPositiveButton(R.string.common_ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * The first use of either gap button records the gap key, so the delayed gap hint will not
     * appear afterwards.
     */
    private void dismissGapHint() {
        if (gapHintPending) {
            StateLogger.setState(this, StateLogger.StateKeys.printGapButton);
        }
        gapHintPending = false;
        clearHints();
    }

    /**
     * Top edge of the last placed photo, or topMargin when nothing is placed, so the first photo
     * starts one margin below the top.
     */
    private int lastItemTop() {
        if (placedPhotos.size() == 0) {
            return topMargin;
        }
        return placedPhotos.get(placedPhotos.size() - 1).bounds.top;
    }

    private boolean isGapHintShown() {
        return StateLogger.isStateSet(this,
                StateLogger.StateKeys.printGapButton);
    }

    /**
     * Marks save as done only in multi-photo mode, where photosEnabled is true.
     */
    private void showSaveHint() {
        if (photosEnabled) {
            StateLogger.setState(this,
                    StateLogger.StateKeys.printSaveButton);
        }
    }

    /**
     * True until the save key has been recorded, by the save button or a confirmed save.
     */
    private boolean isSaveHintNeeded() {
        return !StateLogger.isStateSet(this,
                StateLogger.StateKeys.printSaveButton);
    }

    /**
     * Redraws after the paper or margin changes. Free mode retiles the grid; multi-photo mode
     * re-places the hand-placed photos one by one.
     */
    private void repaintPhotos() {
        clearPaper();
        if (!isProVersion()) {
            // Without the pro layout, fill the paper with copies of the first photo
            layoutPhotos(true);
            return;
        }

        // A copy is needed because placePhoto reads placedPhotos for lastItemRight and
        // lastItemTop while the list is rebuilt. Photos are replayed in order against the new
        // paper or margin, and the first one that no longer fits drops itself and every later one.
        ArrayList<PrintActivity.PlacedPhoto> oldPhotos = new ArrayList<>(placedPhotos);
        placedPhotos.clear();

        for (PrintActivity.PlacedPhoto photo : oldPhotos) {
            if (!placePhoto(photo, false)) {
                break;
            }
            placedPhotos.add(photo);
        }
        oldPhotos.clear();
    }

    /**
     * Counts how many copies of a width by height photo fit in a grid with hSpacing and vSpacing
     * around each cell, plus one extra row of rotated copies when the leftover height exceeds the
     * width. Example: paper 1200x1800, photo 400x500 and no gaps give rows at 0, 500 and 1000 with
     * 3 copies each. The leftover 300 is not more than 400, so the count is 9.
     */
    private int maxFit(int width, int height) {
        int copies = 0;
        int endY = vSpacing, endX = hSpacing, paperRight = paperWidth, paperBottom = paperHeight;

        // A row fits only if a gap is left below it as well as above it.
        while (endY + height + vSpacing <= paperBottom) {
            endX = hSpacing;
            while (endX + width + hSpacing <= paperRight) {
                endX += width + hSpacing;
                copies++;
            }
            endY += height + vSpacing;
        }
        int heightLeft = paperBottom - endY;

        // The rotated row steps by photoBitmap's height, which layoutPhotos sets to the upright
        // photo before calling.
        if (heightLeft > width && photoBitmap != null) {
            height = photoBitmap.getHeight();
            endX = hSpacing;
            while ((endX + height + hSpacing) <= paperRight) {
                endX += height + hSpacing;
                copies++;
            }
        }

        // copies is reset to the fit count the first time, when it is -1, and whenever the count
        // last drawn exceeds this count.
        if ((printedCount > copies) || (this.copies == -1)) {
            this.copies = copies;
        }
        return copies;
    }

    /**
     * Adds one tappable thumbnail to the strip. A tap places the photo upright and a long press
     * places it turned; both add it to placedPhotos only if placePhoto succeeds.
     */
    @SuppressLint("StaticFieldLeak")
    private void addThumbnail(final MediaItem photo) {
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout thumbnail = (RelativeLayout) inflater.inflate(R.layout.cta, null);
        final ImageView image = thumbnail.findViewById(R.id.custom_thumb_image);

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap leaves automatic mode, so a later undo removes only this photo. The
                // long-press path leaves the flag as it is.
                autoLayout = false;
                scheduleGapHint();
                PrintActivity.PlacedPhoto placedPhoto = new PrintActivity.PlacedPhoto(photo.getUri(), new Rect(), false);
                placedPhoto.rotated = false;
                if (placePhoto(placedPhoto, true)) {
                    placedPhotos.add(placedPhoto);
                }
            }
        });
        // The long press starts the photo rotated and passes no warning flag, so a photo that
        // cannot fit is rejected silently.
        thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                scheduleGapHint();
                PrintActivity.PlacedPhoto placedPhoto = new PrintActivity.PlacedPhoto(photo.getUri(), new Rect(), false);
                placedPhoto.rotated = true;
                if (placePhoto(placedPhoto, false)) {
                    placedPhotos.add(placedPhoto);
                }
                return true;
            }
        });
        // The first thumbnail is remembered as the anchor for the add-photo hints.
        if (firstItemView == null) {
            firstItemView = thumbnail;
        }
        selectedPhotosHolder.addView(thumbnail);
        // Scrolling is posted so that it runs after the new thumbnail has been laid out.
        itemsScroller.post(new Runnable() {
            @Override
            public void run() {
                itemsScroller.fullScroll(View.FOCUS_RIGHT);
            }
        });

        // Decodes a thumbnail of at most 180 by 180 off the main thread and shows it when done.
        new AsyncTask<Void, Void, Boolean>() {
            Bitmap thumbnail;

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadThumbnail(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showThumbnail(result);
            }

            protected Boolean loadThumbnail(Void... params) {
                try {
                    thumbnail = BitmapUtils.loadBitmapResized(PrintActivity.this,
                            photo.getUri(), 180, 180, BitmapConfigs.FALLBACK);
                } catch (IOException e) {
                    // When the load fails, thumbnail stays null, and that null is still handed to
                    // the item and the view in showThumbnail.
                    return false;
                }
                return true;
            }

            protected void showThumbnail(Boolean ok) {
                photo.setThumbnail(thumbnail);
                image.setImageBitmap(thumbnail);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }.execute();
    }

    /**
     * A NullPointerException is reported as an unusable photo and any other throwable as paper too
     * large. The dialog can't be canceled, and OK finishes the activity.
     */
    private void showError(Throwable e) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog = dialog.setMessage(e instanceof NullPointerException ? R.string
                .error_photo_unusable : R.string.error_paper_too_large);
        dialog = dialog.setTitle(e instanceof NullPointerException ? R.string.dir_err :
                R.string.error_paper_too_large_title);
        dialog = dialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrintActivity.this.finish();
            }
        }).setCancelable(false);
        // Exceptions thrown while showing the dialog are swallowed.
        try {
            dialog.create().show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the photo at screen size, turns it 90 degrees counter-clockwise when rotated is set,
     * and scales it into bounds minus a 3 px inset. Returns false if loading gives null or
     * anything throws.
     */
    private boolean drawPhoto(PrintActivity.PlacedPhoto photo) {
        boolean rotated = photo.rotated;

        try {
            Bitmap drawBitmap = BitmapUtils.loadBitmapForScreen(this, photo.uri);
            if (rotated) {
                drawBitmap = com.jni.bitmap_operations.BitmapOperations.rotateCcw90(drawBitmap);
            }
            if (drawBitmap == null) {
                return false;
            }

            Paint drawPaint = new Paint();
            drawPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

            // Leave a 3px margin on each side of the photo
            Rect margins = new Rect(photo.bounds.left + 3, photo.bounds.top + 3, photo.bounds.right - 3, photo.bounds.bottom - 3);
            paperCanvas.drawBitmap(drawBitmap, new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()), margins, drawPaint);
            paperPreview.invalidate();

            BitmapUtils.recycleBitmap(drawBitmap);
            return true;
        } catch (Throwable fail) {
            Diagnostics.logError(fail);
        }
        return false;
    }

    /**
     * Works out where the next photo goes in the row flow, turning it if that makes it fit in
     * height, then draws it. The caller adds the photo to placedPhotos only when true is returned.
     * bounds is rewritten each time, so replaying a stored photo repositions it.
     */
    private boolean placePhoto(PrintActivity.PlacedPhoto photo, boolean showWarning) {
        StateLogger.setState(this, StateLogger.StateKeys.printAddButton);

        if (placedPhotos.size() == 0) {
            // Nothing placed yet: start from a blank paper
            clearPaper();
        }

        // The pixel size comes from the image at the stored dpi, not from the screen-sized bitmap
        // drawn later, so placement follows print size.
        int bitmapSize[] = BitmapUtils.getImageSize(this,
                photo.uri, SizeUtils.loadDpi(this));

        // A photo that is already turned takes up its height as width and its width as height.
        if (photo.rotated) {
            int temp = bitmapSize[1];
            bitmapSize[1] = bitmapSize[0];
            bitmapSize[0] = temp;
        }

        // The photo goes to the right of the last one, topMargin away, with the same top edge.
        photo.bounds.left = lastItemRight() + topMargin;
        photo.bounds.right = photo.bounds.left + bitmapSize[0];
        photo.bounds.top = lastItemTop();
        photo.bounds.bottom = photo.bounds.top + bitmapSize[1];

        // If it runs past the right edge, it wraps to a new row one margin below the lowest photo
        // placed so far, starting one margin from the left.
        if (photo.bounds.right > paperCanvas.getWidth()) {
            photo.bounds.top = maxPlacedBottom() + (topMargin);
            photo.bounds.left = topMargin;
            photo.bounds.right = photo.bounds.left + bitmapSize[0];
            photo.bounds.bottom = photo.bounds.top + bitmapSize[1];
        }

        // Too tall: the photo is turned if its current width, laid downward from the same top,
        // still fits. Example: on 1200x1800 paper with margin 0, a 600x800 photo at top 1100 would
        // end at 1900. Turned, it ends at 1700, which fits, so its bounds become 800 wide and 600
        // high.
        if (paperCanvas.getHeight() < photo.bounds.bottom) {
            // Try auto rotation if photo too tall
            if (topMargin == 0 && rotateHintPending) {
                rotateHintPending = false;
                showHint(rotateButton, R.string.tut_print_tour_rotate);
            }
            // The expression reduces to top plus width, and it is compared against the height less
            // one margin.
            if (paperCanvas.getHeight() - topMargin < photo.bounds.bottom - photo.bounds.height() + photo.bounds.width()) {
                if (showWarning) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.warning_cant_add_pic)
                            .setPositiveButton(R.string.common_ok, null)
                            .create()
                            .show();
                }
                if (topMargin == 0 && rotateHintPending) {
                    rotateHintPending = false;
                    showHint(rotateButton, R.string.tut_print_tour_rotate);
                }
                return false;
            }

            // Width and height swap around the same top-left corner, and rotated is set so
            // drawPhoto draws the photo turned to fit.
            // A photo that was already turned (a long press) is turned back upright instead.
            photo.bounds = new Rect(photo.bounds.left, photo.bounds.top,
                    photo.bounds.left + photo.bounds.height(), photo.bounds.top + photo.bounds.width());
            photo.rotated = !photo.rotated;
        }

        return drawPhoto(photo);
    }

    /**
     * Hides the loading bar, picks the title by mode and turns the next button into a save button.
     */
    private void updateTitleAndSave() {
        findViewById(R.id.customProgressBar).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.common_header_title)).setText(
                isProVersion() ? R.string.print_title_pro : R.string.print_title_free);
        saveButton.setText(R.string.common_save);
        ImageUtils.setCompoundDrawables(saveButton, 0, 0,
                R.drawable.ic_save, 0);
    }

    /**
     * Lowest bottom edge among placed photos, or 0 when none; used as the start of a wrapped row.
     */
    private int maxPlacedBottom() {
        int maxBottom = 0;

        for (PrintActivity.PlacedPhoto photo : placedPhotos) {
            if (photo.bounds.bottom > maxBottom) {
                maxBottom = photo.bounds.bottom;
            }
        }
        return maxBottom;
    }

    private void setDecodeConfig() {
        new BitmapFactory.Options().inPreferredConfig = BitmapConfigs.FALLBACK;
    }

    @SuppressLint("StaticFieldLeak")
    private void addAllThumbnails() {
        for (final MediaItem photo : photos) {
            addThumbnail(photo);
        }
    }

    /**
     * Reads photo paths from the "file_paths" extra. If the extra is absent, the result is set to
     * canceled, but the screen is not closed here.
     */
    private void readIntentPhotos() {
        if (getIntent().hasExtra("file_paths")) {
            String files[] = getIntent().getStringArrayExtra("file_paths");

            for (String uri : files) {
                MediaItem photo = new MediaItem(uri);
                photos.add(photo);
            }
            // An empty array leaves photos empty, which puts the screen in free mode.
            if (photos.size() == 0) {
                ImageUtils.showToast(this, R.string.import_select_a_photo);
            }
        } else {
            ImageUtils.showToast(this, R.string.import_select_a_photo);
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * A chosen paper size rebuilds the paper and redraws its contents. A picked photo is added to
     * the list and the strip.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The paper must be applied, then allocated, then repainted, because repaintPhotos draws
        // on the canvas that refreshPaperBitmap creates.
        if (requestCode == REQUEST_PAPER_SIZE) {
            if (resultCode == RESULT_OK)  {
                paperChosen = true;
                applyPaperSize();
                refreshPaperBitmap();
                repaintPhotos();
                // Until the user has saved once, help opens after each paper change.
                if (isSaveHintNeeded()) {
                    showHelp();
                }
                // After 2 seconds, if nothing has been placed yet, this points at the first
                // thumbnail.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (photosEnabled && isSaveHintNeeded() &&
                                placedPhotos.size() == 0) {
                            showHint(firstItemView, R.string.tut_print_tour_add_detail);
                        }
                    }
                }, 2000);
                AnalyticsLogger.logRegular("combinepaper", paperSizeName);
            } else {
                // Canceling the first chooser closes the screen, since there is no paper to work
                // on; later cancels keep the current paper.
                if (placedPhotos.isEmpty() && !paperChosen) {
                    finish();
                }
            }
        } else if (requestCode == REQUEST_PICK_PHOTO &&
                resultCode == Activity.RESULT_OK && data != null) {
            String uri = data.getStringExtra("thanks");
            if (uri == null) {
                return;
            }
            MediaItem photo = new MediaItem(uri);
            photos.add(photo);
            addThumbnail(photo);
            // Add-all is hidden once more photos have been picked.
            addAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Back never closes directly; the save dialog offers saving or discarding.
     */
    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    /**
     * Swaps the paper's width and height and reallocates it. Manual multi-photo layouts are
     * re-placed; otherwise the grid is retiled with freshly computed gaps.
     */
    public void onClickRotate(View view) {
        int temp = paperWidth;
        paperWidth = paperHeight;
        paperHeight = temp;
        refreshPaperBitmap();
        if (isProVersion() && !autoLayout) {
            repaintPhotos();
        } else {
            layoutPhotos(true);
        }
    }

    /**
     * In manual multi-photo mode with nothing placed, saving is blocked and a hint points at the
     * first thumbnail instead.
     */
    public void onClickSave(View view) {
        if (isProVersion() && (!autoLayout) && placedPhotos.size() <= 0) {
            clearHints();
            showHint(firstItemView, R.string.tut_print_tour_add_detail);
        } else {
            showSaveDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apr);

        // Views must be bound before anything else, because the later steps touch them.
        bindViews();
        // Photos are read before the title and mode checks, because isProVersion depends on the
        // photo count.
        readIntentPhotos();
        setDecodeConfig();
        updateTitleAndSave();

        // Free mode hides the photo strip and the placement controls; multi-photo mode hides the
        // copy counter and builds the thumbnails.
        if (!isProVersion()) {
            photosEnabled = false;
            selectedPhotosHolder.setVisibility(View.GONE);
            addAllButton.setVisibility(View.GONE);
            addItemButton.setVisibility(View.GONE);
            findViewById(R.id.print_button_undo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.print_num_copies_holder).setVisibility(View.GONE);
            findViewById(R.id.print_button_addall).setVisibility(photos.size() == 1 ?
                    View.VISIBLE : View.GONE);
            addAllThumbnails();
        }
        // The size chooser opens right away, since there is no paper until it returns.
        showSizeChooser(getCurrentFocus());
    }

    /**
     * The preview is detached before the paper bitmap is recycled, so it never draws a recycled
     * bitmap.
     */
    @Override
    protected void onDestroy() {
        paperPreview.setImageBitmap(null);
        BitmapUtils.recycleBitmap(printBitmap);
        printBitmap = null;
        super.onDestroy();
    }

    /**
     * In automatic mode, both gaps shrink by 5 px, down to 0, and the grid is redrawn with these
     * user gaps kept. In manual mode, the margin shrinks by 10 px while it is at least 10, and the
     * placed photos are replayed.
     */
    public void onGapDecreased(View view) {
        dismissGapHint();

        if (autoLayout) {
            // Reduce hSpacing vSpacing, min gap = 0
            hSpacing -= 5;
            vSpacing -= 5;
            // The floor at 0 keeps the grid loops from starting outside the paper.
            hSpacing = Math.max(hSpacing, 0);
            vSpacing = Math.max(vSpacing, 0);

            layoutPhotos(false);
            return;
        }

        // Reduce topMargin
        if (topMargin < 10) {
            return;
        }
        topMargin -= 10;
        // The button is disabled during the replay so a second tap cannot start another one.
        view.setClickable(false);
        repaintPhotos();
        view.setClickable(true);
    }

    /**
     * In automatic mode, each gap grows by 5 px, capped at a quarter of the paper's matching side.
     * In manual mode, the margin grows by 10 px while it is at most 100, so the largest margin
     * reached is 110.
     */
    public void onGapIncreased(View view) {
        dismissGapHint();

        if (autoLayout) {
            // Adjust hSpacing, vSpacing, max everything/4
            hSpacing += 5;
            vSpacing += 5;
            hSpacing = Math.min(hSpacing, paperWidth / 4);
            vSpacing = Math.min(vSpacing, paperHeight / 4);

            layoutPhotos(false);
            return;
        }

        // Increase top margins
        if (topMargin > 100) {
            return;
        }
        topMargin += 10;
        view.setClickable(false);
        repaintPhotos();
        view.setClickable(true);
    }

    /**
     * Opens the paper size chooser with the default sizes. If a photo exists, the first one's
     * pixel size and the stored dpi are also sent; a failure there is only logged, and the chooser
     * still opens.
     */
    public void showSizeChooser(View v) {
        StateLogger.setState(this, StateLogger.StateKeys.printSizeButton);
        Intent sizesList = new Intent(this, SnipPaperSize.class);
        sizesList.putExtra("default_sizes", PaperSizes.getDefaultSizes());
        if (photos.size() > 0) {
            try {
                MediaItem photo = photos.get(0);
                int dpi = SizeUtils.loadDpi(this);
                sizesList.putExtra("photo_width_height", BitmapUtils.getImageSize
                        (this, photo.getUri(), dpi));
                sizesList.putExtra("photo_dpi", dpi);
            } catch (Exception e) {
                Diagnostics.logError(e);
            }
        }
        startActivityForResult(sizesList, REQUEST_PAPER_SIZE);
    }

    /**
     * Tiles copies of the first photo across the paper at screen size. It first counts how many
     * full rows and columns fit and spreads the leftover space as gaps, then draws the grid and a
     * rotated bottom row if there is room. Free mode stops at copies. Any throwable ends in
     * showError, which finishes the screen.
     */
    public void layoutPhotos(boolean adjustGaps) {
        try {
            // The paper is erased, but any image loaded earlier is released only after that, right
            // before the reload.
            printBitmap.eraseColor(Color.WHITE);
            new Canvas(printBitmap);
            BitmapUtils.recycleBitmap(photoBitmap);
            photoBitmap = null;

            // An empty photo list throws here and is reported through showError.
            photoBitmap = BitmapUtils.loadBitmapForScreen(this, photos.get(0).getUri());
            if (photoBitmap == null) {
                return;
            }
            // Example used below: paper 1200x1800 and photo 400x500.
            int pWidth = photoBitmap.getWidth();
            int pHeight = photoBitmap.getHeight();
            // Until a row (or a column) fits, these keep the paper's height (or width)
            int paperBottom = paperHeight, paperRight = paperWidth, usedHeight = 0;
            int verticalCount = 0, horizontalCount = 0;

            // Counts full rows without gaps. In the example, rows end at 500, 1000 and 1500, with
            // 3 columns each, so paperBottom is 1500 and paperRight is 1200.
            while ((usedHeight + pHeight) <= paperHeight) {
                usedHeight += pHeight;
                paperBottom = usedHeight;
                verticalCount++;

                int usedWidth = 0;
                horizontalCount = 0;
                while ((usedWidth + pWidth) <= paperWidth) {
                    usedWidth += pWidth;
                    paperRight = usedWidth;
                    horizontalCount++;
                }
            }

            // Height left below the full rows
            int endX = paperHeight - usedHeight;
            // In the example the leftover height is 300, not more than the width of 400, so no
            // rotated row is counted.
            int endY;
            int topRightWidth = 0, topRightHeight = 0;

            // If there is room left below, a row of rotated photos is counted in
            if (endX > pWidth) {
                // A rotated row steps by the photo's height, and its count is added to the column
                // count, which is then used for the horizontal gaps.
                verticalCount++;
                int usedWidth = 0;
                while ((usedWidth + pHeight) <= paperWidth) {
                    usedWidth += pHeight;
                    topRightWidth = usedWidth;
                    horizontalCount++;
                }
                topRightHeight = usedHeight + pWidth;
            }

            // Find the max width and height photo which occupies the corner.
            // This value will only have effect if topRight space is larger
            int rightOffset = Math.max(paperRight, topRightWidth);
            int bottomOffset = Math.max(paperBottom, topRightHeight);

            // Distribute the maximum spacing in corners among the entire paper
            endX = paperWidth - rightOffset;
            endY = paperHeight - bottomOffset;
            // Leftover space is split into count plus one gaps. In the example that gives 0 / 4 =
            // 0 horizontally and 300 / 4 = 75 vertically.
            int hSpacing = endX / (horizontalCount + 1);
            int vSpacing = endY / (verticalCount + 1);

            // Apply the computed spacing only when asked to
            if (adjustGaps) {
                this.hSpacing = hSpacing;
                this.vSpacing = vSpacing;
            }
            // maxFit uses the current gaps, which may be the user's, and may reset copies.
            maxCopies = maxFit(pWidth, pHeight);
            printedCount = 0;

            boolean isFreeVersion = !isProVersion();
            // First paint entire normal part
            Paint drawPaint = new Paint();
            drawPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

            endY = this.vSpacing;
            // Draws the upright grid. In the example, rows start at 75, 650 and 1225 with columns
            // at 0, 400 and 800, giving 9 copies.
            rows:
            while (endY + pHeight + this.vSpacing <= paperHeight) {
                endX = this.hSpacing;
                while (endX + pWidth + this.hSpacing <= paperWidth) {
                    // In free mode, drawing stops at the chosen copy count, leaving both loops.
                    if (isFreeVersion && printedCount >= copies) {
                        break rows;
                    }

                    // Each copy is scaled into its cell less a 3 px inset.
                    Rect margins = new Rect(endX + 3, endY + 3,
                            endX + pWidth - 3, endY + pHeight - 3);
                    paperCanvas.drawBitmap(photoBitmap, new Rect(0, 0, photoBitmap.getWidth(),
                            photoBitmap.getHeight()), margins, drawPaint);
                    endX += pWidth + this.hSpacing;
                    printedCount++;
                }
                endY += pHeight + this.vSpacing;
            }

            // If the height left after the grid exceeds the photo's width, one more row is drawn
            // with the photo turned 90 degrees counter-clockwise.
            if (paperHeight - endY > pWidth) {
                photoBitmap = com.jni.bitmap_operations.BitmapOperations.rotateCcw90(photoBitmap);
                pWidth = photoBitmap.getWidth();
                pHeight = photoBitmap.getHeight();

                endX = this.hSpacing;
                while (endX + pWidth + this.hSpacing <= paperWidth) {
                    if (isFreeVersion && photoBitmap == null || photoBitmap.isRecycled()
                            || printedCount >= copies) {
                        break;
                    }

                    Rect margins = new Rect(endX + 3, endY + 3,
                            endX + pWidth - 3, endY + pHeight - 3);
                    paperCanvas.drawBitmap(photoBitmap, new Rect(0, 0, photoBitmap.getWidth(),
                            photoBitmap.getHeight()), margins, drawPaint);

                    endX += pWidth + this.hSpacing;
                    printedCount++;
                }
            }
            // Shows drawn versus possible copies, for example 9 of 9.
            copiesText.setText(getString(R.string.print_x_by_y_copies, printedCount, maxCopies));
            paperPreview.invalidate();

            // The automatic layout replaces any manually placed photos
            placedPhotos.clear();

            // Mark the paper as filled by the automatic layout
            autoLayout = true;
        } catch (Throwable t) {
            Diagnostics.logError(t);
            showError(t);
        }
    }

    /**
     * One hand-placed photo: its source, whether it is drawn turned, and its rectangle on the
     * paper in pixels, including the 3 px inset.
     */
    private static class PlacedPhoto {
        Uri uri;
        /**
         * When true, drawPhoto turns the image 90 degrees counter-clockwise before drawing it.
         */
        boolean rotated;
        /**
         * Filled in by placePhoto from the last photo's position; undo paints this rectangle
         * white.
         */
        Rect bounds;

        PlacedPhoto(Uri uri, Rect bounds, boolean rotated) {
            this.uri = uri;
            this.rotated = rotated;
            this.bounds = bounds;
        }
    }
}
