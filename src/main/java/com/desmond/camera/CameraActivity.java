/*
 * Runs a full-screen legacy Camera preview. When remote config enables it, preview frames go to a
 * Play Services face detector and text guidance is shown on screen. The activity captures a photo,
 * rotates it to match how the device was held, saves it as a JPEG and returns its file URI as the
 * activity result. The lifecycle drives the camera: surfaceCreated opens it and starts the
 * preview, onPause releases it, and onResume reopens it through restartCamera once a preview has
 * run. Each detection runs in FaceDetectTask, and the detecting flag drops new frames until that
 * task posts its feedback. A capture goes through takePicture, then onPictureTaken decodes,
 * rotates and writes the file in the background before returnResult finishes the activity.
 */
package com.desmond.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.jni.bitmap_operations.BitmapOperations;

import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.R;
import io.calrivel.global.a.BaseActivity;
import io.calrivel.global.ui.CameraHelpActivity;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.FaceWatchdog;
import io.calrivel.global.utils.StateLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses inherit the whole flow. The class itself is both the picture callback passed to
 * takePicture and the surface callback registered on the preview holder.
 */
public abstract class CameraActivity extends BaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

    /**
     * Read from remote config in each onCreate and cleared if the detector cannot be built;
     * because it is static, every instance in the process shares it.
     */
    public static boolean faceDetectionAvailable;
    /**
     * Static, so the grid on/off choice outlives this activity and carries over to the next
     * instance in the same process.
     */
    public static boolean gridEnabled = true;

    private CameraPreview preview;
    private SurfaceHolder surfaceHolder;
    /**
     * True while a FaceDetectTask is in flight; preview frames that arrive meanwhile are dropped,
     * so only one detection runs at a time.
     */
    private boolean detecting;

    private Camera camera;
    private int cameraId;
    /**
     * Either "on" or "off". It is applied to the camera only when the hardware lists it as
     * supported, and for camera 1, "on" also drives the full-screen overlay in takePicture.
     */
    private String flashMode;
    /**
     * Holds the display rotation and the measured view and frame sizes; it is parcelled in
     * onSaveInstanceState so a restored activity skips remeasuring.
     */
    private PreviewState previewState;
    private FaceDetector faceDetector;

    private Button helpButton, captureButton;
    Button rotateButton, flashButton, timerButton;
    private TextView countdownText, faceInfo;
    Button gridButton;
    View frontFlashView;

    private String photoPath;
    private boolean previewStarted = false;
    private Bundle savedState;
    /**
     * Guards takePicture against a second shot. It is cleared when a capture starts or the preview
     * stops, and set again when the preview starts or a photo is saved.
     */
    private boolean readyToCapture = false;
    private int timerSeconds = 0;
    /**
     * Written from both the UI thread and the countdown thread; a tap on capture while it is true
     * shoots immediately instead of restarting the timer.
     */
    private boolean countingDown = false;
    private Thread countdownThread;
    /**
     * Loaded from StateLogger in onCreate; once it is true, the rotate button no longer shows the
     * timer tooltip.
     */
    private boolean timerHintShown = false;

    ProgressDialog progressDialog;

    private OrientationListener orientationListener;

    /**
     * Counts frames sent while no rotation is locked; taken modulo the sequence length, it picks
     * the next rotation to try.
     */
    private int frameCounter = 0;
    /**
     * Rotation index (0 to 3, in Frame rotation numbering) that first produced a face, or -1 while
     * still searching; restartCamera resets it after a camera switch.
     */
    private int lockedMode = -1;
    /**
     * Rotation used for the latest frame; it stops changing once a rotation is locked, so it then
     * equals lockedMode.
     */
    private int currentMode = 0;

    // Frame rotations tried in turn until a face is found
    private int[] modeSequence = {1, 3, 1, 3, 0, 2};


    /**
     * Tracks the device's physical orientation, quantised to 0, 90, 180 or 270 degrees, for
     * rotating the saved JPEG. It receives updates only while enabled; onPause disables it and
     * onResume re-enables it.
     */
    private static class OrientationListener extends OrientationEventListener {
        private int lastOrientation;
        private int rotation;

        OrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        /**
         * Refreshes the snapshot before returning it, so the value reflects the orientation at the
         * time of this call, not that of an earlier snapshotOrientation.
         */
        int captureRotation() {
            snapshotOrientation();
            return rotation;
        }

        void snapshotOrientation() {
            rotation = lastOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN, reported for example when the device lies flat, keeps the last
            // known rotation instead of overwriting it.
            if (orientation != ORIENTATION_UNKNOWN) {
                lastOrientation = orientationToRotation(orientation);
            }
        }

        /**
         * Buckets degrees into quadrants centred on the four right angles: 30 gives 0, 100 gives
         * 90, 200 gives 180, 300 gives 270, and 316 wraps back to 0.
         */
        private int orientationToRotation(int orientation) {
            if (orientation > 315 || orientation <= 45) {
                return 0;
            } else if (orientation <= 135) {
                return 90;
            } else if (orientation <= 225) {
                return 180;
            } else {
                return 270;
            }
        }
    }

    /**
     * Id 0 serves as the back camera; the rotate button switches between it and the id from
     * defaultCameraId.
     */
    private int backCameraId() {
        return 0;
    }

    private void setReadyToCapture(boolean ready) {
        readyToCapture = ready;
    }

    /**
     * Shows the generic init error only while the activity is started, and onPause clears
     * isStarted. With fin true, both OK and cancel close the activity; with false, the dialog only
     * dismisses.
     */
    private void showCameraError(boolean fin) {
        if (!isStarted)
            return;

        new AlertDialog.Builder(this)
                .setMessage(R.string.error_camera_init)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fin)
                            finish();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fin)
                            finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Clears the frame callback before stopping, so no more frames reach the face detector, and
     * detaches the camera from the preview view; callers release the camera afterwards.
     */
    private void stopPreview() {
        setReadyToCapture(false);
        setFocusReady(false);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        preview.setCamera(null);
    }

    /**
     * Ends a running countdown by interrupting its sleep; the thread's interrupt handler hides the
     * counter and returns without taking a picture.
     */
    private void stopCountdown() {
        countingDown = false;
        if (countdownThread != null) {
            if (countdownThread.isAlive() || !countdownThread.isInterrupted()) {
                countdownThread.interrupt();
            }
        }
    }

     /**
      * Computes the clockwise preview rotation from the sensor mounting angle and the current
      * display rotation, so the preview appears upright. Front cameras get mirror compensation: a
      * front sensor at 270 with the display at 0 gives (270+0)%360=270, then (360-270)%360=90. A
      * back sensor at 90 with the display at 90 gives (90-90+360)%360=0.
      */
     private void updateDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // If the info lookup fails, the CameraInfo keeps its default fields and the calculation
        // goes on with them.
        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
        } catch (Exception ignored) {
        }

         int degrees;
         switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // Both values live in previewState, which survives recreation through the saved bundle.
        previewState.displayOrientation = result;
        previewState.displayRotation = degrees;

        // getParameters acts as a probe here: if either call throws, the camera is unusable and
        // the dialog finishes the activity.
        try {
            camera.setDisplayOrientation(previewState.displayOrientation);
            camera.getParameters();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_camera_init)
                    .setMessage(R.string.error_camera_not_available)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Display orientation and parameters are set before the preview starts. The ready flags are
     * raised only if startPreview succeeds, so a failure leaves capture and focus disabled.
     */
    private void startPreview() {
        updateDisplayOrientation();
        configureCamera();
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            setReadyToCapture(true);
            setFocusReady(true);
            previewStarted = true;
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    /**
     * Applies preview and picture sizes, YV12 preview format, focus and flash to the open camera,
     * then installs the face detection frame callback. It runs again on each flash toggle and
     * configuration change, so it is re-run on a live camera.
     */
    private void configureCamera() {
        // A null camera means opening failed; the dialog closes the activity on OK.
        if (camera == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_camera_init)
                    .setMessage(R.string.error_camera_not_available)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
            return;
        }
        // Configure the camera parameters
        Camera.Parameters parameters;
        // A null or throwing getParameters skips configuration silently, leaving the camera on its
        // defaults.
        try {
            parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        Camera.Size previewSize = previewSize(parameters);
        Camera.Size pictureSize = pictureSize(parameters);
        // YV12 is one of the formats the Frame builder accepts, so preview buffers can be handed
        // to the detector as they are.
        parameters.setPreviewFormat(ImageFormat.YV12);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred; if this block throws, auto focus and then macro
        // are the fallbacks.
        try {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        } catch (Exception e) {
            Diagnostics.logError(e);
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A flash mode the hardware does not list is simply not applied, for example on a camera
        // without a flash unit.
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        // Frames go to the detector only when remote config allows it, FaceWatchdog has not
        // recorded a failure, and the detector reports itself operational; otherwise the preview
        // runs without a frame callback.
        if (faceDetectionAvailable && !FaceWatchdog.hasFailed(this) && faceDetector.isOperational()) {
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames are skipped while an earlier detection is still running.
                    if (!detecting) {
                        try {
                            Frame.Builder frameBuilder = new Frame.Builder().setImageData(
                                    ByteBuffer.wrap(data),
                                    CameraActivity.this.camera.getParameters().getPreviewSize().width,
                                    CameraActivity.this.camera.getParameters().getPreviewSize().height,
                                    CameraActivity.this.camera.getParameters().getPreviewFormat()
                            );

                            // Try the rotations in turn until one finds a face, then keep that one
                            if (lockedMode == -1) {
                                // With six entries, frames 0 to 5 try rotations 1, 3, 1, 3, 0, 2,
                                // and the cycle repeats until a face locks one in.
                                currentMode = modeSequence[frameCounter++ % modeSequence.length];
                                frameBuilder.setRotation(currentMode);
                            } else {
                                frameBuilder.setRotation(lockedMode);
                            }

                            // A new task is created per frame; its onPreExecute raises detecting
                            // before the next frame can be handled.
                            new FaceDetectTask().execute(frameBuilder.build());
                        } catch (Exception e) {
                            Diagnostics.logError(e);
                        }
                    }
                }
            });
        }
    }

    private void setFocusReady(boolean isReady) {
        if (preview != null)
            preview.setIsFocusReady(isReady);
    }


    /**
     * Runs one detection off the UI thread and posts the resulting guidance text to faceInfo. The
     * detecting flag is raised in onPreExecute and lowered in onPostExecute, which bracket the
     * background work.
     */
    @SuppressLint("StaticFieldLeak")
    private class FaceDetectTask extends AsyncTask<Frame, Void, String> {
        @Override
        protected void onPreExecute() {
            detecting = true;
        }

        @Override
        protected String doInBackground(Frame... params) {
            for (Frame frame : params) {
                // A null result from the watchdog reaches getFaceFeedback, which reports it as
                // detection not working.
                FaceWatchdog watchdog = new FaceWatchdog(CameraActivity.this, faceDetector, getIntent());
                SparseArray<Face> faces = watchdog.detect(frame, 10000, null);

                // If we found faces and haven't locked a rotation yet, lock this one
                if (lockedMode == -1 && faces != null && faces.size() > 0) {
                    // Locks the rotation of the first frame in which any face was seen; later
                    // frames use it and stop cycling.
                    lockedMode = currentMode;
                }

                // Feedback uses the current preview size. If reading the parameters throws, the
                // loop moves on and, with a single frame, ends with an empty string.
                try {
                    return getFaceFeedback(faces, camera.getParameters().getPreviewSize().width,
                            camera.getParameters().getPreviewSize().height, currentMode);
                } catch (Exception e) {
                    continue;
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String feedback) {
            detecting = false;
            try {
                // Any exception while updating the label is ignored and that feedback is dropped.
                faceInfo.setText(feedback);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Turns detector output into user prompts: first a count, distance or centering prompt, then
     * at most one pose prompt, joined by newlines; an empty result becomes the ready message. With
     * a 640x480 preview and mode 1 (no swap), a face 176 tall gives 176/640=0.275, inside 0.25 to
     * 0.3. Centering is then checked against 480/2=240 horizontally with tolerance 48, and against
     * 640/2=320 vertically with tolerance 64. With mode 0 the sizes swap, and 176/480≈0.37 yields
     * the "further" prompt.
     */
    public static String getFaceFeedback(SparseArray<Face> faces, int width, int height, int mode) {
        if (faces == null) {
            return "Face detection is not working properly.";
        }
        // mode uses the 0 to 3 rotation numbering, which matches the Surface.ROTATION_* values it
        // is compared with.
        final int orientation = mode;
        // Swap width and height unless the frame is rotated by 90 or 270 degrees
        if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270) {
            // XOR swap: exchanges width and height in place without a temporary.
            width = width ^ height;
            height = height ^ width;
            width = width ^ height;
        }

        StringBuilder message = new StringBuilder();
        // More than one face, or none, ends the checks with a single message.
        if (faces.size() > 1) {
            message.append("There are other people in the frame.\n");
        } else if (faces.size() == 0) {
            message.append("We could not see your face clearly.\n");
        } else {
            Face face = faces.valueAt(0);
            // face.getHeight() is a float, so this divides in floating point even though width is
            // an int.
            float ratio = face.getHeight() / width;
            if (ratio > 0.3f) {
                message.append("Please move a bit further.");
                message.append("\n");
            } else if (ratio < 0.25f) {
                message.append("Please come a little closer.");
                message.append("\n");
            } else {
                float centerX = face.getPosition().x + face.getWidth() / 2;
                float centerY = face.getPosition().y + face.getHeight() / 2;
                // height / 2 and width / 2 are integer divisions done before the float
                // subtraction; for example 481 / 2 gives 240.
                float diffX = height / 2 - centerX;
                float diffY = width / 2 - centerY;
                float toleranceX = (float) height * 0.1f;
                float toleranceY = (float) width * 0.1f;

                // Only the first offset outside tolerance is reported, horizontal before vertical.
                if (diffX < -toleranceX) {
                    message.append("Please move the camera a bit towards the left.");
                    message.append("\n");
                } else if (diffX > toleranceX) {
                    message.append("Please move the camera a bit towards the right");
                    message.append("\n");
                } else if (diffY < -toleranceY) {
                    message.append("Please move the camera a bit lower.");
                    message.append("\n");
                } else if (diffY > toleranceY) {
                    message.append("Please move the camera a bit upwards.");
                    message.append("\n");
                }
            }
            // Pose checks run even when a distance prompt was added, but only the first match
            // counts: yaw beyond 8 degrees either way, then roll beyond 8, then a smiling
            // probability above 0.6.
            if (face.getEulerY() < -8) {
                message.append("Please look straight at the camera.");
                message.append("\n");
            } else if (face.getEulerY() > 8) {
                message.append("Please look straight at the camera.");
                message.append("\n");
            } else if (face.getEulerZ() < -8 || face.getEulerZ() > 8) {
                message.append("Please keep your head straight.");
                message.append("\n");
            } else if (face.getIsSmilingProbability() > 0.6) {
                message.append("Please do not smile too much.\n");
            }
        }
        // trim drops the trailing newline of the last appended prompt.
        String msg = message.toString().trim();
        if (msg.equals("")) return "It is now OK to take a photo.";
        return msg;
    }

    private Camera.Size previewSize(Camera.Parameters params) {
        final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        return chooseSize(sizes);
    }

    private Camera.Size pictureSize(Camera.Parameters params) {
        final List<Camera.Size> sizes = params.getSupportedPictureSizes();
        return chooseSize(sizes);
    }

    /**
     * Picks the widest size whose integer quarter-width equals its integer third-height. 640x480
     * gives 160 and 160 and passes, while 1280x720 gives 320 and 240 and fails; integer division
     * also lets near-4:3 sizes pass. If none matches, the last listed size is used.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        int s = sizes.size();
        Camera.Size chosen = null;
        for (int i = 0; i < s; i++) {
            Camera.Size size = sizes.get(i);

            boolean ratioGood = size.width / 4 == size.height / 3;
            boolean widthGood = chosen == null || size.width > chosen.width;

            if (ratioGood && widthGood) {
                chosen = size;
            }
        }
        if (chosen == null) {
            chosen = sizes.get(sizes.size() - 1);
        }
        return chosen;
    }

    /**
     * Returns 1 when the device reports the front camera feature, otherwise the back camera id, so
     * toggling stays on 0 on devices without a front camera.
     */
    private int defaultCameraId() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return 1;
        }
        return backCameraId();
    }

    /**
     * Binds views and listeners and registers this activity as the surface callback that later
     * opens the camera. It runs from onCreate after previewState is set, because it writes into
     * previewState.
     */
    private void initViews() {
        frontFlashView = findViewById(R.id.camera_front_flash);

        final LinearLayout toolsLayout = findViewById(R.id.camera_tools_view);
        toolsLayout.setVisibility(View.INVISIBLE);

        helpButton = findViewById(R.id.camera_icon_help);
        faceInfo = findViewById(R.id.camera_face_info);
        // The guidance label is hidden when face detection is off.
        ImageUtils.setHidden(faceInfo, !faceDetectionAvailable);

        flashButton = findViewById(R.id.camera_icon_flash);
        rotateButton = findViewById(R.id.camera_icon_change);
        gridButton = findViewById(R.id.camera_icon_grid);
        captureButton = findViewById(R.id.camera_button_capture);
        timerButton = findViewById(R.id.camera_icon_timer);
        countdownText = findViewById(R.id.camera_timeLeft_textView);
        preview = findViewById(R.id.camera_preview_view);

        AnimationHelper.slideInFromTopView(toolsLayout, 500L, 100L);
        // The listener is created once and enabled here, so orientation is tracked before the
        // first capture.
        if (orientationListener == null) orientationListener = new OrientationListener(this);
        orientationListener.enable();

        preview.getHolder().addCallback(this);
        previewState.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        previewState.portrait = false;

        // On a fresh start the frame size is measured after the first layout, and the listener
        // then removes itself so it runs once. A restored state already carries these sizes in
        // previewState.
        if (savedState == null) {
            preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    previewState.viewWidth = preview.getWidth();
                    previewState.viewHeight = preview.getHeight();
                    previewState.frameSize = previewState.initialFrameSize = previewState.computeFrameSize();
                    preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltip();
                openCameraHelp();
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera 1 switches back to 0; any other id switches to defaultCameraId, which is
                // 1 only when a front camera exists. The first such switch shows the timer tooltip
                // once and records that state.
                if (cameraId == 1) {
                    cameraId = backCameraId();
                    updateRotateButton();
                } else {
                    cameraId = defaultCameraId();
                    updateRotateButton();
                    if (!timerHintShown) {
                        showTooltip(timerButton, R.string.camera_timer_info);
                        timerHintShown = true;
                        StateLogger.setState(CameraActivity.this, StateLogger.StateKeys.cameraTimerButton);
                    }
                }
                // Releases the open camera and opens the new id; restartCamera also clears the
                // locked detection rotation.
                restartCamera();
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null flashMode throws here and is reset to "off" in the catch.
                try {
                    if (flashMode.equalsIgnoreCase("on")) {
                        flashMode = "off";
                        updateFlashButton(false);
                    } else if (flashMode.equalsIgnoreCase("off")) {
                        flashMode = "on";
                        updateFlashButton(true);
                    }
                } catch (Exception e) {
                    Diagnostics.logError(e);
                    flashMode = "off";
                    updateFlashButton(false);
                }
                // Re-applies the parameters so the new flash mode takes effect on the running
                // camera.
                configureCamera();
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setText("");
                // A second tap during a countdown cancels it and shoots right away.
                if (countingDown) {
                    stopCountdown();
                    takePicture();
                    return;
                }

                // Interrupts any earlier thread before starting a new countdown.
                stopCountdown();

                countingDown = true;
                countdownThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts from timerSeconds down to 0, one second per step, showing each
                        // value. For example, 5 shows 5, 4, 3, 2, 1, 0 and shoots after about five
                        // seconds, while 0 shows 0 and shoots at once.
                        for (int i = timerSeconds; i >= 0; i--) {
                            final int seconds = i;
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countdownText.setVisibility(View.VISIBLE);
                                    countdownText.setText(String.format(Locale.getDefault(), "%d", seconds));
                                }
                            });
                            if (i == 0) {
                                CameraActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        takePicture();
                                        countingDown = false;
                                        countdownText.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // An interruption from stopCountdown hides the counter and exits
                                // without shooting.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException iex) {
                                    CameraActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            countdownText.setVisibility(View.GONE);
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                        countingDown = false;
                    }
                });
                countdownThread.start();
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltip();
                stopCountdown();
                StateLogger.setState(CameraActivity.this, StateLogger.StateKeys.cameraTimerButton);
                final AlertDialog.Builder dialog = new AlertDialog.Builder(CameraActivity.this);
                dialog.setTitle(R.string.camera_timer_info);
                dialog.setItems(getResources().getStringArray(R.array.camera_timer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog items map to 0, 5, 10 and so on seconds by their position; 0
                        // clears the capture button label and switches the timer icon off.
                        timerSeconds = which * 5;
                        captureButton.setText(timerSeconds == 0 ? "" : String.valueOf(timerSeconds));
                        updateTimerButton(timerSeconds != 0);
                    }
                });
                dialog.show();
            }
        });

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridEnabled = !gridEnabled;
                updateGridButton(gridEnabled);
                // Invalidating makes the preview view redraw after the flag changes.
                preview.invalidate();
            }
        });

        // The wait dialog is built once here; the shutter callback shows it and a successful save
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.common_wait));
        progressDialog.setIndeterminate(true);
    }

    /**
     * Update the icon of timer button.
     *
     * @param show true for the 'on' icon, false for the 'off' icon.
     */
    private void updateTimerButton(boolean show) {
        int drawableId;
        if (show) {
            drawableId = R.drawable.ic_camera_timer_on;
        } else {
            drawableId = R.drawable.ic_camera_timer_off;
        }
        ImageUtils.setCompoundDrawables(timerButton, 0, drawableId, 0, 0);
    }

    private void updateGridButton(boolean show) {
        int drawableId;
        if (show) {
            drawableId = R.drawable.ic_camera_grid_on;
        } else {
            drawableId = R.drawable.ic_camera_grid_off;
        }
        ImageUtils.setCompoundDrawables(gridButton, 0, drawableId, 0, 0);
    }

    private void updateFlashButton(boolean show) {
        int drawableId;
        if (show) {
            drawableId = R.drawable.ic_camera_flash_on;
        } else {
            drawableId = R.drawable.ic_camera_flash_off;
        }
        ImageUtils.setCompoundDrawables(flashButton, 0, drawableId, 0, 0);
    }

    private void updateRotateButton() {
        ImageUtils.setCompoundDrawables(rotateButton, 0, R.drawable.ic_camera_rotate, 0, 0);
    }

    /**
     * Releases any open camera before reopening by cameraId. Resetting lockedMode makes detection
     * search the rotations again for the new camera.
     */
    private void restartCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
        openCamera(cameraId, 0);
        startPreview();
        lockedMode = -1;
    }

    /**
     * Marks the tips as seen before opening help, which stops onResume from opening it again.
     */
    private void openCameraHelp() {
        markCameraTipsSeen();

        Intent intent = new Intent(CameraActivity.this, CameraHelpActivity.class);
        startActivity(intent);
    }

    private void markCameraTipsSeen() {
        StateLogger.setState(this, StateLogger.StateKeys.cameraTipsButton);
    }

    /**
     * Does nothing unless the preview is ready; clearing readiness first blocks repeat taps until
     * onPictureTaken has saved the photo.
     */
    private void takePicture() {
        if (readyToCapture) {
            setReadyToCapture(false);
            // Snapshots device orientation at the shutter press; getJpegRotation later takes a
            // fresh snapshot through captureRotation.
            orientationListener.snapshotOrientation();

            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    frontFlashView.setVisibility(View.GONE);
                    progressDialog.show();
                }
            };

            // The full-screen overlay is shown only for camera 1 with flash mode "on", as its
            // flash. The shutter callback hides it again.
            if ("on".equals(flashMode) && cameraId == 1) {
                frontFlashView.setVisibility(View.VISIBLE);
            } else {
                frontFlashView.setVisibility(View.GONE);
            }

            // The activity itself is the JPEG callback, so onPictureTaken receives the data; if
            // the call throws, the error dialog appears without closing the activity.
            try {
                camera.takePicture(shutterCallback, null, null, this);
            } catch (Exception e) {
                showCameraError(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            configureCamera();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before initViews runs, so it can tell a fresh start from a restore.
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read each time the activity is created; a detector build failure below turns it off
        // again.
        faceDetectionAvailable = RemoteConfigValues.isCameraFaceDetection();

        timerHintShown = StateLogger.isStateSet(this, StateLogger.StateKeys.cameraTimerButton);

        // A fresh start uses the back camera with flash off; a restore reads the three values back
        // under the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            cameraId = backCameraId();
            flashMode = "off";
            previewState = new PreviewState();
        } else {
            cameraId = savedInstanceState.getInt("alksjf");
            flashMode = savedInstanceState.getString("kjksdf");
            previewState = savedInstanceState.getParcelable("iojiofd");
        }
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        setContentView(R.layout.acm);
        initViews();

        // Built after initViews but before the surface exists, so it is ready when configureCamera
        // installs the frame callback. If building throws, detection is disabled, and
        // configureCamera then never reaches the null detector.
        try {
            faceDetector = new FaceDetector.Builder(getApplicationContext())
                    .setMode(1)
                    .setClassificationType(1)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setTrackingEnabled(false)
                    .build();
        } catch (Exception e) {
            faceDetectionAvailable = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the wait dialog if it is still showing and releases the detector's resources.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (faceDetector != null) {
            faceDetector.release();
        }
    }

    @Override
    protected void onPause() {
        // Stops the countdown so it cannot shoot once the camera is released, then frees the
        // camera; setting isStarted to false suppresses showCameraError while paused.
        stopCountdown();
        orientationListener.disable();
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
        isStarted = false;
        super.onPause();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onPictureTaken(final byte[] data, Camera camera) {
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... dummy) {
                // The path is stored in the field because returnResult reads it after the task
                // finishes.
                photoPath = new File(ImageUtils.getPicturesDir(), "CAM_" + ImageUtils.getTimestamp(false) + ".jpg").getAbsolutePath();
                File file = new File(photoPath);

                int rotation = getJpegRotation();
                Bitmap bitmap = decodeRotated(rotation, data);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Recompresses the rotated bitmap at the maximum JPEG quality of 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    // A file under 1024 bytes counts as a failed write.
                    if (file.exists() && file.length() >= 1024) {
                        ImageUtils.closeQuietly(fos);
                        return true;
                    } else {
                        throw new IOException("File not created");
                    }
                } catch (Exception e) {
                    Diagnostics.logError(e);
                } finally {
                    ImageUtils.closeQuietly(fos);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success, returnResult finishes the activity with the file URI; on failure,
                // the error dialog closes it.
                if (result) {
                    returnResult();
                    setReadyToCapture(true);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    showCameraError(true);
                }
            }
        }).execute();
    }

    /**
     * True until openCameraHelp has marked the tips flag.
     */
    private boolean needsCameraTips() {
        return !StateLogger.isStateSet(this, StateLogger.StateKeys.cameraTipsButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        // If either permission is denied, the activity closes at once, before any camera work.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            finish();
            return;
        }

        // onPause disabled the listener, so the saved photo's rotation follows the device again.
        orientationListener.enable();

        // previewStarted is false until the first preview has run, so on first launch the camera
        // is left to surfaceCreated; after onPause has released it, this reopens it.
        if (camera == null && previewStarted) {
            restartCamera();
        }

        // Until the tutorial flag is marked, each resume opens the help screen. openCameraHelp marks
        // the flag.
        if (needsCameraTips()) {
            openCameraHelp();
        } else {
            showTooltip(helpButton, R.string.tut_camera_tips);
        }
    }

    /**
     * These keys must match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("alksjf", cameraId);
        outState.putString("kjksdf", flashMode);
        outState.putParcelable("iojiofd", previewState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for startPreview, which attaches the camera to it.
        surfaceHolder = holder;
        preview.setWillNotDraw(false);
        openCamera(cameraId, 0);
        startPreview();
    }

    /**
     * Retries recursively on failure, releasing any partial handle first. Tries 0 through 5 give
     * six attempts before the dialog is shown and the error is logged.
     */
    private void openCamera(int cameraId, int tries) {
        try {
            camera = Camera.open(cameraId);
            preview.setCamera(camera);
        } catch (Exception e) {
            if (tries < 5) {
                preview.setCamera(null);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                openCamera(cameraId, tries + 1);
            } else {
                new AlertDialog.Builder(CameraActivity.this)
                        .setMessage(R.string.error_camera_init)
                        .setPositiveButton(R.string.common_gotit, null).create().show();
                Diagnostics.logError(e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Combines the sensor mounting angle with the device rotation so the saved image is upright. A
     * back camera at 90 held at 90 gives (90+90)%360=180; a front camera at 270 held at 90 gives
     * (270-90+360)%360=180.
     */
    private int getJpegRotation() {
        int rotation = 0;
        int deviceRotation = orientationListener.captureRotation();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraInfo.orientation - deviceRotation + 360) % 360;
        } else { // back-facing camera
            rotation = (cameraInfo.orientation + deviceRotation) % 360;
        }
        return rotation;
    }

    /**
     * Decodes at full size into a mutable ARGB_8888 bitmap and rotates it with BitmapOperations; a
     * rotation other than 90, 180 or 270 leaves the bitmap as decoded.
     */
    private Bitmap decodeRotated(int rotation, byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            switch (rotation) {
                case 90:
                    bitmap = BitmapOperations.rotateCw90(bitmap);
                    break;
                case 180:
                    bitmap = BitmapOperations.rotate180(bitmap);
                    break;
                case 270:
                    bitmap = BitmapOperations.rotateCcw90(bitmap);
                    break;
            }
            return bitmap;
        } catch (Throwable ignored) {
            // Retry with a smaller pixel format
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Throwable also catches OutOfMemoryError, and RGB_565 uses two bytes per pixel
            // instead of four, halving the memory needed for this retry.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            try {
                switch (rotation) {
                    case 90:
                        bitmap = BitmapOperations.rotateCw90(bitmap);
                        break;
                    case 180:
                        bitmap = BitmapOperations.rotate180(bitmap);
                        break;
                    case 270:
                        bitmap = BitmapOperations.rotateCcw90(bitmap);
                        break;
                }
            } catch (Exception ignored2) {
            }
            // A failed rotation in the retry returns the unrotated bitmap rather than failing the
            // save.
            return bitmap;
        }
    }

    /**
     * Returns the saved photo's file URI with RESULT_OK, to the parent activity when embedded,
     * then closes the screen.
     */
    public void returnResult() {
        Intent picData = new Intent();
        picData.setData(Uri.fromFile(new File(photoPath)));
        if (getParent() == null) {
            setResult(RESULT_OK, picData);
        } else {
            getParent().setResult(RESULT_OK, picData);
        }
        ImageUtils.showToast(this, R.string.common_wait);
        finish();
    }
}
