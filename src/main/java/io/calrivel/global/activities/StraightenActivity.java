/*
 * Lets the user straighten a photo before the next step: they can tilt it with a ruler slider
 * limited to maxDegrees, turn it in quarter turns and mirror it, all shown live on a downsized
 * preview. onCreate binds the views and sets up the slider, then a background task copies the
 * image at the intent's data URI into two working files. Once the preview holder has been
 * measured, the preview is loaded and the intent's "adjust_angle" and "adjust_tilt" extras are
 * applied. On Next, an unchanged image goes straight to the subclass's result screen. Otherwise
 * SaveTask renders the full-size transform into the straightened file first. A pause releases the
 * preview, and onReady rebuilds everything from the source.
 */
package io.calrivel.global.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jni.bitmap_operations.BitmapOperations;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.a.BaseActivity;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapCache;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.views.DegreeRulerView;
import io.calrivel.global.views.MeasureNotifyingRelativeLayout;
import io.calrivel.global.views.StepProgressBar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public abstract class StraightenActivity extends BaseActivity {
    /**
     * Receives the two ints that ImageUtils.decodeAndSave returns in prepareImages. It is public
     * and static, so every instance shares it and it outlives the activity.
     */
    public static int[] previewSize = new int[2];
    /**
     * Limit handed to the ruler slider in setupSlider.
     */
    final float maxDegrees = 30f;
    /**
     * Starts as an empty animator so that the isRunning guards in onClickMirror, rotateBy90,
     * resetIfChanged and saveImage work before autoAdjust replaces it with the tilt animation.
     */
    ValueAnimator tiltAnimator = new ValueAnimator();
    TextView angleText;
    Button autoButton;
    Button helpButton;
    Button mirrorButton;
    Button nextButton;
    Button rotateButton;
    DegreeRulerView degreesSlider;
    ImageButton resetButton;
    ImageView previewImage;
    ImageView tutorialHand;
    MeasureNotifyingRelativeLayout previewHolder;
    ProgressBar progressBar;
    RelativeLayout gridsLayout;
    RelativeLayout tutorialLayout;
    RelativeLayout wrapperLayout;
    TextView titleView;
    TextView tutorialText;
    Button tutorialButton;
    /**
     * Preview bitmap decoded at view size; null or recycled means "not loaded", the only case in
     * which loadPreview decodes again.
     */
    private Bitmap previewBitmap;
    /**
     * previewMatrix is the scale and tilt shown on screen, rotateMatrix is the tilt alone about
     * the image view's centre, and cropMatrix is a snapshot of previewMatrix taken just before
     * saving.
     */
    private Matrix previewMatrix,
            cropMatrix,
            rotateMatrix;
    private Uri sourceUri;
    /**
     * resetAvailable is set by showResetButton and cleared only by resetState; it decides whether
     * reset and back undo the edits.
     */
    private boolean
            mirrored,
            resetAvailable;
    /**
     * These hold several sizes in turn: the measured preview holder size in setupSlider, then the
     * image view size in loadPreview, then the bitmap size in buildPreviewMatrix. loadPreview does
     * nothing while either one is 0.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * totalRotation only ever grows by 90 or is set back to 0, so it is never wrapped and readers
     * take it modulo 360. cropScale is written by buildPreviewMatrix and read by SaveTask.
     */
    private float
            straightenAngle = 0,
            totalRotation = 0,
            cropScale = 1;
    private boolean wasPaused = false;
    /**
     * Only ever cleared, so the Next button's slide-in plays at most once per activity instance.
     */
    private boolean slideInPending = true;
    /**
     * While set, back closes the tutorial instead of undoing edits.
     */
    private boolean tutorialActive = false;

    /**
     * Rebuilds the preview transform from scratch for the given tilt, so tilt never accumulates
     * between calls. buildPreviewMatrix also refreshes cropScale, so the scale used at save time
     * always matches the last angle shown.
     */
    private void applyRotation(float angle) {
        straightenAngle = angle;

        rotateMatrix = new Matrix();
        rotateMatrix.postRotate(
                straightenAngle,
                previewImage.getWidth() / 2,
                previewImage.getHeight() / 2
        );

        // The cover scale is applied first, about the bitmap centre, and the tilt is
        // post-concatenated after it, about the image view centre.
        previewMatrix = buildPreviewMatrix();
        previewMatrix.postConcat(rotateMatrix);
        previewImage.setImageMatrix(previewMatrix);

        updateAngleText();
    }

    /**
     * Full grid and angle label while the user is dragging; when not dragging, the grid drops to
     * 20% opacity and the label is hidden without giving up its layout space.
     */
    private void setControlsVisible(boolean visible) {
        gridsLayout.setAlpha(visible ? 1f : 0.2f);
        angleText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ImageUtils.setViewEnabled(resetButton, visible);
    }

    /**
     * Marks step 1 of 4. After a pause the preview bitmap has been released, so the working files
     * and transforms are rebuilt and the intent's automatic adjustment is replayed.
     */
    @Override
    protected void onReady() {
        StepProgressBar customProgressBar = findViewById(R.id.customProgressBar);
        customProgressBar.setStepProgress(1, 4);

        if (wasPaused) {
            restoreInitialState();
            autoAdjust(null);
        }
        wasPaused = false;
    }

    /**
     * Swaps in a placeholder drawable before recycling, so the ImageView is never left drawing a
     * recycled bitmap.
     */
    private void releasePreview() {
        previewImage.setImageResource(R.drawable.trans1080);
        BitmapUtils.recycleBitmap(previewBitmap);
        System.gc();
        previewBitmap = null;
    }

    @SuppressWarnings("unused")
    protected abstract Class resultActivityClass();

    /**
     * Request code 157 is the one onActivityResult matches.
     */
    private void openResultScreen() {
        Intent intent = new Intent(this, resultActivityClass());
        startActivityForResult(intent, 157);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with the "app-finish" action is passed up the chain and closes this
        // screen; every other result leaves the straighten screen open for more edits.
        if (requestCode == 157) {
            if (resultCode == RESULT_OK) {
                if ("app-finish".equals(data.getAction())) {
                    setResult(RESULT_OK, new Intent("app-finish"));
                    finish();
                }
            }
        }
    }

    /**
     * Called after every edit. The reset button fades in after a delay, and the Next slide-in
     * plays only the first time.
     */
    private void showResetButton() {
        resetAvailable = true;
        AnimationHelper.fadeInWithDelayView(resetButton, 300L, 300L);

        if (slideInPending) {
            nextButton.startAnimation(
                    AnimationUtils.loadAnimation(StraightenActivity.this, android.R.anim.slide_in_left)
            );
            slideInPending = false;
        }
    }

    /**
     * Each button records its StateLogger key before running its action.
     */
    protected void bindViews() {
        previewImage = findViewById(R.id.straighten_imageview_preview);

        titleView = findViewById(R.id.common_header_title);
        nextButton = findViewById(R.id.common_button_next);
        helpButton = findViewById(R.id.common_button_help);

        previewHolder = findViewById(R.id.straighten_relativelayout_previewholder);
        wrapperLayout = findViewById(R.id.straighten_relativelayout_wrapper);
        degreesSlider = findViewById(R.id.straighten_degrees_slider);

        angleText = findViewById(R.id.straighten_angle);

        autoButton = findViewById(R.id.straighten_button_automatic);
        rotateButton = findViewById(R.id.straighten_button_rotate);
        mirrorButton = findViewById(R.id.straighten_button_mirror);
        progressBar = findViewById(R.id.straighten_progress);
        gridsLayout = findViewById(R.id.grids);
        resetButton = findViewById(R.id.straighten_reset);
        tutorialLayout = findViewById(R.id.tutorial);
        tutorialHand = findViewById(R.id.tut_hand);
        tutorialButton = findViewById(R.id.tut_button);
        tutorialText = findViewById(R.id.tut_text);

        findViewById(R.id.tut_close).setOnClickListener(this::closeTutorial);

        helpButton.setOnClickListener(view -> {
            StateLogger.setState(this, StateLogger.StateKeys.straightenHelpButton);
            showTutorial();
        });

        autoButton.setOnClickListener(view -> {
            StateLogger.setState(this, StateLogger.StateKeys.straightenAutoButton);
            autoAdjust(view);
        });

        resetButton.setOnClickListener(view -> {
            StateLogger.setState(this, StateLogger.StateKeys.straightenResetButton);
            resetIfChanged(view);
        });

        rotateButton.setOnClickListener(view -> {
            StateLogger.setState(this, StateLogger.StateKeys.straightenRotateButton);
            rotateBy90(true);
        });

        mirrorButton.setOnClickListener(view -> {
            StateLogger.setState(this, StateLogger.StateKeys.straightenMirrorButton);
            onClickMirror(view);
        });
    }

    /**
     * Brings the screen back to its starting point: it copies the source into the working files
     * again, clears all transforms, reloads the preview without auto adjustment and then reapplies
     * only the requested quarter turns. These turns go through rotateBy90, so a non-zero
     * "adjust_angle" makes resetAvailable true again.
     */
    private void restoreInitialState() {
        prepareImages();
        resetState();

        loadPreview(false);

        setControlsVisible(false);
        AnimationHelper.hideWithSlideDownKeepSpace(resetButton, 300L);

        updateAngleText();
        if (getIntent().hasExtra("adjust_angle")) {
            int adjustedAngle = getIntent().getIntExtra("adjust_angle", 0);
            int rotationPerformed = 0;
            // At most four quarter turns, as in autoAdjust: a value that adding 90 never reaches
            // stops at 360.
            while (totalRotation != adjustedAngle && ++rotationPerformed <= 4) rotateBy90(false);
        }
    }

    /**
     * Clears every edit in both places it lives: the fields and matrices, and the view state.
     * Mirroring is held in previewHolder's X scale, quarter turns in wrapperLayout's rotation and
     * tilt in the image matrix and the slider.
     */
    private void resetState() {
        resetAvailable = false;

        straightenAngle = 0;
        totalRotation = 0;
        mirrored = false;
        cropScale = 1f;
        rotateMatrix = new Matrix();
        previewMatrix = new Matrix();
        cropMatrix = new Matrix();

        if (previewImage != null) {
            previewImage.setAnimation(null);
            previewImage.setImageMatrix(new Matrix());
        }
        previewHolder.setScaleX(1f);
        previewHolder.setScaleY(1f);

        wrapperLayout.setRotation(0);
        degreesSlider.setDegrees(0f);
    }

    // Scale needed so that the tilted image still covers the whole frame
    private Matrix buildPreviewMatrix() {
        // With no usable bitmap it returns the identity and leaves cropScale and the view sizes as
        // they were.
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            return new Matrix();
        }
        viewWidth = previewBitmap.getWidth();
        viewHeight = previewBitmap.getHeight();

        // b is the angle of the image diagonal measured from the short side. The tilted frame's
        // half-extent along that diagonal is (short/2)/cos(b-|a|), and the scale is the
        // half-diagonal divided by it.
        double shorterDimension = viewHeight > viewWidth ? viewWidth : viewHeight;
        double longerDimension = viewHeight > viewWidth ? viewHeight : viewWidth;

        // At 0 degrees the two hypotenuses are equal and the scale is 1. For a 4:3 image at 30
        // degrees, b is about 53.13 degrees and cos(23.13) is about 0.92, so the smaller
        // hypotenuse is about 1.63 against 2.5 and cropScale is about 1.53.
        double a = Math.toRadians(straightenAngle);
        float b = (float) Math.atan(longerDimension / shorterDimension);
        double hypotenuse = shorterDimension / 2;
        double smallerTriangleHypotenuse = hypotenuse / Math.cos(b - Math.abs(a));
        double biggerTriangleHypotenuse = Math.sqrt(Math.pow(shorterDimension / 2, 2) + Math.pow(longerDimension / 2, 2));
        cropScale = (float) (biggerTriangleHypotenuse / smallerTriangleHypotenuse);

        Matrix mat = new Matrix();
        mat.postScale(cropScale, cropScale, (float) viewWidth / 2, (float) viewHeight / 2);
        return mat;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void setupSlider() {
        // Next stays hidden until the working files are ready, and the slider stays hidden until
        // the preview holder has a size.
        titleView.setText(R.string.straighten_title);

        nextButton.setVisibility(View.INVISIBLE);

        degreesSlider.setMaxDegrees(maxDegrees);
        degreesSlider.setDegrees(0f);

        // Dragging lights the grid, each drag step tilts the preview, and releasing dims the grid
        // and offers reset.
        degreesSlider.setDragListener(new DegreeRulerView.DragListener() {
            @Override
            public void onDragStart() {
                StateLogger.setState(StraightenActivity.this, StateLogger.StateKeys.straightenSliderButton);
                setControlsVisible(true);
            }

            @Override
            public void onDragEnd() {
                setControlsVisible(false);
                showResetButton();
            }

            @Override
            public void onDrag(float degrees) {
                onAngleChanged(degrees);
            }
        });
        angleText.setText(String.format(Locale.getDefault(),
                getString(R.string.straighten_degrees_current), 0f));

        degreesSlider.setVisibility(View.INVISIBLE);

        // The listener removes itself before anything else, so the first preview load runs at most
        // once, and only when the holder has been measured larger than zero.
        previewHolder.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        previewHolder.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                        int measuredWidth = previewHolder.getMeasuredWidth();
                        int measuredHeight = previewHolder.getMeasuredHeight();

                        if (measuredWidth > 0 && measuredHeight > 0) {
                            viewWidth = measuredWidth;
                            viewHeight = measuredHeight;
                            // Loads the preview at the holder's size and applies the intent's
                            // automatic adjustment straight away.
                            loadPreview(true);

                            degreesSlider.setDegrees(0);
                            degreesSlider.setVisibility(View.VISIBLE);

                            nextButton.setAnimation(null);
                        }
                    }
                });
    }

    /**
     * Stops every tutorial animation and hides the overlay. The grid goes back to its dimmed 0.2
     * alpha.
     */
    @SuppressWarnings("unused")
    public void closeTutorial(View view) {
        gridsLayout.setAlpha(0.2f);

        tutorialHand.clearAnimation();
        tutorialButton.clearAnimation();

        previewImage.clearAnimation();
        previewHolder.clearAnimation();
        wrapperLayout.clearAnimation();
        tutorialHand.clearAnimation();

        tutorialActive = false;
        tutorialLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);

        StateLogger.setState(this, StateLogger.StateKeys.straightenHelpButton);
    }

    /**
     * Runs on a background thread from onCreate and on the UI thread from restoreInitialState. It
     * returns false if there is no URI or if any Throwable is thrown. The copy to the straightened
     * file means an unedited image can go to the result screen without a save.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean prepareImages() {
        try {
            if (sourceUri == null) return false;
            previewSize = ImageUtils.decodeAndSave(this, sourceUri, App.AppFiles.sourceFile);

            ImageUtils.copyStream(new FileInputStream(
                    App.AppFiles.sourceFile),
                    new FileOutputStream(App.AppFiles.straightenedFile));

            return true;
        } catch (Throwable e) {
            Diagnostics.logError(e);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in layers: it closes the tutorial first, then undoes any edits, and only with
        // nothing to undo does it finish. The preview is reloaded first in case a pause released
        // it.
        if (tutorialActive) closeTutorial(getCurrentFocus());
        else {
            loadPreview(false);
            if (resetAvailable) {
                resetState();
                setControlsVisible(false);
                updateAngleText();
                AnimationHelper.hideWithSlideDownKeepSpace(resetButton, 300L);
            } else finish();
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void onClickMirror(View view) {
        // Ignored while the tilt animation runs.
        if (tiltAnimator.isRunning()) return;

        mirrored = !mirrored;
        // The flip is put on the preview holder inside the rotated wrapper, so it always mirrors
        // the image's own horizontal axis. SaveTask works out which bitmap axis that is from
        // totalRotation.
        previewHolder.setScaleX(mirrored ? -1f : 1f);
        previewHolder.startAnimation(AnimationHelper.scaleIn(500L));

        showResetButton();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_straighten);

        setupHeader();

        bindViews();

        // Of these two calls the REPEAT mode is the one that stays on the grid background.
        RelativeLayout layout = findViewById(R.id.grids);
        ((BitmapDrawable)layout.getBackground()).setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        ((BitmapDrawable)layout.getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        sourceUri = getIntent().getData();
        // Automatic adjustment is only possible when the caller passed at least one of the two
        // extras, and the auto button is disabled and faded otherwise.
        boolean autoAdjustmentSupported = getIntent().hasExtra("adjust_angle") || getIntent().hasExtra("adjust_tilt");

        // onPreExecute prepares the views on the UI thread, and the file copy runs off it. Next is
        // wired only after the copy succeeds, so a save can never read files that are missing.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                resetState();
                setupSlider();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Deletes any earlier source file before decodeAndSave writes it again.
                App.AppFiles.sourceFile.delete();
                return prepareImages();
            }

            @Override
            protected void onPostExecute(Boolean prepared) {
                if (prepared) {
                    nextButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    nextButton.setOnClickListener(view -> {
                        StateLogger.setState(StraightenActivity.this, StateLogger.StateKeys.straightenNextButton);
                        onNextPressed();

                        saveImage();
                    });
                } else {
                    // Any exception while showing the failure dialog is ignored.
                    try {
                        new AlertDialog.Builder(StraightenActivity.this)
                                .setMessage(R.string.error_insufficient_space)
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int id) {
                                        finish();
                                    }
                                })
                                .create().show();
                    } catch (Exception ignored) {
                    }
                }
            }
        }.execute();

        autoButton.setEnabled(autoAdjustmentSupported);
        autoButton.setAlpha(autoAdjustmentSupported ? 1f : 0.4f);
    }

    @Override
    protected void onDestroy() {
        // Deletes both working files. StepProgressBar.reset is a static call.
        StepProgressBar.reset();

        App.AppFiles.sourceFile.delete();
        App.AppFiles.straightenedFile.delete();
        super.onDestroy();
    }

    /**
     * Decodes the preview only when none is held. On a decode failure, or with no bitmap
     * afterwards, it shows a toast, sets the result to cancelled and finishes. In that case
     * autoAdjust then returns at once because the bitmap is null.
     */
    private void loadPreview(boolean autoAdjust) {
        if (viewWidth == 0 || viewHeight == 0) return;

        try {
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                previewBitmap = BitmapUtils.loadBitmapResized(this, sourceUri, viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }
        } catch (Exception e) {
            Diagnostics.logError(e);
            previewBitmap = null;
        }

        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewImage.setImageBitmap(previewBitmap);

            // From here on the size fields mean the image view's size rather than the holder's.
            viewWidth = previewImage.getWidth();
            viewHeight = previewImage.getHeight();

            degreesSlider.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.showToast(this, R.string.import_select_a_photo);
            setResult(RESULT_CANCELED);
            finish();
        }

        if (autoAdjust) {
            autoAdjust(null);
        }
    }

    /**
     * Copies previewMatrix into a new matrix, so later preview changes do not touch the snapshot.
     */
    private void updateCropMatrix() {
        cropMatrix = new Matrix();
        cropMatrix.postConcat(previewMatrix);
    }

    @Override
    protected void onPause() {
        // Marks the state for rebuilding in onReady. SaveTask also checks it so that no
        // failure dialog is shown once the screen has been paused.
        wasPaused = true;
        if (tiltAnimator != null && tiltAnimator.isRunning()) {
            // end() jumps the tilt to its final value before the bitmap is released.
            tiltAnimator.end();
        }
        releasePreview();
        super.onPause();
    }

    /**
     * Always turns +90 degrees (clockwise, since positive view rotation is clockwise) and offers
     * reset. Any running tilt animation is finished first.
     */
    private void rotateBy90(boolean animate) {
        if (tiltAnimator.isRunning()) tiltAnimator.end();

        totalRotation += 90f;
        showResetButton();

        if (animate) {
            // This uses a local animator, not tiltAnimator, so the isRunning guards elsewhere
            // do not see a quarter turn in progress. It animates from the previous total to the
            // new one, so the wrapper always ends at totalRotation.
            ValueAnimator animator = ValueAnimator.ofFloat(totalRotation - 90f, totalRotation);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    wrapperLayout.setRotation((Float) valueAnimator.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            wrapperLayout.setRotation(totalRotation);
        }
    }

    /**
     * Third tutorial step: a hand is shown over the slider and the image is animated. Its button
     * moves on to the mirror step.
     */
    private void showSlideTutorial() {
        RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        handParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        handParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        tutorialHand.setLayoutParams(handParams);
        tutorialHand.setImageResource(R.drawable.hand_topright_normal);
        tutorialHand.setVisibility(View.VISIBLE);
        tutorialHand.clearAnimation();

        gridsLayout.setAlpha(1f);

        tutorialHand.startAnimation(AnimationUtils.loadAnimation(StraightenActivity.this, R.anim.tut_straighten_slider));

        previewImage.startAnimation(AnimationUtils.loadAnimation(StraightenActivity.this, R.anim.tut_straighten_image));

        tutorialText.setText(R.string.tut_straighten_slide);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMirrorTutorial();
            }
        });
    }

    /**
     * Second tutorial step: a hand at the bottom end, and a view animation that turns the wrapper
     * from 90 to 0 degrees. Being a view animation, it does not change wrapperLayout's rotation
     * property or totalRotation. The button moves on to the slide step.
     */
    private void showRotateTutorial() {
        RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        handParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // ALIGN_PARENT_END needs API 17, so older versions fall back to ALIGN_PARENT_RIGHT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            handParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        } else {
            handParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }

        tutorialHand.setLayoutParams(handParams);
        tutorialHand.setImageResource(R.drawable.hand_bottomright_pressed);
        tutorialHand.setVisibility(View.VISIBLE);

        tutorialHand.startAnimation(AnimationUtils.loadAnimation(StraightenActivity.this, R.anim.finger_touch));

        wrapperLayout.startAnimation(AnimationHelper.rotate(90f, 0f, previewHolder.getPivotX(), previewHolder.getPivotY(), 1000L));

        tutorialText.setText(R.string.tut_straighten_rotate);
        tutorialButton.clearAnimation();
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSlideTutorial();
            }
        });
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public void showTutorial() {
        gridsLayout.setAlpha(0.2f);
        tutorialActive = true;
        tutorialLayout.setVisibility(View.VISIBLE);

        tutorialButton.setText(R.string.common_next);
        tutorialText.setText(R.string.tut_straighten_intro);
        tutorialHand.setVisibility(View.INVISIBLE);
        tutorialHand.clearAnimation();

        tutorialHand.setPadding(
                (int) ImageUtils.dpToPx(16f),
                (int) ImageUtils.dpToPx(16f),
                (int) ImageUtils.dpToPx(16f),
                (int) ImageUtils.dpToPx(16f)
        );

        tutorialButton.startAnimation(AnimationUtils.loadAnimation(StraightenActivity.this, R.anim.finger_touch));
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRotateTutorial();
            }
        });
    }

    /**
     * Shows straightenAngle through a localised format string, so it must be called after every
     * change to that field.
     */
    private void updateAngleText() {
        angleText.setText(String.format(Locale.getDefault(),
                getString(R.string.straighten_degrees_current),
                straightenAngle));
    }

    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public void autoAdjust(View view) {
        if (previewBitmap == null) {
            return;
        }

        if (getIntent().hasExtra("adjust_angle")) {
            int adjustedAngle = getIntent().getIntExtra("adjust_angle", 0);
            totalRotation = 0;
            int rotationPerformed = 0;
            while (totalRotation != adjustedAngle && ++rotationPerformed <= 4) {
                rotateBy90(false);
            }
        }

        if (getIntent().hasExtra("adjust_tilt")) {
            straightenAngle = 0;
            final float adjustedTilt = getIntent().getFloatExtra("adjust_tilt", 0f);
            // Assigned to the field, so the isRunning guards elsewhere see this animation.
            tiltAnimator = ValueAnimator.ofFloat(0f, adjustedTilt);
            tiltAnimator.setDuration(500);
            tiltAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            tiltAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float current = (float) valueAnimator.getAnimatedValue();

                    degreesSlider.setDegrees(current);
                    // Feeds back whatever value the slider reports after setDegrees rather than
                    // the raw animated value, so the preview and the slider agree.
                    onAngleChanged(degreesSlider.getDegrees());

                    // Only the last frame, where the value equals the target, hides the label and
                    // dims the grid; the frames before it show them as if dragging.
                    angleText.setVisibility(current == adjustedTilt ? View.INVISIBLE : View.VISIBLE);
                    gridsLayout.setAlpha(current == adjustedTilt ? 0.2f : 1f);
                }
            });
            tiltAnimator.start();
        }
        setControlsVisible(false);
    }

    /**
     * Last tutorial step: a hand at the bottom start and a scale-in on the holder. The button
     * becomes "got it" and closes the tutorial.
     */
    private void showMirrorTutorial() {
        gridsLayout.setAlpha(0.2f);

        RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        handParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            handParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        } else {
            handParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }

        tutorialHand.setLayoutParams(handParams);
        tutorialHand.setImageResource(R.drawable.hand_bottomleft_pressed);
        tutorialHand.setVisibility(View.VISIBLE);
        tutorialHand.clearAnimation();

        previewHolder.clearAnimation();
        previewImage.clearAnimation();

        previewHolder.startAnimation(AnimationHelper.scaleIn(1000L));

        tutorialHand.startAnimation(AnimationUtils.loadAnimation(StraightenActivity.this, R.anim.finger_touch));

        tutorialText.setText(R.string.tut_straighten_mirror);
        tutorialButton.setText(R.string.common_gotit);
        ImageUtils.setCompoundDrawables(tutorialButton, R.drawable.ic_action_done_dark, 0, 0, 0);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTutorial(view);
            }
        });
    }

    /**
     * Renders the full-size result off the UI thread and then opens the result screen. The
     * controls are made unclickable for the duration.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            previewImage.setImageResource(R.drawable.trans1080);

            updateCropMatrix();
            float matrixValues[] = new float[9];
            cropMatrix.getValues(matrixValues);

            nextButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            degreesSlider.setVisibility(View.INVISIBLE);

            findViewById(R.id.straighten_button_mirror).setClickable(false);
            findViewById(R.id.straighten_button_rotate).setClickable(false);
            findViewById(R.id.straighten_angle).setClickable(false);

            // The preview is freed before the full-size source is loaded. When the screen is used
            // again, it is reloaded from the source.
            BitmapUtils.recycleBitmap(previewBitmap);
            previewBitmap = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The quarter turn is applied after mirroring. At 90 or 270 it swaps the axes, so the
            // flip has to be vertical to look horizontal on screen. For example, totalRotation 90
            // with mirrored set gives mirroredY.
            boolean mirroredX = totalRotation % 180 == 0 && mirrored;
            boolean mirroredY = totalRotation % 180 != 0 && mirrored;

            Bitmap
                    img = null,
                    scaledImg = BitmapUtils.rotateBitmap(
                            BitmapCache.load(App.AppFiles.sourceFile.getAbsolutePath()),
                            straightenAngle,
                            cropScale,
                            mirroredX,
                            mirroredY
                    );

            // Quarter turns are applied natively; other angles leave the bitmap as it is
            switch ((int) totalRotation % 360) {
                // The int cast binds before the modulo, and totalRotation is a non-negative
                // multiple of 90, so for example 450 gives case 90 and 360 falls to default. The
                // negative cases are only for negative totals.
                case 90:
                case -270:
                    img = BitmapOperations.rotateCw90(scaledImg);
                    break;
                case 180:
                case -180:
                    img = BitmapOperations.rotate180(scaledImg);
                    break;
                case 270:
                case -90:
                    img = BitmapOperations.rotateCcw90(scaledImg);
                    break;
                default:
                    img = scaledImg;
                    break;
            }

            // A null bitmap or a failed write both report failure.
            return img != null && BitmapCache.save(img, App.AppFiles.straightenedFile.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setAnimation(null);
            progressBar.setVisibility(View.INVISIBLE);
            degreesSlider.setVisibility(View.VISIBLE);

            findViewById(R.id.straighten_button_mirror).setClickable(true);
            findViewById(R.id.straighten_button_rotate).setClickable(true);
            findViewById(R.id.straighten_angle).setClickable(true);

            findViewById(R.id.straighten_angle).setClickable(true);

            setControlsVisible(false);

            // After a pause, no failure dialog is shown.
            if (succeed) {
                openResultScreen();
            } else if (!wasPaused) {
                new AlertDialog.Builder(StraightenActivity.this)
                        .setMessage(R.string.error_could_not_save_photo)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int id) {
                                finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Shared path for slider drags and the tilt animation: it keeps the slider in step, redraws
     * the preview and offers reset.
     */
    private void onAngleChanged(float angle) {
        degreesSlider.setDegrees(angle);
        applyRotation(angle);
        showResetButton();
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public void resetIfChanged(View view) {
        // Ending the animation runs its last frame now, so the reset that follows is not
        // overwritten by a late tilt.
        if (tiltAnimator.isRunning()) tiltAnimator.end();
        if (resetAvailable) restoreInitialState();
    }

    private void saveImage() {
        if (tiltAnimator.isRunning()) tiltAnimator.end();

        // With no mirror, a whole number of turns (for example 0 or 360) and no tilt, the
        // straightened file already holds the copy that prepareImages made, so nothing is
        // rendered.
        if (!mirrored && totalRotation % 360 == 0 && straightenAngle == 0) {
            openResultScreen();
        } else {
            new SaveTask().execute();
        }
    }
}
