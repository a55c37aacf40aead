/*
 * Wraps a content view and, while one finger touches it, draws a round lens at the top showing the
 * area under the finger at 1.5 times size, plus a marker and an optional magnet icon.
 * onInterceptTouchEvent records the finger position and lens visibility without taking events from
 * children, and dispatchDraw paints the overlays after the children. The first child added is the
 * source drawn into the lens, and the setters change the marker style, offset, hiding and a
 * stroked path.
 */
package np.com.njs.autophotos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import np.com.njs.autophotos.res.R;

public class MagnifierView extends LinearLayout {
    public static final int RADIUS = (int) (ImageUtils.dpToPx(70));
    public static final int DIAMETER = RADIUS * 2;

    private Paint ringPaint, overlayPaint, fillPaint, blurPaint;

    private Path lensPath;
    private Bitmap lensBitmap, magnetBitmap;
    private Paint bitmapPaint;

    private Canvas lensCanvas;
    private float touchX, touchY;

    private View sourceView;
    private Path crosshairPath = new Path();
    private float offset = 0;
    private boolean forceHidden = false;
    private boolean multiTouch = false;
    private boolean showLens = false;
    // bit flags: 1 = fill, 2 = ring, 4 = cross, 0 = none
    private int crossHairMode = 1;
    private int viewWidth = 0;
    private float crossHairRadius = ImageUtils.dpToPx(5);

    final float lensScale = 1.5f;
    /**
     * Centre of the lens in view coordinates; y stays RADIUS so the lens sits against the top
     * edge, and updateLensX moves x between the corners.
     */
    PointF lensCenter = new PointF(RADIUS, RADIUS);
    Matrix lensMatrix = new Matrix();
    boolean magnetEnabled = false;

    public MagnifierView(Context context) {
        super(context);
        initLens();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLens();
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLens();

    }

    /**
     * Moves the lens away from the finger only when the touch is in the top DIAMETER band, where
     * the lens sits. With width 1080 and DIAMETER 400, a touch at (100, 300) puts the centre at
     * 880, a touch at (900, 300) puts it at RADIUS, and a touch in the middle or below y 400
     * leaves it where it was.
     */
    private void updateLensX() {
        if (touchY <= DIAMETER)
            if (touchX < DIAMETER)
                lensCenter.x = viewWidth - RADIUS;
            else if (touchX + DIAMETER > viewWidth)
                lensCenter.x = RADIUS;
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blurPaint.setStyle(Paint.Style.STROKE);
        blurPaint.setStrokeWidth(ImageUtils.dpToPx(15));
        blurPaint.setColor(Color.argb(80, 200, 200, 200));
        blurPaint.setStrokeCap(Paint.Cap.ROUND);
        blurPaint.setStrokeJoin(Paint.Join.ROUND);
        blurPaint.setMaskFilter(new BlurMaskFilter(ImageUtils.dpToPx(5), BlurMaskFilter.Blur.NORMAL));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(ImageUtils.dpToPx(1.5f));
        ringPaint.setShadowLayer(1.0f, 0.0f, 0.0f, 0xFF444444);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(90, 255, 255, 255));

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.argb(128, 255, 255, 255));
    }

    private void initLens() {
        lensBitmap = Bitmap.createBitmap(DIAMETER, DIAMETER, Bitmap.Config.ARGB_8888);
        magnetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tiny_magnet);
        lensCanvas = new Canvas(lensBitmap);

        Path path = new Path();
        path.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CCW);
        // Clipping once in bitmap coordinates keeps everything later drawn into the lens inside
        // the circle, whatever matrix is set.
        lensCanvas.clipPath(path);

        initPaints();

        // Deferred with post so getWidth has a laid-out value; a zero width falls back to
        // DIAMETER. The pivot defaults to the view centre, so with no touch yet the marker starts
        // there.
        post(new Runnable() {
            @Override
            public void run() {
                viewWidth = getWidth();

                if (viewWidth == 0)
                    viewWidth = DIAMETER;

                resetLensPosition();
                setDefaultPosition(getPivotX(), getPivotY());
            }
        });
    }

    private void resetLensPosition() {
        lensCenter.x = viewWidth - RADIUS;
        lensCenter.y = RADIUS;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only the first child becomes the source drawn into the lens.
        if (sourceView == null) {
            sourceView = child;
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A child that throws while drawing is logged, so the overlays are still drawn.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            Diagnostics.logError(e);
        }

        if (forceHidden || multiTouch)
            return;

        if (offset == 0) {
            if (showLens && sourceView != null) {
                lensMatrix.reset();
                // Translating and then scaling about (RADIUS, RADIUS) maps the finger to the lens
                // centre. With RADIUS 200 and a touch at (300, 500), the translate moves the touch
                // to (200, 200) and the scale keeps it there, so about 133 px around the finger
                // fill the lens.
                lensMatrix.postTranslate(-touchX + RADIUS, -touchY + RADIUS);
                lensMatrix.postScale(lensScale, lensScale, RADIUS, RADIUS);
                lensCanvas.setMatrix(lensMatrix);

                // Gray shows where the source does not cover the lens; afterwards the whole view
                // is tinted so the lens stands out.
                lensCanvas.drawColor(Color.GRAY);
                sourceView.draw(lensCanvas);
                canvas.drawColor(0x66264452);

                if (lensPath != null) {
                    canvas.drawPath(lensPath, blurPaint);
                    // The path is stroked into the lens through the same matrix, so it lines up
                    // with the magnified content.
                    lensCanvas.drawPath(lensPath, blurPaint);
                }

                canvas.drawBitmap(lensBitmap, lensCenter.x - RADIUS, 0, bitmapPaint);
                canvas.drawCircle(lensCenter.x, lensCenter.y, RADIUS, ringPaint);
            }
        }

        float x, y;
        float r;

        // With an offset, the marker sits that far above the finger, with a small circle at the
        // finger. With the lens shown, it sits at the lens centre, enlarged 1.5 times like the
        // lens. Otherwise it sits at the finger.
        if (offset > 0) {
            r = crossHairRadius;
            x = touchX;
            y = touchY - offset;

            canvas.drawCircle(touchX, touchY, 20, overlayPaint);
            canvas.drawCircle(touchX, touchY, 20, ringPaint);
        } else if (showLens) {
            r = crossHairRadius * 1.5f;
            x = lensCenter.x;
            y = lensCenter.y;
        } else {
            r = crossHairRadius;
            x = touchX;
            y = touchY;
        }

        if (magnetEnabled) {
            canvas.drawBitmap(magnetBitmap, x - (magnetBitmap.getWidth() / 2), y - (magnetBitmap.getHeight() / 2), null);
        }

        if (crossHairMode == 0)
            return;

        // crossHairMode is a bit set, so e.g. 3 draws both the fill and the ring.
        if ((crossHairMode & 1) == 1)
            canvas.drawCircle(x, y, r, fillPaint);

        if ((crossHairMode & 2) == 2)
            canvas.drawCircle(x, y, r, ringPaint);

        // Four ticks running from 4 to 10 px out leave the centre point open.
        if ((crossHairMode & 4) == 4) {
            crosshairPath.reset();
            crosshairPath.moveTo(x - 10, y);
            crosshairPath.lineTo(x - 4, y);
            crosshairPath.moveTo(x + 4, y);
            crosshairPath.lineTo(x + 10, y);
            crosshairPath.moveTo(x, y - 10);
            crosshairPath.lineTo(x, y - 4);
            crosshairPath.moveTo(x, y + 4);
            crosshairPath.lineTo(x, y + 10);
            canvas.drawPath(crosshairPath, ringPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event updates the position; an event with extra pointers hides all overlays until
        // the next event with one pointer.
        multiTouch = ev.getPointerCount() > 1;
        touchX = ev.getX();
        touchY = ev.getY();
        updateLensX();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showLens = true;
                break;
            case MotionEvent.ACTION_MOVE:
                showLens = true;
                break;
            case MotionEvent.ACTION_UP:
                showLens = false;
        }

        invalidate();

        // Defers to LinearLayout, so children keep receiving the gesture.
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when no child handled the event; the lens is hidden, and returning true keeps
        // the rest of the gesture here.
        boolean old = showLens;
        showLens = false;

        if (old)
            invalidate();

        return true;
    }

    public void setCrossHairMode(int mode) {
        if (crossHairMode == mode)
            return;

        crossHairMode = mode;
        invalidate();
    }

    public void setCrossHairRadius(float radius) {
        // Values under 1 become 1, e.g. 0.3 gives 1.
        crossHairRadius = radius < 1 ? 1 : radius;
        invalidate();
    }


    public void setForceHideEveryThing(boolean state) {
        if (state == forceHidden)
            return;

        forceHidden = state;
        invalidate();
    }

    public void setOffset(float offset) {
        if (offset == this.offset)
            return;

        this.offset = offset;
        invalidate();
    }

    /**
     * Does not redraw; the change shows at the next invalidate.
     */
    public void setShowLens(boolean state) {
        showLens = state;
    }

    /**
     * Fills only coordinates still at 0, so a recorded touch is kept; a touch exactly at 0 counts
     * as unset.
     */
    public void setDefaultPosition(float x, float y) {
        if (touchX == 0)
            touchX = x;

        if (touchY == 0)
            touchY = y;
    }

    public void setPath(Path path) {
        lensPath = path;
        invalidate();
    }

    /**
     * Like setShowLens, this takes effect at the next redraw.
     */
    public void setMagnetMode(boolean state) {
        this.magnetEnabled = state;
    }
}
