// Stand-in for Mobile Vision's Landmark: a typed point on a face.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Only four of the library's twelve landmark types are defined.
 */
public final class Landmark {
    public static final int BOTTOM_MOUTH = 0;
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
