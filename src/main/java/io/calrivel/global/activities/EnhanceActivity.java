/*
 * Lets the user adjust a cropped photo's brightness, contrast, exposure, saturation and hue with
 * seek bars, then opens the screen a subclass names. Creation copies croppedFile to enhancedFile,
 * shows a 640-pixel preview of enhancedFile, centers every seek bar and builds a tinted thumbnail
 * for each effect button. Picking an effect button reveals its slider. Each slider change rebuilds
 * that effect's ColorMatrix, multiplies all five into filterMatrix and sets the result as the
 * preview's color filter. Done either continues directly or runs a background task that applies a
 * copy of filterMatrix to croppedFile and writes enhancedFile. Back undoes all changes first, and
 * only a back with no changes deletes enhancedFile and finishes.
 */
package io.calrivel.global.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.tooltip.Tooltip;

import io.calrivel.global.App;
import io.calrivel.global.AppState;
import io.calrivel.global.R;
import io.calrivel.global.ScreenScale;
import io.calrivel.global.a.BaseActivity;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.BitmapUtils.ColorMatrices;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.views.StepProgressBar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Enhance photo task.
 */
public abstract class EnhanceActivity extends BaseActivity {

    TextView titleView;
    Button helpButton;
    Button doneButton;
    ImageView previewImage;
    private Uri photoUri;
    /**
     * Product of the five per-effect matrices, rebuilt from identity by applyFilters and replaced
     * by a fresh identity in resetMatrices.
     */
    private ColorMatrix filterMatrix;
    /**
     * Each per-effect matrix is replaced whole by updateAdjustment and is identity after
     * resetMatrices, so it never holds a stale partial adjustment.
     */
    private ColorMatrix brightnessMatrix;
    private ColorMatrix contrastMatrix;
    private ColorMatrix exposureMatrix;
    private ColorMatrix saturationMatrix;
    private ColorMatrix temperatureMatrix;
    AppCompatSeekBar brightnessSeekBar;
    AppCompatSeekBar contrastSeekBar;
    AppCompatSeekBar exposureSeekBar;
    AppCompatSeekBar saturationSeekBar;
    AppCompatSeekBar temperatureSeekBar;
    TextView amountText;
    ProgressBar loadingBar;
    /**
     * Half of each seek bar's max, set in initSeekBars: a progress equal to its center means no
     * adjustment. Being static, these values are shared by every instance of the class.
     */
    private static int brightnessCenter;
    private static int contrastCenter;
    private static int exposureCenter;
    private static int saturationCenter;
    private static int temperatureCenter;
    LinearLayout effectsLayout;
    ToggleButton originalButton;
    ToggleButton brightnessButton;
    ToggleButton contrastButton;
    ToggleButton exposureButton;
    ToggleButton saturationButton;
    ToggleButton hueButton;
    /**
     * The toggle that is currently checked, set only in selectButton. The reset button and
     * showTutorialOrHint both branch on it.
     */
    ToggleButton selectedButton;
    HorizontalScrollView buttonsHolder;
    /**
     * Set by every progress callback, including ones caused by setProgress in code. Cleared only
     * at the end of initSeekBars.
     */
    private boolean hasChanges = false;
    /**
     * Created lazily by showError and reused for later errors; onDestroy dismisses it if it is
     * showing.
     */
    AlertDialog dialog;
    /**
     * Loaded in resetMatrices; scrollTo* methods pick selectedColor or unselectedColor from the
     * button's checked state.
     */
    int selectedColor;
    int unselectedColor;
    int whitishColor;
    /**
     * Becomes true once a hint has been scheduled and is never reset in the code shown.
     */
    private boolean hintScheduled;

    /**
     * Default OnSeekBarChangeListener for all seekbars.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean userUsed) {
            // The matrix is rebuilt and the preview refiltered before the label changes, so the
            // label never runs ahead of the image.
            updateAdjustment(seekBar, progress);
            // Maps any progress range to -100..100. With max 200 and progress 150: 150*200/200-100
            // = 50. With max 100 and progress 25: 25*200/100-100 = -50.
            amountText.setText(String.valueOf((progress * 200 / seekBar.getMax()) - 100));
            // setEffect's nudge to a centered slider also reaches here, so simply selecting an
            // effect counts as a change.
            hasChanges = true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Records that a slider was touched. selectButton checks this state and stops
            // scheduling hints once it is set.
            StateLogger.setState(EnhanceActivity.this, StateLogger.StateKeys.enhanceSliderButton);
            dismissTooltip();
            // The label shows only while a finger is on the slider; onStopTrackingTouch hides it
            // again.
            amountText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            amountText.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Called by the done button's listener after the next-button state has been logged.
     */
    public void doneEnhancing(View view) {
        // With no changes, the photo copied from croppedFile is used as is and no re-encode is
        // needed.
        if (!hasChanges) {
            startResultActivity();
        } else {
            // The task gets a copy, since applyFilters mutates filterMatrix in place on the UI
            // thread while a seek bar moves during the save.
            new SaveTask(new ColorMatrix(filterMatrix)).execute();
        }
    }

    @Override
    protected void onReady() {
        // finish() only requests the close, so the rest of this method still runs before the
        // screen goes away.
        if (AppState.finishPending) {
            finish();
            AppState.finishPending = false;
        }
        // Each resume restores the photo file from croppedFile, replacing any previously saved
        // enhanced copy. The preview is then re-filtered with the current matrices.
        copyPhoto();
        applyFilters();

        StepProgressBar progressBar = findViewById(R.id.customProgressBar);
        // Marks the third of four steps on the shared progress indicator.
        progressBar.setStepProgress(3, 4);
    }

    private void startResultActivity() {
        // The subclass picks the next screen. This is also called from SaveTask.saveImage once the
        // file has been written.
        Class<?> result = targetActivity();
        Intent intent = new Intent(this, result);
        startActivity(intent);
    }

    protected abstract Class targetActivity();

    /**
     * Shows loading and hides the done button.
     */
    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the done button and hides loading
     */
    private void showPreview() {
        loadingBar.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Reset photo modification
        if (hasChanges) {
            applyUnselectedColors();
            scrollToOriginal();
            resetMatrices();
            // filterMatrix is a fresh identity here. Setting it directly removes the preview
            // filter even when no slider callback fired during the reset.
            previewImage.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
        } else {
            // Delete the file if not changes are made
            try {
                // Only reached when nothing was changed; the next onCreate or onReady copies the
                // file again from croppedFile.
                App.AppFiles.enhancedFile.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The order below matters. Views must be bound before copyPhoto can show an error and
        // before resetMatrices reads the seek bars. The copy must also finish before setupEditor
        // loads enhancedFile.
        setContentView(R.layout.aen);
        setupHeader();
        bindViews();
        copyPhoto();
        resetMatrices();
        setupEditor();
    }

    @Override
    protected void onDestroy() {
        // The error dialog is dismissed here so it does not outlive the activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Do the basic setup. Sets the title, loads the preview, the seek bars and the effect thumbnails.
     */
    private void setupEditor() {
        // The preview and its color filter are drawn on a software layer.
        previewImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        titleView.setText(R.string.enhance_title);

        // loadPhoto sets photoUri, which createThumbnails reads. initSeekBars sets
        // saturationCenter, which createThumbnails also uses, so these three calls must stay in
        // this order.
        loadPhoto();
        initSeekBars();
        try {
            // On an IOException the trace is only printed; the buttons keep whatever drawables the
            // layout gave them.
            createThumbnails();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The effect buttons slide up over 2000 ms.
        effectsLayout.startAnimation(AnimationHelper.slideUp(Long.valueOf(2000L)));
    }

    /**
     * Set the color matrixes, fill with default 'neutral' values.
     */
    private void resetMatrices() {
        // Colors are loaded here because resetMatrices runs in onCreate before any button is
        // tinted.
        selectedColor = ContextCompat.getColor(this, R.color.primary);
        unselectedColor = ContextCompat.getColor(this, R.color.secondary_text);
        whitishColor = ContextCompat.getColor(this, R.color.whitish);

        // New identity objects replace the old ones rather than resetting them in place. A running
        // SaveTask holds its own copy either way.
        filterMatrix = new ColorMatrix();
        brightnessMatrix = new ColorMatrix();
        contrastMatrix = new ColorMatrix();
        exposureMatrix = new ColorMatrix();
        saturationMatrix = new ColorMatrix();
        temperatureMatrix = new ColorMatrix();

        // Recenters the sliders, reselects the original button and clears hasChanges.
        initSeekBars();
    }

    private void bindViews() {
        doneButton = findViewById(R.id.common_button_next);
        helpButton = findViewById(R.id.common_button_help);
        titleView = findViewById(R.id.common_header_title);
        previewImage = findViewById(R.id.enhance_preview);
        brightnessSeekBar = findViewById(R.id.enhance_seekbar_brightness);
        contrastSeekBar = findViewById(R.id.enhance_seekbar_contrast);
        exposureSeekBar = findViewById(R.id.enhance_seekbar_exposure);
        saturationSeekBar = findViewById(R.id.enhance_seekbar_saturation);
        temperatureSeekBar = findViewById(R.id.enhance_seekbar_temperature);
        amountText = findViewById(R.id.enhance_amount);
        loadingBar = findViewById(R.id.enhance_loading);
        effectsLayout = findViewById(R.id.enhance_ll_effects);
        originalButton = findViewById(R.id.enhance_button_original);
        brightnessButton = findViewById(R.id.enhance_button_brightness);
        contrastButton = findViewById(R.id.enhance_button_contrast);
        exposureButton = findViewById(R.id.enhance_button_exposure);
        saturationButton = findViewById(R.id.enhance_button_saturation);
        hueButton = findViewById(R.id.enhance_button_hue);
        buttonsHolder = findViewById(R.id.enhance_buttons_holder);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorialOrHint();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(EnhanceActivity.this,
                        StateLogger.StateKeys.enhanceNextButton);
                doneEnhancing(view);
            }
        });

        findViewById(R.id.enhance_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(EnhanceActivity.this, StateLogger.StateKeys.enhanceResetButton);
                // With the original button selected, every effect is reset. Otherwise only the
                // selected slider moves back to its center, and its listener rebuilds that one
                // matrix as neutral. The hue button maps to temperatureSeekBar.
                if (originalButton.equals(selectedButton)) {
                    resetMatrices();
                } else if (brightnessButton.equals(selectedButton)) {
                    brightnessSeekBar.setProgress(brightnessCenter);
                } else if (contrastButton.equals(selectedButton)) {
                    contrastSeekBar.setProgress(contrastCenter);
                } else if (exposureButton.equals(selectedButton)) {
                    exposureSeekBar.setProgress(exposureCenter);
                } else if (saturationButton.equals(selectedButton)) {
                    saturationSeekBar.setProgress(saturationCenter);
                } else if (hueButton.equals(selectedButton)) {
                    temperatureSeekBar.setProgress(temperatureCenter);
                }
                // Applied even if no slider moved, for example when every slider was already
                // centered and no callback fired.
                previewImage.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
            }
        });

        // One listener serves all six effect buttons; setEffect tells them apart by view id.
        View.OnClickListener selectEffectListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(EnhanceActivity.this,
                                       StateLogger.StateKeys.enhanceToolButton);
                setEffect(view);
            }
        };
        // Apply a listeners
        findViewById(R.id.enhance_button_brightness).setOnClickListener(selectEffectListener);
        findViewById(R.id.enhance_button_contrast).setOnClickListener(selectEffectListener);
        findViewById(R.id.enhance_button_hue).setOnClickListener(selectEffectListener);
        findViewById(R.id.enhance_button_saturation).setOnClickListener(selectEffectListener);
        findViewById(R.id.enhance_button_exposure).setOnClickListener(selectEffectListener);
        findViewById(R.id.enhance_button_original).setOnClickListener(selectEffectListener);
    }

    /**
     * Apply the filter to the image preview.
     */
    private void applyFilters() {
        // Starting from identity keeps repeated calls from piling up. Each postConcat applies its
        // matrix after the ones before it: brightness runs first on a pixel and temperature last.
        filterMatrix.reset();
        filterMatrix.postConcat(brightnessMatrix);
        filterMatrix.postConcat(contrastMatrix);
        filterMatrix.postConcat(exposureMatrix);
        filterMatrix.postConcat(saturationMatrix);
        filterMatrix.postConcat(temperatureMatrix);
        previewImage.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
    }

    /**
     * Hide seek bars
     *
     * @param invisible If true, the original wrapper becomes invisible instead of gone
     */
    private void hideSeekBars(boolean invisible) {
        // INVISIBLE keeps the original wrapper's space in the layout, while GONE collapses it.
        // initSeekBars passes true; setEffect passes false and may then make it INVISIBLE again.
        if (invisible) {
            findViewById(R.id.enhance_seekbar_original_wrapper).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.enhance_seekbar_original_wrapper).setVisibility(View.GONE);
        }
        findViewById(R.id.enhance_seekbar_brightness_wrapper).setVisibility(View.GONE);
        findViewById(R.id.enhance_seekbar_contrast_wrapper).setVisibility(View.GONE);
        findViewById(R.id.enhance_seekbar_exposure_wrapper).setVisibility(View.GONE);
        findViewById(R.id.enhance_seekbar_saturation_wrapper).setVisibility(View.GONE);
        findViewById(R.id.enhance_seekbar_temperature_wrapper).setVisibility(View.GONE);
    }

    /**
     * Every button is cleared here, and the scrollTo* call in setEffect then tints only the
     * selected one.
     */
    private void applyUnselectedColors() {
        originalButton.setTextColor(unselectedColor);
        brightnessButton.setTextColor(unselectedColor);
        contrastButton.setTextColor(unselectedColor);
        exposureButton.setTextColor(unselectedColor);
        saturationButton.setTextColor(unselectedColor);
        hueButton.setTextColor(unselectedColor);
    }

    /**
     * @param toggleButton The button to select
     */
    private void selectButton(ToggleButton toggleButton) {
        // All six toggles are unchecked first, so only the chosen one stays checked, like a radio
        // group.
        originalButton.setChecked(false);
        brightnessButton.setChecked(false);
        contrastButton.setChecked(false);
        exposureButton.setChecked(false);
        saturationButton.setChecked(false);
        hueButton.setChecked(false);
        toggleButton.setChecked(true);
        selectedButton = toggleButton;

        // hintScheduled is never cleared here. After the first scheduled hint, every selection
        // first dismisses the previous tooltip.
        if (hintScheduled) {
            // Dismiss the tooltip shown for the previous button
            dismissTooltip();
        }
        // Until a slider has been touched, each selection queues a hint 1500 ms later on this
        // thread's looper. A queued hint still runs if the selection changes in the meantime.
        if (!StateLogger.isStateSet(EnhanceActivity.this, StateLogger.StateKeys.enhanceSliderButton)) {
            hintScheduled = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTutorialOrHint();
                }
            }, 1500L);
        }
    }

    /**
     * Show tip for current seek bar
     */
    private void showTutorialOrHint() {
        // No selection or the original button shows a snackbar. Any real effect shows a tooltip
        // built from tut_enhance_value and the button's on-text.
        if (selectedButton == null || selectedButton == originalButton) {
            ImageUtils.showSnackbar(this, R.string.enhance_title);
        } else {
            String title = String.format(Locale.getDefault(),
                    getString(R.string.tut_enhance_value),
                    selectedButton.getTextOn());
            // The tooltip is always anchored to brightnessSeekBar, whichever effect is selected.
            // It is kept in tooltip so dismissTooltip can close it on the next selection or slider
            // touch.
            tooltip = new Tooltip.Builder(
                    brightnessSeekBar, R.style.tooltip)
                    .setGravity(Gravity.TOP)
                    .setCancelable(true)
                    .setText(title)
                    .show();
        }
    }

    /**
     * Select current effect and shows up the seek bar for it
     *
     * @param view The selected view
     */
    public void setEffect(View view) {
        // All sliders are hidden before the chosen one is shown, and colors are cleared after
        // selecting. The matching scrollTo* call in the branch below then tints the checked
        // button.
        hideSeekBars(false);
        selectButton((ToggleButton) view);
        applyUnselectedColors();

        // Duration in milliseconds of the slide-in for the revealed slider.
        long duration = 200L;

        if (view.getId() == R.id.enhance_button_brightness) {
            findViewById(R.id.enhance_seekbar_brightness_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.enhance_seekbar_brightness_wrapper)
                    .startAnimation(AnimationHelper.slideFromRight(duration));
            // A centered slider gets a small nudge so choosing the effect shows a visible change
            // right away. With max 200, the center is 100 and the nudge sets 110. A slider already
            // moved keeps its position.
            if (brightnessSeekBar.getProgress() == brightnessCenter) {
                brightnessSeekBar.setProgress((int) (1.1 * brightnessCenter));
            }
            scrollToBrightness();
        } else if (view.getId() == R.id.enhance_button_contrast) {
            findViewById(R.id.enhance_seekbar_contrast_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.enhance_seekbar_contrast_wrapper)
                    .startAnimation(AnimationHelper.slideFromRight(duration));
            if (contrastSeekBar.getProgress() == contrastCenter) {
                // With max 200 this sets 115; the cast truncates, so a center of 50 would give 57.
                contrastSeekBar.setProgress((int) (1.15 * contrastCenter));
            }
            scrollToContrast();
        } else if (view.getId() == R.id.enhance_button_exposure) {
            findViewById(R.id.enhance_seekbar_exposure_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.enhance_seekbar_exposure_wrapper)
                    .startAnimation(AnimationHelper.slideFromRight(duration));
            if (exposureSeekBar.getProgress() == exposureCenter) {
                // Exposure is nudged down, not up. With max 200 this sets 90.
                exposureSeekBar.setProgress((int) (0.9 * exposureCenter));
            }
            scrollToExposure();
        } else if (view.getId() == R.id.enhance_button_saturation) {
            findViewById(R.id.enhance_seekbar_saturation_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.enhance_seekbar_saturation_wrapper)
                    .startAnimation(AnimationHelper.slideFromRight(duration));
            if (saturationSeekBar.getProgress() == saturationCenter) {
                // With max 200 this sets 105; with a center of 50, 52.5 truncates to 52.
                saturationSeekBar.setProgress((int) (1.05 * saturationCenter));
            }
            scrollToSaturation();
        } else if (view.getId() == R.id.enhance_button_hue) {
            findViewById(R.id.enhance_seekbar_temperature_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.enhance_seekbar_temperature_wrapper)
                    .startAnimation(AnimationHelper.slideFromRight(duration));
            if (temperatureSeekBar.getProgress() == temperatureCenter) {
                // The hue button drives temperatureSeekBar. With max 200 this sets 115.
                temperatureSeekBar.setProgress((int) (1.15 * temperatureCenter));
            }
            scrollToHue();
        } else if (view.getId() == R.id.enhance_button_original) {
            // INVISIBLE keeps the slider area's height, so the layout does not jump when switching
            // to the original view.
            findViewById(R.id.enhance_seekbar_original_wrapper).setVisibility(View.INVISIBLE);
            StateLogger.setState(this, StateLogger.StateKeys.enhanceResetButton);
            // resetMatrices also runs initSeekBars, which calls selectButton(originalButton) again
            // and clears hasChanges.
            resetMatrices(); // Remove any color filter
            previewImage.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
            scrollToOriginal();
        }
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToBrightness() {
        // The tint depends on isChecked, so it only shows after selectButton has checked this
        // button.
        brightnessButton.setTextColor(brightnessButton.isChecked()
                ? selectedColor : unselectedColor);
        // Scrolls so that one button width to the left of the button stays visible. A negative
        // target, as for the first button, is clamped to the start of the holder.
        buttonsHolder.smoothScrollTo((int) brightnessButton.getX() - brightnessButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToOriginal() {
        originalButton.setTextColor(originalButton.isChecked()
                ? selectedColor : unselectedColor);
        buttonsHolder.smoothScrollTo((int) originalButton.getX() - originalButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToContrast() {
        contrastButton.setTextColor(contrastButton.isChecked()
                ? selectedColor : unselectedColor);
        buttonsHolder.smoothScrollTo((int) contrastButton.getX() - contrastButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToExposure() {
        exposureButton.setTextColor(exposureButton.isChecked() ?
                selectedColor : unselectedColor);
        buttonsHolder.smoothScrollTo((int) exposureButton.getX() - exposureButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToSaturation() {
        saturationButton.setTextColor(saturationButton.isChecked()
                ? selectedColor : unselectedColor);
        buttonsHolder.smoothScrollTo((int) saturationButton.getX() - saturationButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Tint the button by its state and scroll the holder to it
     */
    private void scrollToHue() {
        hueButton.setTextColor(hueButton.isChecked() ? selectedColor : unselectedColor);
        buttonsHolder.smoothScrollTo((int) hueButton.getX() - hueButton.getWidth(),
                (int) buttonsHolder.getY());
    }

    /**
     * Create thumbnails for effect buttons.
     */
    private void createThumbnails() throws IOException {
        // The six thumbnails share one scaled 48-unit size. RGB_565 uses half the bytes per pixel
        // of ARGB_8888.
        int thumbWidth = (int) ScreenScale.scaleWidth(48F);
        int thumbHeight = (int) ScreenScale.scaleHeight(48F);
        Bitmap originalPhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap brightPhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap contrastPhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap exposurePhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap saturationPhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap sunPhoto = BitmapUtils.loadBitmapResized(this, photoUri,
                thumbWidth, thumbHeight, Bitmap.Config.RGB_565);

        // Each thumbnail shows its effect at a fixed strength. Brightness, contrast and hue use an
        // offset of max/2, the same as dragging fully right. With max 200 that is brightness(100).
        ColorMatrix brightness = ColorMatrices.brightness(brightnessSeekBar.getMax() / 2);
        ColorMatrix contrast = ColorMatrices.contrast(contrastSeekBar.getMax() / 2);
        // This matches updateAdjustment's (progress - center, center) call at three quarters of
        // the bar. With max 200, exposure(50, 100) equals progress 150.
        ColorMatrix exposure = ColorMatrices.exposure(
                exposureSeekBar.getMax() / 4, exposureSeekBar.getMax() / 2);
        // Uses the offset of dragging saturation fully left; this needs initSeekBars to have set
        // saturationCenter first.
        ColorMatrix saturation = ColorMatrices.saturation(-saturationCenter);
        ColorMatrix sun = ColorMatrices.hue(temperatureSeekBar.getMax() / 2);
        brightPhoto = BitmapUtils.applyColorMatrix(this, brightPhoto, brightness);
        contrastPhoto = BitmapUtils.applyColorMatrix(this, contrastPhoto, contrast);
        exposurePhoto = BitmapUtils.applyColorMatrix(this, exposurePhoto, exposure);
        saturationPhoto = BitmapUtils.applyColorMatrix(this, saturationPhoto, saturation);
        sunPhoto = BitmapUtils.applyColorMatrix(this, sunPhoto, sun);
        // The original button's thumbnail keeps the unfiltered photo.
        ImageUtils.setCompoundDrawables(originalButton, null,
                new BitmapDrawable(getResources(), originalPhoto), null, null);
        ImageUtils.setCompoundDrawables(brightnessButton, null,
                new BitmapDrawable(getResources(), brightPhoto), null, null);
        ImageUtils.setCompoundDrawables(contrastButton, null,
                new BitmapDrawable(getResources(), contrastPhoto), null, null);
        ImageUtils.setCompoundDrawables(exposureButton, null,
                new BitmapDrawable(getResources(), exposurePhoto), null, null);
        ImageUtils.setCompoundDrawables(saturationButton, null,
                new BitmapDrawable(getResources(), saturationPhoto), null, null);
        ImageUtils.setCompoundDrawables(hueButton, null, new BitmapDrawable(getResources(), sunPhoto),
                null, null);
    }

    private void loadPhoto() {
        try {
            // Translate the photo file to file Uri
            photoUri = Uri.fromFile(App.AppFiles.enhancedFile);
            // The preview is decoded to fit within 640x640 at full color depth; the saved image is
            // built separately in SaveTask.
            Bitmap photo = BitmapUtils.loadBitmapResized(this, photoUri,
                    640, 640, Bitmap.Config.ARGB_8888);
            if (photo == null) {
                // A null decode is thrown so it takes the same log-and-dialog path as any other
                // failure.
                throw new IllegalStateException("Null image");
            }
            previewImage.setImageBitmap(photo);
            Animation animation = AnimationUtils.loadAnimation(
                    getApplicationContext(), android.R.anim.fade_in);
            previewImage.startAnimation(animation);
        } catch (Exception e) {
            Diagnostics.logError(e);
            // The dialog's OK button finishes the activity, so an unusable photo ends this screen.
            showError(R.string.error_photo_unusable);
        }
    }

    /**
     * General error dialog used for any error.
     *
     * @param messageResId The message for the dialog.
     */
    private void showError(final int messageResId) {
        try {
            // The dialog is built once and its OK button always finishes the activity. Later
            // errors reuse the same dialog.
            if (dialog == null) {
                dialog = new AlertDialog.Builder(EnhanceActivity.this)
                        .setMessage(messageResId)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EnhanceActivity.this.finish();
                            }
                        })
                        .create();
            }
            // The message is set again because the builder's message only applies the first time
            // the dialog is created.
            dialog.setMessage(getString(messageResId));
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If showing the dialog throws, the same message is shown as a short toast instead.
            Toast.makeText(getApplicationContext(), getString(messageResId),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Initiate the seek bars with defaults.
     */
    private void initSeekBars() {
        // Centers are derived from each bar's max. With max 200 the center is 100, which the
        // listener turns into an offset of 0.
        brightnessCenter = brightnessSeekBar.getMax() / 2;
        contrastCenter = contrastSeekBar.getMax() / 2;
        exposureCenter = exposureSeekBar.getMax() / 2;
        saturationCenter = saturationSeekBar.getMax() / 2;
        temperatureCenter = temperatureSeekBar.getMax() / 2;
        // On the first call the listener is not attached yet, so no callbacks fire. On later calls
        // it is attached, and moving a slider back to its center rebuilds that matrix as neutral.
        brightnessSeekBar.setProgress(brightnessCenter);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        contrastSeekBar.setProgress(contrastCenter);
        contrastSeekBar.setOnSeekBarChangeListener(seekBarListener);
        exposureSeekBar.setProgress(exposureCenter);
        exposureSeekBar.setOnSeekBarChangeListener(seekBarListener);
        saturationSeekBar.setProgress(saturationCenter);
        saturationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        temperatureSeekBar.setProgress(temperatureCenter);
        temperatureSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Passing true keeps the original wrapper's space, so the layout height is reserved before
        // any effect is picked.
        hideSeekBars(true);
        selectButton(originalButton);
        // Cleared last because the setProgress callbacks above set hasChanges.
        hasChanges = false;
    }

    /**
     * Update the color matrix of the changed SeekBar and apply the filters
     *
     * @param seekBar  The changed seekBar
     * @param progress The progress of SeekBar
     */
    private void updateAdjustment(SeekBar seekBar, int progress) {
        // Sliders are told apart by view id; an unknown id only refilters with the current
        // matrices.
        int id = seekBar.getId();

        if (id == R.id.enhance_seekbar_brightness) {
            // The offset from center is the adjustment. With max 200 and progress 130, this builds
            // brightness(30); progress 70 builds brightness(-30).
            brightnessMatrix = ColorMatrices.brightness(progress - brightnessCenter);
        } else if (id == R.id.enhance_seekbar_contrast) {
            contrastMatrix = ColorMatrices.contrast(progress - contrastCenter);
        } else if (id == R.id.enhance_seekbar_exposure) {
            // Exposure also receives the center as its second argument, the same pairing
            // createThumbnails uses.
            exposureMatrix = ColorMatrices.exposure(progress - exposureCenter, exposureCenter);
        } else if (id == R.id.enhance_seekbar_saturation) {
            saturationMatrix = ColorMatrices.saturation(progress - saturationCenter);
        } else if (id == R.id.enhance_seekbar_temperature) {
            // The temperature slider builds a hue matrix.
            temperatureMatrix = ColorMatrices.hue(progress - temperatureCenter);
        }

        applyFilters();
    }

    /**
     * Copy temp photo to files user will see
     */
    private void copyPhoto() {
        try {
            // Overwrites enhancedFile with the untouched croppedFile, dropping any earlier saved
            // enhancement. Any failure shows the photo-unusable dialog.
            FileInputStream fis = new FileInputStream(App.AppFiles.croppedFile);
            FileOutputStream fos = new FileOutputStream(App.AppFiles.enhancedFile);
            ImageUtils.copyStream(fis, fos);
        } catch (Exception e) {
            showError(R.string.error_photo_unusable);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The snapshot copied in doneEnhancing, so later preview edits do not change what gets
         * saved.
         */
        private ColorMatrix matrix;

        SaveTask(ColorMatrix filterMatrix) {
            matrix = filterMatrix;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; hiding the done button keeps it
            // from being tapped again during the save.
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return saveImage(voids);
        }

        protected Boolean saveImage(Void... voids) {
            // The application context is used for decoding and filtering off the UI thread.
            Context context = getApplicationContext();
            // The saved image is rebuilt from croppedFile at output settings rather than from the
            // 640-pixel preview. The chosen matrix is then applied to the full result.
            Bitmap srcBitmap = BitmapUtils.loadBitmapFromFile(context,
                    App.AppFiles.croppedFile, true,
                    Bitmap.Config.ARGB_8888);
            // If decoding fails, nothing is written and the false result leads onSaveResult to
            // show the save error.
            if (srcBitmap != null) {
                Bitmap dstBitmap = BitmapUtils.applyColorMatrix(context, srcBitmap, matrix);
                ImageUtils.saveBitmapFile(dstBitmap,
                        App.AppFiles.enhancedFile);
                // The next screen is started from the background thread right after the write,
                // before onPostExecute runs.
                startResultActivity();
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }

        protected void onSaveResult(Boolean result) {
            // The done button comes back whether or not the save worked; only a failure adds the
            // error dialog.
            showPreview();
            if (!result) {
                showError(R.string.error_could_not_save_photo);
            }
        }
    }
}
