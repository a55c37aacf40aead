/*
 * Sets up app-wide services when the process starts and holds static state that other classes
 * share: the working file paths in AppFiles, the API base URL and several flags. onCreate records
 * the instance, then initializes Firebase, analytics, remote config, the state log, screen scale
 * and the FrameHelper. It then installs a crash handler that logs a report before passing the
 * crash on. ensureFiles fills the AppFiles paths. clearData deletes those files and empties the
 * cache and work folders, and clearing stays true until onClearDone is called.
 */
package io.calrivel.global;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import io.calrivel.global.callback.AppCallback;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.FileUtils;
import io.calrivel.global.utils.FrameHelper;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SizeSelection;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class App extends Application {

    public static boolean busy = false;
    public static Uri fileUri;
    public static String selectedPath;
    /**
     * Stays "none" until AnalyticsLogger.logSourceItem records an item id.
     */
    public static String lastItemId = "none";
    public static boolean active  = false;
    protected FrameHelper frameHelper;
    public static boolean enabled;
    static String warningText =
            "HELLO, DEVELOPER! "
                    + "THIS WARNING IS KEPT HERE INTENTIONALLY TO TELL YOU THAT REVERSE ENGINEERING THIS APP IS A CRIMINAL OFFENCE. " +
                    "THIS APP, ITS SOURCE CODE AND ASSETS ARE PROTECTED BY INTERNATIONAL COPYRIGHT LAWS.";
    /**
     * Static, so the handler that was in place before this app's own handler stays reachable for
     * forwarding.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    public ArrayList<AppCallback> listeners = new ArrayList<>();
    public ArrayList<AppCallback> callbacks = new ArrayList<>();
    public boolean filesReady = false;
    private boolean clearing = false;
    private static App instance;
    private static String baseUrl;

    /**
     * Every field is static, so the paths are shared across the process and no instance state is
     * serialized.
     */
    public static class AppFiles implements Serializable {
        public static File sourceFile;
        public static File croppedFile;
        public static File straightenedFile;
        public static File enhancedFile;
        public static File idFile;
        public static File borderBgFile;
    }


    public static synchronized App getInstance() {
        // Before onCreate has run, a fresh App is returned without being stored, so each such call
        // gets a different object.
        if (instance == null) {
            return new App();
        }
        return instance;
    }

    public static void setBaseUrl(String baseUrl) {
        App.baseUrl = baseUrl;
    }

    /**
     * The API base URL: the one saved on the base-URL screen (BaseURLActivity), else the one set
     * from the remote configuration ("base_url").
     */
    public static String getBaseUrl() {
        // If onCreate has not run there is no context to read a saved URL from, so the empty
        // string makes the method fall back to baseUrl. That value is null until setBaseUrl is
        // first called.
        String saved = instance == null ? "" : io.calrivel.global.utils.BaseURLActivity.getBaseUrl(instance);
        return saved.length() > 0 ? saved : baseUrl;
    }

    public void initAnalytics() {
        AnalyticsLogger.init(this);
    }


    public boolean isClearing() {
        return clearing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so later steps that call getInstance, such as AnalyticsLogger.shouldSkip,
        // reach this object.
        instance = this;
        FirebaseApp.initializeApp(this);
        // Analytics is ready before any screen logs; AnalyticsLogger still drops events while the
        // user has turned analytics off in the settings.
        initAnalytics();
        // fetch sets the base URL at once from the values already active, and again after a
        // successful fetch.
        RemoteConfigValues.fetch(this);
        StateLogger.initLogFile(this);
        ScreenScale.computeScale(this);
        setupSpace();
        // The previous handler is captured only once, so a later onCreate never records this app's
        // own handler as the one to forward to.
        if (defaultHandler == null) defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                StateLogger.appendLog("Crashed: " + e.getMessage());
                // The new exception carries the message plus the StateLogger report, and its stack
                // trace is copied from the crash so Diagnostics shows where it happened.
                Exception ex = new Exception("UNHANDLED\n" + e.getMessage() + "\n" + StateLogger.renderReport(getApplicationContext()));
                ex.setStackTrace(e.getStackTrace());
                Diagnostics.logError(ex);
                // Forwarding keeps the earlier handler's normal crash handling after the report is
                // logged.
                defaultHandler.uncaughtException(t, e);
            }
        });
        Log.v("WARNING", warningText);
    }

    /**
     * In the first block, a null AppFiles field (createFiles not yet run) throws and skips the
     * remaining deletions there. The second block is separate, so the folders are still emptied.
     * idFile is never deleted here, and clearing stays true until onClearDone.
     */
    public void clearData() {
        clearing = true;
        try {
            SizeSelection.selection = null;
            AppFiles.sourceFile.delete();
            AppFiles.straightenedFile.delete();
            AppFiles.croppedFile.delete();
            AppFiles.enhancedFile.delete();
            AppFiles.borderBgFile.delete();
        } catch (Exception e) {}
        try {
            // listFiles returns null when the path is not a readable directory; the loop then
            // throws, and the catch also skips the work folder.
            File[] fs = ImageUtils.getCacheDir(getApplicationContext()).listFiles();
            for (File f : fs) f.delete();
            fs = FileUtils.getWorkFolder(getApplicationContext()).listFiles();
            for (File f : fs) f.delete();
        } catch (Exception ignored) {}
    }

    public synchronized void ensureFiles() {
        // synchronized together with this check makes createFiles succeed at most once. After a
        // failure the flag stays false, so the next call tries again.
        if (filesReady) return;
        try {
            createFiles();
            filesReady = true;
        } catch (IOException e) {
            Diagnostics.logError(e);
            filesReady = false;
        }
    }


    /**
     * Only builds File paths and creates nothing on disk. idFile gets a timestamped name, so each
     * call points it at a new file in the ID photos folder.
     */
    public void createFiles() throws IOException {

        AppFiles.sourceFile = new File(FileUtils.getWorkFolder(getApplicationContext()),
                "photomaker-source.dat");

        AppFiles.straightenedFile = new File(FileUtils.getWorkFolder(getApplicationContext()),
                "photomaker-straightened.dat");

        AppFiles.croppedFile = new File(FileUtils.getWorkFolder(getApplicationContext()),
                "photomaker-cropped.png");

        AppFiles.enhancedFile = new File(FileUtils.getWorkFolder(getApplicationContext()),
                "photomaker-enhanced.png");

        AppFiles.borderBgFile = new File(FileUtils.getWorkFolder(getApplicationContext()),
                "photomaker-border-bg.png");

        AppFiles.idFile = new File(ImageUtils.getIdPhotosDir(),
                "ID_" + ImageUtils.getTimestamp(false) + ".png");

    }


    public void onClearDone() {
        clearing = false;
    }


    public void setupSpace() {
        // When the check fails, frameHelper stays null and getFrameHelper returns null. The handle
        // check stops repeated calls from initializing it again.
        if (!FileUtils.isSupported(this)) return;
        if (frameHelper == null) frameHelper = new FrameHelper(this);
        if (frameHelper.getHandle() == null) frameHelper.init();
    }


    public FrameHelper getFrameHelper() {
        return frameHelper;
    }
}
