/*
 * Runs IdCameraActivity under Robolectric with two registered cameras: id 0 faces back at 90
 * degrees and id 1 faces front at 270. AsyncTasks run on the calling thread. The helpers open an
 * activity by driving surfaceCreated, read the private camera field, and take a picture by
 * clicking the shutter, joining the countdown thread and feeding a generated JPEG to
 * onPictureTaken. The tests cover the path from the import screen to the straighten screen, the
 * controls and their survival across recreation, and face guidance from preview frames.
 */
package com.desmond.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import io.calrivel.global.R;
import io.calrivel.global.activities.IdStraightenActivity;
import io.calrivel.global.ui.CameraHelpActivity;
import io.calrivel.global.utils.FaceWatchdog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import np.com.njs.autophotos.activities.ImportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class IdCameraActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // The 90 degree mounting of camera 0 decides how the saved picture is turned; the capture
        // test depends on it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // AsyncTasks run on the calling thread, so their results are in place as soon as a call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FaceWatchdog's stored preferences are cleared so that state written by earlier tests
        // does not carry over.
        FaceWatchdog.clearPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The camera info and the executor override live in static shadow state and would leak
        // into the next test. gridEnabled is a CameraActivity static that the controls test
        // switches off.
        ShadowCamera.clearCameraInfo();
        ShadowPausedAsyncTask.reset();
        CameraActivity.gridEnabled = true;
    }

    private static IdCameraActivity open(ActivityController<IdCameraActivity> controller) {
        IdCameraActivity activity = controller.get();
        CameraPreview preview = activity.findViewById(R.id.camera_preview_view);
        // surfaceCreated is called directly with the preview's holder, and then the main looper
        // runs what it posted. After this, camera 0 is the last one opened.
        activity.surfaceCreated(preview.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Camera camera(CameraActivity activity) throws Exception {
        // The opened camera sits in a private field of CameraActivity and is read by reflection,
        // so tests can check its parameters and feed it preview frames.
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /** Landscape sensor picture: light wall, a face-like oval, a red mark in the top left corner. */
    private static byte[] sensorJpeg() {
        // The 400 x 300 picture is landscape, and the 40 x 40 red square at the origin makes its
        // rotation visible in the saved file.
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(225, 232, 240));
        Paint p = new Paint();
        p.setColor(Color.rgb(198, 134, 66));
        c.drawOval(140, 80, 260, 220, p);
        p.setColor(Color.RED);
        c.drawRect(0, 0, 40, 40, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Taps the shutter, waits for the timer thread, then delivers the JPEG as the camera does. */
    private static File shoot(IdCameraActivity activity) throws Exception {
        activity.findViewById(R.id.camera_button_capture).performClick();
        // The shutter runs its countdown on a thread held in a private field. Joining that thread
        // makes sure the countdown is over before the picture is delivered.
        java.lang.reflect.Field thread = CameraActivity.class.getDeclaredField("countdownThread");
        thread.setAccessible(true);
        ((Thread) thread.get(activity)).join();
        shadowOf(Looper.getMainLooper()).idle();
        // The picture is delivered by calling the callback directly, with no camera object.
        activity.onPictureTaken(sensorJpeg(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's data carries the saved file's path.
        return new File(shadowOf(activity).getResultIntent().getData().getPath());
    }

    @Test
    public void captureWritesAnUprightJpegForTheEditFlow() throws Exception {
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // The import screen's camera button must start IdCameraActivity for a result.
        importer.findViewById(np.com.njs.autophotos.activities.R.id.import_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(IdCameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        IdCameraActivity activity = open(Robolectric.buildActivity(IdCameraActivity.class, camera.intent).setup());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        File photo = shoot(activity);
        assertTrue(photo.getName().startsWith("CAM_") && photo.getName().endsWith(".jpg"));
        // The back sensor is mounted at 90 degrees: the picture is turned clockwise to portrait,
        // so the top left mark moves to the top right.
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // Turning clockwise maps a point (x, y) of the 400 x 300 picture to (299 - y, x). The red
        // square from 0 to 39 on both axes therefore lands at x 260 to 299 and y 0 to 39, so (280,
        // 20) lies inside it. The loose bounds, red over 200 and green under 60, allow for JPEG
        // loss.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertTrue(Color.red(saved.getPixel(280, 20)) > 200 && Color.green(saved.getPixel(280, 20)) < 60);
        assertTrue(activity.isFinishing());

        // The importer's AsyncTasks run in place again, so the screen it starts is recorded by the
        // time the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(importer).receiveResult(camera.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals(IdStraightenActivity.class.getName(), next.getComponent().getClassName());
        // The file passed on to the straighten screen has the same length as the saved photo.
        assertEquals(photo.length(), new File(next.getData().getPath()).length());
    }

    @Test
    public void helpTimerFlashSwitchGridAndStateAcrossRecreation() throws Exception {
        ActivityController<IdCameraActivity> controller = Robolectric.buildActivity(IdCameraActivity.class).setup();
        IdCameraActivity activity = open(controller);
        // A new user gets the camera tips once.
        assertEquals(CameraHelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming must not show the tips again; after that, only the help icon opens
        // them.
        controller.pause().resume();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.camera_icon_help).performClick();
        assertEquals(CameraHelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.camera_icon_timer).performClick();
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 1 of the timer list puts "5" on the capture button.
        shadowOf(timer).clickOnItem(1);
        assertEquals("5", ((Button) activity.findViewById(R.id.camera_button_capture)).getText().toString());

        activity.findViewById(R.id.camera_icon_flash).performClick();
        assertEquals("on", camera(activity).getParameters().getFlashMode());

        activity.findViewById(R.id.camera_icon_grid).performClick();
        assertFalse(CameraActivity.gridEnabled);

        activity.findViewById(R.id.camera_icon_change).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state holds camera id 1 and flash mode "on" under these keys. A new activity
        // built from this state reopens camera 1 with the flash on.
        assertEquals(1, state.getInt("alksjf"));
        assertEquals("on", state.getString("kjksdf"));
        IdCameraActivity again = open(Robolectric.buildActivity(IdCameraActivity.class).setup(state));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("on", camera(again).getParameters().getFlashMode());
    }

    @Test
    public void previewFramesGiveFaceGuidance() throws Exception {
        HashMap<String, Object> on = new HashMap<>();
        on.put("camera_face_detection", true);
        // setDefaultsAsync returns before the value can be read back. The loop below idles the
        // main looper and sleeps 5 ms per try, for up to 4000 tries or about 20 s, before the
        // check.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(on);
        // The defaults are stored on Firebase's own thread: wait until they are read back.
        for (int i = 0; i < 4000 && !io.calrivel.global.RemoteConfigValues.isCameraFaceDetection(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(io.calrivel.global.RemoteConfigValues.isCameraFaceDetection());
        IdCameraActivity activity = open(Robolectric.buildActivity(IdCameraActivity.class).setup());
        TextView info = activity.findViewById(R.id.camera_face_info);
        // A 640 x 480 frame, read lying on its side: a darker face 170 x 140 in the middle of a
        // light wall fills 27% of the frame's long side and is centred.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 640 * 480 * 3 / 2 = 460800 bytes is the size of a YUV 4:2:0 frame: a 307200-byte luma
        // plane followed by chroma. Only the luma is written; the chroma stays 0.
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The face box spans x 235 to 404 and y 170 to 309, so it is centred at (320,
                // 240), the frame's middle.
                boolean face = x >= 235 && x < 405 && y >= 170 && y < 310;
                frame[y * 640 + x] = (byte) (face ? 70 : 210);
            }
        }
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("It is now OK to take a photo.", info.getText().toString());

        byte[] empty = new byte[frame.length];
        // A flat frame with luma 210 everywhere has no darker region, so the guidance switches to
        // the face-not-seen message.
        java.util.Arrays.fill(empty, (byte) 210);
        shadowOf(camera(activity)).invokePreviewCallback(empty);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("We could not see your face clearly.", info.getText().toString());
    }
}
