/*
 * Runs the crop screen. The straightened photo is copied to the cropped file and shown in a
 * CropImageView, and a face is searched for in the background while the user picks a photo size.
 * Picking a size writes the choice into the static SizeSelection fields and calls cropImage, which
 * hands off to FaceCropRunnable to place the frame. Sizes come from the preset buttons, the ratio
 * buttons or the SnipPhotoSize chooser (request 153). Save cuts the framed area into resultBitmap
 * and SaveTask writes it over the cropped file before the subclass's result screen opens (request
 * 157). The flags cropShown, sizesChosen, saving, tutorialShown and skipNextResume steer the back
 * button, the lifecycle hooks and the tutorial overlay.
 */
package io.calrivel.global.a;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.global.views.StepProgressBar;
import io.calrivel.sizechooser.SizeSelection;
import io.calrivel.sizechooser.PhotoSize;
import io.calrivel.sizechooser.SnipPhotoSize;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import cropimage.BackgroundJob;
import cropimage.CropHost;
import cropimage.CropImageView;

/**
 * Subclasses supply the result screen, the frame animation length and, by overriding
 * hasFaceDetection, whether face-detection defaults apply. The crop view calls back through
 * CropHost and the two-finger detector.
 */
public abstract class BaseCropActivity extends BaseActivity implements
                                                     CropHost,
                                                     CropImageView.TwoFingersDetector {

    /**
     * Returns from a placed frame to size choice. The cropped file is overwritten again from the
     * straightened file and reloaded, so any earlier cut and overlay is discarded.
     */
    private void resetCropState() {
        cropShown = false;
        nextButton.clearAnimation();
        copyTempFile();
        refreshCropView();
    }

    /**
     * Called only after SaveTask wrote the file. saving is cleared because the result screen takes
     * over, and bitmaps are released since the cut is now on disk.
     */
    private void openResultScreen() {
        saving = false;
        releaseResources();
        startActivityForResult(new Intent(this, resultActivityClass()), 157);
    }

    /**
     * skipNextResume makes the onPause/onReady pair caused by the chooser leave the bitmaps alone.
     * dialogShown stops loadAndDetect from opening the chooser a second time. The chooser's answer
     * comes back in onActivityResult under request 153.
     */
    private void startSizeChooser(boolean isCustom) {
        dialogShown = true;
        io.calrivel.global.utils.StateLogger.setState(this, io.calrivel.global.utils.StateLogger.StateKeys.cropCountryButton);
        tutorialShown = false;
        skipNextResume = true;
        Intent intent = new Intent(this, SnipPhotoSize.class);
        intent.putExtra("aklsjdf", isCustom);
        intent.putExtra("photo_sizes", io.calrivel.global.RemoteConfigValues.getPhotoSizes());
        startActivityForResult(intent, 153);
    }

    /**
     * Second tutorial step: the hand moves to the bottom centre. Its button closes the overlay and
     * reopens the tutorial 2 s later; showTutorial then picks its branch from sizesChosen at that
     * moment, so after a size was chosen the crop tutorial plays instead of this overlay.
     */
    private void animateTutorialHand() {
        handView.setVisibility(View.VISIBLE);
        handView.clearAnimation();
        handView.startAnimation(AnimationUtils.loadAnimation(this, io.calrivel.global.R.anim
                .finger_touch));
        RelativeLayout.LayoutParams handViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        handViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        handViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        handViewParams.setMargins(0, 0, 0, (int) io.calrivel.global.utils.ImageUtils.dpToPx(16));
        handView.setLayoutParams(handViewParams);
        handView.setImageResource(io.calrivel.global.R.drawable.hand_bottomleft_pressed);
        tutorialText.setText(io.calrivel.global.R.string.tut_crop_choose);
        if (sizesChosen) {
            tutorialButton.setText(io.calrivel.global.R.string.common_next);
            io.calrivel.global.utils.ImageUtils.setCompoundDrawables(tutorialButton, 0, 0, io.calrivel.global.R.drawable.ic_arrow_sm_end, 0);
        } else {
            tutorialButton.setText(io.calrivel.global.R.string.common_gotit);
            io.calrivel.global.utils.ImageUtils.setCompoundDrawables(tutorialButton, io.calrivel.global.R.drawable.ic_action_done_dark, 0, 0, 0);
        }
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTutorial(v);
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTutorial(null);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Places the frame for the current SizeSelection; it does nothing while the activity is
     * finishing. The BackgroundJob blocks on the latch until the UI-thread step has run, so
     * detection and framing see the bitmap and centring that step left. sizesChosen is set at
     * once, before the job finishes.
     */
    private void cropImage() {
        if (isFinishing()) {
            return;
        }
        cropShown = true;
        BackgroundJob.start(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap previous = sourceBitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (previous != sourceBitmap && previous != null) {
                            refreshCropView();
                            BitmapUtils.recycleBitmap(sourceBitmap);
                            sourceBitmap = previous;
                        }
                        // A scale of 1 means the image was not zoomed, so it is centred both ways
                        // before the frame is computed.
                        if (cropView.getScale() == 1f) {
                            cropView.center(true, true);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // detectFace is synchronized: this waits for a detection still running (or runs
                // it), so the frame is placed from the finished detection.
                detectFace();
                // Reads the crop view's matrix on this thread, then posts cropCenter and, when a
                // face is known, the face frame to the activity's handler.
                faceCropRunnable.run();
            }
        });
        sizesChosen = true;
    }

    /**
     * The positive button has no listener, so every way of dismissing the dialog, button or back,
     * reaches the dismiss listener and crops.
     */
    private void showExampleDialog() {
        int padding = (int) io.calrivel.global.ScreenScale.scaleWidth(16);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(padding, padding, padding, padding);
        View v = getLayoutInflater().inflate(io.calrivel.global.R.layout.dce, null);
        ImageView exampleImage = v.findViewById(io.calrivel.global.R.id.crop_example_image);
        exampleImage.setImageBitmap(BitmapUtils.drawCropGuide(this, false, null, true, SizeSelection.backgroundColor, Color.BLACK));
        AlertDialog.Builder builder = new AlertDialog
                .Builder(this)
                .setView(v)
                .setTitle(String.format(Locale.getDefault(), getString(io.calrivel.global.R
                        .string.common_example_country), SizeSelection.photoName))
                .setPositiveButton(io.calrivel.global.R.string.crop_title,
                        null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cropImage();
                    }
                });
        builder.create().show();
    }

    /**
     * Reads the cropped file through BitmapCache into sourceBitmap. It can run off the UI thread
     * (refreshCropView calls it from loadAndDetect's background step), which is why the error
     * dialog goes through runOnUiThread. If the load throws, sourceBitmap keeps its old value, and
     * closing the dialog finishes the activity.
     */
    private void loadImage() {
        try {
            sourceBitmap = io.calrivel.global.utils.BitmapCache.load
                    (io.calrivel.global.App.AppFiles.croppedFile.getAbsolutePath());
        } catch (Exception npe) {
            io.calrivel.global.utils.StateLogger.appendLog("ERROR NPE PATH CROPPED");
            io.calrivel.global.utils.Diagnostics.logError(npe);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(BaseCropActivity.this)
                            .setMessage(io.calrivel.global.R.string.error_photo_unusable)
                            .setPositiveButton(io.calrivel.global.R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * True until the cropNextButton state is stored, which the Next button and markTutorialSeen
     * both do.
     */
    private boolean shouldShowTutorial() {
        return !io.calrivel.global.utils.StateLogger.isStateSet(this,
                io.calrivel.global.utils.StateLogger.StateKeys.cropNextButton);
    }

    /**
     * True while any of the four frame animators started by FaceCropRunnable.applyFaceCrop runs;
     * onSaveClicked refuses to save meanwhile.
     */
    private boolean isAnimating() {
        return animTop.isRunning() || animBottom.isRunning() || animLeft.isRunning() || animRight
                .isRunning();
    }

    /**
     * Copies the straightened photo over the cropped file. Any exception, such as a failed write,
     * gives false, which loadAndDetect reports as insufficient space.
     */
    private boolean copyTempFile() {
        try {
            io.calrivel.global.utils.ImageUtils.copyStream(new FileInputStream(io.calrivel.global.App.AppFiles
                    .straightenedFile), new FileOutputStream(io.calrivel.global.App.AppFiles.croppedFile));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the chosen size's name with an edit icon on the standard-size button;
     * setSizeCountryLabel puts the default label back.
     */
    private void showCountryInfo() {
        Button button = findViewById(io.calrivel.global.R.id.crop_button_standard);
        io.calrivel.global.utils.ImageUtils.setCompoundDrawables(button, io.calrivel.global.R.drawable.ic_edit_accent, 0, 0, 0);
        button.setText(SizeSelection.photoName);
        io.calrivel.global.utils.StateLogger.appendLog("Country info: " + SizeSelection.photoName + " - " + SizeSelection.detail);
    }

    private void markTutorialSeen() {
        io.calrivel.global.utils.StateLogger.setState(this, io.calrivel.global.utils.StateLogger.StateKeys.cropNextButton);
    }

    /**
     * Looks up the views and wires the buttons. Preset and chooser buttons share one listener that
     * goes to onClickStandardSizes, and ratio buttons share one that goes to
     * onClickNonStandardSizes. Must run after setContentView and before initViews, which uses
     * titleView and cropButtons.
     */
    private void bindViews() {
        nextButton = findViewById(io.calrivel.global.R.id.common_button_next);
        helpButton = findViewById(io.calrivel.global.R.id.common_button_help);
        titleView = findViewById(io.calrivel.global.R.id.common_header_title);
        progressHolder = findViewById(io.calrivel.global.R.id.progressHolder);
        cropButtons = findViewById(io.calrivel.global.R.id.ll_crop_buttons);

        tutorialLayout = findViewById(io.calrivel.global.R
                .id.tutorial);
        handView = findViewById(io.calrivel.global.R.id.tut_hand);
        tutorialButton = findViewById(io.calrivel.global.R.id.tut_button);
        tutorialText = findViewById(io.calrivel.global.R.id.tut_text);
        tutorialThumb = findViewById(io.calrivel.global.R.id.tut_thumb);
        closeButton = findViewById(io.calrivel.global.R.id.tut_close);

        nextButton.setText(io.calrivel.global.R.string.common_crop);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTutorial(v);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.calrivel.global.utils.StateLogger.setState(BaseCropActivity.this,
                        io.calrivel.global.utils.StateLogger.StateKeys.cropHelpButton);
                showTutorial(v);
            }
        });

        // Pressing Next stores the same state key as markTutorialSeen, so it also counts as having
        // seen the tutorial.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.calrivel.global.utils.StateLogger.setState(BaseCropActivity.this,
                        io.calrivel.global.utils.StateLogger.StateKeys.cropNextButton);
                onSaveClicked(v);
            }
        });

        View.OnClickListener standardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStandardSizes(v);
            }
        };
        for (int id : new int[] {
                io.calrivel.global.R.id.crop_button_custom,
                io.calrivel.global.R.id.crop_button_standard,
                io.calrivel.global.R.id.crop_button_id_2x2in,
                io.calrivel.global.R.id.crop_button_id_35x45mm1,
                io.calrivel.global.R.id.crop_button_id_35x45mm2,
        }) {
            findViewById(id).setOnClickListener(standardListener);
        }

        View.OnClickListener nonStandardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNonStandardSizes(v);
            }
        };
        for (int id : new int[] {
                io.calrivel.global.R.id.crop_button_1x1,
                io.calrivel.global.R.id.crop_button_3x2,
                io.calrivel.global.R.id.crop_button_4x3,
                io.calrivel.global.R.id.crop_button_16x9,
                io.calrivel.global.R.id.crop_button_free }) {
            findViewById(id).setOnClickListener(nonStandardListener);
        }
    }

    /**
     * Fades the overlay out over 500 ms and hides it once the fade ends. If no size has been
     * chosen yet the chooser opens next; otherwise the tutorial is marked seen. The View argument
     * is not used.
     */
    public void closeTutorial(View v) {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tutorialShown = false;
                tutorialLayout.setVisibility(View.GONE);
                handView.setAnimation(null);
                tutorialThumb.setImageBitmap(null);
                if (!sizesChosen) {
                    startSizeChooser(false);
                } else {
                    markTutorialSeen();
                }
            }
        }, 500);
        tutorialLayout.startAnimation(io.calrivel.global.utils.AnimationHelper.fadeOut(500));
    }

    /**
     * synchronized, so the detection thread from loadAndDetect and the call from cropImage never
     * run together; the later caller waits and returns at once if a face was found. Detection is
     * skipped while a face is stored or FaceWatchdog reports a failure. Only the first face is
     * kept, and a missing or recycled bitmap or a detector that is not operational leaves
     * detectedFace null.
     */
    final synchronized void detectFace() {
        if (detectedFace != null || FaceWatchdog.hasFailed(this)) {
            return;
        }
        try {
            FaceDetector faceDetector = new FaceDetector.Builder(this)
                    .setMode(1)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setTrackingEnabled(false)
                    .build();
            if (sourceBitmap != null && !sourceBitmap.isRecycled() && faceDetector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(sourceBitmap).build();
                FaceWatchdog watchdog = new FaceWatchdog(this, faceDetector, getIntent());
                SparseArray<Face> faces = watchdog.detect(frame, 10000, null);
                if (faces != null && faces.size() > 0) {
                    detectedFace = faces.valueAt(0);
                }
            }
            faceDetector.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ratio buttons set only the frame aspect in scaledWidth/scaledHeight and zero
     * photoWidth/photoHeight, so onSaveClicked keeps the cut at its own pixel size. Free sets the
     * aspect to 0, which cropCenter and clampCrop treat as unconstrained.
     */
    private void applySizeSelection(View button) {
        int buttonId = button.getId();
        if (buttonId == io.calrivel.global.R.id.crop_button_free) {
            SizeSelection.scaledWidth = 0;
            SizeSelection.scaledHeight = 0;
        } else if (buttonId == io.calrivel.global.R.id.crop_button_1x1) {
            SizeSelection.scaledWidth = 1;
            SizeSelection.scaledHeight = 1;
        } else if (buttonId == io.calrivel.global.R.id.crop_button_3x2) {
            // Each tap toggles the static flag, so taps alternate: with flip3x2 false a tap gives
            // 3:2 and the 3x2 label, and the next gives 2:3 and the 2x3 label. The flags are
            // static, so the orientation carries over to later instances of this screen in the
            // same process.
            SizeSelection.scaledWidth = SizeFlags.flip3x2
                               ? 2
                               : 3;
            SizeSelection.scaledHeight = SizeFlags.flip3x2
                               ? 3
                               : 2;
            ((Button) button).setText(SizeFlags.flip3x2
                                    ? io.calrivel.global.R.string.crop_size_2x3
                                    : io.calrivel.global.R.string.crop_size_3x2);
            SizeFlags.flip3x2 = !SizeFlags.flip3x2;
        } else if (buttonId == io.calrivel.global.R.id.crop_button_4x3) {
            SizeSelection.scaledWidth = SizeFlags.flip4x3
                               ? 3
                               : 4;
            SizeSelection.scaledHeight = SizeFlags.flip4x3
                               ? 4
                               : 3;
            ((Button) button).setText(SizeFlags.flip4x3
                                    ? io.calrivel.global.R.string.crop_size_3x4
                                    : io.calrivel.global.R.string.crop_size_4x3);
            SizeFlags.flip4x3 = !SizeFlags.flip4x3;
        } else if (buttonId == io.calrivel.global.R.id.crop_button_16x9) {
            SizeSelection.scaledWidth = SizeFlags.flip16x9
                               ? 9
                               : 16;
            SizeSelection.scaledHeight = SizeFlags.flip16x9
                               ? 16
                               : 9;
            ((Button) button).setText(SizeFlags.flip16x9
                                    ? io.calrivel.global.R.string.crop_size_9x16
                                    : io.calrivel.global.R.string.crop_size_16x9);
            SizeFlags.flip16x9 = !SizeFlags.flip16x9;
        }
        SizeSelection.photoWidth = 0;
        SizeSelection.photoHeight = 0;
        cropImage();
    }

    /**
     * Copies the chosen PhotoSize into SizeSelection. photoWidth/photoHeight are the output size
     * used by onSaveClicked, scaledWidth/scaledHeight give the frame aspect, and ratio, marginX
     * and marginY steer FaceCropRunnable's face frame.
     */
    private void applyCustomSize(PhotoSize imageSize) {
        SizeSelection.photoName = imageSize.name;
        SizeSelection.country = imageSize.country;
        int dpi = io.calrivel.sizechooser.SizeUtils.loadDpi(this);
        // Sizes in px units are converted with 300; other units use the value from
        // SizeUtils.loadDpi. The aspect always comes from the loadDpi-based sizes.
        SizeSelection.photoWidth = imageSize.widthLabel.contains("px")
                                      ? imageSize.widthFor(300)
                                      : imageSize.widthFor(dpi);
        SizeSelection.photoHeight = imageSize.widthLabel.contains("px")
                                      ? imageSize.heightFor(300)
                                      : imageSize.heightFor(dpi);
        SizeSelection.scaledWidth = imageSize.widthFor(dpi);
        SizeSelection.scaledHeight = imageSize.heightFor(dpi);
        SizeSelection.ratio = imageSize.ratio;
        SizeSelection.marginX = imageSize.offsetX;
        SizeSelection.marginY = imageSize.offsetY;
        SizeSelection.backgroundColor = imageSize.backgroundColor;
        SizeSelection.widthLabel = imageSize.widthLabel;
        SizeSelection.heightLabel = imageSize.heightLabel;
        SizeSelection.detail = imageSize.detail;
        SizeSelection.certificate = imageSize.certificate;
    }

    /**
     * Loads the cropped file on the calling thread, clears the overlays, and then hands the bitmap
     * to the view on the UI thread. A failed or recycled load leaves the view unchanged.
     */
    private void refreshCropView() {
        loadImage();
        cropView.overlays.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    cropView.resetImage(sourceBitmap, true);
                }
            }
        });
    }

    /**
     * Restores the standard button's default text and arrow, the look it has before a size is
     * chosen.
     */
    private void setSizeCountryLabel() {
        Button button = findViewById(io.calrivel.global.R.id.crop_button_standard);
        io.calrivel.global.utils.ImageUtils.setCompoundDrawables(button, 0, 0, io.calrivel.global.R.drawable.ic_arrow_sm_end_bnw, 0);
        button.setText(io.calrivel.global.R.string.size_country);
    }

    /**
     * Seeds SizeSelection from Defaults.cropSize: widthCopy/heightCopy always, and with face
     * detection also the frame aspect and output size, so a photo can be framed before any size is
     * picked. scaleOutput true makes onSaveClicked resize the cut rather than centre it.
     */
    private void initViews() {
        final int[] defaultCropSize = Defaults.cropSize;
        SizeSelection.widthCopy = defaultCropSize[0];
        SizeSelection.heightCopy = defaultCropSize[1];
        SizeSelection.scaleOutput = true;
        if (hasFaceDetection()) {
            SizeSelection.scaledWidth = defaultCropSize[0];
            SizeSelection.scaledHeight = defaultCropSize[1];
            SizeSelection.photoWidth = defaultCropSize[0];
            SizeSelection.photoHeight = defaultCropSize[1];
        }
        cropView = findViewById(io.calrivel.global.R.id.crop_image);
        cropView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        cropView.setTwoFingersDetector(this);
        titleView.setText(io.calrivel.global.R.string.crop_title);
        cropButtons.startAnimation(io.calrivel.global.utils.AnimationHelper.fadeIn(2000L));
    }

    /**
     * Detaches the bitmap from the view before recycling it so the view does not keep drawing a
     * recycled bitmap.
     */
    private void releaseResources() {
        if (cropView != null) {
            cropView.setImageBitmap(null);
        }
        BitmapUtils.recycleBitmap(sourceBitmap);
        BitmapUtils.recycleBitmap(resultBitmap);
    }

    /**
     * Called from onReady. The background step copies and loads the photo and starts face
     * detection on its own thread without waiting for it. The UI step shows Next and picks what
     * follows: a size already in SizeSelection without face detection is framed at once. Otherwise
     * the chooser opens only when the tutorial has been seen and no chooser was opened yet.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadAndDetect() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                boolean succeeded = copyTempFile();
                if (succeeded) {
                    refreshCropView();
                    new Thread() {
                        @Override
                        public void run() {
                            detectFace();
                        }
                    }.start();
                }
                return succeeded;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                nextButton.setVisibility(View.VISIBLE);
                progressHolder.setVisibility(View.GONE);
                if (!succeeded) {
                    try {
                        new AlertDialog.Builder(BaseCropActivity.this)
                                .setMessage(io.calrivel.global.R
                                        .string.error_insufficient_space)
                                .setPositiveButton(io.calrivel.global.R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    } catch (Exception e) {
                        new Exception(
                                e.getMessage() + '\n' + io.calrivel.global.utils.StateLogger.renderReport
                                        (getApplicationContext()))
                                .setStackTrace(e.getStackTrace());
                        io.calrivel.global.utils.Diagnostics.logError(e);
                    }
                } else {
                    if (!hasFaceDetection() && SizeSelection.photoName != null) {
                        showCountryInfo();
                        cropImage();
                    } else if (!shouldShowTutorial()) {
                        if (!dialogShown) {
                            startSizeChooser(false);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Writes the final image over the cropped file off the UI thread. With no argument (nothing
     * framed) the file is read back and saved again as it is. With resultBitmap it saves a copy
     * and recycles only that copy, leaving resultBitmap to releaseResources.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Bitmap, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            nextButton.setVisibility(View.INVISIBLE);
            progressHolder.setVisibility(View.VISIBLE);
            io.calrivel.global.utils.ImageUtils
                    .showToast(BaseCropActivity.this, io.calrivel.global.R.string.common_wait);
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            Boolean saved = false;
            if (bitmaps.length == 0) {
                Bitmap working = io.calrivel.global.utils.BitmapCache.load(
                        io.calrivel.global.App.AppFiles.croppedFile
                                .getAbsolutePath());
                if (working != null) {
                    saved = io.calrivel.global.utils.ImageUtils
                            .saveBitmapFile(working, io.calrivel.global.App.AppFiles.croppedFile);
                    BitmapUtils.recycleBitmap(working);
                }
            } else {
                Bitmap copy = resultBitmap.copy(resultBitmap.getConfig(), resultBitmap.isMutable());
                saved = io.calrivel.global.utils.ImageUtils
                        .saveBitmapFile(copy, io.calrivel.global.App.AppFiles.croppedFile);
                copy.recycle();
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            nextButton.setVisibility(View.VISIBLE);
            progressHolder.setVisibility(View.GONE);
            // Success opens the result screen; failure shows a toast and clears saving so Save can
            // be pressed again.
            if (saved) {
                openResultScreen();
            } else {
                io.calrivel.global.utils.ImageUtils
                        .showToast(BaseCropActivity.this, io.calrivel.global.R.string
                                .error_could_not_save_photo);
                saving = false;
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity; FaceCropRunnable posts its
     * UI work here.
     */
    final Handler handler = new Handler();
    private boolean cropShown = false;
    /**
     * Groups this activity's decode threads so onPause can cancel them through DecodeManager.
     */
    private final cropimage.DecodeManager.ThreadSet decodeThreads = new cropimage.DecodeManager.ThreadSet();
    LinearLayout cropButtons;
    CropImageView<BaseCropActivity> cropView;
    cropimage.CropOverlay cropOverlay;
    Bitmap sourceBitmap;
    Button nextButton;
    TextView titleView;
    RelativeLayout progressHolder;
    /**
     * Set by onSaveClicked and cleared after a failed save, on a recycled source, or when the
     * result screen opens. While it is set, onPause and onReady neither release nor reload
     * bitmaps.
     */
    private boolean saving;
    private boolean cropEnabled;
    private Bitmap resultBitmap;
    /**
     * Set when the chooser opens so that loadAndDetect's UI step does not open it again.
     */
    private boolean dialogShown = false;
    /**
     * First face found by detectFace; FaceCropRunnable places a face frame only when it is set.
     */
    Face detectedFace;
    /**
     * Animators for the four frame edges, read by isAnimating. FaceCropRunnable replaces the
     * 0-to-0 ranges and adds listeners before each start.
     */
    final ValueAnimator animLeft = ValueAnimator
            .ofFloat(0.0f, 0.0f);
    final ValueAnimator animTop = ValueAnimator.ofFloat(0.0f, 0.0f);
    final ValueAnimator animRight = ValueAnimator
            .ofFloat(0.0f, 0.0f);
    final ValueAnimator animBottom = ValueAnimator
            .ofFloat(0.0f, 0.0f);
    /**
     * Set when the chooser opens so that the next onPause and onReady skip releasing and
     * reloading; onReady clears it.
     */
    private boolean skipNextResume;
    private Runnable faceCropRunnable = new FaceCropRunnable(this);
    Button helpButton;
    RelativeLayout tutorialLayout;
    TextView tutorialText;
    ImageView handView;
    Button tutorialButton;
    ImageView tutorialThumb;
    Button closeButton;
    /**
     * True while the first-step tutorial overlay is up; back then closes it.
     */
    private boolean tutorialShown = false;
    /**
     * When set, the next back press only clears it and dismisses the tooltip.
     */
    private boolean backPending = false;
    AlertDialog dialog;
    AlertDialog.Builder dialogBuilder;
    /**
     * Set by cropImage and reset when back or the result screen returns to size choice. It picks
     * the tutorial branch and decides what closeTutorial does.
     */
    private boolean sizesChosen = false;

    /**
     * A subclass returning true gets the default frame and output size in initViews and the label
     * reset in onPause/onReady, and loadAndDetect no longer frames a stored size straight away.
     */
    protected boolean hasFaceDetection() {
        return false;
    }

    protected abstract Class resultActivityClass();

    /**
     * Duration in ms for each frame animator. FaceCropRunnable drops their listeners after 1500
     * ms, so longer durations stop moving the frame early.
     */
    protected abstract int animationDuration();

    /**
     * For 153 the chooser returned a size, which is shown on the button and then in an example
     * dialog whose dismissal crops; if the dialog cannot be shown, cropping happens directly. For
     * 157 an "app-finish" action is passed up and the activity finishes. Unless AppState.cropKept
     * is set, the screen returns to size choice.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case 153:
                if (resultCode == RESULT_OK) {
                    showCountryInfo();
                    try {
                        showExampleDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        cropImage();
                    }
                }
                break;
            case 157:
                if (resultCode == RESULT_OK && "app-finish".equals(data.getAction())) {
                    setResult(RESULT_OK, new Intent("app-finish"));
                    finish();
                }
                if (!io.calrivel.global.AppState.cropKept) {
                    resetCropState();
                    sizesChosen = false;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isSaving() {
        return saving;
    }

    @Override
    public boolean isCropEnabled() {
        return cropEnabled;
    }

    @Override
    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    /**
     * The crop view reports the overlay in use here; onSaveClicked cuts by its rect.
     */
    @Override
    public void setCropOverlay(final cropimage.CropOverlay overlayRect) {
        this.cropOverlay = overlayRect;
    }

    /**
     * Back unwinds one layer per press: tooltip, then the tutorial overlay, then a placed frame
     * (back to size choice). Only after those does it delete the cropped file, free the bitmaps
     * and leave.
     */
    @Override
    public void onBackPressed() {
        if (backPending) {
            backPending = false;
            dismissTooltip();
        } else if (tutorialShown) {
            tutorialShown = false;
            closeTutorial(getCurrentFocus());
        } else if (cropShown) {
            resetCropState();
            setSizeCountryLabel();
            sizesChosen = false;
        } else {
            io.calrivel.global.App.AppFiles.croppedFile.delete();
            releaseResources();
            finish();
        }
    }

    /**
     * Orientation toggles for the three ratio buttons; false means the next tap applies the
     * landscape order.
     */
    private static class SizeFlags {
        static boolean flip16x9;
        static boolean flip3x2;
        static boolean flip4x3;
    }

    /**
     * Locks the screen to portrait, binds the views before initViews uses them, and keeps Next
     * hidden until loadAndDetect finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(io.calrivel.global.R.layout.acr);
        setupHeader();
        bindViews();
        initViews();
        nextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bitmap s = sourceBitmap;
        if (s != null) {
            BitmapUtils.recycleBitmap(s);
        }
    }

    /**
     * Cancels pending decodes. Unless the pause comes from opening the chooser, bitmaps are freed,
     * except during a save, which still needs resultBitmap.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cropimage.DecodeManager.instance().cancelDecoding(decodeThreads);
        nextButton.clearAnimation();
        if (!skipNextResume) {
            if (hasFaceDetection()) {
                setSizeCountryLabel();
            }
            if (!saving) {
                releaseResources();
            }
        }
    }

    /**
     * Marks step 2 of 4 in the progress bar. Coming back from the chooser only clears
     * skipNextResume; otherwise the photo is reloaded and detection restarted, unless a save is
     * running.
     */
    @Override
    protected void onReady() {
        StepProgressBar progressBar =
                findViewById(io.calrivel.global.R
                .id.customProgressBar);
        progressBar.setStepProgress(2, 4);
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (hasFaceDetection()) {
                setSizeCountryLabel();
            }
            if (!saving) {
                loadAndDetect();
            }
        }
    }

    /**
     * Custom and standard open the chooser, with custom passing true. The three ID buttons build a
     * PhotoSize from fixed values, set its ratio and a light-grey background, apply it and crop at
     * once.
     */
    public void onClickStandardSizes(View button) {
        dismissTooltip();
        String[] ratios = getResources().getStringArray(io.calrivel.global.R.array.size_ratios);
        String[] units = getResources().getStringArray(io.calrivel.global.R.array.size_units_sm);
        int buttonId = button.getId();
        if (buttonId == io.calrivel.global.R.id.crop_button_custom) {
            startSizeChooser(true);
        } else if (buttonId == io.calrivel.global.R.id.crop_button_standard) {
            startSizeChooser(false);
        } else if (buttonId == io.calrivel.global.R.id.crop_button_id_2x2in) {
            PhotoSize size = PhotoSize.create(600, 600, 67,
                    getString(io.calrivel.global.R.string.size_2x2), ratios, units, 0);
            size.ratio = .62f;
            size.backgroundColor = Color.parseColor("#f0f0f0");
            applyCustomSize(size);
            cropImage();
        } else if (buttonId == io.calrivel.global.R.id.crop_button_id_35x45mm1) {
            PhotoSize size = PhotoSize.create(35, 45, 67,
                    getString(io.calrivel.global.R.string.size_35x45_1), ratios, units, 1);
            size.ratio = .66f;
            size.backgroundColor = Color.parseColor("#f0f0f0");
            applyCustomSize(size);
            cropImage();
        } else if (buttonId == io.calrivel.global.R.id.crop_button_id_35x45mm2) {
            PhotoSize size = PhotoSize.create(35, 45, 67,
                    getString(io.calrivel.global.R.string.size_35x45_2), ratios, units, 1);
            size.ratio = .75f;
            size.backgroundColor = Color.parseColor("#f0f0f0");
            applyCustomSize(size);
            cropImage();
        }
    }

    /**
     * With a button, warns that free ratios are not standard sizes: the choose option opens the
     * chooser and the ignore option applies the ratio. With null, only the warning is shown.
     */
    public void onClickNonStandardSizes(final View button) {
        if (button != null) {
            new AlertDialog
                    .Builder(this)
                    .setTitle(io.calrivel.global.R.string.crop_standard_title)
                    .setMessage(io.calrivel.global.R.string.crop_standard_warn)
                    .setPositiveButton(io.calrivel.global.R.string
                            .crop_standard_choose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSizeChooser(false);
                        }
                    })
                    .setNegativeButton(io.calrivel.global.R.string
                            .crop_standard_ignore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applySizeSelection(button);
                        }
                    })
                    .create()
                    .show();
        } else {
            new AlertDialog
                    .Builder(this)
                    .setTitle(io.calrivel.global.R.string.crop_standard_title)
                    .setMessage(io.calrivel.global.R.string.crop_standard_warn)
                    .setPositiveButton(io.calrivel.global.R.string.common_gotit, null)
                    .create()
                    .show();
        }
    }

    /**
     * Builds resultBitmap from the frame and hands it to SaveTask. The request is refused with a
     * wait toast while saving, while animating or with no source. Without a placed frame
     * (cropShown false or no overlay), SaveTask saves the cropped file again as it is.
     */
    public void onSaveClicked(View v) {
        if (!(saving || isAnimating() || sourceBitmap == null)) {
            saving = true;
            int w;
            Canvas c;
            int h;
            Rect displayRect;
            if (cropShown && cropOverlay != null) {
                Rect cropRect = cropOverlay.getCropRect();
                w = cropRect.width();
                h = cropRect.height();
                resultBitmap =
                        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (resultBitmap == null) {
                    return;
                }
                c = new Canvas(resultBitmap);
                displayRect = new Rect(0, 0, w, h);
                // A source recycled by onPause is reloaded and the save retried; the retry passes
                // the guard only because saving is cleared first.
                if (sourceBitmap.isRecycled()) {
                    loadImage();
                    // Allow the retry below to pass the "already saving" check
                    saving = false;
                    // A reload that failed leaves the recycled source: loadImage already shows the
                    // error, and a retry would find it recycled again, without end.
                    if (sourceBitmap != null && sourceBitmap.isRecycled()) {
                        return;
                    }
                    onSaveClicked(v);
                } else {
                    c.drawBitmap(sourceBitmap, cropRect, displayRect, null);
                    // For certificate photos, clearing everything outside the oval inscribed in
                    // the cut leaves transparent corners.
                    if (SizeSelection.certificate) {
                        Canvas circleCanvas = new Canvas(resultBitmap);
                        Path path = new Path();
                        RectF rect = new RectF(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
                        path.addOval(rect, Path.Direction.CW);
                        circleCanvas.clipPath(path, Region.Op.DIFFERENCE);
                        circleCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    Bitmap oldResultBitmap;
                    // Resizes only when an output size is set; a 0 (ratio and free buttons) keeps
                    // the cut at its own size.
                    if (!(SizeSelection.photoWidth == 0 || SizeSelection.photoHeight == 0)) {
                        // Stretches the cut to photoWidth×photoHeight. createScaledBitmap returns
                        // the same bitmap when the size already matches, hence the identity check
                        // before recycling.
                        if (SizeSelection.scaleOutput) {
                            oldResultBitmap = resultBitmap;
                            resultBitmap = Bitmap.createScaledBitmap(resultBitmap, SizeSelection.photoWidth, SizeSelection.photoHeight, true);
                            if (oldResultBitmap != resultBitmap) {
                                BitmapUtils.recycleBitmap(oldResultBitmap);
                            }
                        } else {
                            // Otherwise the output is cut centred at 1:1 pixels. Example: a frame
                            // of 800×700 with output 600×600 gives xOff 100 and yOff 50, so "from"
                            // shrinks to the central 600×600. A 400-wide frame gives xOff -100, so
                            // "to" is inset 100 on each side and the cut sits centred.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap result = Bitmap.createBitmap(SizeSelection.photoWidth, SizeSelection.photoHeight, Bitmap.Config.ARGB_8888);
                            c = new Canvas(result);
                            Rect from = cropOverlay.getCropRect();
                            Rect to = new Rect(0, 0, SizeSelection.photoWidth, SizeSelection.photoHeight);
                            int xOff = (from.width() - to.width()) / 2;
                            int yOff = (from.height() - to.height()) / 2;
                            from.inset(Math.max(0, xOff), Math.max(0, yOff));
                            to.inset(Math.max(0, -xOff), Math.max(0, -yOff));
                            Paint p = new Paint();
                            p.setDither(false);
                            p.setAntiAlias(true);
                            p.setFilterBitmap(true);
                            c.drawBitmap(sourceBitmap, from, to, p);
                            oldResultBitmap = resultBitmap;
                            BitmapUtils.recycleBitmap(oldResultBitmap);
                            resultBitmap = result;
                        }
                    }
                    new SaveTask().execute(resultBitmap);
                }
            } else {
                new SaveTask().execute(new Bitmap[0]);
            }
        } else {
            io.calrivel.global.utils.ImageUtils.showToast(this, io.calrivel.global.R.string.common_wait);
        }
    }

    /**
     * Shows the fit hint; the dialog field keeps it to one at a time, and Help opens the tutorial.
     * A failure while setting the help icon is ignored so the dialog still shows.
     */
    @Override
    public void onTwoFingersDetected() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(io.calrivel.global.R.string.tut_crop_fit);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(io.calrivel.global.R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setNegativeButton(io.calrivel.global.R.string.common_need_help,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showTutorial(null);
                    }
                });
        dialog = dialogBuilder.create();
        dialog.show();
        try {
            io.calrivel.global.utils.ImageUtils.setCompoundDrawables(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), io.calrivel.global.R
                    .drawable.ic_help_dark, 0, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * With a size chosen, marks the tutorial seen and plays the base class's crop tutorial.
     * Otherwise it shows the first overlay step, with the hand hidden and margins taken from the
     * Next button's height; its button leads to animateTutorialHand.
     */
    public void showTutorial(View helpButton) {
        if (sizesChosen) {
            markTutorialSeen();
            showTutorial(this, io.calrivel.global.R.string.crop_title,
                    io.calrivel.global.R.string.tut_crop_fit, io.calrivel.global.R.raw.tut_crop);
        } else {
            tutorialShown = true;
            tutorialLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams handViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            handViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            handViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            handViewParams.setMargins(nextButton.getHeight() / 2, nextButton.getHeight() / 2,
                    nextButton.getHeight() / 2, nextButton.getHeight() / 2);
            handView.setVisibility(View.INVISIBLE);
            handView.setLayoutParams(handViewParams);
            handView.setImageResource(io.calrivel.global.R.drawable.hand_bottomleft_normal);
            tutorialText.setText(io.calrivel.global.R.string.tut_crop_intro);
            tutorialButton.setText(io.calrivel.global.R.string.common_next);
            io.calrivel.global.utils.ImageUtils.setCompoundDrawables(tutorialButton, 0, 0, io.calrivel.global.R.drawable.ic_arrow_sm_end, 0);
            tutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateTutorialHand();
                }
            });
        }
    }
}
