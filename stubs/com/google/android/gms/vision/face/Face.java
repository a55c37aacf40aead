// Stand-in for Mobile Vision's Face: a face box with landmarks; it is never turned and nothing is classified.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {
    public static final float UNCOMPUTED_PROBABILITY = -1.0f;

    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    public Face(PointF position, float width, float height, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = landmarks;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEulerY() {
        return 0.0f;
    }

    public float getEulerZ() {
        return 0.0f;
    }

    /**
     * Mobile Vision gives this value only when classification is off or fails; this stub gives it
     * for every face.
     */
    public float getIsSmilingProbability() {
        return UNCOMPUTED_PROBABILITY;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
