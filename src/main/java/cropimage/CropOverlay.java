package cropimage;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame drawn over a CropImageView. The crop rectangle is kept in image pixels; the
 * matrix maps it into the view. A focused frame dims the image outside it and shows its handles.
 */
public class CropOverlay {

    /** The default handle size: 24 dp in px. */
    public static final float HANDLE_SIZE = 24 * Resources.getSystem().getDisplayMetrics().density;

    static final int GROW_NONE = 0;
    static final int GROW_LEFT_EDGE = 1 << 1;
    static final int GROW_RIGHT_EDGE = 1 << 2;
    static final int GROW_TOP_EDGE = 1 << 3;
    static final int GROW_BOTTOM_EDGE = 1 << 4;
    static final int MOVE = 1 << 5;

    // The smallest frame width, in image pixels.
    private static final float MIN_WIDTH = 25f;

    private final View view;
    private final float handleSize;
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private Rect drawRect = new Rect();
    private boolean oval;
    private boolean keepAspect;
    private float aspect = 1f;
    private boolean focused;

    private final Paint dimPaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlay(View cropView, float handleSize) {
        this.view = cropView;
        this.handleSize = handleSize;
        dimPaint.setColor(0x88000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(Math.max(2f, handleSize / 10f));
        outlinePaint.setColor(Color.WHITE);
        handlePaint.setColor(0xFFFF8A00);
    }

    /**
     * @param m          maps image pixels into the view
     * @param imageRect  the image bounds in pixels; the frame stays inside them
     * @param cropRect   the frame in image pixels
     * @param oval       draw the frame as an oval (its aspect is then kept too)
     * @param keepAspect keep the frame's width:height while resizing
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean oval, boolean keepAspect) {
        this.matrix.set(m);
        this.imageRect.set(imageRect);
        this.cropRect.set(cropRect);
        this.oval = oval;
        this.keepAspect = keepAspect || oval;
        this.aspect = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
        drawRect = computeLayout();
    }

    /**
     * The frame in image pixels, as a new Rect the caller may change.
     */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Recomputes where the frame is drawn and redraws the view.
     */
    public void invalidate() {
        drawRect = computeLayout();
        view.invalidate();
    }

    // The image matrix changed (zoom, pan, layout).
    void setMatrix(Matrix m) {
        matrix.set(m);
        drawRect = computeLayout();
    }

    void draw(Canvas canvas) {
        RectF frame = new RectF(drawRect);
        if (!focused) {
            canvas.drawRect(frame, outlinePaint);
            return;
        }
        Path path = new Path();
        if (oval) {
            path.addOval(frame, Path.Direction.CW);
        } else {
            path.addRect(frame, Path.Direction.CW);
        }
        // Everything outside the frame is dimmed.
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, view.getWidth(), view.getHeight(), Path.Direction.CW);
        outside.addPath(path);
        canvas.drawPath(outside, dimPaint);
        canvas.drawPath(path, outlinePaint);
        if (oval) {
            canvas.drawRect(frame, outlinePaint);
        }
        float r = handleSize / 4f;
        float cx = frame.centerX();
        float cy = frame.centerY();
        canvas.drawCircle(frame.left, cy, r, handlePaint);
        canvas.drawCircle(frame.right, cy, r, handlePaint);
        canvas.drawCircle(cx, frame.top, r, handlePaint);
        canvas.drawCircle(cx, frame.bottom, r, handlePaint);
    }

    /**
     * Which edges (or MOVE) a touch at view x, y takes hold of.
     */
    int getHit(float x, float y) {
        Rect r = computeLayout();
        float near = handleSize;
        boolean vertical = y >= r.top - near && y < r.bottom + near;
        boolean horizontal = x >= r.left - near && x < r.right + near;
        int hit = GROW_NONE;
        if (Math.abs(r.left - x) < near && vertical) hit |= GROW_LEFT_EDGE;
        if (Math.abs(r.right - x) < near && vertical) hit |= GROW_RIGHT_EDGE;
        if (Math.abs(r.top - y) < near && horizontal) hit |= GROW_TOP_EDGE;
        if (Math.abs(r.bottom - y) < near && horizontal) hit |= GROW_BOTTOM_EDGE;
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) hit = MOVE;
        return hit;
    }

    /**
     * Moves or resizes the frame by a drag of dx, dy view pixels on the given edges.
     */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) {
            return;
        }
        float xScale = cropRect.width() / r.width();
        float yScale = cropRect.height() / r.height();
        if (edge == MOVE) {
            moveBy(dx * xScale, dy * yScale);
            return;
        }
        if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) dx = 0;
        if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) dy = 0;
        growBy(((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1) * dx * xScale,
                ((edge & GROW_TOP_EDGE) != 0 ? -1 : 1) * dy * yScale);
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Pushed back inside the image.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        invalidate();
    }

    // Grows (or shrinks) the frame by dx on both sides and dy on top and bottom.
    private void growBy(float dx, float dy) {
        if (keepAspect) {
            if (dx != 0) {
                dy = dx / aspect;
            } else if (dy != 0) {
                dx = dy * aspect;
            }
        }
        RectF r = new RectF(cropRect);
        if (dx > 0 && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2f;
            if (keepAspect) dy = dx / aspect;
        }
        if (dy > 0 && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2f;
            if (keepAspect) dx = dy * aspect;
        }
        r.inset(-dx, -dy);
        if (r.width() < MIN_WIDTH) {
            r.inset(-(MIN_WIDTH - r.width()) / 2f, 0);
        }
        float minHeight = keepAspect ? MIN_WIDTH / aspect : MIN_WIDTH;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2f);
        }
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0);
        } else if (r.right > imageRect.right) {
            r.offset(imageRect.right - r.right, 0);
        }
        if (r.top < imageRect.top) {
            r.offset(0, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0, imageRect.bottom - r.bottom);
        }
        cropRect.set(r);
        invalidate();
    }

    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
