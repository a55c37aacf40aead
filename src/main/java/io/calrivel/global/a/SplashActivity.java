/*
 * Shows a splash screen, prepares the work files and, when write permission is granted, moves
 * image files out of the getPhotomakerDir folder on a background thread, then routes onward on the
 * UI thread after at least 800 ms. checkAndProceed either shows the button that starts onboarding
 * or, once onboarded, forwards a recovered photo path or a shared image before launching the main
 * activity. Three flags gate this: the background thread sets delayElapsed, onResume repeats
 * checkAndProceed only after that, and paused or backPressed stop the hand-off. Subclasses supply
 * the three activity classes.
 */
package io.calrivel.global.a;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.utils.AdPreferences;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.Prefs;
import io.calrivel.global.utils.WindowStyler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Splash screen with CTA.
 * <p></p>
 * Sets up the work files, moves downloaded files and routes the incoming Intent to the target activity.
 */
public abstract class SplashActivity extends AppCompatActivity {

    /**
     * This activity receives recovered photo paths and shared images. It is started on top of mainClass.
     */
    protected abstract Class targetClass();

    /**
     * launchNext starts this activity and finishes the splash.
     */
    protected abstract Class mainClass();

    /**
     * This class is passed to FaceWatchdog.restartIfFailed during onCreate.
     */
    protected abstract Class relaunchClass();

    /**
     * Lets onActivityResult tell the onboarding result apart from any other result.
     */
    private static final int ONBOARDING_REQ = 100;

    private LinearLayout ctaHolder;
    private Button ctaButton;
    /**
     * Set in onPause and cleared in onResume, so a timer that ends while the screen is hidden does
     * not launch anything.
     */
    private boolean paused;
    /**
     * Written by the loading thread. onResume only calls checkAndProceed once it is true, so a
     * resume before the 800 ms have passed does not proceed early.
     */
    private boolean delayElapsed;
    private boolean backPressed;

    protected void bindViews() {
        ctaButton = findViewById(R.id.splash_cta);
        ctaHolder = findViewById(R.id.splash_cta_holder);
        // The call to action stays hidden until checkAndProceed finds onboarding still needed.
        ctaHolder.setVisibility(View.INVISIBLE);
        TextView copyright = findViewById(R.id.splash_copyright);
        copyright.setText(R.string.app_tagline);
    }

    /**
     * Proceeds to the next activity once onboarding is done,
     * or shows the CTA button otherwise.
     */
    protected void checkAndProceed() {
        if (Prefs.hasFlag(this, Prefs.Flag.ONBOARDED)) {
            // Returning here loses nothing: the next onResume clears both flags and calls
            // checkAndProceed again, because delayElapsed is already true.
            if (backPressed || paused) return;
            if (!handleIncomingIntent()) {
                launchNext();
            }
        } else {
            ctaHolder.setVisibility(View.VISIBLE);
            AnimationHelper.fadeInWithDelayView(ctaHolder, 300, 0);
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationHelper.fadeOutWithDelayView(ctaHolder, 300, 0);
                    // The button is disabled so a second tap cannot start onboarding twice.
                    // onActivityResult enables it again.
                    ctaButton.setEnabled(false);
                    openOnboarding();
                }
            });
        }
    }

    /**
     * Copies each image into the prints folder or the ID photos folder, as
     * belongsInAlternateDirectory chooses, then deletes the original. Afterwards it deletes the
     * whole download folder, rescans the ID photos folder and removes the media entries of the old
     * paths. The first exception stops all remaining steps.
     */
    protected void organizeFiles() {
        try {
            File downloads = ImageUtils.getPhotomakerDir();
            if (downloads.exists()) {
                File mediaDir = ImageUtils.getIdPhotosDir();
                File printsDir = ImageUtils.getPrintsDir();

                File[] files = downloads.listFiles();
                // Indexed like files, so the slot of each non-image file stays null.
                String[] movedPaths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String fileName = file.getName();
                    boolean isImage = ImageUtils.isImageFile(file);
                    if (isImage) {
                        boolean isPrintSheet = ImageUtils.belongsInAlternateDirectory(file);
                        File newFile = new File(isPrintSheet ? printsDir : mediaDir, fileName);
                        ImageUtils.copyStream(new FileInputStream(file), new FileOutputStream(newFile));
                        movedPaths[i] = file.getAbsolutePath();
                        if (!file.delete()) {
                            ImageUtils.logMessage(file.getAbsolutePath(), "delete failed");
                        }
                    }
                }
                ImageUtils.deleteRecursively(this, downloads);
                ImageUtils.scanMediaFiles(this, mediaDir);
                ImageUtils.removeMediaEntries(getApplicationContext(), movedPaths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the main Activity and finishes the splash.
     */
    private void launchNext() {
        Intent mainIntent = new Intent(this, mainClass());
        try {
            Bundle extras = getIntent().getExtras();
            // A pro_rate extra becomes a boolean extra for the main activity and a stored PRO_RATE
            // flag. Failures while reading the extras are ignored, and the launch goes on.
            if (extras != null && extras.getString("pro_rate") != null) {
                mainIntent.putExtra("asidfi9sd9f", true);
                Prefs.setFlag(this, Prefs.Flag.PRO_RATE);
            }
        } catch (Exception e) {
        }
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result fades the call to action back in after 1500 ms and enables the button
        // again.
        AnimationHelper.fadeInWithDelayView(ctaHolder, 300, 1500);
        ctaButton.setEnabled(true);
        if (requestCode == ONBOARDING_REQ) {
            if (resultCode == RESULT_OK) {
                // onActivityResult runs before onResume. The onResume that follows finds ONBOARDED
                // set and delayElapsed true, so it proceeds to the next screen.
                Prefs.setFlag(this, Prefs.Flag.ONBOARDED);
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            } else {
                // Leaving onboarding without RESULT_OK closes the splash.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the back press so the timer's checkAndProceed does not launch a screen after the
        // user has left.
        backPressed = true;
        super.onBackPressed();
    }

    public void onClickPrivacy(View view) {
        ImageUtils.openUrl(this, getString(R.string.privacy_url));
    }

    public void onClickTos(View view) {
        ImageUtils.openUrl(this, getString(R.string.terms_url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss);
        WindowStyler.apply(this);
        bindViews();
        // Started after bindViews, because checkAndProceed uses ctaHolder and ctaButton.
        startLoadingTimer();
        AdPreferences.init(this);
        FaceWatchdog.restartIfFailed(this, relaunchClass());
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        backPressed = false;
        paused = false;
        if (delayElapsed) checkAndProceed();
    }

    public void openOnboarding() {
        startActivityForResult(new Intent(this, OnboardingActivity.class), ONBOARDING_REQ);
    }

    /**
     * Checks for a recovered photo path, then the incoming Intent for a share action.
     * Returns true if an Intent was handled and launchNext() called.
     */
    protected boolean handleIncomingIntent() {
        Intent intent = getIntent();

        // The recovered path is checked before the share Intent, so it wins when both are present.
        String recoveryPath = FaceWatchdog.takeRecoveryPath(this);
        if (recoveryPath != null) {
            // launchNext starts the main activity and finishes the splash first, so the import
            // screen opens on top of it.
            launchNext();
            Intent recoveryIntent = new Intent(this, targetClass());
            recoveryIntent.putExtra("flfllaf", true);
            recoveryIntent.putExtra("FDHelper", recoveryPath);
            startActivity(recoveryIntent);
            return true;
        }

        // Only ACTION_SEND with an image/ type and a non-null EXTRA_STREAM is forwarded. Anything
        // else returns false, and checkAndProceed calls launchNext itself.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)
                && intent.getType() != null && intent.getType().startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                // The stream Uri, the type and the action are copied, so the target activity sees
                // the same share request.
                Intent shareIntent = new Intent(this, targetClass());
                shareIntent.putExtra("flfllaf", true);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType(intent.getType());
                shareIntent.setAction(Intent.ACTION_SEND);
                launchNext();
                startActivity(shareIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets up the work files and organizes files in a background thread, waits until at least
     * 800ms have passed, then proceeds on the UI thread.
     */
    private void startLoadingTimer() {
        // File set-up and moves run off the UI thread. Only checkAndProceed is posted
        // back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // File set-up runs before the timing check, so its time counts toward the 800 ms.
                App.getInstance().ensureFiles();

                int writePermission = androidx.core.content.ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writePermission == PackageManager.PERMISSION_GRANTED) {
                    organizeFiles();
                }

                long elapsed = System.currentTimeMillis() - startTime;
                // If set-up and moves took 300 ms, the thread sleeps 500 ms. If they took 1200 ms,
                // the value is -400, which is clamped to 0.
                long sleepDuration = 800 - elapsed;
                if (sleepDuration < 0) sleepDuration = 0;

                try {
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                    // ignore
                }

                // Set before posting, so an onResume that runs after this point can call
                // checkAndProceed even if the posted call returned early while paused.
                delayElapsed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkAndProceed();
                    }
                });
            }
        }).start();
    }

}
