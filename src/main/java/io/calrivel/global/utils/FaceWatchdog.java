/*
 * Runs one face detector call under a watchdog that relaunches launchIntent if the process dies
 * during detection. Before detecting, detect sets fd_started, clears fd_working, stores a recovery
 * path in the FDHelper preferences and arms an alarm. Once detection returns, it cancels the
 * alarm, sets fd_working and drops the path. A 5-second timer also cancels the alarm, so the
 * restart fires only if the process is gone before that timer runs. On a later launch, hasFailed,
 * wasWorking and takeRecoveryPath read these flags, and restartIfFailed runs a probe detection
 * when neither flag is set.
 */
package io.calrivel.global.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.Timer;
import java.util.TimerTask;

public class FaceWatchdog {

    /**
     * Shared by all instances: the start time of the last detection that returned, used for the
     * 5-second window in detect.
     */
    private static long lastRunTime;
    private final Activity activity;
    private final FaceDetector detector;
    private final Intent launchIntent;
    PendingIntent pendingRestart;
    private final SharedPreferences prefs;
    /**
     * Set for the length of one detect call; a call made while it is set gets null without
     * detecting.
     */
    private boolean processing = false;

    public FaceWatchdog(Activity activity, FaceDetector detector, Intent launchIntent) {
        this.activity = activity;
        this.detector = detector;
        this.launchIntent = launchIntent;
        this.prefs = activity.getSharedPreferences("FDHelper", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so a device that never completed a detection reports false.
     */
    public static boolean wasWorking(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FDHelper", Context
                .MODE_PRIVATE);
        boolean works = prefs.getBoolean("fd_working", false);
        log("Had Worked - " + works);
        return works;
    }

    /**
     * Removing every key makes both wasWorking and hasFailed false, so the next restartIfFailed
     * probes again.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FDHelper", Context
                .MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Returns null and arms nothing when there is no launch intent. The alarm is due delayMillis
     * from now, and the timer cancels it after 5000 ms if this process is still running. With the
     * probe's 10000 ms delay, the relaunch therefore happens only if the process ends within those
     * first 5 seconds.
     */
    private PendingIntent scheduleRestart(int delayMillis) {
        if (launchIntent == null) {
            return null;
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, launchIntent, 0);
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
            log("Scheduling restart.");
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelRestart(pendingIntent);
                timer.cancel();
            }
        }, 5000);
        pendingRestart = pendingIntent;
        return pendingIntent;
    }

    /**
     * hasFailed means fd_started without fd_working, so the probe starts only when neither flag is
     * set; it runs on a new thread, off the caller's thread.
     */
    public static void restartIfFailed(Activity activity, Class targetClass) {
        if (!wasWorking(activity) && !hasFailed(activity)) {
            RestartRunnable r = new RestartRunnable(activity, targetClass);
            new Thread(r).start();
        }
    }

    private void cancelRestart(PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            if (pendingRestart == null) {
                return;
            }
            AlarmManager manager = (AlarmManager) activity.getSystemService(Context
                    .ALARM_SERVICE);
            if (manager != null) {
                log("Canceling restart.");
                manager.cancel(pendingIntent);
            }
        }
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            log("Canceling restart.");
            manager.cancel(pendingIntent);
        }
    }

    /**
     * Discards its message, so every log call in this class has no effect.
     */
    private static void log(String s) {
    }

    public static boolean hasFailed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FDHelper", Context
                .MODE_PRIVATE);
        // True when a detection was started and never returned normally.
        boolean failed = prefs.getBoolean("fd_started", false) && !wasWorking(context);
        log("Had Failed - " + failed);
        return failed;
    }

    public static String takeRecoveryPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FDHelper", Context
                .MODE_PRIVATE);
        String recoveryPath = prefs.getString("recovery_path", null);
        // Writing null removes the key, so the path is handed out once and a second call returns
        // null.
        prefs.edit().putString("recovery_path", null).apply();
        return recoveryPath;
    }

    public SparseArray<Face> detect(Frame frame, int restartDelayMillis, String
            recoveryPath) {
        if (processing) {
            return null;
        }
        processing = true;
        SparseArray<Face> faces;
        try {
            if (detector.isOperational()) {
                log("Started.");
                final long time = System.currentTimeMillis();
                PendingIntent restartIntent = null;
                // Mark the detection as started and arm a restart until it completes
                if (time - lastRunTime > 5000) {
                    prefs.edit().putBoolean("fd_started", true).putBoolean("fd_working", false)
                            .putString("recovery_path", recoveryPath).apply();
                    restartIntent = scheduleRestart(restartDelayMillis);
                }
                faces = detector.detect(frame);
                // Same values as the first check, so only a run that armed the watchdog also
                // clears it. For example, with runs at 0 and 3000 ms the second run skips both
                // steps, while a run at 9000 ms arms again, since 9000 - 3000 > 5000.
                if (time - lastRunTime > 5000) {
                    if (restartIntent != null) {
                        cancelRestart(restartIntent);
                    }
                    processing = false;
                    log("Done, Time - " + (System.currentTimeMillis() - time));
                    prefs.edit().putBoolean("fd_working", true).putString("recovery_path", null)
                            .apply();
                }
                lastRunTime = time;
                processing = false;
                return faces;
            } else {
                log("Not operational.");
                faces = null;
            }
        } catch (Throwable e) {
            // If detect throws after arming, fd_started stays true without fd_working, so
            // hasFailed reports true on the next check; lastRunTime keeps its old value.
            faces = null;
        }
        processing = false;
        return faces;
    }

    /**
     * Probe used by restartIfFailed. It detects faces on a bundled sample image with the
     * activity's own intent as the relaunch target and a 10000 ms delay, then frees the bitmap and
     * the detector.
     */
    public static class RestartRunnable implements Runnable {
        private Class targetClass;
        private Activity activity;

        RestartRunnable(Activity activity, Class targetClass) {
            this.activity = activity;
            this.targetClass = targetClass;
        }

        @Override
        public void run() {
            try {
                FaceDetector detector = new FaceDetector.Builder(activity).setMode
                        (FaceDetector.FAST_MODE).setLandmarkType(FaceDetector
                        .NO_LANDMARKS).setTrackingEnabled(false).build();
                Bitmap image = BitmapFactory.decodeResource(activity.getResources(),
                        io.calrivel.global.R.drawable.sample_good_perfect);
                Frame frame = new Frame.Builder().setBitmap(image).build();

                FaceWatchdog helper = new FaceWatchdog(activity, detector, activity
                        .getIntent());
                helper.detect(frame, 10000, null);
                image.recycle();
                detector.release();
            } catch (Throwable e) {
                Diagnostics.logError(e);
            }
        }
    }
}
