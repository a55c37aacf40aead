package io.calrivel.global.a;

/**
 * Modes of the photo flow's capture and crop steps, as stored in SizeSelection.captureMode and
 * cropMode (0 = none chosen).
 */
public class CaptureSettings {

    // capture from the camera with the face guide
    public static final int MODE_GUIDED = 1;
    // crop around the detected face
    public static final int MODE_FACE = 2;

    // [0] capture mode, [1] crop mode
    public static int[] modes = new int[]{MODE_GUIDED, MODE_FACE};
}
