// Stand-in for Mobile Vision's FaceDetector: the face is the box around the pixels whose colour
// differs from the average border colour; landmarks are placed in proportion inside that box.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector extends Detector<Face> {
    public static final int FAST_MODE = 0;
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    // A pixel is foreground when |dR| + |dG| + |dB| from the border colour is above this.
    private static final int THRESHOLD = 60;

    private final boolean landmarks;
    private final float minFaceSize;

    private FaceDetector(boolean landmarks, float minFaceSize) {
        this.landmarks = landmarks;
        this.minFaceSize = minFaceSize;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        int w = frame.getMetadata().getWidth();
        int h = frame.getMetadata().getHeight();
        int[] px = pixels(frame, w, h);
        // Every step-th pixel is looked at, so a large image costs no more than about 400 x 400.
        int step = Math.max(1, Math.max(w, h) / 400);

        // Average colour of the top and bottom rows and the left and right columns.
        long[] sum = new long[4];
        for (int x = 0; x < w; x += step) {
            add(sum, px[x]);
            add(sum, px[(h - 1) * w + x]);
        }
        for (int y = 0; y < h; y += step) {
            add(sum, px[y * w]);
            add(sum, px[y * w + w - 1]);
        }
        int border = Color.rgb((int) (sum[0] / sum[3]), (int) (sum[1] / sum[3]), (int) (sum[2] / sum[3]));

        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                if (distance(px[y * w + x], border) > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    count++;
                }
            }
        }
        // A region needs 1% of the image and the minimum face width; stray pixels make no face.
        float boxW = Math.min(w, right + step) - left;
        float boxH = Math.min(h, bottom + step) - top;
        if (count == 0 || (long) count * step * step < (long) w * h / 100
                || boxW < minFaceSize * w) {
            return faces;
        }

        // Turns the box clockwise with the image, a quarter turn at a time, to upright coordinates.
        float x0 = left, y0 = top;
        for (int i = 0; i < frame.getMetadata().getRotation() % 4; i++) {
            float turnedX = h - y0 - boxH;
            y0 = x0;
            x0 = turnedX;
            float turnedW = boxH;
            boxH = boxW;
            boxW = turnedW;
            int turnedImageW = h;
            h = w;
            w = turnedImageW;
        }

        List<Landmark> points = new ArrayList<>();
        if (landmarks) {
            points.add(new Landmark(new PointF(x0 + boxW * 0.3f, y0 + boxH * 0.4f), Landmark.RIGHT_EYE));
            points.add(new Landmark(new PointF(x0 + boxW * 0.7f, y0 + boxH * 0.4f), Landmark.LEFT_EYE));
            points.add(new Landmark(new PointF(x0 + boxW * 0.5f, y0 + boxH * 0.62f), Landmark.NOSE_BASE));
            points.add(new Landmark(new PointF(x0 + boxW * 0.5f, y0 + boxH * 0.8f), Landmark.BOTTOM_MOUTH));
        }
        faces.put(0, new Face(new PointF(x0, y0), boxW, boxH, points));
        return faces;
    }

    // ARGB pixels of the frame; camera data is read as grey from its luminance bytes.
    private static int[] pixels(Frame frame, int w, int h) {
        int[] px = new int[w * h];
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            bitmap.getPixels(px, 0, w, 0, 0, w, h);
            return px;
        }
        ByteBuffer data = frame.getGrayscaleImageData();
        for (int i = 0; i < px.length; i++) {
            int v = data.get(i) & 0xFF;
            px[i] = Color.rgb(v, v, v);
        }
        return px;
    }

    private static void add(long[] sum, int c) {
        sum[0] += Color.red(c);
        sum[1] += Color.green(c);
        sum[2] += Color.blue(c);
        sum[3]++;
    }

    private static int distance(int c, int d) {
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d))
                + Math.abs(Color.blue(c) - Color.blue(d));
    }

    public static class Builder {
        private boolean landmarks;
        private float minFaceSize = 0.1f;

        public Builder(Context context) {
        }

        // Mode, classification and tracking change nothing here.
        public Builder setMode(int mode) {
            return this;
        }

        public Builder setClassificationType(int type) {
            return this;
        }

        public Builder setTrackingEnabled(boolean enabled) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            landmarks = type == ALL_LANDMARKS;
            return this;
        }

        public Builder setMinFaceSize(float proportion) {
            minFaceSize = proportion;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarks, minFaceSize);
        }
    }
}
