/*
 * Checks that FaceWatchdog arms a restart alarm and records a pending photo path around each
 * detection. A detection that finishes cancels the alarm. One that throws leaves the alarm
 * scheduled and marks a failure, and the path can be taken once. The static lastRunTime and the
 * watchdog preferences are shared across instances, so setUp resets both before each test.
 * Otherwise one test's run would change whether the next one arms an alarm.
 */
package io.calrivel.global.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceWatchdogTest {

    private Activity activity;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // lastRunTime is static, so a value left by an earlier test would fall inside the 5 s
        // window and stop the alarm from being armed.
        Field last = FaceWatchdog.class.getDeclaredField("lastRunTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Clears the working, failed and recovery-path state that an earlier run stored in
        // preferences.
        FaceWatchdog.clearPrefs(activity);
    }

    private FaceWatchdog watchdog() {
        // Each call builds a fresh detector with all landmarks, so the tests share no detector
        // state.
        FaceDetector detector = new FaceDetector.Builder(activity).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
        // The Intent is the restart target that the watchdog schedules on the AlarmManager.
        return new FaceWatchdog(activity, detector, new Intent(activity, Activity.class));
    }

    @Test
    public void armsTheRestartBeforeDetectionAndCancelsItAfter() {
        // A synthetic 300 x 400 picture holding one face-like oval, which the detector finds as
        // exactly one face.
        Bitmap face = io.calrivel.global.FlowPictures.face(300, 400, 90, 100, 210, 260);

        SparseArray<Face> faces = watchdog().detect(new Frame.Builder().setBitmap(face).build(), 10000, "/x.jpg");
        assertEquals(1, faces.size());
        // No alarm remains: the one armed before detection was cancelled once detection returned.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(FaceWatchdog.wasWorking(activity));
        assertFalse(FaceWatchdog.hasFailed(activity));
        // A successful run stores no recovery path, so there is nothing to take.
        assertNull(FaceWatchdog.takeRecoveryPath(activity));
    }

    @Test
    public void runsCloseTogetherOnOneHelperAllDetect() {
        Frame frame = new Frame.Builder().setBitmap(io.calrivel.global.FlowPictures.face(300, 400, 90, 100, 210, 260)).build();
        FaceWatchdog helper = watchdog();
        // Three back-to-back calls each still return the face, so the 5 s gap limits only alarm
        // arming, not detection.
        for (int i = 0; i < 3; i++) assertEquals(1, helper.detect(frame, 10000, null).size());
    }

    @Test
    public void aRunThatDiesLeavesTheAlarmAndTheFailure() throws Exception {
        // A frame without pixels makes the detector throw mid-run, as a crash would stop it.
        Frame broken = new Frame.Builder().setImageData(null, 640, 480, 842094169).build();
        // detect returns null instead of throwing when the detector fails.
        assertNull(watchdog().detect(broken, 10000, "/photo.jpg"));
        // The alarm armed before the failed run stays scheduled, as it would if the process had
        // died.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(FaceWatchdog.hasFailed(activity));
        assertEquals("/photo.jpg", FaceWatchdog.takeRecoveryPath(activity));
        // takeRecoveryPath hands the path out once and clears it, so a second call returns null.
        assertNull(FaceWatchdog.takeRecoveryPath(activity));

        // Within 5 s of the last run nothing is armed again.
        Field last = FaceWatchdog.class.getDeclaredField("lastRunTime");
        last.setAccessible(true);
        // Marks a run as having just happened, which puts the next call inside the 5 s window.
        last.setLong(null, System.currentTimeMillis());
        watchdog().detect(broken, 10000, null);
        // Still one alarm: the second failing run armed nothing new.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
