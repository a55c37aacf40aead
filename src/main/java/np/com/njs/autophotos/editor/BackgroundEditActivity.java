/*
 * Runs a photo background editor: it loads the image named by the launching intent, keeps an
 * untouched originalBitmap and a mutable working photoBitmap, and edits photoBitmap with whichever
 * tool is selected. Single-finger touches come in through onEditTouch and are routed by
 * toolSettings.id to handlers. Those handlers draw on maskCanvas, which wraps photoBitmap, or pass
 * points to MemoryManager routines. Each finished change is written to a file by pushHistory and
 * added to undoStack, and undo or redo redraws photoBitmap from those files. The order of calls
 * matters: onCreate reads the intent, builds views and tools, loads bitmaps in the background,
 * records the original step, and only then calls initSeekBars, which creates maskCanvas. An online
 * removal panel uploads the latest step or a face-softened copy, and saving goes through one of
 * two dialogs.
 */
package np.com.njs.autophotos.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.PendingResult;
import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.callbacks.BitmapCallback;
import io.calrivel.global.s.SaveAsDialog;
import io.calrivel.global.s.WebViewActivity;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ExifUtils;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.activities.BillingActivity;
import np.com.njs.autophotos.activities.EditActivity;
import np.com.njs.autophotos.activities.R;
import np.com.njs.autophotos.api.ApiClient;
import np.com.njs.autophotos.background.BackgroundPreviewDialog;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.editor.EditorUtils.ColorPalette;
import np.com.njs.autophotos.editor.EditorUtils.StrokePaints;
import np.com.njs.autophotos.editor.EditorUtils.ToolSpec;
import np.com.njs.autophotos.editor.EditorUtils.TouchState;
import np.com.njs.autophotos.online.OnlineApi;
import np.com.njs.autophotos.sf.HelpSupportActivity;
import np.com.njs.autophotos.tutorial.TutorialActivity;
import np.com.njs.autophotos.tutorial.TutorialItem;
import np.com.njs.autophotos.view.MagnifierView;
import np.com.njs.autophotos.view.TintedImageView;
import np.com.njs.autophotos.view.ToolSlider;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import uk.co.senab.photoview.EditablePhotoViewAttacher;

/**
 * Receives edit touches from EditablePhotoViewAttacher through onEditTouch. Everything here runs
 * on the UI thread except loadBitmaps and the file write inside pushHistory, which run on
 * AsyncTask workers.
 */
public class BackgroundEditActivity extends EditActivity implements EditablePhotoViewAttacher.OnEditTouchListener {

    /**
     * Serves as the magnifier crosshair radius for the magic tool and, divided by zoom, as its
     * erase radius in image pixels. At zoom 2 that radius is ceil(40 / 2) = 20.
     */
    private final float lensSize = 40.0F;

    /**
     * Written only by handleAutoPath, which stores there the last historical point converted to
     * image coordinates.
     */
    float lastX = 0.0F, lastY = 0.0F;
    Bitmap photoBitmap;
    /**
     * Collects flat pixel indices (y * imageWidth + x) along the current refine stroke. It is
     * cleared on ACTION_DOWN and copied in full into MemoryManager.indices on every move.
     */
    List<Integer> pixelIndices = new ArrayList<>();
    /**
     * Holds the colour sampled where the finger went down or lifted. 0 means nothing has been
     * sampled yet, and sampleBackgroundColor then falls back to the pixel at (10, 10).
     */
    int pixelColor = 0;
    /**
     * Filled through EditorUtils.setupImageZoom. toImageX and toImageY read indices 0, 2, 4 and 5,
     * which in Android's Matrix value layout are scale X, translate X, scale Y and translate Y.
     */
    private float[] imageMatrix = new float[9];
    RelativeLayout imageHolder, lensContent, rootView;
    public MagnifierView magnifier;
    TintedImageView originalView;
    ImageView previewView;
    LinearLayout toolsHolder, extractHolder, extractButtonsHolder;
    Button helpButton, eraseToolButton, restoreToolButton, saveButton, fillButton, recoverButton, undoButton,
            closeButton, openButton, buyButton, redoButton, autofixButton;
    ImageButton compareButton, chessBoardButton, bottomBarHelpButton;
    ContentLoadingProgressBar progressBar;
    ToolSlider radiusSlider, offsetSlider;
    private EditablePhotoViewAttacher attacher;
    TextView radiusLabel, offsetLabel, infoText, bottomBarText, extractInfoText, helpLinkText, autofixTitleText, autofixDetailText;
    LinearLayout toolInfoContainer;
    RelativeLayout autofixContainer;
    MagneticLassoView lassoView;
    CheckBox stickyCheck, polygonCheck, remapCheck;
    File tempFile;
    TextView ageSettingsText;
    /**
     * Tool templates built by initTools and attached as tags to the two tool buttons by
     * selectMode. toolSettings is the active tool; onToolSelected replaces it with a copy of the
     * tapped button's tag.
     */
    private ToolSpec toolSettings, refineEraseTool, refineRestoreTool, manualEraseTool, manualRestoreTool, autoEraseTool,
            autoRestoreTool, magicTool;
    /**
     * zoom is set through setZoom and divides stroke widths and radii to turn view sizes into
     * image pixels. lensOffsetX and lensOffsetY are the image holder's position plus its padding;
     * the refine tools add them to raw touch points.
     */
    private float zoom = 1.0F, lensOffsetX = 0.0F, lensOffsetY = 0.0F;
    private int primaryColor;
    private int secondaryColor;

    // 0 auto, 1 smart, 2 manual, 3 extract, 4 magic
    private int mode = -1;
    /**
     * Wraps photoBitmap, so the stroke tools, loadStep and applyOnlineResult all draw straight
     * into the working bitmap. It stays null until initSeekBars runs after loading succeeds.
     */
    private Canvas maskCanvas;
    /**
     * Holds image coordinates for the manual tools. For the refine tools it holds screen points
     * plus the lens offset and is handed to the magnifier through setPath.
     */
    private Path strokePath = new Path();
    /**
     * Passed as the background colour to floodErase and refineErase. sampleBackgroundColor
     * compares each sample against it.
     */
    private int bgColor = 0;
    /**
     * The vertical shift used by the magic tool. onEditTouch moves each event up by this many
     * pixels, and offsetSlider resets it from dp. It starts at 100 dp.
     */
    private float offset = ImageUtils.dpToPx(100.0F);
    boolean magicTutorialShown = false, autoTutorialShown = false, smartTutorialShown = false,
            extractTutorialShown = false, extractOptionsShown = false, manualTutorialShown = false;
    private Bitmap originalBitmap;
    private int imageWidth;
    private int imageHeight;
    private String outputPath;
    /**
     * A fixed 7.5 dp radius that the refine tools use for both drawing and the crosshair, whatever
     * the slider says.
     */
    private final int brushRadius = (int) ImageUtils.dpToPx(7.5F);
    /**
     * Chosen by readIntent: true when the intent has no output_path, so saveResult goes through
     * SaveAsDialog.
     */
    private boolean saveToUri = false;
    /**
     * Set in onDestroy. loadBitmaps checks it after loading so it can free bitmaps, and the
     * delayed panel toggle checks it before touching views.
     */
    private boolean destroyed = false;
    /**
     * Set by onToolCancel to the value of loading. If a history save was still being written when
     * the tool was cancelled, that step is dropped from undoStack as soon as its write finishes.
     */
    private boolean discardPending = false;
    /**
     * True while pushHistory's worker is writing. During that time further pushHistory calls still
     * clear redo but record no step.
     */
    private boolean loading = false;
    /**
     * Each entry is a saved step file, and the top entry is the next state to redo. A new edit
     * deletes these files in pushHistory.
     */
    private Stack<File> redoStack = new Stack<>();
    /**
     * Entry 0 is the original image and the last entry is the current state. Undo never removes
     * entry 0, so at least one entry stays once loading has finished.
     */
    private ArrayList<File> undoStack = new ArrayList<>();
    /**
     * Set by pushHistory and onUndo. applyOnlineResult does nothing unless it is true, and clears
     * it once it has applied a result.
     */
    private boolean saveRequested = false;
    /**
     * Becomes true after the first successful history write, which is the original step recorded
     * in onCreate. The autofix button and the open and buy buttons wait for it.
     */
    private boolean edited = false;
    /**
     * Set when an upload starts. While it is true, closeButton does nothing and the delayed panel
     * toggle is skipped.
     */
    boolean uploading = false;
    /**
     * True while detectFaces runs. The save button shows a wait toast instead of saving during
     * that time.
     */
    private boolean processing = false;
    /**
     * The EXIF orientation of inputUri. saveResult rotates only the copy it hands to SaveAsDialog
     * by this value.
     */
    private int orientation = -1;
    /**
     * The top undo step recorded when a tool was selected. onToolCancel rolls back to it, and
     * resetToolbar clears it.
     */
    private File lastFile;
    /**
     * True when free removal or an earned reward allows entry without a purchase. It keeps
     * openButton hidden and keeps the online panel enabled without animation.
     */
    private boolean fromIntent = false;
    private Uri inputUri;
    /**
     * Needs at least one recorded step and edited set; otherwise the user only sees a wait toast.
     * When both hold, it asks for the age range, and ageCallback takes over.
     */
    View.OnClickListener autofixClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (undoStack.size() == 0
                    || !edited)
                ImageUtils.showToast(BackgroundEditActivity.this, R.string.common_wait);
            else
                BillingActivity.showAgeDialog(BackgroundEditActivity.this, ageCallback, true);
        }
    };
    /**
     * An age of 13 or more starts the upload. Anything lower, for example 12, shows the age
     * warning in red, disables and hides the autofix button, and shows the buy button instead.
     */
    private BillingActivity.AgeCallback ageCallback = new BillingActivity.AgeCallback() {
        @Override
        public void onAgeRangeSelected(int age) {
            if (age >= 13) {
                AnimationHelper.fadeInWithDelayView(ageSettingsText, 200L, 0L);
                uploadPhoto();
            } else {
                autofixDetailText.setText(R.string.online_age_detail);
                autofixDetailText.setTextColor(Color.RED);
                autofixDetailText.setVisibility(View.VISIBLE);
                ImageUtils.setCompoundDrawables(autofixDetailText, R.drawable.ic_warning, 0, 0, 0);
                autofixButton.setEnabled(false);
                autofixButton.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                AnimationHelper.fadeInWithDelayView(ageSettingsText, 200L, 100L);
            }
        }
    };

    public BackgroundEditActivity() {
    }

    /**
     * In extract mode with lasso nodes, only the lasso is undone. Otherwise the image goes back to
     * the original step and the lasso is cleared. It returns true so the long click counts as
     * handled.
     */
    private boolean undoAll() {
        if (mode == 3
                && lassoView.nodes.size() > 0)
            lassoView.undoAll();
        else {
            undoToStart();
            lassoView.clearAll();
        }
        updateButtons();
        return true;
    }

    /**
     * Mirrors undoAll. Lasso redo wins in extract mode while the lasso has redo entries; otherwise
     * every image step is redone and the lasso is cleared.
     */
    private boolean redoAll() {
        if (mode == 3
                && lassoView.redoStack.size() > 0)
            lassoView.redoAll();
        else {
            redoToEnd();
            lassoView.clearAll();
        }
        updateButtons();
        return true;
    }

    /**
     * Turns a view X into an image X using the image matrix. With scale 2 and translation 100, a
     * touch at 300 gives (300 - 100) / 2 = 100.
     */
    private float toImageX(float sx) {
        return (sx - imageMatrix[2]) / imageMatrix[0];
    }

    /**
     * Handles manual erase (tool 20). ACTION_DOWN starts a path at the current image point, each
     * move draws its own segment through handleAutoPath, and lifting commits the stroke and
     * records history.
     */
    private void handleManualErase(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokePath.reset();
                strokePath.moveTo(TouchState.current.x, TouchState.current.y);
                break;
            case MotionEvent.ACTION_MOVE:
                handleAutoPath(e);
                break;
            case MotionEvent.ACTION_UP:
                infoText.setText(R.string.tut_bg_manual_slider);
                commitStroke();
                break;
        }
    }

    /**
     * In the free or reward case it only enables openButton and the panel, and never animates.
     * Otherwise, showing the panel resets it to its default state and swaps openButton for it with
     * fades, and hiding reverses the swap.
     */
    private void setAutofixPanelVisible(boolean visible) {
        if (fromIntent) {
            ImageUtils.setViewEnabled(openButton, true);
            ImageUtils.setViewEnabled(autofixContainer, true);
            return;
        }
        if (visible) {
            showRemoveState();
            AnimationHelper.fadeOutWithDelayView(openButton, 200L, 0L);
            AnimationHelper.fadeInWithDelayView(autofixContainer, 200L, 100L);
        } else {
            AnimationHelper.fadeInWithDelayView(openButton, 200L, 100L);
            AnimationHelper.fadeOutWithDelayView(autofixContainer, 200L, 0L);
        }
    }

    /**
     * Writes a copy of photoBitmap with each detected face softened into bkPath. Returns true only
     * after that file is written. Returns false when the blur radius is 0, when no face is found,
     * or on any Throwable. While it runs, processing is true and the save button only shows a wait
     * toast.
     */
    private boolean detectFaces(File bkPath) {
        // A blur radius of 0 skips detection entirely, and processing is never set in that case.
        if (RemoteConfigValues.getBlurRadius() == 0) return false;
        processing = true;
        // setMinFaceSize takes a share of the image width, so faces narrower than 30% of the photo
        // are not reported. Tracking is off because only one frame is checked.
        FaceDetector detector = new FaceDetector.Builder(this)
                .setMinFaceSize(0.3F)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(0)
                .setMode(FaceDetector.FAST_MODE)
                .setTrackingEnabled(false)
                .build();
        Frame frame = new Frame.Builder().setBitmap(photoBitmap).build();
        // FaceWatchdog runs the detector on the frame. A null or empty result clears processing
        // and returns false without writing bkPath.
        FaceWatchdog watchdog = new FaceWatchdog(this, detector, getIntent());
        SparseArray<Face> faces = watchdog.detect(frame, 10000, inputUri.getPath());

        if (faces == null || faces.size() == 0) {
            processing = false;
            return false;
        }

        try {
            final Bitmap blurred = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
            final Canvas extractionCanvas = new Canvas(blurred);
            for (int i = 0; i < faces.size(); i++) {
                Face f = faces.valueAt(i);

                // Keeps the middle 60% of the face width and the middle 80% of its height. For a
                // face at (100, 50) that is 200 by 250, the box is left 140, top 75, right 260,
                // bottom 275.
                RectF faceRect = new RectF(f.getPosition().x + f.getWidth() * 0.2f,
                        f.getPosition().y + f.getHeight() * 0.1f,
                        f.getPosition().x + f.getWidth() * 0.8f,
                        f.getPosition().y + f.getHeight() * 0.9f);

                // The crop is squeezed to a blur-radius square, then stretched into a
                // 30-pixel-wide ellipse, then stretched again over faceRect. Each resize drops
                // detail inside the face. A box that reaches past the bitmap edge makes
                // createBitmap throw, which lands in the catch below.
                Bitmap faceBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(photoBitmap, (int) faceRect.left,
                                (int) faceRect.top, (int) faceRect.width(), (int) faceRect.height()),
                        RemoteConfigValues.getBlurRadius(),
                        RemoteConfigValues.getBlurRadius(),
                        true);

                // Calculate the scaled height for the ellipse bitmap
                int ellipseWidth = 30;
                // Keeps the box's aspect ratio for the 30-pixel-wide ellipse. A 120 by 200 box
                // gives 200 / 120 * 30 = 50 pixels high.
                int ellipseHeight = (int) (faceRect.height() / faceRect.width() * ellipseWidth);

                Bitmap ellipseBitmap = Bitmap.createBitmap(ellipseWidth, ellipseHeight, Bitmap.Config.ARGB_8888);

                // Create canvas for the scaled ellipse bitmap
                Canvas ellipseCanvas = new Canvas(ellipseBitmap);
                // Starts the ellipse bitmap fully transparent, so only the oval drawn next has any
                // alpha.
                ellipseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Draw a filled ellipse in the scaled bitmap
                Paint maskPaint = new Paint();
                maskPaint.setFilterBitmap(true);
                maskPaint.setColor(Color.WHITE);
                maskPaint.setAntiAlias(true);
                maskPaint.setStyle(Paint.Style.FILL);
                // SRC writes the oval as opaque white, whatever was underneath it.
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                RectF ellipseRect = new RectF(0, 0, ellipseBitmap.getWidth(), ellipseBitmap.getHeight());
                ellipseCanvas.drawOval(ellipseRect, maskPaint);

                // Apply the face bitmap content inside the ellipse area
                Paint shaderPaint = new Paint();
                shaderPaint.setFilterBitmap(true);
                shaderPaint.setAntiAlias(true);
                // SRC_IN keeps the scaled face pixels only where the oval has alpha, which gives
                // an oval-shaped crop.
                shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                ellipseCanvas.drawBitmap(faceBitmap, new Rect(0, 0, faceBitmap.getWidth(), faceBitmap.getHeight()),
                        new Rect(0, 0, ellipseBitmap.getWidth(), ellipseBitmap.getHeight()), shaderPaint);

                // Now draw the result with soft edges onto the main canvas
                Rect srcRect = new Rect(0, 0, ellipseBitmap.getWidth(), ellipseBitmap.getHeight());
                Paint extractionPaint = new Paint();
                extractionPaint.setAntiAlias(true);
                extractionPaint.setFilterBitmap(true);
                // The blur radius is a third of the ellipse width, 30 / 3 = 10 pixels, which
                // feathers the oval's edge when it is drawn back.
                extractionPaint.setMaskFilter(new BlurMaskFilter(ellipseBitmap.getWidth() / 3f, BlurMaskFilter.Blur.NORMAL));
                extractionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                // Apply rotation
                extractionCanvas.save();
                // Rotates about the box centre by the negative of the face's Z Euler angle, so the
                // oval follows a tilted head. restore undoes this before the next face is drawn.
                extractionCanvas.rotate(-f.getEulerZ(), faceRect.centerX(), faceRect.centerY());

                // Draw the scaled ellipse bitmap onto the main canvas
                extractionCanvas.drawBitmap(ellipseBitmap, srcRect, faceRect, extractionPaint);

                // Restore the canvas to remove the rotation transformation
                extractionCanvas.restore();
            }

            // Save the modified bitmap (after applying faces)
            blurred.compress(Bitmap.CompressFormat.WEBP, 100, new FileOutputStream(bkPath));
            // Cleared before returning so the save button works again.
            processing = false;
            return true;

        } catch (Throwable e) {
            // Catching Throwable also covers out-of-memory errors from the bitmap copies; the
            // method then reports failure.
            Diagnostics.logError(e);
            processing = false;
        }
        return false;
    }

    /**
     * Needs two steps because entry 0 is the base image. With [s0, s1, s2] it loads s1, drops s2
     * from undoStack and pushes it to redoStack. When loadStep returns true (the file is missing),
     * an alert is shown and neither stack changes.
     */
    private void undoOnce() {
        if (undoStack.size() < 2)
            return;
        int last = undoStack.size() - 1;
        try {
            File currentStep = undoStack.get(last);
            File step = undoStack.get(last - 1);
            if (loadStep(step)) {
                EditorUtils.showAlertDialog(this, false, 0, R.string.warning_cant_undo, 0, 0, R.string.common_ok, true);
                return;
            }
            undoStack.remove(last);
            redoStack.push(currentStep);
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        // Redraws the lasso view so it shows the restored bitmap.
        lassoView.invalidate();
    }

    /**
     * Rebuilds every tool template and sets mode back to -1. resetToolbar calls this too, so each
     * return to mode selection starts from fresh templates, and showTutorial falls back to its
     * full list.
     */
    private void initTools() {
        // These two colours mark the selected and unselected states in highlightTool and
        // updateCheckStyle.
        primaryColor = ContextCompat.getColor(this, R.color.primary);
        secondaryColor = ContextCompat.getColor(this, R.color.secondary_text);

        // tool ids: 1x auto, 2x manual, 3x refine, 40 magic; x0 erases, x1 restores
        autoEraseTool = new ToolSpec(10, getString(R.string.bg_erase), StrokePaints.basePaint, 4);
        autoRestoreTool = new ToolSpec(11, getString(R.string.bg_restore), StrokePaints.basePaint, 4);
        refineEraseTool = new ToolSpec(30, getString(R.string.bg_erase), StrokePaints.eraserPaint, 3);
        refineRestoreTool = new ToolSpec(31, getString(R.string.bg_restore), StrokePaints.shadowPaint, 3);
        magicTool = new ToolSpec(40, getString(R.string.bg_mode_magic), StrokePaints.basePaint, 7);
        manualEraseTool = new ToolSpec(20, getString(R.string.bg_erase), StrokePaints.eraserPaint, 3);
        manualRestoreTool = new ToolSpec(21, getString(R.string.bg_restore), StrokePaints.shadowPaint, 3);
        // A placeholder tool whose id 0 matches no case in onEditTouch, so touches do nothing
        // until a tool is chosen.
        toolSettings = new ToolSpec(0, "", new Paint(), 0);

        mode = -1;
    }

    /**
     * Used by the auto restore tool (11). It passes the current image point and the slider width
     * to MemoryManager.floodRestore, but only when the point lies inside the image.
     */
    private void showMagicCircle() {
        if (ImageUtils.isInBounds(TouchState.current, imageWidth, imageHeight)) {
            MemoryManager.floodRestore(photoBitmap,
                    (int) TouchState.current.x, (int) TouchState.current.y,
                    toolSettings.width, this);
            previewView.invalidate();
        }
    }

    /**
     * Handles auto erase (tool 10). ACTION_DOWN reads pixelColor from MemoryManager.original
     * before MemoryManager.begin gets the working bitmap. The work happens on lift: the flood
     * erase, a resample, a commit, and the slider coming back.
     */
    private void handleAutoEraseTouch(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pixelColor = MemoryManager.original.getPixel((int) TouchState.current.x, (int) TouchState.current.y);
                MemoryManager.begin(photoBitmap);
                setRadiusVisible(false);
                break;
            case MotionEvent.ACTION_UP:
                applyBrushStroke();
                sampleBackgroundColor();
                commitStroke();
                setRadiusVisible(true);
                infoText.setText(R.string.tut_bg_auto_slider);
                startFingerAnimation();

                // The slider hint appears only once per install, because the state key is stored
                // before the hint is shown.
                if (!StateLogger.isStateSet(this, StateLogger.StateKeys.bgAutoSliderButton)) {
                    StateLogger.setState(this, StateLogger.StateKeys.bgAutoSliderButton);
                    String tolerance = getString(R.string.bg_threshold);
                    String text = String.format(Locale.getDefault(), getString(R.string.tut_enhance_value), tolerance);
                    showHint(radiusSlider, text);
                }
                break;
        }
    }

    /**
     * Replays the touch samples batched into this move, converted to image coordinates, then draws
     * them with applyStroke. The path is reset afterwards so each move draws only its own segment.
     * With three historical samples the path is moveTo h0, lineTo h0, h1, h2, then the current
     * point twice.
     */
    private void handleAutoPath(MotionEvent e) {
        int cnt = e.getHistorySize();
        if (cnt > 0) {
            strokePath.moveTo(toImageX(e.getHistoricalX(0)), toImageY(e.getHistoricalY(0)));
            for (int i = 0; i < cnt; i++) {
                lastX = toImageX(e.getHistoricalX(i));
                lastY = toImageY(e.getHistoricalY(i));
                strokePath.lineTo(lastX, lastY);
            }
            strokePath.lineTo(TouchState.current.x, TouchState.current.y);
        } else
            strokePath.moveTo(TouchState.current.x, TouchState.current.y);
        strokePath.lineTo(TouchState.current.x, TouchState.current.y);
        applyStroke();
        strokePath.reset();
    }

    /**
     * Switches between the normal image holder and the full-screen lasso view used by extract
     * mode. Entering sets the lasso background and resets its touch point, and gives the magnifier
     * a MARK_SIZE crosshair in mode 6. Leaving restores the tools and stops attacher editing.
     */
    private void setFullscreenMode(boolean fullscreen) {
        if (fullscreen) {
            setRadiusVisible(false);
            lassoView.setBgColor(bgColor);
            lassoView.resetTouchPoint();
            magnifier.setForceHideEveryThing(false);
            magnifier.setCrossHairRadius(MagneticLassoView.MARK_SIZE);
            magnifier.setCrossHairMode(6);
        } else {
            toolsHolder.setVisibility(View.VISIBLE);
            attacher.editing = false;
            previewView.invalidate();
            originalView.invalidate();
        }
        ImageUtils.setVisible(imageHolder, !fullscreen);
        ImageUtils.setVisible(lassoView, fullscreen);
        updateButtons();
    }

    private void setRadiusVisible(boolean visible) {
        ImageUtils.setVisible(radiusSlider, visible);
        ImageUtils.setVisible(radiusLabel, visible);
    }

    /**
     * Loads entry 0, then moves every later step to redoStack from the top down. With [s0, s1,
     * s2], s2 is pushed first and s1 ends on top, so redoOnce replays s1 before s2.
     */
    private void undoToStart() {
        if (undoStack.size() < 2)
            return;
        try {
            File original = undoStack.get(0);
            if (loadStep(original)) {
                EditorUtils.showAlertDialog(this, false, 0, R.string.warning_cant_undo, 0, 0, R.string.common_ok, true);
                return;
            }
            while (undoStack.size() > 1) {
                File current = undoStack.get(undoStack.size() - 1);
                redoStack.push(current);
                undoStack.remove(current);
            }
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        lassoView.invalidate();
    }

    /**
     * Runs on the AsyncTask worker from onCreate. A null load, a failed copy or any Throwable
     * returns false, and onCreate then shows the unusable-photo alert.
     */
    private boolean loadBitmaps() {
        orientation = ExifUtils.orientation(this, inputUri);
        try {
            // The URI is loaded through BitmapUtils with 2400 as its size argument.
            photoBitmap = BitmapUtils.loadScaledBitmap(this, inputUri, 2400);
            if (photoBitmap == null) return false;

            // maskCanvas needs a mutable bitmap, so an immutable one is reloaded through a file.
            if (!photoBitmap.isMutable())
                photoBitmap = BitmapUtils.reloadBitmapThroughFile(this, photoBitmap);
            // When the intent carries the lkjflk extra, its int value is the rotation passed to
            // BitmapOperations.rotate.
            if (getIntent().hasExtra("lkjflk"))
                photoBitmap = com.jni.bitmap_operations.BitmapOperations.rotate(photoBitmap,
                        getIntent().getIntExtra("lkjflk", 0));

            // Deleting tempFile means uploadPhoto and applyOnlineResult can only find a file
            // written during this session.
            tempFile = new File(getFilesDir(), ".afx");
            if (tempFile.exists())
                tempFile.delete();

            // The untouched copy. originalBitmap is later the restore shader source, the compare
            // image and undo step zero.
            originalBitmap = photoBitmap.copy(photoBitmap.getConfig(), photoBitmap.isMutable());
            if (originalBitmap == null) return false;

            // detectFaces blurs a copy, so the blurred version exists only in tempFile, which
            // uploadPhoto picks up.
            detectFaces(tempFile);

            // The manual restore paint draws with a shader over the untouched image, so restore
            // strokes bring back original pixels. lassoView shares this paint.
            manualRestoreTool.paint.setShader(new BitmapShader(originalBitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
            lassoView.setRestorePaint(manualRestoreTool.paint);
            // MemoryManager.original is static and is read by the auto and refine handlers for
            // sampling and restoring.
            MemoryManager.original = originalBitmap;
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            // Clears step files left in the undo directory from earlier sessions before new steps
            // are written there.
            for (File f : ImageUtils.getUndoDir(getApplicationContext()).listFiles())
                f.delete();

            // If the activity was destroyed during the load, the bitmaps are freed here, but the
            // method still returns true.
            if (destroyed)
                EditorUtils.clearCache(getApplicationContext(), originalBitmap, photoBitmap);

            return true;
        } catch (Throwable e) {
            Diagnostics.logError(e);
        }
        return false;
    }

    /**
     * Pops the newest undone step and loads it. On success it goes back on undoStack; a missing
     * file shows the can't-redo alert instead.
     */
    private void redoOnce() {
        if (redoStack.size() < 1)
            return;
        try {
            File step = redoStack.pop();
            if (loadStep(step)) {
                EditorUtils.showAlertDialog(this, true, 0, R.string.warning_cant_redo, 0, 0, R.string.common_ok, true);
                return;
            }
            undoStack.add(step);
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        lassoView.invalidate();
    }

    /**
     * redoStack.get(0) is the bottom of the stack, which is the furthest step. After undoToStart
     * from [s0, s1, s2], redo holds [s2, s1]: s2 is loaded, then s1 and s2 are popped back so
     * undoStack is again [s0, s1, s2].
     */
    private void redoToEnd() {
        if (redoStack.size() < 1)
            return;
        try {
            File step = redoStack.get(0);
            if (loadStep(step)) {
                EditorUtils.showAlertDialog(this, true, 0, R.string.warning_cant_redo, 0, 0, R.string.common_ok, true);
                return;
            }
            while (redoStack.size() > 0)
                undoStack.add(redoStack.pop());
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
        lassoView.invalidate();
    }

    /**
     * With no output path, the result goes through SaveAsDialog, and the activity finishes only
     * when it reports saved. Otherwise BackgroundPreviewDialog hands back a bitmap that is written
     * to outputPath.
     */
    private void saveResult() {
        StateLogger.setState(this, StateLogger.StateKeys.bgSaveButton);
        if (saveToUri) {
            resetToolbar();
            // Only a mutable copy is rotated by the EXIF orientation, so photoBitmap keeps its
            // unrotated layout for further editing.
            new SaveAsDialog(this, true)
                    .open(com.jni.bitmap_operations.BitmapOperations.rotate(photoBitmap.copy(photoBitmap.getConfig(), true), orientation),
                            originalBitmap, ImageUtils.getIdPhotosDir(), new SaveAsDialog.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onResult(boolean processed, String path) {
                            if (processed) {
                                ImageUtils.showToast(BackgroundEditActivity.this, R.string.helper_photo_saved);
                                finishWithResult(Activity.RESULT_OK, Uri.fromFile(new File(path)));
                            }
                        }
                    });
        } else
            new BackgroundPreviewDialog(this, photoBitmap, originalBitmap, new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // The bitmap from the preview dialog is written to outputPath. Only a
                    // successful write finishes with that path as the result URI.
                    if (ImageUtils.saveBitmapFile(bitmap, new File(outputPath)))
                        finishWithResult(Activity.RESULT_OK, Uri.fromFile(new File(outputPath)));
                    else
                        ImageUtils.showToast(BackgroundEditActivity.this, R.string.error_could_not_save_photo);
                }
            }).show();
    }

    /**
     * Opens a one-item tutorial 2 seconds later, unless the activity is no longer resumed by then.
     */
    final void showDelayedTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!resumed)
                    return;
                ArrayList<TutorialItem> items = new ArrayList<>();
                items.add(new TutorialItem(R.raw.tut_bg_manual, getString(R.string.tut_bg_common_intro)
                        .concat("\n")
                        .concat(getString(R.string.tut_bg_auto_restore))));
                Intent i = new Intent(BackgroundEditActivity.this, TutorialActivity.class);
                i.putExtra("tutorial_data", items);
                startActivity(i);
            }
        }, 2000L);
    }

    /**
     * Looks up the view with the restore tool's id and dims and disables it while undoStack holds
     * only the original step.
     */
    private void updateUndoRedoButtons() {
        View undoToStartButton = findViewById(R.id.bg_tool_restore);
        undoToStartButton.setAlpha(undoStack.size() <= 1 ? .2f : 1f);
        undoToStartButton.setEnabled(undoStack.size() > 1);
    }

    /**
     * When nothing has been sampled yet, it takes the original pixel at (10, 10), and ignores the
     * failure on images smaller than 11 pixels. It then takes the colour under the finger unless
     * that equals bgColor. getPixel on a recycled bitmap throws IllegalStateException, which is
     * only logged.
     */
    private void sampleBackgroundColor() {
        if (pixelColor == 0) {
            try {
                int offset = 10;
                pixelColor = originalBitmap.getPixel(offset, offset);
            } catch (Exception ignore) {
            }
        }
        try {
            if (ImageUtils.isInBounds(TouchState.current, imageWidth, imageHeight)) {
                int currentColor = MemoryManager.original.getPixel(
                        (int) TouchState.current.x, (int) TouchState.current.y);
                if (currentColor != bgColor)
                    pixelColor = currentColor;
            }
        } catch (IllegalStateException ise) {
            Diagnostics.logError(ise);
        }
    }

    /**
     * Returns to the mode-selection state. Calling initTools resets every tool and sets mode to
     * -1, and clearing MemoryManager.buffer and lastFile drops the per-tool state before a
     * collection is requested.
     */
    private void resetToolbar() {
        cancelTextAnimations();
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.tut_bg_common_intro);
        infoText.clearAnimation();
        compareButton.setVisibility(View.VISIBLE);
        chessBoardButton.setVisibility(View.VISIBLE);
        setRadiusVisible(false);
        setSlidersVisible(false);
        toolInfoContainer.setVisibility(View.INVISIBLE);
        originalView.setVisibility(View.GONE);
        previewView.setAlpha(1);
        magnifier.setCrossHairRadius(zoom * 10.0F);
        magnifier.setForceHideEveryThing(true);
        if (attacher != null)
            attacher.editing = false;
        initTools();
        setEditMode(false);
        ImageUtils.setVisible(imageHolder, true);
        ImageUtils.setVisible(lassoView, false);
        lastFile = null;
        MemoryManager.buffer = null;
        System.gc();
    }

    private void startFingerAnimation() {
        infoText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.finger_touch));
    }

    /**
     * Runs in a fixed order: finish the MemoryManager pass, clear the path, refresh the display,
     * then record history. pushHistory snapshots photoBitmap, so it has to come after the bitmap
     * is final.
     */
    private void commitStroke() {
        applyNativeStroke();
        strokePath.reset();
        attacher.refreshDisplay();
        try {
            pushHistory(ImageUtils.createUndoFile(this), false, false);
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    /**
     * The three restore tools (11, 21, 31) finish with restoreSolidPixels against the original
     * image. Every other tool id finishes with clearFaintPixels.
     */
    private void applyNativeStroke() {
        if (toolSettings.id == 31
                || toolSettings.id == 21
                || toolSettings.id == 11)
            MemoryManager.restoreSolidPixels(photoBitmap, MemoryManager.original, this);
        else
            MemoryManager.clearFaintPixels(photoBitmap, this);
    }

    /**
     * Uses exclusive upper bounds: x equal to the bitmap width already counts as outside.
     */
    private boolean isOutsideImage() {
        return TouchState.current.x < 0
                || TouchState.current.x >= photoBitmap.getWidth()
                || TouchState.current.y < 0
                || TouchState.current.y >= photoBitmap.getHeight();
    }

    /**
     * Handles auto restore (tool 11). ACTION_DOWN starts a MemoryManager pass, and lifting runs
     * floodRestore at the lift point, resamples, commits and shows the slider again.
     */
    private void handleRestoreTouch(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                MemoryManager.begin(photoBitmap);
                setRadiusVisible(false);
                break;
            case MotionEvent.ACTION_UP:
                showMagicCircle();
                sampleBackgroundColor();
                commitStroke();
                setRadiusVisible(true);
                infoText.clearAnimation();
                break;
        }
    }

    /**
     * Handles the magic tool (40). Each move passes the offset-adjusted image point, the slider
     * progress as alpha and a radius of ceil(40 / zoom) to magicErase; at zoom 3 that radius is
     * ceil(13.33) = 14. Lifting commits.
     */
    private void handleMagicTouch(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int x = (int) toImageX(e.getX());
                int y = (int) toImageY(e.getY());
                int radius = (int) Math.ceil(lensSize / zoom);
                int alpha = radiusSlider.getProgress();
                MemoryManager.magicErase(photoBitmap, x, y, 0, alpha, radius, this);
                previewView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                commitStroke();
                break;
        }
    }

    /**
     * Turning edit mode on enables save, and in extract mode swaps the tools for the extract panel
     * and the full-screen lasso. Turning it off also leaves the lasso view in extract mode, then
     * hides both panels.
     */
    private void setEditMode(boolean active) {
        ImageUtils.setViewEnabled(saveButton, active);
        if (fromIntent)
            ImageUtils.setVisible(openButton, false);
        else
            ImageUtils.setViewEnabled(openButton, active);
        if (active) {
            if (mode == 3) {
                extractHolder.setVisibility(View.VISIBLE);
                ImageUtils.setVisible(toolsHolder, false);
                setFullscreenMode(true);
            } else {
                ImageUtils.setVisible(extractHolder, false);
                toolsHolder.setVisibility(View.VISIBLE);
                AnimationHelper.fadeInWithDelayView(eraseToolButton, 400L, 0L);
            }
        } else {
            if (mode == 3)
                setFullscreenMode(false);
            extractHolder.setVisibility(View.INVISIBLE);
            toolsHolder.setVisibility(View.GONE);
        }
        magnifier.invalidate();
        lassoView.invalidate();
        previewView.invalidate();
        originalView.invalidate();
    }

    /**
     * Does nothing unless saveRequested is set, and shows a failure alert when tempFile is
     * missing. The result replaces photoBitmap's pixels in place, so maskCanvas and every view
     * showing photoBitmap keep working, and it becomes a new undo step.
     */
    final void applyOnlineResult() throws IOException {
        if (!saveRequested)
            return;
        if (!tempFile.exists()) {
            EditorUtils.showAlertDialog(this, false, 0, R.string.online_failure, R.string.common_ok, 0, 0, true);
            return;
        }
        Bitmap result = BitmapUtils.loadBitmapFromFile(this, tempFile, true, Bitmap.Config.ARGB_8888);
        // With a transparent source, SRC_IN leaves every pixel at alpha 0, which clears the canvas
        // before the result is drawn.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
        maskCanvas.drawBitmap(result, 0, 0, null);
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER);
        BitmapUtils.recycleBitmap(result);
        previewView.invalidate();
        pushHistory(ImageUtils.createUndoFile(this), false, false);
        saveRequested = false;
    }

    /**
     * The two auto tools (10 and 11) draw no path; they work through MemoryManager. Other tools
     * use a stroke width divided by zoom, so a width of 40 at zoom 2 draws 20 image pixels wide.
     */
    private void applyStroke() {
        if (toolSettings.id == 10
                || toolSettings.id == 11)
            return;

        toolSettings.paint.setStrokeWidth(toolSettings.width / zoom);
        maskCanvas.drawPath(strokePath, toolSettings.paint);
    }

    private void setSlidersVisible(boolean visible) {
        ImageUtils.setVisible(offsetSlider, visible);
        ImageUtils.setVisible(offsetLabel, visible);
    }

    /**
     * Puts the online panel back to its default remove-background state and reattaches
     * autofixClickListener in place of the cancel action. A stored age range from 1 to 12 shows
     * the age warning, while 0 shows nothing.
     */
    private void showRemoveState() {
        autofixDetailText.setText("");
        autofixDetailText.setTextColor(getResources().getColor(R.color.secondary_text));
        ImageUtils.setCompoundDrawables(autofixDetailText, 0, 0, 0, 0);
        ImageUtils.setCompoundDrawables(autofixButton, R.drawable.ic_cloud, 0, 0, 0);
        autofixButton.setEnabled(true);
        autofixButton.setText(R.string.online_remove_btn);
        autofixButton.setOnClickListener(autofixClickListener);
        if (BillingActivity.getAgeRange(this) > 0
                && BillingActivity.getAgeRange(this) < 13) {
            autofixDetailText.setTextColor(Color.RED);
            autofixDetailText.setText(R.string.online_age_detail);
        }
    }

    /**
     * Uploads the latest undo step by default. If tempFile exists, or detectFaces can write it
     * now, the face-softened file is sent instead. The panel then switches to a loading state
     * whose button cancels the Retrofit call, and AutofixCallback receives the response.
     */
    private void uploadPhoto() {
        File upload = undoStack.get(undoStack.size() - 1);
        if (tempFile.exists() || detectFaces(tempFile))
            upload = tempFile;
        // The chosen file is sent as a multipart part named photo, under its own file name.
        RequestBody media = RequestBody.create(MediaType.parse("multipart/form-data"), upload);
        MultipartBody.Part photoPart = MultipartBody.Part.createFormData("photo", upload.getName(), media);
        final Call<String> request = ApiClient.sendRequest(OnlineApi.service(getApplicationContext(),
                uploadConfig), photoPart, new AutofixCallback(this));
        uploading = true;
        progressBar.show();
        ImageUtils.setViewEnabled(buyButton, true);
        ImageUtils.setViewEnabled(autofixDetailText, false);
        ImageUtils.setCompoundDrawables(autofixDetailText, 0, 0, 0, 0);
        autofixDetailText.setTextColor(getResources().getColor(R.color.secondary_text));
        autofixDetailText.setText(R.string.store_loading);
        ImageUtils.setCompoundDrawables(autofixButton, R.drawable.ic_action_cancel, 0, 0, 0);
        autofixButton.setEnabled(true);
        autofixButton.setText(R.string.common_cancel);
        autofixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                request.cancel();
            }
        });
    }

    /**
     * Runs only after loadBitmaps succeeded. It wires the radius slider and creates the zoom
     * attacher, maskCanvas and the lasso bitmap. The touch handlers need maskCanvas and
     * imageMatrix, both set up here.
     */
    private void initSeekBars() {
        setRadiusVisible(false);
        setSlidersVisible(false);
        toolsHolder.setVisibility(View.GONE);
        extractHolder.setVisibility(View.INVISIBLE);

        radiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider value serves as both width and radius of the active tool.
                toolSettings.width = progress;
                toolSettings.radius = progress;

                // The refine tools keep the fixed brushRadius crosshair and magic keeps lensSize.
                // Every other tool shows half the slider value.
                if (toolSettings.id == 30
                        || toolSettings.id == 31)
                    magnifier.setCrossHairRadius(brushRadius);
                else if (toolSettings.id == 40) {
                    magnifier.setCrossHairRadius(lensSize);
                } else
                    magnifier.setCrossHairRadius(progress / 2.0f);

                // Progress set from code, such as onToolSelected restoring the tool radius,
                // changes only sizes and applies no edit.
                if (!fromUser)
                    return;

                // While the user drags, the active tool is applied again at the last point: auto
                // erase floods, auto restore restores, and the refine tools run with twice the
                // radius as smoothing.
                if (toolSettings.id == 10)
                    applyBrushStroke();
                else if (toolSettings.id == 11)
                    showMagicCircle();
                else if (toolSettings.id == 30
                        || toolSettings.id == 31)
                    applyRefine(toolSettings.radius * 2, brushRadius);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records which slider tip has been used, so the matching hint is not shown again.
                if (toolSettings.id == 10
                        || toolSettings.id == 11)
                    StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgAutoSliderButton);
                else if (toolSettings.id == 30
                        || toolSettings.id == 31)
                    StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgSmartSliderButton);
                else if (toolSettings.id == 20
                        || toolSettings.id == 21) {
                    StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgManualSliderButton);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, auto restore and both refine tools finish their MemoryManager pass
                // and record an undo step.
                if (toolSettings.id == 11
                        || toolSettings.id == 30
                        || toolSettings.id == 31) {
                    applyNativeStroke();
                    previewView.invalidate();
                    System.gc();
                    try {
                        pushHistory(ImageUtils.createUndoFile(getApplicationContext()), false, false);
                    } catch (IOException ioe) {
                        Diagnostics.logError(ioe);
                    }
                }
                // Picks the prompt for the tool group; erase tools also get the finger animation
                // and restore tools lose it.
                if (toolSettings.id == 10
                        || toolSettings.id == 30
                        || toolSettings.id == 20) {
                    infoText.setText(R.string.tut_bg_auto_restore);
                    startFingerAnimation();
                }
                if (toolSettings.id == 11
                        || toolSettings.id == 31
                        || toolSettings.id == 21) {
                    infoText.setText(R.string.tut_bg_auto_restore);
                    infoText.clearAnimation();
                }
            }
        });

        // Replaces the attacher made in onCreate with one set up together with the zoom state.
        attacher = new EditablePhotoViewAttacher(this, previewView);

        EditorUtils.setupImageZoom(this, originalView, previewView, photoBitmap, imageMatrix, attacher);
        originalView.setImageBitmap(originalBitmap);
        maskCanvas = new Canvas(photoBitmap);
        lassoView.setBitmap(photoBitmap);
        lassoView.analyzeImage();

        sampleBackgroundColor();
        magnifier.setForceHideEveryThing(true);
        // Layout positions are only valid once the views have been laid out, so the lens offsets
        // are read 200 ms later. onWindowFocusChanged updates them again.
        magnifier.postDelayed(new Runnable() {
            @Override
            public void run() {
                lensOffsetX = ImageUtils.getStartPadding(imageHolder) + imageHolder.getX();
                lensOffsetY = imageHolder.getPaddingTop() + imageHolder.getY();
            }
        }, 200L);
    }

    /**
     * Converts the draw radius to image pixels with ceil(drawRadius / zoom); with a brushRadius of
     * 20 pixels at zoom 2 that is 10. Refine erase also passes bgColor, refine restore does not,
     * and any other tool id only invalidates.
     */
    private void applyRefine(int smoothRadius, int drawRadius) {
        int radius = (int) Math.ceil(drawRadius / zoom);
        if (toolSettings.id == 30)
            MemoryManager.refineErase(photoBitmap,
                    pixelColor, bgColor,
                    smoothRadius, radius, this);
        else if (toolSettings.id == 31)
            MemoryManager.refineRestore(photoBitmap,
                    pixelColor,
                    smoothRadius, radius, this);
        previewView.invalidate();
    }

    /**
     * PendingResult is updated only when there is a result URI, so a cancel leaves it as it was.
     * bg_file_path carries outputPath, which is null in the SaveAsDialog case.
     */
    private void finishWithResult(int resultCode, Uri data) {
        if (data != null) {
            PendingResult.done = true;
            PendingResult.uri = data;
        }
        Intent intent = new Intent();
        intent.putExtra("bg_file_path", outputPath);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * tx and ty are screen points plus the lens offset, so strokePath follows the finger as the
     * magnifier shows it. Pixel indices use image coordinates: with imageWidth 1000, x 5 and y 3
     * the index is 3 * 1000 + 5 = 3005.
     */
    private void handleRefineTouch(MotionEvent e, float tx, float ty) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokePath.reset();
                sampleBackgroundColor();
                MemoryManager.begin(photoBitmap);
                strokePath.moveTo(tx, ty);
                pixelIndices.clear();
                setRadiusVisible(false);
                break;
            case MotionEvent.ACTION_MOVE:

                // Iterate through historical points
                for (int i = 0; i < e.getHistorySize(); i++) {
                    int x = (int) toImageX(e.getHistoricalX(i));
                    int y = (int) toImageY(e.getHistoricalY(i));

                    // Only X is range-checked before an index is added.
                    if (x > -1 && x < imageWidth)
                        pixelIndices.add(y * imageWidth + x);
                }

                int x = (int) toImageX(e.getX());
                int y = (int) toImageY(e.getY());
                if (x > -1 && x < imageWidth)
                    pixelIndices.add(y * imageWidth + x);

                strokePath.lineTo(tx, ty);

                // Rebuilt on every move with the whole stroke so far, so each applyRefine call
                // sees all indices collected since ACTION_DOWN.
                MemoryManager.indices = new int[pixelIndices.size()];

                for (int i = 0; i < pixelIndices.size(); ++i)
                    MemoryManager.indices[i] = pixelIndices.get(i);

                applyRefine(toolSettings.width * 2, brushRadius);
                break;
            case MotionEvent.ACTION_UP:
                commitStroke();
                setRadiusVisible(true);
                infoText.setText(R.string.tut_bg_refine_slider);
                break;
        }
    }

    /**
     * Resets every listed button to the secondary colour and normal weight, then marks the
     * selected one in primary colour and bold. Index 0 of the compound drawables is the start
     * icon.
     */
    private void highlightTool(Button selectedButton, Button[] buttons) {
        for (Button b : buttons) {
            b.setTextColor(secondaryColor);
            ImageUtils.getDrawablesCompat(b)[0].setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            b.setTypeface(Typeface.DEFAULT);
        }

        if (selectedButton != null) {
            selectedButton.setTextColor(primaryColor);
            ImageUtils.getDrawablesCompat(selectedButton)[0].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            selectedButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Returns true only when the step file is missing, and callers treat true as failure. It
     * clears photoBitmap through maskCanvas and draws the saved step over it, so the bitmap object
     * and every view using it stay the same.
     */
    private boolean loadStep(File f) {
        if (!f.exists())
            return true;
        Bitmap result = BitmapUtils.loadBitmapFromFile(this, f, true, Bitmap.Config.ARGB_8888);
        if (result == null)
            return false;
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
        maskCanvas.drawBitmap(result, 0, 0, null);
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER);
        BitmapUtils.recycleBitmap(result);
        previewView.invalidate();
        originalView.invalidate();

        return false;
    }

    /**
     * Entry is allowed by free removal, an earned reward or a purchase. The reward is used up
     * here, and a purchase turns fromIntent back off. A false return, when not entitled or when
     * there is no data URI, makes onCreate show an alert and stop before any layout is set.
     */
    private boolean readIntent() {
        fromIntent = IapC.bgRemovalFree
                || IapC.rewardEarned;
        IapC.rewardEarned = false;
        if (IapC.isPurchased(Skus.BACKGROUND)) {
            fromIntent = false;
        }
        if (fromIntent
                || IapC.isPurchased(Skus.BACKGROUND)) {
            // With output_path the result is written there through BackgroundPreviewDialog.
            // Without it, saveResult uses SaveAsDialog and returns a file URI.
            if (getIntent().hasExtra("output_path")) {
                outputPath = getIntent().getStringExtra("output_path");
                saveToUri = false;
            } else
                saveToUri = true;
            inputUri = getIntent().getData();
            return inputUri != null;
        }
        return false;
    }

    /**
     * The Y counterpart of toImageX, using scale index 4 and translation index 5.
     */
    private float toImageY(float sy) {
        return (sy - imageMatrix[5]) / imageMatrix[4];
    }

    /**
     * Maps a mode button to a mode number and tags the two tool buttons with that mode's
     * templates. Each mode's tutorial opens once, based on flags onCreate loads from StateLogger.
     * Magic mode hides both tool buttons and shows the offset slider, and extract mode hides
     * compare and background switching.
     */
    private void selectMode(int modeId) {
        if (photoBitmap == null) {
            ImageUtils.showToast(this, R.string.common_wait);
            return;
        }
        compareButton.setVisibility(View.VISIBLE);
        chessBoardButton.setVisibility(View.VISIBLE);
        toolInfoContainer.setVisibility(View.VISIBLE);

        updateUndoRedoButtons();
        magnifier.setMagnetMode(false);
        magnifier.setOffset(0.0F);
        setSlidersVisible(false);

        eraseToolButton.setVisibility(View.VISIBLE);
        restoreToolButton.setVisibility(View.VISIBLE);

        if (modeId == R.id.bg_mode_auto) {
            StateLogger.setState(this, StateLogger.StateKeys.bgAutoButton);
            mode = 0;
            eraseToolButton.setTag(autoEraseTool);
            restoreToolButton.setTag(autoRestoreTool);
            bottomBarText.setText(R.string.bg_mode_floodfill);
            infoText.setText(R.string.tut_bg_auto_how);
            if (!autoTutorialShown) {
                autoTutorialShown = true;
                StateLogger.setState(this, StateLogger.StateKeys.bgAutoButton);
                showTutorial(null);
            }
        } else if (modeId == R.id.bg_mode_smart) {
            StateLogger.setState(this, StateLogger.StateKeys.bgSmartButton);
            eraseToolButton.setTag(refineEraseTool);
            restoreToolButton.setTag(refineRestoreTool);
            mode = 1;
            bottomBarText.setText(R.string.bg_mode_smart);
            infoText.setText(R.string.tut_bg_refine_how);
            if (!smartTutorialShown) {
                smartTutorialShown = true;
                StateLogger.setState(this, StateLogger.StateKeys.bgSmartButton);
                showTutorial(null);
            }
        } else if (modeId == R.id.bg_mode_magic) {
            StateLogger.setState(this, StateLogger.StateKeys.bgMagicButton);
            eraseToolButton.setTag(magicTool);
            restoreToolButton.setVisibility(View.INVISIBLE);
            eraseToolButton.setVisibility(View.INVISIBLE);
            setSlidersVisible(true);
            magnifier.setOffset(offset);
            mode = 4;
            bottomBarText.setText(R.string.bg_mode_magic);
            if (!magicTutorialShown) {
                magicTutorialShown = true;
                StateLogger.setState(this, StateLogger.StateKeys.bgMagicButton);
                showTutorial(null);
            }
        } else if (modeId == R.id.bg_mode_manual) {
            StateLogger.setState(this, StateLogger.StateKeys.bgManualButton);
            eraseToolButton.setTag(manualEraseTool);
            restoreToolButton.setTag(manualRestoreTool);
            mode = 2;
            bottomBarText.setText(R.string.bg_mode_manual);
            infoText.setText(R.string.tut_bg_manual_how);
            if (!manualTutorialShown) {
                StateLogger.setState(this, StateLogger.StateKeys.bgManualButton);
                manualTutorialShown = true;
                showTutorial(null);
            }
        } else if (modeId == R.id.bg_mode_extract) {
            StateLogger.setState(this, StateLogger.StateKeys.bgExtractButton);
            mode = 3;
            compareButton.setVisibility(View.INVISIBLE);
            chessBoardButton.setVisibility(View.INVISIBLE);
            lassoView.dimPreview();
            bottomBarText.setText(R.string.bg_mode_extract);
            infoText.setText(R.string.tut_bg_extract_start);
            if (!extractTutorialShown) {
                StateLogger.setState(this, StateLogger.StateKeys.bgExtractButton);
                extractTutorialShown = true;
                showTutorial(null);
            }
            if (!extractOptionsShown) {
                extractOptionsShown = true;
                showHint(stickyCheck, R.string.tut_bg_extract_options);
            }

            // In extract mode the magnifier's magnet display follows the lasso's sticky setting.
            magnifier.setMagnetMode(lassoView.getMagnetEnabled());
        }
        setEditMode(true);
    }

    /**
     * Handles manual restore (tool 21) the same way as manual erase, with the restore paint set up
     * in loadBitmaps.
     */
    private void handleManualRestore(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokePath.reset();
                strokePath.moveTo(TouchState.current.x, TouchState.current.y);
                break;
            case MotionEvent.ACTION_MOVE:
                handleAutoPath(e);
                break;
            case MotionEvent.ACTION_UP:
                commitStroke();
                infoText.setText(R.string.tut_bg_manual_slider);
                break;
        }
    }

    /**
     * Lasso redo wins in extract mode while lasso redo entries exist. Otherwise one image step is
     * redone and any lasso nodes are cleared.
     */
    private void redo() {
        if (undoStack.size() == 0
                || photoBitmap == null)
            ImageUtils.showToast(this, R.string.common_wait);
        if (mode == 3
                && lassoView.redoStack.size() > 0)
            lassoView.redoSteps();
        else {
            redoOnce();
            if (lassoView.nodes.size() > 0)
                lassoView.clearAll();
        }
        updateButtons();
    }

    private void openAgeSettings() {
        BillingActivity.showAgeDialog(this, ageCallback, false);
    }

    /**
     * Runs the auto erase flood from the current image point with bgColor and the slider width.
     * Points outside the image are ignored.
     */
    private void applyBrushStroke() {
        if (ImageUtils.isInBounds(TouchState.current, imageWidth, imageHeight)) {
            MemoryManager.floodErase(photoBitmap,
                    (int) TouchState.current.x,
                    (int) TouchState.current.y,
                    bgColor,
                    toolSettings.width,
                    this);
            previewView.invalidate();
        }
    }

    /**
     * Looks up every view and wires the listeners. The online panel starts hidden, and onCreate
     * decides later whether to show it.
     */
    private void initViews() {
        progressBar = findViewById(R.id.bg_progressbar);
        imageHolder = findViewById(R.id.imageHolder);
        magnifier = findViewById(R.id.lensView);
        magnifier.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        lensContent = findViewById(R.id.lensContent);
        rootView = findViewById(R.id.rootview);
        previewView = findViewById(R.id.bg_preview);
        originalView = findViewById(R.id.bg_original);
        toolsHolder = findViewById(R.id.bg_tools_holder);
        helpButton = findViewById(R.id.bg_help);
        eraseToolButton = findViewById(R.id.bg_tool_erase);
        restoreToolButton = findViewById(R.id.bg_tool_restore);
        saveButton = findViewById(R.id.saveButton);
        lassoView = findViewById(R.id.bg_extractImageView);
        extractHolder = findViewById(R.id.bg_extract_holder);
        extractButtonsHolder = findViewById(R.id.extract_buttons_holder);
        fillButton = findViewById(R.id.bg_extract_fill);
        recoverButton = findViewById(R.id.bg_extract_recover);
        polygonCheck = findViewById(R.id.bg_extract_polygon);
        stickyCheck = findViewById(R.id.bg_extract_sticky);
        remapCheck = findViewById(R.id.bg_extract_remap);
        undoButton = findViewById(R.id.bg_btn_undo);
        compareButton = findViewById(R.id.bg_btn_compare);
        redoButton = findViewById(R.id.bg_btn_redo);
        chessBoardButton = findViewById(R.id.chessBoardChangeButton);
        radiusSlider = findViewById(R.id.bg_radius);
        radiusLabel = findViewById(R.id.bg_radius_label);
        offsetSlider = findViewById(R.id.bg_offset_slider);
        offsetLabel = findViewById(R.id.bg_offset_label);
        bottomBarText = findViewById(R.id.bg_bottomBarText);
        infoText = findViewById(R.id.seekbar_info);
        extractInfoText = findViewById(R.id.bg_extract_info);
        toolInfoContainer = findViewById(R.id.bg_container_toolinfo);
        bottomBarHelpButton = findViewById(R.id.bg_bottomBarHelp);
        autofixContainer = findViewById(R.id.bg_autofix_container);
        autofixTitleText = findViewById(R.id.bg_autofix_title);
        autofixDetailText = findViewById(R.id.bg_autofix_detail);
        autofixButton = findViewById(R.id.bg_autofix_btn);
        buyButton = findViewById(R.id.bg_autofix_buy);
        closeButton = findViewById(R.id.bg_autofix_close);
        openButton = findViewById(R.id.bg_autofix_open);
        helpLinkText = findViewById(R.id.bg_help_link);
        ageSettingsText = findViewById(R.id.bg_autofix_agesettings);

        // Each progress value is taken as dp, so the magic tool's touch shift follows the slider
        // live.
        offsetSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offset = ImageUtils.dpToPx(progress);
                magnifier.setOffset(offset);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                infoText.clearAnimation();
            }
        });
        setExtractButtonsDisabled(false);

        // Returning handleCompare's false lets the button process the event itself, which keeps
        // its pressed state current; handleCompare reads that state.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgCompareButton);
                return handleCompare(motionEvent);
            }
        });

        chessBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChessBoard(v);
            }
        });

        findViewById(R.id.bg_bottomBarCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgCancelButton);
                onToolCancel(view);
            }
        });

        findViewById(R.id.bg_bottomBarOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgOkButton);
                onToolDone(view);
            }
        });

        // The fill button stays bold until it has been used once.
        if (!StateLogger.isStateSet(this, StateLogger.StateKeys.bgExtractEraseButton))
            fillButton.setTypeface(Typeface.DEFAULT_BOLD);
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgExtractEraseButton);
                onClickDelete(view);
            }
        });
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgExtractRestoreButton);
                onClickRestore(view);
            }
        });
        // All three extract options share one listener, which tells them apart by view id.
        int[] checks = new int[]{
                R.id.bg_extract_sticky,
                R.id.bg_extract_polygon,
                R.id.bg_extract_remap};

        for (int id : checks) {
            ((CompoundButton) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    onExtractOptionChanged(compoundButton, state);
                }
            });
        }

        int[] modeButtons = new int[]{
                R.id.bg_mode_auto,
                R.id.bg_mode_smart,
                R.id.bg_mode_magic,
                R.id.bg_mode_manual,
                R.id.bg_mode_extract};

        for (int id : modeButtons) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode(view.getId());
                }
            });
            // Tints the top compound drawable of each mode button.
            int tintColor = ContextCompat.getColor(this, R.color.primary);
            ImageUtils.getDrawablesCompat(findViewById(id))[1].setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgUndoButton);
                onUndo(view);
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgRedoButton);
                redo();
            }
        });
        // A long press undoes everything and a long press on redo replays everything, through
        // undoAll and redoAll.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgUndoButton);
                return undoAll();
            }
        });
        redoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgRedoButton);
                return redoAll();
            }
        });

        // Saving waits while detectFaces is running.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processing)
                    ImageUtils.showToast(BackgroundEditActivity.this, R.string.common_wait);
                else
                    saveResult();
            }
        });

        bottomBarHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgHelp);
                showTutorial(view);
            }
        });

        int[] toolButtons = new int[]{R.id.bg_tool_erase, R.id.bg_tool_restore};
        for (int buttonId : toolButtons) {
            findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolSelected(view);
                }
            });
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BackgroundEditActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.help_url) + "#tutorial_bg");
                intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.bg_title));
                startActivity(intent);
            }
        });

        helpLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        ageSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAgeSettings();
            }
        });
        autofixButton.setOnClickListener(autofixClickListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel cannot be closed while an upload is running.
                if (uploading) return;
                setAutofixPanelVisible(false);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edited) ImageUtils.showToast(BackgroundEditActivity.this, R.string.common_wait);
                setAutofixPanelVisible(true);
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edited) ImageUtils.showToast(BackgroundEditActivity.this, R.string.common_wait);
                setAutofixPanelVisible(false);
            }
        });

        autofixContainer.setVisibility(View.GONE);
    }

    /**
     * Moves to the next background in ColorPalette behind the lens content, and shows the one
     * after it on the button. Any failure is ignored, so the first call from onCreate with a null
     * view is harmless.
     */
    public void changeChessBoard(View view) {
        try {
            Drawable wallpaper = ColorPalette.next(this);
            ImageUtils.setBackgroundDrawable(lensContent, wallpaper);
            chessBoardButton.setImageDrawable(ColorPalette.peekNext(this));
        } catch (Exception ignore) {
        }
    }

    /**
     * In extract mode, undo and redo also count lasso nodes and lasso redo entries. The undo label
     * leaves out the original step, so an undoStack of 4 shows 3. Compare follows the undo
     * button's state.
     */
    public void updateButtons() {
        if (mode == 3) {
            setExtractButtonsDisabled(lassoView.nodes.size() > 1);
            undoButton.setEnabled(lassoView.nodes.size() > 0 || undoStack.size() > 1);
            redoButton.setEnabled(lassoView.redoStack.size() > 0 || redoStack.size() > 0);
        } else {
            undoButton.setEnabled(undoStack.size() > 1);
            redoButton.setEnabled(redoStack.size() > 0);
        }
        undoButton.setAlpha(undoButton.isEnabled() ? 1 : .2f);
        redoButton.setAlpha(redoButton.isEnabled() ? 1 : .2f);
        compareButton.setEnabled(undoButton.isEnabled());
        compareButton.setAlpha(undoButton.getAlpha());
        undoButton.setText(undoStack.size() > 1 ? undoStack.size() - 1 + "" : "");
        redoButton.setText(redoStack.size() > 0 ? redoStack.size() + "" : "");
        updateUndoRedoButtons();
        updateExtractText();
    }

    /**
     * Called when the store purchase succeeds. It shows the default panel with a green check and
     * the first line of the success text, or the whole text if splitting fails.
     */
    @Override
    public void onSaveSuccess() {
        showRemoveState();
        autofixDetailText.setTextColor(getResources().getColor(R.color.material_green));
        ImageUtils.setCompoundDrawables(autofixDetailText, R.drawable.ic_checked, 0, 0, 0);
        try {
            autofixDetailText.setText(getString(R.string.store_success).split("\n")[0]);
        } catch (Exception e) {
            autofixDetailText.setText(R.string.store_success);
        }
    }

    protected void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_need_help);
        builder.setMessage(getString(R.string.rate_whats_wrong)
                + "\n" + getString(R.string.rate_meaning_supportive));
        builder.setPositiveButton(R.string.email_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent i = new Intent(BackgroundEditActivity.this, HelpSupportActivity.class);
                i.putExtra(HelpSupportActivity.EXTRA_PAGE, 2);
                startActivity(i);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        AlertDialog dlg = builder.create();
        try {
            dlg.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * While a tool is open, back cancels the tool. Otherwise it asks whether to save or discard,
     * and discarding finishes with RESULT_CANCELED and no URI.
     */
    @Override
    public void onBackPressed() {
        if (toolInfoContainer.getVisibility() == View.VISIBLE) {
            onToolCancel(getCurrentFocus());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_save_title);
        builder.setMessage(R.string.common_save_detail);
        builder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveResult();
            }
        });
        builder.setNegativeButton(R.string.common_save_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishWithResult(Activity.RESULT_CANCELED, null);
            }
        });
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception ignore) {
        }
        // Sets the save icon after show, since the dialog's buttons only exist once it is shown.
        ImageUtils.setCompoundDrawables(dialog.getButton(DialogInterface.BUTTON_POSITIVE), R.drawable.ic_save_dark, 0, 0, 0);
    }

    /**
     * Commits the closed lasso path as an erase; onClickRestore passes false to commit it as a
     * restore. An empty path or a refused commit leaves the remap option as it is.
     */
    public void onClickDelete(View view) {
        if (lassoView.getPath().isEmpty()
                || !lassoView.commitPath(true))
            return;
        remapCheck.setChecked(false);
    }

    public void onClickRestore(View view) {
        if (lassoView.getPath().isEmpty()
                || !lassoView.commitPath(false))
            return;
        remapCheck.setChecked(false);
    }

    /**
     * If readIntent fails it returns before setContentView, so no views exist afterwards and
     * onWindowFocusChanged has to check for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (!readIntent()) {
            EditorUtils.showAlertDialog(this, true, 0, R.string.error_insufficient_space, 0, 0, R.string.common_ok, false);
            return;
        }

        setContentView(R.layout.aba);
        initViews();
        // Constructed before initTools, which reads StrokePaints' static paints.
        new StrokePaints();
        initTools();
        attacher = new EditablePhotoViewAttacher(this, previewView);

        // Loading runs off the UI thread. Everything that needs the bitmaps, such as the first
        // undo step, the slider wiring and maskCanvas, waits for onPostExecute.
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressBar.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return loadBitmaps();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    try {
                        // The original step is saved from originalBitmap with the spinner shown.
                        // Once written it becomes undoStack entry 0 and sets edited.
                        pushHistory(ImageUtils.createUndoFile(getApplicationContext()), true, true);
                        initSeekBars();
                        ColorPalette.loadColors();
                        changeChessBoard(null);
                    } catch (Exception e) {
                        Diagnostics.logError(e);
                        EditorUtils.clearCache(getApplicationContext(), originalBitmap, photoBitmap);
                    }
                    AnalyticsLogger.logScreen(BackgroundEditActivity.this, "b");
                    AnalyticsLogger.logEvent("pro", "b");

                    StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgUsed);
                    // Loads which mode tutorials have already been seen, so selectMode opens each
                    // one only once per install.
                    magicTutorialShown = StateLogger.isStateSet(BackgroundEditActivity.this, StateLogger.StateKeys.bgMagicButton);
                    autoTutorialShown = StateLogger.isStateSet(BackgroundEditActivity.this, StateLogger.StateKeys.bgAutoButton);
                    manualTutorialShown = StateLogger.isStateSet(BackgroundEditActivity.this, StateLogger.StateKeys.bgManualButton);
                    smartTutorialShown = StateLogger.isStateSet(BackgroundEditActivity.this, StateLogger.StateKeys.bgSmartButton);
                    extractTutorialShown = StateLogger.isStateSet(BackgroundEditActivity.this, StateLogger.StateKeys.bgExtractButton);
                } else {
                    EditorUtils.clearCache(getApplicationContext(), originalBitmap, photoBitmap);
                    EditorUtils.showAlertDialog(BackgroundEditActivity.this, true, R.string.dir_err, R.string.error_photo_unusable, 0, 0, R.string.common_ok, false);
                }
                // Runs after a failed load too, so the online panel is shown either way.
                setAutofixPanelVisible(true);
                if (IapC.bgRemovalFree
                        && IapC.delayedPrompt)
                    delayedStart(1500L);
            }
        }.execute();
    }

    /**
     * Detaches the bitmaps from every view before clearing the cache, so no view still holds them.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        if (lassoView != null)
            lassoView.setBitmap(null);
        if (previewView != null)
            previewView.setImageBitmap(null);
        if (previewView != null)
            originalView.setImageBitmap(null);

        EditorUtils.clearCache(getApplicationContext(), photoBitmap, originalBitmap);
        super.onDestroy();
    }

    /**
     * Looks from the top for the step saved when the tool was selected, loads it, then deletes and
     * removes every later step. Setting discardPending to loading also drops a step whose write is
     * still in progress.
     */
    public void onToolCancel(View view) {
        discardPending = loading;
        for (int index = undoStack.size() - 1; index >= 0; --index) {
            File step = undoStack.get(index);
            if (!step.equals(lastFile)) continue;
            if (loadStep(step)) {
                EditorUtils.showAlertDialog(this, false, 0, R.string.warning_cant_undo, 0, 0, R.string.common_ok, true);
            }

            int last = undoStack.size() - 1;
            for (int i = last; i > index; --i) {
                File f = undoStack.get(i);
                if (f.exists())
                    f.delete();
                undoStack.remove(f);
            }
            break;
        }
        updateButtons();
        resetToolbar();
    }

    /**
     * In extract mode, confirming commits the pending lasso path as an erase before the toolbar
     * resets.
     */
    public void onToolDone(View view) {
        discardPending = false;
        if (mode == 3)
            onClickDelete(view);
        resetToolbar();
    }

    /**
     * Activates the tool in the tapped button's tag; with no tag it only resets the toolbar. Each
     * case sets the prompt, the crosshair and the visible sliders. The restore tools show the
     * original image underneath, and the refine tools hand strokePath to the magnifier.
     */
    public void onToolSelected(View view) {
        if (view.getTag() == null) {
            resetToolbar();
            return;
        }
        setRadiusVisible(true);
        magnifier.setShowLens(false);
        strokePath.reset();
        // The active tool is a copy, and that copy becomes the button's tag, so slider changes
        // carry over to the next time this tool is picked in the same mode.
        toolSettings = new ToolSpec((ToolSpec) view.getTag());
        toolSettings.selected = true;
        view.setTag(toolSettings);

        // Set from code, so the slider listener only resizes and applies no edit.
        radiusSlider.setProgress(toolSettings.radius);
        magnifier.setPath(null);
        magnifier.setCrossHairMode(toolSettings.crossHairMode);
        originalView.setVisibility(View.GONE);
        setRadiusVisible(false);

        switch (toolSettings.id) {
            case 10:
                StateLogger.setState(this, StateLogger.StateKeys.bgEraserAutoButton);
                infoText.setText(R.string.tut_bg_auto_how);
                setRadiusVisible(false);
                break;
            case 11:
                StateLogger.setState(this, StateLogger.StateKeys.bgRestoreAutoButton);
                infoText.setText(R.string.tut_bg_auto_restore);
                originalView.setVisibility(View.VISIBLE);
                break;
            case 20:
                StateLogger.setState(this, StateLogger.StateKeys.bgEraserManualButton);
                infoText.setText(R.string.tut_bg_manual_how);
                setRadiusVisible(true);
                magnifier.setCrossHairRadius(toolSettings.radius / 2.0f);
                break;
            case 21:
                StateLogger.setState(this, StateLogger.StateKeys.bgRestoreManualButton);
                infoText.setText(R.string.tut_bg_manual_restore);
                setRadiusVisible(true);
                magnifier.setCrossHairRadius(toolSettings.width / 2.0f);
                originalView.setVisibility(View.VISIBLE);
                break;
            case 30:
                StateLogger.setState(this, StateLogger.StateKeys.bgEraserSmartButton);
                infoText.setText(R.string.tut_bg_refine_how);
                magnifier.setCrossHairRadius(brushRadius);
                magnifier.setPath(strokePath);
                break;
            case 31:
                StateLogger.setState(this, StateLogger.StateKeys.bgRestoreSmartButton);
                infoText.setText(R.string.tut_bg_refine_restore);
                magnifier.setCrossHairRadius(brushRadius);
                magnifier.setPath(strokePath);
                originalView.setVisibility(View.VISIBLE);
                break;
            case 40:
                infoText.setText(R.string.tut_bg_refine_how);
                magnifier.setCrossHairRadius(lensSize);
                setRadiusVisible(true);
                break;
        }
        startFingerAnimation();
        attacher.editing = true;
        // Remembers the current step as the point onToolCancel rolls back to.
        if (undoStack.size() != 0)
            lastFile = undoStack.get(undoStack.size() - 1);
        magnifier.setForceHideEveryThing(false);

        highlightTool((Button) view, new Button[]{eraseToolButton, restoreToolButton});
    }

    /**
     * Also sets saveRequested, so a later applyOnlineResult can apply a downloaded result. Lasso
     * undo wins in extract mode while nodes exist; otherwise one image step is undone and saved
     * lasso nodes come back.
     */
    public void onUndo(View view) {
        saveRequested = true;
        if (undoStack.size() == 0
                || photoBitmap == null)
            ImageUtils.showToast(this, R.string.common_wait);
        if (mode == 3
                && lassoView.nodes.size() > 0)
            lassoView.undoSteps();
        else {
            undoOnce();
            if (lassoView.savedNodes.size() > 0)
                lassoView.restoreSaved();
        }
        updateButtons();
    }

    /**
     * Reads the lens offsets again whenever focus changes, after layout has placed imageHolder.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Null when onCreate returned before setContentView.
        if (imageHolder != null) {
            lensOffsetX = ImageUtils.getStartPadding(imageHolder) + imageHolder.getX();
            lensOffsetY = imageHolder.getPaddingTop() + imageHolder.getY();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows only the current mode's tutorial, or all five intros when no mode is selected (mode
     * -1). It does nothing unless the activity is resumed.
     */
    public void showTutorial(View view) {
        if (!resumed)
            return;
        ArrayList<TutorialItem> items = new ArrayList<>();
        if (mode == 4)
            items.add(new TutorialItem(R.raw.tut_bg_magic, getString(R.string.tut_bg_refine_intro).concat(getString(R.string.tut_bg_refine_how))));
        else if (mode == 0)
            items.add(new TutorialItem(R.raw.tut_bg_auto, getString(R.string.tut_bg_auto_how).concat(getString(R.string.tut_bg_auto_slider))));
        else if (mode == 1)
            items.add(new TutorialItem(R.raw.tut_bg_refine, getString(R.string.tut_bg_refine_how).concat(getString(R.string.tut_bg_refine_slider))));
        else if (mode == 2)
            items.add(new TutorialItem(R.raw.tut_bg_manual, getString(R.string.tut_bg_manual_intro).concat(getString(R.string.tut_bg_manual_restore))));
        else if (mode == 3)
            items.add(new TutorialItem(R.raw.tut_bg_extract, getString(R.string.tut_bg_extract_start).concat(getString(R.string.tut_bg_extract_add))));
        else {
            items.add(new TutorialItem(R.raw.tut_bg_magic, getString(R.string.tut_bg_refine_intro)));
            items.add(new TutorialItem(R.raw.tut_bg_auto, getString(R.string.tut_bg_auto_intro)));
            items.add(new TutorialItem(R.raw.tut_bg_refine, getString(R.string.tut_bg_refine_intro)));
            items.add(new TutorialItem(R.raw.tut_bg_manual, getString(R.string.tut_bg_manual_intro)));
            items.add(new TutorialItem(R.raw.tut_bg_extract, getString(R.string.tut_bg_extract_intro)));
        }

        Intent i = new Intent(this, TutorialActivity.class);
        i.putExtra("tutorial_data", items);
        startActivity(i);
    }

    /**
     * Only for extract mode. Remap is enabled only when the lasso has nodes. The prompt is chosen
     * in order: waiting for a start point, point editing, the lasso's outside check, nodes
     * present, then restart.
     */
    public void updateExtractText() {
        if (mode != 3)
            return;
        boolean isEmpty = lassoView.nodes.isEmpty();
        remapCheck.setEnabled(!isEmpty);
        remapCheck.setAlpha(isEmpty ? 0.3f : 1f);
        if (lassoView.awaitingStart)
            extractInfoText.setText(R.string.tut_bg_extract_start);
        else if (lassoView.pointEditMode)
            extractInfoText.setText(R.string.tut_bg_extract_remap);
        else if (lassoView.isOutsideImage())
            extractInfoText.setText(R.string.tut_bg_extract_full_close);
        else if (lassoView.nodes.size() > 0)
            extractInfoText.setText(R.string.tut_bg_extract_add);
        else
            extractInfoText.setText(R.string.tut_bg_extract_restart);
    }

    protected void setZoom(float value) {
        zoom = value;
    }

    /**
     * A checked option gets primary colour, a tinted top icon and bold text; an unchecked one gets
     * the secondary colour and normal weight.
     */
    void updateCheckStyle(CompoundButton compoundButton) {
        if (compoundButton != null) {
            int color = compoundButton.isChecked() ? primaryColor : secondaryColor;
            compoundButton.setTextColor(color);
            Drawable[] drawables = ImageUtils.getDrawablesCompat(compoundButton);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            compoundButton.setTypeface(color == primaryColor ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Each option records its hint state, updates lassoView and the magnifier, then restyles the
     * checkbox. The crosshair mode is 6 without sticky, 0 with sticky, and 1 while remapping.
     */
    public void onExtractOptionChanged(CompoundButton compoundButton, boolean isChecked) {
        cancelTextAnimations();
        int id = compoundButton.getId();
        if (id == R.id.bg_extract_polygon) {
            StateLogger.setState(this, StateLogger.StateKeys.bgAdvancedPolygonButton);
            // The checkbox and freehand are opposites: checked turns polygon mode off.
            lassoView.freehand = !isChecked;
        } else if (id == R.id.bg_extract_sticky) {
            StateLogger.setState(this, StateLogger.StateKeys.bgAdvancedStickyButton);
            lassoView.setMagnetEnabled(isChecked);
            magnifier.setMagnetMode(isChecked);
            magnifier.setCrossHairMode(!isChecked ? 6 : 0);
            lassoView.strokePaint.setColor(isChecked ? primaryColor
                    : Color.WHITE);
        } else if (id == R.id.bg_extract_remap) {
            StateLogger.setState(this, StateLogger.StateKeys.bgAdvancedRemapButton);
            lassoView.pointEditMode = isChecked;
            updateExtractText();
            magnifier.setCrossHairMode(!isChecked ? (lassoView.getMagnetEnabled() ? 0 : 6) : 1);
            magnifier.invalidate();
            lassoView.invalidate();
        }
        updateCheckStyle(compoundButton);
    }

    /**
     * Deletes and clears the redo steps before checking loading, so any new edit ends redo even
     * when this step itself is skipped. Only one write runs at a time. The bitmap is copied and
     * saved on the worker, and the step is added in onPostExecute.
     */
    public void pushHistory(final File step, final boolean isOriginal, final boolean showSpinner) {
        saveRequested = true;
        for (File f : redoStack)
            try {
                f.delete();
            } catch (Exception ignore) {
            }
        redoStack.clear();
        updateButtons();
        if (loading)
            return;

        loading = true;
        AsyncTask<Void, Void, Boolean> worker = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showSpinner)
                    progressBar.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // isOriginal picks the untouched image for the first step; every other step
                    // comes from the working bitmap.
                    Bitmap source = (isOriginal) ? originalBitmap : photoBitmap;
                    Bitmap dest = source.copy(source.getConfig(), true);
                    boolean saved = ImageUtils.saveBitmapFile(dest, step);
                    // dest is a fresh copy, so it is recycled after writing and the source stays
                    // usable.
                    if (dest != originalBitmap && dest != photoBitmap)
                        dest.recycle();
                    return saved;
                } catch (Exception e) {
                    Diagnostics.logError(e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The step joins undoStack only after its file was written. edited becomes true
                // here, and autofixClickListener and openButton wait for it.
                if (result) {
                    loading = false;
                    undoStack.add(step);
                    updateButtons();
                    if (discardPending) {
                        if (step.exists()) {
                            step.delete();
                        }
                        undoStack.remove(step);
                        discardPending = false;
                    }

                    if (photoBitmap != null
                            && !photoBitmap.isRecycled()) {
                        previewView.setImageBitmap(photoBitmap);
                        lassoView.setBitmap(photoBitmap);
                    } else
                        EditorUtils.showAlertDialog(BackgroundEditActivity.this, true, 0,
                                R.string.error_insufficient_space, 0, 0, R.string.common_ok, false);
                    edited = true;
                }
                // A failed save records no step and leaves nothing to discard, but the next
                // pushHistory may save again.
                loading = false;
                discardPending = false;
                progressBar.hide();
            }
        };

        worker.execute();
    }

    public void setExtractButtonsDisabled(boolean disabled) {
        ImageUtils.setViewEnabled(extractButtonsHolder, !disabled);
    }

    /**
     * While the finger is down the views show the original image, and they switch back on release
     * or once the button is no longer pressed. Returning false leaves the event to the button.
     */
    public boolean handleCompare(MotionEvent e) {
        if (undoStack.size() == 0 || photoBitmap == null)
            ImageUtils.showToast(this, R.string.common_wait);

        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            previewView.setImageBitmap(originalBitmap);
            lassoView.setBitmap(originalBitmap);
        } else if (!compareButton.isPressed()
                || action == MotionEvent.ACTION_UP) {
            previewView.setImageBitmap(photoBitmap);
            lassoView.setBitmap(photoBitmap);
        }
        return false;
    }

    /**
     * Converts the touch to image coordinates in TouchState.current, then lets the active tool
     * handle it. It also records the down and up points and changes the original view's tint and
     * the magnifier's magnet display.
     */
    @Override
    public boolean onEditTouch(View v, MotionEvent e) {
        int count = e.getPointerCount();
        // With two or more pointers, no tool runs and the event is not consumed. editing and
        // paused on attacher are set before returning.
        if (count > 1) {
            attacher.editing = false;
            attacher.paused = true;
            return false;
        }

        // The magic tool works offset pixels above the finger, so the finger does not cover the
        // spot being edited.
        if (toolSettings.id == 40)
            e.offsetLocation(0, -offset);

        TouchState.current.x = toImageX(e.getX());
        TouchState.current.y = toImageY(e.getY());

        int action = e.getAction();
        // A DOWN outside the image returns false and is not consumed. A MOVE outside returns true
        // and is swallowed without reaching a tool. An UP always reaches the tool, so the stroke
        // still gets committed.
        if (isOutsideImage() && (action != MotionEvent.ACTION_UP))
            return (action != MotionEvent.ACTION_DOWN);

        switch (toolSettings.id) {
            case 10:
                handleAutoEraseTouch(action);
                break;
            case 11:
                handleRestoreTouch(action);
                break;
            case 20:
                handleManualErase(e);
                break;
            case 21:
                handleManualRestore(e);
                break;
            case 30:
            case 31:
                // The refine tools get raw view points plus the lens offset for the path they
                // draw; they work out image points themselves.
                handleRefineTouch(e, e.getX() + lensOffsetX, e.getY() + lensOffsetY);
                break;
            case 40:
                handleMagicTouch(e);
                break;
        }

        previewView.invalidate();

        if (action == MotionEvent.ACTION_DOWN) {
            TouchState.down.x = e.getX();
            TouchState.down.y = e.getY();
            // The green tint on the original view is lighter while the finger is down and stronger
            // after it lifts.
            originalView.setTintColor(0x3300FF00);
            magnifier.setMagnetMode((mode == 3)
                    && lassoView.getMagnetEnabled());
        } else if (action == MotionEvent.ACTION_UP) {
            TouchState.up.x = e.getX();
            TouchState.up.y = e.getY();
            originalView.setTintColor(0x6600FF00);
            magnifier.setMagnetMode(false);
        }
        // DOWN returns false and every later action returns true.
        return action != MotionEvent.ACTION_DOWN;
    }

    /**
     * Opens the store for the background product, which lifts the limit of the online removal.
     * onSaveSuccess follows when it was bought.
     */
    void buyQuota() {
        openStore(Skus.BACKGROUND);
    }

    /**
     * After a failed online removal, offers the way to ask for help.
     */
    void showFailureState() {
        if (helpLinkText.getVisibility() != View.VISIBLE)
            AnimationHelper.fadeInWithDelayView(helpLinkText, 200L, 0L);
    }

    /**
     * Reverts the online result by one undo step, and gives the undo button its usual action
     * back.
     */
    void undoAutofix() {
        onUndo(undoButton);
        // Puts back the same undo listener that initViews installs.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundEditActivity.this, StateLogger.StateKeys.bgUndoButton);
                onUndo(view);
            }
        });
    }

    /**
     * Shows or hides the online panel after a moment, so the result can be seen first.
     */
    void setAutofixPanelVisibleAfterDelay(final boolean panelVisible) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the activity was destroyed or an upload started during the delay.
                if (!destroyed && !uploading)
                    setAutofixPanelVisible(panelVisible);
            }
        }, 1500L);
    }

}
