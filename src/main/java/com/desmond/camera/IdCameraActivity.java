package com.desmond.camera;

/**
 * The camera of the ID photo flow. It returns the photo's file Uri as its result.
 */
public class IdCameraActivity extends CameraActivity {
}
