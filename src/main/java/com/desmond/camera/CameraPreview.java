package com.desmond.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The camera preview surface. It draws a rule-of-thirds grid over the preview while
 * CameraActivity.gridEnabled is set, and a tap focuses the camera once focusing is ready.
 */
public class CameraPreview extends SurfaceView {

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Camera camera;
    private boolean focusReady;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.argb(120, 255, 255, 255));
        gridPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setIsFocusReady(boolean ready) {
        this.focusReady = ready;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!CameraActivity.gridEnabled) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, gridPaint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && focusReady && camera != null) {
            try {
                camera.cancelAutoFocus();
                camera.autoFocus(null);
            } catch (RuntimeException ignored) {
                // A camera that cannot focus now keeps its focus.
            }
        }
        return true;
    }
}
