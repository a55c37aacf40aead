/*
 * Shows the final check screen for a processed ID photo. It copies the enhanced image to a working
 * file, previews it, checks the file's pixel size and whether the top corners match the chosen
 * background colour, and then lets the user save or open the background editor. Saving goes
 * through SaveAsDialog, whose onResult and onCancel callbacks either finish the screen or reload
 * the preview. The editor is started with request code 162, and its return reloads the working
 * file. Access to the editor depends on a purchase, a free flag or a rewarded ad; the unlock
 * prompt, billing errors and ad close all lead back to setBgRemoval or the reward prompt.
 */
package np.com.njs.autophotos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.App;
import io.calrivel.global.s.SaveAsDialog;
import io.calrivel.global.s.WebViewActivity;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.AdRequests;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.Dialogs;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.views.StepProgressBar;
import io.calrivel.global.views.PropertyCheckView;
import io.calrivel.sizechooser.SizeSelection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.editor.BackgroundEditActivity;

/**
 * Acts as the SaveAsDialog callback (onResult, onCancel) and as the UnlockCallback for the dialog
 * opened by showTutorialDialog in setBgRemoval.
 */
public class BackgroundRemovalActivity extends BaseActivity implements SaveAsDialog.Callback, BaseActivity.UnlockCallback {

    /**
     * Set only by the delayed corner check in onReady, and stays false until that runs. When true,
     * saving skips the background warning and the banner stays hidden.
     */
    private boolean bgClear = false;
    /**
     * Chooses idFile over borderBgFile wherever the image is read or handed to the editor. A
     * successful onResult sets it and setSaveButton clears it.
     */
    private boolean saved = false;
    /**
     * Once true, pressing back asks for confirmation through showSaveDialog(false) instead of
     * leaving directly. It becomes true after the editor returns OK or after a save succeeds.
     */
    private boolean returnedFromEditor = false;
    /**
     * Whether a failed save is also reported by this screen, besides the save dialog.
     */
    private boolean showSaveError = true;

    /**
     * Bounds of the preview in pixels. Both come from dialog_width, so the preview area is square.
     */
    float dialogWidth, dialogHeight;
    /**
     * A new instance is created by loadRewardedAd on each call, including after every ad close.
     */
    RewardedAd rewardedAd;


    RelativeLayout mainImageHolder, helperSubheader, imageHolder;
    ImageView imagePreview;
    TextView titleText, subtitleText;
    Button helpButton, saveButton;
    LinearLayout checklistView, footerLayout;
    PropertyCheckView sizeCheck, backgroundCheck;
    private String imagePath;
    /**
     * Scaled preview of the working file. checkBackgroundClear samples this bitmap, so its corner
     * offsets are in preview pixels, not in pixels of the saved file.
     */
    private Bitmap resultBitmap;

    /**
     * When offerSaveAsIs is true, the prompt also offers saving the photo as it is. When it is
     * false, only watching the ad is offered. Nothing is shown while the ad is not loaded.
     */
    private void showRewardDialog(boolean offerSaveAsIs) {
        if (!rewardedAd.isLoaded()) {
            ImageUtils.logMessage("not loaded yet", "REWARD");
            return;
        }
        Dialogs.showRewardPrompt(this,
                    getString(R.string.reward_use_cta),
                    getString(R.string.reward_use_intro, getString(R.string.bg_title)),
            offerSaveAsIs ? new Runnable() {
                @Override
                public void run() {
                    saveImage();
                }
            } : null,
            new Runnable() {
                @Override
                public void run() {
                    showRewardedAd();
                }
            });
    }

    private void saveImage() {
        // The preview is detached and recycled before the full-quality decode, so both bitmaps are
        // not held at once. onCancel and onResult reload the preview afterwards.
        imagePreview.setImageBitmap(null);
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = null;
        // Reads the same file the preview came from, picked by saved, but at full size for writing
        // out.
        Bitmap b = BitmapUtils.decodeFileBitmap(saved ? App.AppFiles.idFile : App.AppFiles.borderBgFile, true, Bitmap.Config.ARGB_8888);
        try {
            new SaveAsDialog(this, true).
                    open(b, null, ImageUtils.getIdPhotosDir(), BackgroundRemovalActivity.this);
        } catch (Exception e) {
            Diagnostics.logError(e);
            // No dialog callback follows, so the failure reloads the preview and is shown here.
            onResult(false, null);
        }
    }

    private boolean checkSizeOk() {
        // Each side may differ by at most one pixel: with a 600 x 800 target, a 601 x 799 file
        // passes and a 602 x 800 file fails.
        int resultSize[] = BitmapUtils.readImageSizeFromPath(saved ? App.AppFiles.idFile.getAbsolutePath() : App.AppFiles.borderBgFile.getAbsolutePath());
        return Math.abs(resultSize[0] - SizeSelection.photoWidth) < 2 && Math.abs(resultSize[1] - SizeSelection.photoHeight) < 2;
    }

    private void loadResultImage() {
        try {
            // StateLogger lines starting with "fnfe" record the file path and each load outcome,
            // so a failure report carries the sequence that led to it.
            File resultFile = saved ? App.AppFiles.idFile : App.AppFiles.borderBgFile;
            StateLogger.appendLog("fnfe loading: " + resultFile.getAbsolutePath());
            // runOnUiThread lets this run from a dialog callback; on the UI thread the runnable
            // runs at once. The field is set before that, so the delayed background check in
            // onReady can read it.
            resultBitmap = BitmapUtils.loadBitmapResized(BackgroundRemovalActivity.this, Uri.fromFile(resultFile), (int) dialogWidth, (int) dialogHeight, Bitmap.Config.ARGB_8888);
            if (resultBitmap != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagePreview.setImageBitmap(resultBitmap);
                        imagePreview.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
                        ImageUtils.scaleToFit(imagePreview, resultBitmap, dialogWidth, dialogHeight);
                    }
                });
            } else {
                // A null decode is logged with the whole StateLogger report attached as the
                // exception message.
                StateLogger.appendLog("fnfe loadfail " +resultFile.getAbsolutePath());

                Diagnostics.logError(new Exception(StateLogger.renderReport(getApplicationContext())));
            }
        } catch (IOException e) {
            Diagnostics.logError(e);
            StateLogger.appendLog("fnfe loadfail");
        }
    }

    private void loadRewardedAd() {
        // Created before the adsEnabled test, so with ads disabled the field still holds an
        // instance; loadAd is not called on it and isLoaded checks simply fail.
        rewardedAd = new RewardedAd(this, getString(R.string.admob_rewarded));
        if (IapC.adsEnabled) {
            rewardedAd.loadAd(AdRequests.create(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    ImageUtils.logMessage("loaded", "REWARD");
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    ImageUtils.logMessage("failed: " + errorCode, "REWARD");
                }
            });
        }
    }

    private void showRewardedAd() {
        try {
            // On close a fresh ad is loaded, then setBgRemoval(null) runs. If onUserEarnedReward
            // set rewardEarned, the editor opens; otherwise the unlock dialog appears again. Any
            // exception from show is swallowed.
            rewardedAd.show(BackgroundRemovalActivity.this, new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    ImageUtils.logMessage("closed", "REWARD");
                    loadRewardedAd();
                    setBgRemoval(null);
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    ImageUtils.logMessage("rewarded", "REWARD");
                    IapC.rewardEarned = true;
                }
            });
        } catch (Exception ex) {}
    }

    protected void initViews() {
        // getDimension returns pixels for the current density; the same value is used for height
        // to keep the preview square.
        dialogWidth = getResources().getDimension(R.dimen.dialog_width);
        dialogHeight = dialogWidth;

        mainImageHolder = findViewById(R.id.imageHolder);
        imagePreview = findViewById(R.id.imagePreviewForPrint);
        saveButton = findViewById(R.id.common_button_next);
        helpButton = findViewById(R.id.common_button_help);
        titleText = findViewById(R.id.common_header_title);
        subtitleText = findViewById(R.id.helper_subheader_text);
        helperSubheader = findViewById(R.id.helper_subheader);
        sizeCheck = findViewById(R.id.helper_check_size);
        backgroundCheck = findViewById(R.id.helper_check_background);
        checklistView = findViewById(R.id.helper_checklist);
        imageHolder = findViewById(R.id.ready_main_image_holder);
        footerLayout = findViewById(R.id.helper_footer);

        // Hidden until the background check in onReady makes it visible, so a save cannot start
        // before bgClear has been computed.
        saveButton.setVisibility(View.INVISIBLE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundRemovalActivity.this, StateLogger.StateKeys.singleSaveButton);
                askUserForSaving(view);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BackgroundRemovalActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.help_url) + "#concept_printing");
                intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.helper_print_button));
                startActivity(intent);
            }
        });

        helperSubheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundRemovalActivity.this, StateLogger.StateKeys.singleSubheaderButton);
                // upgradeSource records where the upgrade flow began: readybanner here,
                // readychange from the background check button and readyprompt from the save
                // warning.
                io.calrivel.global.AppState.upgradeSource = "readybanner";
                setBgRemoval(view);
            }
        });
    }

    private void setSaveButton() {
        // Returns to the unsaved state: save label and icon, and every file read uses borderBgFile
        // again.
        saved = false;
        saveButton.setText(R.string.common_save);
        ImageUtils.setCompoundDrawables(saveButton, 0, 0, R.drawable.ic_save, 0);
    }

    // Counts visible pixels in both top corners whose colour differs from the selected background colour.
    private boolean checkBackgroundClear() {
        int goodPixelCount = 0;

        // Left block: an 11 x 11 square from (10,10) to (20,20), scanned column by column. A fully
        // transparent pixel (alpha 0) is skipped and counts neither way.
        for (int i = 10; i <= 20; i++) {
            for (int j = 10; j <= 20; j++) {
                int pixel = resultBitmap.getPixel(i, j);
                if (pixel >>> 24 == 0) continue;

                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // A pixel differs when any channel is more than 15 away. Against white
                // (255,255,255), a pixel with 239 in any channel counts; one with 240 or more in
                // every channel does not.
                int R = Color.red(SizeSelection.backgroundColor);
                int G = Color.green(SizeSelection.backgroundColor);
                int B = Color.blue(SizeSelection.backgroundColor);

                if (Math.abs(r - R) > 15 || Math.abs(g - G) > 15 || Math.abs(b - B) > 15) {
                    goodPixelCount ++;
                }
            }
            // Tested only after a whole 11-pixel column, so the count can climb well past 10
            // before the scan stops.
            if (goodPixelCount > 10) {
                break;
            }
        }

        // Right block, x from width-20 to width-10. The count carries over, so if the left block
        // already passed 10, this loop scans one column and stops. A bitmap under 21 pixels wide
        // or tall makes getPixel throw.
        for (int i = resultBitmap.getWidth() - 20; i <= resultBitmap.getWidth() - 10; i++) {
            for (int j = 10; j <= 20; j++) {
                int pixel = resultBitmap.getPixel(i, j);
                if (pixel >>> 24 == 0) continue;

                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                int R = Color.red(SizeSelection.backgroundColor);
                int G = Color.green(SizeSelection.backgroundColor);
                int B = Color.blue(SizeSelection.backgroundColor);

                if (Math.abs(r - R) > 15 || Math.abs(g - G) > 15 || Math.abs(b - B) > 15) {
                    goodPixelCount ++;
                }
            }
            if (goodPixelCount > 10) {
                break;
            }
        }

        // Exactly 10 differing pixels counts as not clear; only totals from 0 to 9 pass.
        if (goodPixelCount < 10) { // bg is clear
            return true;
        }
        return false;
    }

    private void setupListeners() {
        titleText.setText(R.string.final_check);

        setSaveButton();

        helperSubheader.setVisibility(View.GONE);
        StateLogger.appendLog("fnfe free");
        // bgClear is read when this runs, not when it is posted. The background check posted in
        // onReady at 1000 ms sets it, so the banner stays hidden when the corners are
        // clear or there is no background note.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bgClear && SizeSelection.detail != null && SizeSelection.detail.length() != 0) {
                    helperSubheader.setVisibility(View.VISIBLE);
                    helperSubheader.startAnimation(
                            AnimationHelper.fadeIn(500L));
                } else {
                    helperSubheader.setVisibility(View.INVISIBLE);
                }
            }
        }, 1500);


        backgroundCheck.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundRemovalActivity.this, StateLogger.StateKeys.singleBgfixButton);
                io.calrivel.global.AppState.upgradeSource = "readychange";
                setBgRemoval(view);
            }
        });
        // Fixing the size means going back a step: finishPending is set, and the confirmation
        // dialog finishes this screen on OK.
        sizeCheck.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateLogger.setState(BackgroundRemovalActivity.this, StateLogger.StateKeys.singleSizefixButton);
                io.calrivel.global.AppState.finishPending = true;
                showSaveDialog(true);
            }
        });
    }

    private boolean prepareFiles() {
        try {
            // Copies the enhanced image into borderBgFile, so the preview, the checks and the
            // editor work on the copy. enhancedFile is only read here.
            FileInputStream in = new FileInputStream(App.AppFiles.enhancedFile);
            FileOutputStream out = new FileOutputStream(App.AppFiles.borderBgFile);
            ImageUtils.copyStream(in, out);
        } catch (Exception ex) {
            Diagnostics.logError(ex);
            try {
                // The dialog cannot be cancelled, so OK, which finishes the screen, is the only
                // way out. If building it throws, a short toast appears instead and the screen
                // stays open.
                new AlertDialog.Builder(BackgroundRemovalActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.error_insufficient_space)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } catch (Exception ex2) {
                Toast.makeText(getApplicationContext(), R.string.error_insufficient_space, Toast.LENGTH_SHORT).show();
            }
            // Returning false makes onCreate stop before the listeners and the rewarded ad are set
            // up.
            return false;
        }

        StateLogger.appendLog("fnfe enhanced ex: " + App.AppFiles.enhancedFile.exists());
        StateLogger.appendLog("fnfe borderbg ex: " + App.AppFiles.borderBgFile.exists());

        return true;
    }

    public void askUserForSaving(View view) {
        // Once saved, the button only finishes. Otherwise a background purchase or a clear
        // background saves directly, and anything else shows the background warning first.
        if (!saved) {
            if (IapC.isPurchased(Skus.BACKGROUND) || bgClear) {
                saveImage();
            } else {
                DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Positive opens the editor when removal is free and otherwise starts the
                        // COMBO purchase. Neutral (skip) saves directly unless removal costs and
                        // an ad is loaded; then the reward prompt offers both saving as-is and
                        // watching the ad.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            if (IapC.bgRemovalFree) {
                                setBgRemoval(null);
                            } else {
                                billing.purchase(BackgroundRemovalActivity.this, Skus.COMBO);
                                io.calrivel.global.AppState.upgradeSource = "readyprompt";
                            }
                        } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                            if (!IapC.bgRemovalFree && rewardedAd.isLoaded()) {
                                showRewardDialog(true);
                            } else {
                                saveImage();
                            }
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.bg_title))
                        .setMessage(getString(R.string.warning_bg) + "\n\n" + getString(R.string.online_assurance))
                        .setPositiveButton(R.string.helper_button_bg, o)
                        .setCancelable(false)
                        .setNeutralButton(R.string.common_skip, o)
                        .show();
            }
        } else {
            finishAndNotify();
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
        StateLogger.appendLog("fnfe resume");

        StepProgressBar progressBar = findViewById(R.id.customProgressBar);
        // The last of four steps.
        progressBar.setStepProgress(4, 4);

        saveButton.setVisibility(View.INVISIBLE);
        if (io.calrivel.global.AppState.getInstance().shouldClose()) {
            finish();
        }

        imagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Loaded synchronously before the delayed checks are posted, so resultBitmap is ready when
        // the corner scan runs at 1000 ms.
        loadResultImage();

        sizeCheck.setVisibility(View.INVISIBLE);
        backgroundCheck.setVisibility(View.INVISIBLE);

        AnimationHelper.fadeInWithDelayView(sizeCheck, 300, 200);
        AnimationHelper.fadeInWithDelayView(backgroundCheck, 300, 500);

        sizeCheck.reset();
        backgroundCheck.reset();
        // Size result at 500 ms and background result at 1000 ms, both on sizeCheck's queue; the
        // banner decision in setupListeners comes at 1500 ms.
        sizeCheck.postDelayed(new Runnable() {
            @Override
            public void run() {
                sizeCheck.setOk(checkSizeOk());
            }
        }, 500);
        sizeCheck.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An exception in the corner scan, such as a null resultBitmap or one under 21
                // pixels, is swallowed. bgClear then keeps its earlier value, and the save button
                // still appears.
                try {
                    bgClear = checkBackgroundClear();
                    backgroundCheck.setOk(bgClear);
                    // The lock icon on the fix button is removed only once BACKGROUND is
                    // purchased.
                    backgroundCheck.setButtonDrawable(IapC.isPurchased(Skus.BACKGROUND) ? 0 : R.drawable.ic_tiny_locked);
                } catch (Exception ex) {}
                saveButton.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    public void finishAndNotify() {
        // Reached from a successful onResult or from the save button once saved is true. It marks
        // the shared AppState as saved and flags a new photo before closing.
        Diagnostics.recordTimestamp(getApplicationContext());
        io.calrivel.global.AppState.getInstance().markSaved();
        io.calrivel.global.AppState.hasNewPhoto = true;
        BackgroundRemovalActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 162 is the request code used in setBgRemoval. Other codes and non-OK results only go to
        // super.
        if (requestCode == 162 && resultCode == RESULT_OK) {
            StateLogger.appendLog("fnfe bgreturn");
            returnedFromEditor = true;
            // setSaveButton runs before the reload, so the preview is read from borderBgFile.
            setSaveButton();
            loadResultImage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (returnedFromEditor) {
            // After an edit, leaving needs confirmation; the dialog sets finishPending to false on
            // OK.
            showSaveDialog(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar);

        initViews();
        // Nothing after this runs when the copy fails; the error dialog's OK closes the screen.
        if (!prepareFiles()) return;
        setupListeners();

        try {
            loadRewardedAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detached before recycling, so the view no longer refers to the bitmap when it is freed.
        imagePreview.setImageBitmap(null);
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = null;

        super.onDestroy();
    }

    public void setBgRemoval(View view) {
        helperSubheader.setVisibility(View.INVISIBLE);
        // A purchase, an earned reward or free removal opens the editor. Nothing in this class
        // resets rewardEarned once the ad grants it.
        if (IapC.isPurchased(Skus.BACKGROUND) || IapC.rewardEarned || IapC.bgRemovalFree) {
            StateLogger.appendLog("fnfe bgwoned");
            Intent intent = new Intent(this, BackgroundEditActivity.class);
            // The editor gets the same file as both input data and output_path.
            intent.setData(Uri.fromFile(saved ? App.AppFiles.idFile : App.AppFiles.borderBgFile));
            intent.putExtra("output_path", saved ? App.AppFiles.idFile.getAbsolutePath() : App.AppFiles.borderBgFile.getAbsolutePath());
            startActivityForResult(intent, 162);

            if (IapC.showAdAfterEdit) {
                // The interstitial is posted 2500 ms after the editor is started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInterstitialAd();
                    }
                }, 2500);
            }
        } else {
            // Without entitlement, the unlock dialog gets this activity as its UnlockCallback, so
            // confirming leads to onUnlockConfirmed and the ad-only reward prompt.
            AnalyticsLogger.logSourceItem(getLocalClassName(), "singleready");
            showTutorialDialog(this, R.raw.demo_auto, Skus.BACKGROUND,
                    R.string.online_whatsnew, R.string.helper_pro_bg, this);
        }
    }

    @Override
    public void onCancel() {
        StateLogger.appendLog("fnfe savecancel");
        // saveImage recycled the preview before opening the dialog, so a cancel must reload it.
        loadResultImage();
    }

    @Override
    public void onBillingError(int productId, Throwable error) {
        super.onBillingError(productId, error);
        // For product ids 1 and 3, a billing failure falls back to the ad-only reward prompt, as
        // confirming the unlock dialog does.
        if (productId == 1 || productId == 3) {
            onUnlockConfirmed();
        }
    }

    @Override
    public void onUnlockConfirmed() {
        showRewardDialog(false);
    }

    @Override
    public void onUnlockDismissed() {}

    @Override
    public void onResult(boolean success, String path) {
        imagePath = path;
        // OR-ed so a failed callback does not by itself clear an earlier success. A success with a
        // null path still takes the else branch: saved becomes true, then setSaveButton resets it
        // to false and the error toast is shown.
        returnedFromEditor |= success;
        saved |= success;
        if (success && path != null) {
            io.calrivel.global.AppState.savedPath = path;
            io.calrivel.global.AppState.lastPhotoUri = Uri.fromFile(new File(imagePath));
            finishAndNotify();
        } else {
            loadResultImage();
            // Without showSaveError, a failure only restores the preview.
            if (showSaveError) {
                ImageUtils.showToast(this, R.string.error_could_not_save_photo);
                setSaveButton();
            }
        }
    }

    public void showSaveDialog(final boolean goBack) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_save_goback_button)
                    .setMessage(R.string.common_save_goback)
                    .setPositiveButton(R.string.common_save_goback_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // goBack is written only on OK; Cancel just dismisses and leaves
                            // finishPending as it was. Errors while building or showing the dialog
                            // are ignored.
                            io.calrivel.global.AppState.finishPending = goBack;
                            BackgroundRemovalActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .create()
                    .show();
        } catch (Exception ex) {}
    }
}
