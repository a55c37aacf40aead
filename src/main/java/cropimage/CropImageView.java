/*
 * Shows a photo with crop frames over it and turns one-finger drags into frame edits. On touch
 * down the first frame whose getHit reports edges or MOVE becomes the dragged frame, the host is
 * told it is current and editing is switched on. Each move then passes the pointer's shift since
 * the previous event to that frame's handleMotion. A second finger, a lift or a cancel ends the
 * drag and switches editing off.
 */
package cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo with crop frames over it. One finger drags a frame's edges or the whole frame; a
 * second finger is reported to the TwoFingersDetector. The host is the activity, a CropHost.
 *
 * @param <T> the host activity's type
 */
public class CropImageView<T> extends ZoomImageView {

    public interface TwoFingersDetector {
        void onTwoFingersDetected();
    }

    /**
     * Drawn in list order; on touch down the first frame hit wins, so where frames overlap the
     * earlier one is taken.
     */
    public final List<CropOverlay> overlays = new ArrayList<>();
    private TwoFingersDetector twoFingersDetector;
    private CropOverlay motionOverlay;
    /**
     * The GROW_* edge bits or MOVE returned by getHit, kept for the whole drag.
     */
    private int motionEdge;
    /**
     * The previous event's position; updating it after each move keeps handleMotion receiving only
     * the step since the last event, not the total drag.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTwoFingersDetector(TwoFingersDetector detector) {
        this.twoFingersDetector = detector;
    }

    public void addOverlay(CropOverlay overlay) {
        overlays.add(overlay);
        CropHost host = host();
        if (host != null) {
            host.setCropOverlay(overlay);
        }
        invalidate();
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        // The frames follow the image.
        for (CropOverlay overlay : overlays) {
            // Each frame remaps its image-pixel rectangle through the new matrix, so frames stay
            // on the photo during zoom and pan.
            overlay.setMatrix(getImageMatrix());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropOverlay overlay : overlays) {
            overlay.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CropHost host = host();
        // Returning false while saving or without a host leaves the gesture unclaimed.
        if (host == null || host.isSaving()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                for (CropOverlay overlay : overlays) {
                    int edge = overlay.getHit(event.getX(), event.getY());
                    if (edge != CropOverlay.GROW_NONE) {
                        motionEdge = edge;
                        motionOverlay = overlay;
                        lastX = event.getX();
                        lastY = event.getY();
                        host.setCropOverlay(overlay);
                        host.setCropEnabled(true);
                        // This break leaves only the loop; the one below ends the case.
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch is not how frames are resized here.
                if (event.getPointerCount() == 2 && twoFingersDetector != null) {
                    twoFingersDetector.onTwoFingersDetected();
                }
                stopMotion(host);
                break;
            case MotionEvent.ACTION_MOVE:
                // The host may switch editing off mid-drag, which freezes the frame; moves with
                // more than one pointer are ignored.
                if (motionOverlay != null && host.isCropEnabled() && event.getPointerCount() == 1) {
                    motionOverlay.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopMotion(host);
                break;
        }
        return true;
    }

    private void stopMotion(CropHost host) {
        // Only an active drag turns editing off, so a tap that hit no frame leaves the host's flag
        // as it was.
        if (motionOverlay != null) {
            motionOverlay = null;
            host.setCropEnabled(false);
            invalidate();
        }
    }

    private CropHost host() {
        return getContext() instanceof CropHost ? (CropHost) getContext() : null;
    }
}
