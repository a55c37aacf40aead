/*
 * A horizontal ruler that the user drags sideways to pick an angle between minus and plus
 * maxDegrees, with a fixed marker at the centre showing the value. A press records the starting
 * angle and finger position. Each move turns the horizontal distance from that press into a
 * clamped angle and stores it with setDegrees, which schedules a redraw. onDraw then lays ticks
 * outward from the shifted zero tick, and an optional DragListener hears the start, every new
 * angle and the end of each drag. Both tick spacing and scroll offset divide by maxDegrees, so
 * setMaxDegrees needs a nonzero value before the view is drawn or dragged.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import io.calrivel.global.App;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.R;

public class DegreeRulerView extends View implements View.OnTouchListener {

    float tickHalfLength;
    /**
     * Distance between neighbouring ticks, recomputed at the start of every onDraw; it also sets
     * how far below the top labels and short ticks begin.
     */
    float pxPerDegree;
    float tickLength;
    public DragListener dragListener;
    Context context;
    Path majorTicks, minorTicks;
    Path indicator;
    Rect textBounds;
    Paint minorTickPaint, majorTickPaint;
    Paint indicatorPaint;
    Paint fillPaint;
    Paint textPaint;
    boolean initialized = false;
    private float maxDegrees;
    private float degrees;
    /**
     * Snapshot taken on ACTION_DOWN; every move is measured against it, not against the previous
     * move, so many small events do not accumulate drift.
     */
    private float startDegrees;
    private float startX;

    public DegreeRulerView(Context context) {
        super(context);
        // The paths, paints and text rectangle must exist before init(), which configures them;
        // each constructor repeats this sequence.
        this.minorTicks = new Path();
        this.majorTicks = new Path();
        this.indicator = new Path();
        this.minorTickPaint = new Paint();
        this.majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textBounds = new Rect();
        this.context = context;
        init();

    }

    public DegreeRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.minorTicks = new Path();
        this.majorTicks = new Path();
        this.indicator = new Path();
        this.minorTickPaint = new Paint();
        this.majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textBounds = new Rect();
        this.context = context;
        init();
    }

    public DegreeRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.minorTicks = new Path();
        this.majorTicks = new Path();
        this.indicator = new Path();
        this.minorTickPaint = new Paint();
        this.majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textBounds = new Rect();
        this.context = context;
        init();
    }

    private float getPxPerDegree() {
        return (float) this
                .getMeasuredWidth() / this.getMaxDegrees();
    }

    /**
     * Shifts the zero tick so the current angle sits under the centre marker. Example: width 600,
     * maxDegrees 45, degrees 9 gives 300 - 300 * 9 / 45 = 240, i.e. 60 px or 4.5 ticks left, which
     * at two degrees per tick is 9 degrees.
     */
    private float getZeroTickX() {
        return this.getMeasuredWidth() / 2 - (float) (this
                .getMeasuredWidth() / 2) * this.getDegrees() / this
                .getMaxDegrees();
    }

    private void init() {
        if (!this.initialized) {

            this.majorTickPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.lightest_text));
            this.majorTickPaint.setStrokeWidth(ImageUtils.dpToPx(1));
            this.majorTickPaint.setStyle(Paint.Style.STROKE);
            this.minorTickPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.WhiteSmokeDark));
            this.minorTickPaint.setStrokeWidth(ImageUtils.dpToPx(1));
            this.minorTickPaint.setStyle(Paint.Style.STROKE);
            this.fillPaint.setColor(Color.GRAY);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.indicatorPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.accent));
            this.indicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.indicatorPaint.setStrokeWidth(2f);
            this.textPaint.setColor(Color.GRAY);
            this.textPaint.setSubpixelText(true);
            this.textPaint.setStrokeWidth(1f);
            this.textPaint.setTextSize(App.getInstance().getResources().getDimensionPixelSize(R.dimen.crop_text_size_sm));
            this.tickLength = ImageUtils.dpToPx(10);
            this.tickHalfLength = this.tickLength / 2f;
            // Without this registration onTouch is never called and the ruler cannot be dragged.
            this.setOnTouchListener(this);
            this.initialized = true;
        }
    }

    private void updateDegreesFromTouch(float currentTouchLocationX) {
        // Dragging across the full width changes the angle by half the maximum.
        float sensitivity = 0.5f;
        // Moving the finger left gives a positive fraction and raises the angle. Example: width
        // 600, press at x 400, finger at 100 gives 300 * 0.5 / 600 = 0.25; with startDegrees 0 and
        // maxDegrees 45 the angle becomes 11.25.
        float percentageDifferenceOfWidth = (this.startX - currentTouchLocationX) * sensitivity / this.getWidth();
        float unboundedDegrees = this.startDegrees + this.getMaxDegrees() * percentageDifferenceOfWidth;
        // Clamping to maxDegrees keeps the zero tick inside the view: at degrees equal to
        // maxDegrees it lands exactly on the left edge.
        if (unboundedDegrees >= this.maxDegrees) {
            unboundedDegrees = this.maxDegrees;
        }
        if (unboundedDegrees <= -maxDegrees) {
            unboundedDegrees = -maxDegrees;
        }
        this.setDegrees(unboundedDegrees);
    }

    public float getDegrees() {
        return this.degrees;
    }

    public float getMaxDegrees() {
        return this.maxDegrees;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.pxPerDegree = this.getPxPerDegree();
        float leftDrawBasePointX = this.getZeroTickX();
        float rightDrawBasePointX = leftDrawBasePointX;
        float centerX = canvas.getWidth() / 2;
        this.minorTicks.reset();
        this.majorTicks.reset();
        this.indicator.reset();
        String degree;
        this.textPaint.getTextBounds("0", 0, "0".length(), this.textBounds);
        // Each tick step stands for two degrees; every fifth tick is labelled.
        int tickIndex = 0;
        // Walks left from the zero tick until leaving the view; the step count gives the label
        // value, which carries no sign on this side either.
        while (leftDrawBasePointX >= 0) {
            // Every fifth step gets a label and a long tick while within half of maxDegrees (plus
            // two here); beyond that all ticks are short. With maxDegrees 45 the last label is
            // index 20, shown as 40°.
            if (tickIndex % 5 == 0 && (tickIndex <= ((this.maxDegrees / 2) + 2))) {
                degree = String.valueOf(tickIndex * 2) + "\u00b0";
                this.textPaint.getTextBounds(degree, 0, degree.length(), this.textBounds);
                canvas.drawText(degree, leftDrawBasePointX - (this.textBounds.width() / 2), this.pxPerDegree
                        + this.textBounds.height(), this.textPaint);
                // The long tick starts a quarter spacing below the label's baseline and runs to
                // the bottom edge.
                this.majorTicks.moveTo(leftDrawBasePointX, this.pxPerDegree * 1.25f + this.textBounds.height());
                this.majorTicks.lineTo(leftDrawBasePointX, canvas.getHeight());
            } else {
                // Short ticks stop tickLength above the bottom, the height the marker's triangle
                // occupies.
                this.minorTicks.moveTo(leftDrawBasePointX, this.pxPerDegree);
                this.minorTicks.lineTo(leftDrawBasePointX, canvas.getHeight() - this.tickLength);
            }
            leftDrawBasePointX -= this.pxPerDegree;
            tickIndex++;
        }
        tickIndex = 0;
        // Mirror walk to the right, with the label bound exactly half of maxDegrees.
        while (rightDrawBasePointX <= canvas.getWidth()) {
            if (tickIndex % 5 == 0 && (tickIndex <= (this.maxDegrees / 2))) {
                degree = String.valueOf(tickIndex * 2) + "\u00b0";
                this.textPaint.getTextBounds(degree, 0, degree.length(), this.textBounds);
                canvas.drawText(degree, rightDrawBasePointX - (this.textBounds.width() / 2),
                        this.pxPerDegree + this.textBounds.height(), this.textPaint);
                this.majorTicks.moveTo(rightDrawBasePointX, (this.pxPerDegree * 1.25f) + this.textBounds.height());
                this.majorTicks.lineTo(rightDrawBasePointX, canvas.getHeight());
            } else {
                this.minorTicks.moveTo(rightDrawBasePointX, this.pxPerDegree);
                this.minorTicks.lineTo(rightDrawBasePointX, canvas.getHeight() - this.tickLength);
            }
            rightDrawBasePointX += this.pxPerDegree;
            tickIndex++;
        }
        // Labels were drawn during the walks; short ticks are stroked before long ones, so long
        // ticks paint on top.
        canvas.drawPath(this.minorTicks, this.minorTickPaint);
        canvas.drawPath(this.majorTicks, this.majorTickPaint);
        // Marker: a vertical line from tickLength below the top to tickLength above the bottom,
        // ending in a triangle whose base spans tickLength / 1.5 either side of centre.
        this.indicator.moveTo(centerX, this.tickLength);
        this.indicator.lineTo(centerX, canvas.getHeight() - this.tickLength);
        this.indicator.lineTo(centerX - this.tickLength / 1.5f, canvas.getHeight());
        this.indicator.lineTo(centerX + this.tickLength / 1.5f, canvas.getHeight());
        this.indicator.lineTo(centerX, canvas.getHeight() - this.tickLength);
        canvas.drawPath(this.indicator, this.indicatorPaint);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.startDegrees = this.getDegrees();
                this.startX = event.getX();
                if (this.dragListener != null) {
                    this.dragListener.onDragStart();
                }
                break;
            }
            // A cancelled drag ends like a lifted finger.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (this.dragListener != null) {
                    this.dragListener.onDragEnd();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                this.updateDegreesFromTouch(event.getX());
                if (this.dragListener != null) {
                    this.dragListener.onDrag(this.getDegrees());
                }
                break;
            }
        }
        // Consuming every event keeps move and up events arriving after the press.
        return true;
    }

    /**
     * No clamping here, so a value set from outside may lie beyond ±maxDegrees.
     */
    public void setDegrees(float degrees) {
        this.degrees = degrees;
        this.invalidate();
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Does not invalidate; the new spacing shows on the next redraw.
     */
    public void setMaxDegrees(float degrees) {
        this.maxDegrees = degrees;
    }

    /**
     * Callbacks come as onDragStart on press, onDrag with the new angle on each move, and
     * onDragEnd on lift or cancel.
     */
    public interface DragListener {
        void onDrag(float degrees);

        void onDragEnd();

        void onDragStart();
    }
}
