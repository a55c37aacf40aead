/*
 * Shows a finished ID photo from the launching intent's URI and offers actions on it: share,
 * details, print, save-as, outline, text overlay, background editing and editing. onCreate binds
 * the views first and then reads the extras, which pick the single or print layout and may turn
 * the edit button into a Done button. It then displays the image and prepares a rewarded ad. The
 * background editor is gated: a purchase, an earned reward or an unlock flag opens it at once.
 * Otherwise a tutorial dialog leads through onUnlockConfirmed to a confirm dialog and then the
 * rewarded ad. Successful results from the text overlay, background editor and print screen are
 * handed back to the caller, and this screen closes.
 */
package np.com.njs.autophotos.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import io.calrivel.global.s.ColorPickerDialog;
import io.calrivel.global.s.SaveAsDialog;
import io.calrivel.global.s.WebViewActivity;
import io.calrivel.global.textoverlay.TextOverlayActivity;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.PngDpi;
import io.calrivel.global.utils.Dialogs;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.sizechooser.SizeUtils;

import java.io.File;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.editor.BackgroundEditActivity;

import uk.co.senab.photoview.PhotoView;

public class PreviewActivity extends BaseActivity implements BaseActivity.UnlockCallback {

    private Bitmap previewBitmap;

    PhotoView photoView;
    ImageButton backButton;
    LinearLayout topMenu;
    ImageButton infoButton;
    ImageButton shareButton;
    Button sharePrintedButton;
    Button editButton;
    Button backgroundButton;
    Button combineButton;
    Button printButton;
    Button howToPrintButton;
    Button addTextButton;
    Button addOutlineButton;
    Button saveAsButton;
    LinearLayout bottomMenu;

    boolean photoLoaded = false;
    /**
     * When true, both the back key and the edit button lead to SaveSuccess instead of leaving or
     * editing; the "lakjfwes" extra sets it.
     */
    boolean showCardOnBack = false;

    private Uri imageUri;
    private String filePath;

    View singleOptionsView;
    View printOptionsView;

    /**
     * Intent extra key under which the caller passes the saved file path; readIntentExtras closes
     * the screen when it is missing or empty.
     */
    public static String filePathExtra = "asdofaiosll";
    /**
     * Chooses the folder and source label that openSaveSuccess passes on; only enterPrintMode sets
     * it.
     */
    boolean printMode = false;

    RewardedAd rewardedAd;

    /**
     * Applied when the photo is already edited: the edit button becomes a Done button with the ok
     * icon, and the back button is hidden, so the user leaves through the Done button or the back
     * key to SaveSuccess.
     */
    private void markEditDone() {
        editButton.setText(R.string.common_done);
        ImageUtils.setCompoundDrawables(editButton, 0, 0, R.drawable.ic_action_ok, 0);
        backButton.setVisibility(View.GONE);
    }

    /**
     * finish() after startActivity takes this screen off the stack, so leaving SaveSuccess does
     * not return to the preview.
     */
    private void openSaveSuccess() {
        Intent intent = new Intent(this, SaveSuccess.class);
        intent.putExtra(SaveSuccess.EXTRA_FILE_PATH, filePath);
        intent.putExtra(SaveSuccess.EXTRA_FOLDER_PATH, printMode ? ImageUtils.getPrintsDir().getAbsolutePath() : ImageUtils.getIdPhotosDir().getAbsolutePath());
        intent.putExtra(SaveSuccess.EXTRA_SOURCE, printMode ? "ID-Photo-Prints" : "ID-Photos");
        startActivity(intent);
        finish();
    }

    /**
     * Swaps the single-photo option bar for the print option bar and hides the share button.
     */
    private void enterPrintMode() {
        printMode = true;
        printOptionsView.setVisibility(View.VISIBLE);
        singleOptionsView.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * onActivityResult forwards request code 162, so a successful background edit passes its
     * result back and closes this screen.
     */
    private void startBackgroundEditor() {
        Intent intent = new Intent(this, BackgroundEditActivity.class);
        intent.setData(imageUri);
        startActivityForResult(intent, 162);
    }

    private void loadRewardedAd() {
        // The ad object is created even when rewarded ads are off, so onUnlockConfirmed can
        // call isLoaded; it then just reports "not loaded yet".
        rewardedAd = new RewardedAd(this,
                getString(R.string.admob_rewarded));
        if (IapC.rewardedAdsEnabled) {
            rewardedAd.loadAd(io.calrivel.global.utils.AdRequests.create(), new RewardedAdLoadCallback() {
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

    private void initExtras() {
    }

    /**
     * The DPI read from the source image is given to the dialog through setDpi. Cancelling shows
     * the could-not-save toast. On any result the ID photo folder is rescanned, and the screen
     * closes only when saving succeeded.
     */
    private void savePhoto(Bitmap bitmap) {
        int dpi = PngDpi.readDpi(this, imageUri);
        new SaveAsDialog(this, true)
                .setBorderEnabled(true).setDpi(dpi).open(bitmap, null, ImageUtils.getIdPhotosDir(), new SaveAsDialog.Callback() {
            @Override
            public void onCancel() {
                ImageUtils.showToast(PreviewActivity.this,
                        getString(R.string.error_could_not_save_photo));
            }

            @Override
            public void onResult(boolean success, String filePath) {
                ImageUtils.scanIdPhotos(getApplicationContext());
                if (success) {
                    ImageUtils.showToast(PreviewActivity.this,
                            R.string.helper_photo_saved);
                    finish();
                }
            }
        });
    }

    /**
     * Request code 151 matches none of the forwarded codes, so this call sets no result and only
     * reaches super.onActivityResult. Without a URI the user gets only the unusable-photo toast.
     */
    private void enterSingleMode() {
        printOptionsView.setVisibility(View.GONE);
        singleOptionsView.setVisibility(View.VISIBLE);
        if (imageUri != null) {
            Intent intent = new Intent();
            intent.setData(imageUri);
            onActivityResult(151, RESULT_OK, intent);
        } else {
            ImageUtils.showToast(this, R.string.error_photo_unusable);
        }
    }

    /**
     * The URI and path come from getIntent() and the two flags come from the parameter. onCreate
     * passes getIntent(), so both read the same intent. finish() only schedules the close, so
     * onCreate still continues after the early return.
     */
    private void readIntentExtras(Intent intent) {
        imageUri = getIntent().getData();
        filePath = getIntent().getStringExtra(filePathExtra);
        if (filePath == null || filePath.length() == 0) {
            finish();
            return;
        }

        // Print mode and single mode exclude each other, and single mode is used when the flag is
        // absent or false.
        if (intent.hasExtra("lakjf") && intent.getBooleanExtra("lakjf", false)) {
            enterPrintMode();
        } else {
            enterSingleMode();
        }

        if (intent.hasExtra("lakjfwes") && intent.getBooleanExtra("lakjfwes", false)) {
            showCardOnBack = true;
            markEditDone();
        }
    }

    /**
     * Must run before readIntentExtras, because the mode switches and markEditDone change these
     * views.
     */
    private void bindViews() {
        singleOptionsView = findViewById(R.id.preview_options_single);
        printOptionsView = findViewById(R.id.preview_options_print);

        topMenu = findViewById(R.id.preview_topmenu);
        bottomMenu = findViewById(R.id.preview_bottommenu);
        photoView = findViewById(R.id.previewImagePreview);

        infoButton = findViewById(R.id.preview_btn_info);
        shareButton = findViewById(R.id.preview_btn_share);
        sharePrintedButton = findViewById(R.id.preview_btn_shareprinted);
        backButton = findViewById(R.id.preview_btn_back);
        editButton = findViewById(R.id.preview_btn_edit);

        backgroundButton = findViewById(R.id.preview_btn_background);
        combineButton = findViewById(R.id.preview_btn_combine);
        printButton = findViewById(R.id.preview_btn_print);
        howToPrintButton = findViewById(R.id.preview_btn_howtoprint);
        addTextButton = findViewById(R.id.preview_add_text_btn);
        addOutlineButton = findViewById(R.id.preview_add_outline_btn);
        saveAsButton = findViewById(R.id.preview_btn_saveas);

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackgroundRemover(v);
            }
        });
        combineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSinglePrint(v);
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrintOptions(v);
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDetail(v);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditing(v);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(v);
            }
        });
        sharePrintedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(v);
            }
        });
        howToPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintHelp();
            }
        });
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextOverlay();
            }
        });
        addOutlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOutline();
            }
        });
        saveAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads a size-limited ARGB_8888 copy of the shown image to save.
                Bitmap bitmap = BitmapUtils.loadBitmapLimited(PreviewActivity.this, imageUri, true, Bitmap.Config.ARGB_8888);
                savePhoto(bitmap);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() is called as soon as showInterstitialAd returns, whether or not the
                // exit ad is enabled.
                if (IapC.exitAdEnabled) {
                    showInterstitialAd();
                }
                finish();
            }
        });
    }

    private void showPrintHelp() {
        // The guide text holds a _DPI_ placeholder that is filled with the stored print DPI; a
        // stored 300, for example, gives "300 DPI".
        String message = getString(R.string.print_guide)
                .replaceAll("_DPI_", SizeUtils.loadDpi(this) + " DPI");
        // Any failure to build or show the dialog is ignored, so the guide simply does not appear.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.preview_print_how)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok, null)
                    .setNegativeButton(R.string.common_need_help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The help button opens the printing section of the help page in
                            // WebViewActivity.
                            Intent intent = new Intent(PreviewActivity.this, WebViewActivity.class);
                            intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.help_url) + "#concept_printing");
                            intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.preview_print_how));
                            startActivity(intent);
                        }
                    })
                    .create()
                    .show();
        } catch (Exception ignore) {}
    }

    private void showRewardedAd() {
        try {
            // A reward sets the shared IapC.rewardEarned flag, which startBackgroundRemover also
            // checks, so the editor stays unlocked while the flag is set. On close a fresh ad is
            // loaded for the next unlock, and the editor opens only if the reward was earned.
            rewardedAd.show(this, new RewardedAdCallback() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    ImageUtils.logMessage("rewarded", "REWARD");
                    IapC.rewardEarned = true;
                }

                @Override
                public void onRewardedAdClosed() {
                    ImageUtils.logMessage("closed", "REWARD");
                    loadRewardedAd();
                    if (IapC.rewardEarned) {
                        startBackgroundEditor();
                    }
                }
            });
        } catch (Exception ignore) {}
    }

    /**
     * The views must exist before the extras change them. Ad setup is wrapped so that an ad
     * failure cannot stop the screen from opening.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apv);
        bindViews();
        readIntentExtras(getIntent());
        initExtras();

        loadPreview();

        try {
            loadRewardedAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onActivityResult forwards request code 1476, so the overlay's result is passed back and this
     * screen closes.
     */
    protected void openTextOverlay() {
        startActivityForResult(
                new Intent(this, TextOverlayActivity.class)
                        .putExtra("photo_uri", imageUri),
                1476);
    }

    protected void openOutline() {
        // Unlike the other actions, the outline reads the file at filePath rather than imageUri.
        // The bitmap returned by the color picker goes through the same save dialog as save-as.
        Bitmap photoBitmap = BitmapUtils.loadBitmapFromFile(PreviewActivity.this,
                new File(filePath), true, Bitmap.Config.ARGB_8888);
        new ColorPickerDialog(PreviewActivity.this,
                photoBitmap, new io.calrivel.global.callbacks.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                savePhoto(bitmap);
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns at once and skips even the super call.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // These three codes share one branch: each sets this screen's result to the child's
            // data and finishes. Other codes, such as 152 from editing, reach only super.
            case 1476:
            case 162:
            case 161:
                setResult(RESULT_OK, data);
                finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // After an edit has been marked done, the back key leads to SaveSuccess instead of simply
        // closing.
        if (showCardOnBack) {
            openSaveSuccess();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The image is detached from the view before the bitmap is recycled, so the view never
        // draws a recycled bitmap.
        photoView.setImageBitmap(null);
        BitmapUtils.recycleBitmap(previewBitmap);
        previewBitmap = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Printing uses a size-limited RGB_565 copy, which needs 2 bytes per pixel against 4 for
     * ARGB_8888. Any Throwable, out-of-memory included, counts as not opened. In that case the
     * print button becomes invisible, keeping its space, and the printing guide is shown.
     */
    public void openPrintOptions(View view) {
        boolean opened = false;
        try {
            opened = ImageUtils.printBitmap(PreviewActivity.this,
                    BitmapUtils.loadBitmapLimited(this, imageUri, true, Bitmap.Config.RGB_565), "Print " + ImageUtils.getTimestamp(false));
        } catch (Throwable t) {}

        if (!opened) {
            printButton.setVisibility(View.INVISIBLE);
            showPrintHelp();
        }
    }

    /**
     * The menus are made visible only after setImageURI returns. If it throws, they are left as
     * they were and the error is logged.
     */
    public void loadPreview() {
        try {
            photoView.setImageURI(imageUri);
            photoLoaded = true;
            topMenu.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            ImageUtils.showToast(this, R.string.error_photo_unusable);
            io.calrivel.global.utils.Diagnostics.logError(e);
        }
    }

    public void share(View v) {
        ImageUtils.shareImage(PreviewActivity.this, imageUri, "image/*", getString(R.string.common_share));
    }

    public void showPhotoDetail(View v) {
        Dialogs.showFileInfo(this, imageUri);
    }

    public void startBackgroundRemover(View v) {
        // A purchase of the BACKGROUND SKU, an earned reward or the backgroundUnlocked flag is
        // each enough to open the editor directly.
        if (IapC.isPurchased(np.com.njs.autophotos.billing.Skus.BACKGROUND) || IapC.rewardEarned || IapC.backgroundUnlocked) {
            startBackgroundEditor();
        } else {
            // Records where the upgrade prompt came from before showing it.
            io.calrivel.global.AppState.proSource = "preview";
            // Passing this as the listener routes the unlock choice to onUnlockConfirmed.
            showTutorialDialog(this,
                    R.raw.demo_auto,
                    np.com.njs.autophotos.billing.Skus.BACKGROUND,
                    R.string.bg_title,
                    R.string.helper_pro_bg, this);
        }
    }

    public void startEditing(View v) {
        // Once markEditDone has run, this button reads Done and leads to SaveSuccess instead of
        // the editor.
        if (showCardOnBack) {
            openSaveSuccess();
        } else {
            Intent intent = new Intent(this, EditActivity.class);
            intent.setData(imageUri);
            startActivityForResult(intent, 152);
        }
    }

    public void startSinglePrint(View v) {
        Intent intent = new Intent(this, PrintActivity.class);
        // Without a path, every photo in AppState is sent, and if there is exactly one, its path
        // also becomes filePath. Three photos, for example, give a three-entry array and leave
        // filePath null.
        if (filePath == null) {
            if (io.calrivel.global.AppState.getInstance().photos.size() == 1) {
                filePath = io.calrivel.global.AppState.getInstance().photos.get(0).getPath();
            }
            String[] paths = new String[io.calrivel.global.AppState.getInstance().photos.size()];
            for (int i = 0; i < io.calrivel.global.AppState.getInstance().photos.size(); i++) {
                paths[i] = io.calrivel.global.AppState.getInstance().photos.get(i).getPath();
            }
            intent.putExtra("file_paths", paths);
        } else {
            intent.putExtra("file_paths", new String[] { filePath });
        }
        // onActivityResult forwards request code 161, so a successful print closes this screen
        // with its result.
        startActivityForResult(intent, 161);
    }

    @Override
    public void onUnlockConfirmed() {
        // If no rewarded ad has loaded, including when rewarded ads are disabled, confirming the
        // unlock only writes a log entry.
        if (!rewardedAd.isLoaded()) {
            ImageUtils.logMessage("not loaded yet", "REWARD");
            return;
        }
        // The user confirms once more before the ad plays.
        Dialogs.showConfirm(
                this,
                getString(R.string.reward_use_cta),
                getString(R.string.reward_use_intro, getString(R.string.bg_title)),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        showRewardedAd();
                    }
                }
        );
    }

    /**
     * Dismissing the unlock dialog needs no action, and the editor stays locked.
     */
    @Override
    public void onUnlockDismissed() {

    }
}
