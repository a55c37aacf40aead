package io.calrivel.global.a;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.tooltip.Tooltip;

import io.calrivel.global.R;
import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.App;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.views.TutorialVideoView;

/**
 * Base activity.
 * <p></p>
 * Provides the app's work files, toolbar setup with back button,
 * storage permission checking and screen tracking.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause, for subclasses that keep it.
     */
    protected boolean isStarted;

    /**
     * The tooltip shown last, dismissed by dismissTooltip.
     */
    protected Tooltip tooltip;

    /**
     * Sets up the app's work files if they are not ready yet.
     */
    private void ensureAppFiles() {
        // Both onCreate and onResume call this. The flag check means a later call does nothing
        // once the files are ready.
        if (!App.getInstance().filesReady) {
            try {
                App.getInstance().ensureFiles();
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, showErrorAndExit tries the set-up once more before it shows the
                // dialog, so it can run twice here.
                showErrorAndExit();
            }
        }
    }

    /**
     * Hides the ad container by collapsing it to zero height.
     *
     * @param activity the activity to operate on.
     */
    protected static void hideAdContainer(Activity activity) {
        View adContainer = activity.findViewById(R.id.ad_container);
        if (adContainer != null) {
            ViewGroup.LayoutParams params = adContainer.getLayoutParams();
            // A height of 0 keeps the container in the hierarchy but makes it take no space. A
            // layout without ad_container is left unchanged.
            params.height = 0;
            adContainer.setLayoutParams(params);
        }
    }

    /**
     * Retries setting up the work files; if it fails again, shows an error dialog
     * that finishes the activity on dismiss.
     */
    protected void showErrorAndExit() {
        try {
            App.getInstance().ensureFiles();
        } catch (Exception e) {
            Diagnostics.logError(e);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_sd_card_not_mounted)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Called at the end of onResume once the finish and storage permission checks have passed.
     */
    protected void onReady() {
    }

    /**
     * Screens that need no storage (such as a plain form) return false to skip the storage
     * permission check on resume.
     */
    protected boolean needsStoragePermission() {
        return true;
    }

    /**
     * Checks if the storage permission is granted and shows an error if not.
     *
     * @return true if permission is missing, false if granted.
     */
    protected boolean checkStoragePermission() {
        // The result is inverted: true means the permission is denied. Callers stop their flow
        // when it is true.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ImageUtils.showIndefiniteSnackbar(this, R.string.permission_error_title);
            return true;
        }
        return false;
    }

    /**
     * Hides the ad container and collapses it to zero height.
     */
    protected void hideAds() {
        hideAdContainer(this);
    }

    /**
     * Checks if the app is clearing its data, and calls finish() if so.
     *
     * @return true if finishing, false to continue.
     */
    protected boolean finishIfRequested() {
        if (App.getInstance().isClearing()) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureAppFiles();
        App.getInstance().setupSpace();
        App.getInstance().initAnalytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finish request is checked before the permission check, so an activity that is closing
        // never shows a permission error. onReady runs only after both checks pass.
        if (finishIfRequested()) return;
        if (needsStoragePermission() && checkStoragePermission()) return;
        // This runs on every resume. It does nothing once the files are ready.
        ensureAppFiles();
        setupToolbar();
        AnalyticsLogger.logScreen(this, getLocalClassName());
        onReady();
    }

    /**
     * Sets the ll_header toolbar as action bar with a back button,
     * unless an action bar is already present.
     */
    void setupToolbar() {
        // An existing action bar is kept. The toolbar is installed only when there is none and the
        // layout contains ll_header.
        if (getSupportActionBar() != null) return;
        Toolbar toolbar = findViewById(R.id.ll_header);
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        // The action bar is read again because setSupportActionBar installs a new one that wraps this
        // toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon goes through onBackPressed, so subclasses that override back
                // handling get the same behaviour from it.
                onBackPressed();
            }
        });
    }

    /**
     * Installs the layout's ll_header toolbar at once. The screen's own title view replaces the
     * action bar title.
     */
    protected void setupHeader() {
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Called when the screen's next button is pressed, before its work starts.
     */
    protected void onNextPressed() {
        dismissTooltip();
    }

    /**
     * Shows a tooltip with the given text above the anchor, replacing the one shown before. It
     * waits for the anchor to be laid out, so it may be called from onResume.
     */
    protected void showTooltip(final View anchor, final int textRes) {
        dismissTooltip();
        anchor.post(new Runnable() {
            @Override
            public void run() {
                tooltip = new Tooltip.Builder(anchor, R.style.tooltip)
                        .setGravity(Gravity.TOP)
                        .setCancelable(true)
                        .setText(getString(textRes))
                        .show();
            }
        });
    }

    protected void dismissTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }

    /**
     * Shows a tutorial dialog with a playing video.
     *
     * @param activity  the activity context for the dialog.
     * @param title     the title string resource.
     * @param caption   the caption string resource.
     * @param video     the video resource ID.
     */
    protected void showTutorial(Activity activity, int title, int caption, int video) {
        View view = activity.getLayoutInflater().inflate(R.layout.dvi, null);

        TutorialVideoView videoView = view.findViewById(R.id.tut_video_video);
        // This places the video surface above the dialog window so the video is not drawn behind
        // it.
        videoView.setZOrderOnTop(true);
        String videoPath = "android.resource://" + getPackageName() + "/" + video;
        videoView.setVideoPath(videoPath);
        videoView.start();

        // A zero title leaves the title view and the dialog without a title.
        if (title != 0) {
            ((TextView) view.findViewById(R.id.tut_video_title)).setText(title);
        }
        ((TextView) view.findViewById(R.id.tut_video_caption)).setText(caption);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setView(view)
                .setPositiveButton(R.string.common_gotit, null)
                .setCancelable(true)
                .create()
                .show();
    }

}
