/*
 * A progress bar that draws numbered step circles over the bar and animates the bar between steps.
 * setStepProgress stores the step and count, sets the maximum to 20 units per step and starts a
 * thread that posts one unit every 50 ms towards the new step. onDraw marks finished steps with a
 * check, highlights the current step only when no animation runs, and shows later steps as
 * pending. The step and count are static, so all instances share them until reset() restores step
 * 0 of 5.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.R;
import io.calrivel.global.utils.Diagnostics;

public class StepProgressBar extends ProgressBar {
    private static final float stepRadius = ImageUtils.dpToPx(6);
    private static int currentStep;
    private static int stepCount = 5;
    private int colorPending;
    private int colorDone;
    private int colorTextCurrent;
    private int colorCurrent;
    private int colorTextDone;
    private int colorTextPending;
    /**
     * Starts true, so the current step is not highlighted until a first animation has finished.
     */
    private boolean animating = true;
    /**
     * Cached from the canvas on the first draw and never recomputed; -1 means not yet drawn.
     */
    private float usableWidth = -1;
    private float viewHeight = -1;
    private Paint circlePaint = new Paint();
    private Paint textPaint = new Paint();

    public StepProgressBar(Context context) {
        super(context);
        this.circlePaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.STROKE);
        this.textPaint.setTextSize(ImageUtils.dpToPx(9));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.initColors(context);
    }

    public StepProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.circlePaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.STROKE);
        this.textPaint.setTextSize(ImageUtils.dpToPx(9));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.initColors(context);
    }

    public StepProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.circlePaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.STROKE);
        this.textPaint.setTextSize(ImageUtils.dpToPx(9));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.initColors(context);
    }

    private void animateProgress(final int oldStep, final int newStep) {
        // Maps steps to 20 units each, capping the end at the last step. Example: step 1 to step 3
        // runs from 20 to 60, 40 ticks of 50 ms, about two seconds.
        final int start = (oldStep < 0) ? 0 : (oldStep * 20);
        final int end = (newStep > stepCount) ? (stepCount * 20) : newStep * 20;
        if (start != end) {
            final int direction = start < end ? 1 : -1;
            Runnable anim = new Runnable() {

                @Override
                public void run() {
                    int i = start;
                    while (i != end) {
                        StepProgressBar.this.animating = true;
                        try {
                            final int current = i;
                            // Each value is posted to the view's thread; after the loop the final
                            // value equals end.
                            StepProgressBar.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    StepProgressBar.this.setProgress(current);
                                }
                            });
                        } catch (Exception e) {
                            Diagnostics.logError(e);
                        }
                        i = i + direction;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Diagnostics.logError(e);
                        }
                    }
                    StepProgressBar.this.setProgress(i);
                    StepProgressBar.this.animating = false;
                }
            };
            Thread t = new Thread(anim);
            t.start();
        }
    }

    public static void reset() {
        currentStep = 0;
        stepCount = 5;
    }

    private void initColors(Context context) {
        this.colorPending = ContextCompat.getColor(context, R.color.primary_dark);
        this.colorCurrent = ContextCompat.getColor(context, R.color.primary_darker); // primary_darker
        this.colorDone = ContextCompat.getColor(context, R.color.primary_darker);
        this.colorTextPending = ContextCompat.getColor(context, R.color.primary_light);
        this.colorTextCurrent = ContextCompat.getColor(context, R.color.white);
        this.colorTextDone = ContextCompat.getColor(context, R.color.whitish);
        this.getProgressDrawable().setColorFilter(this.colorDone, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (this.usableWidth == -1) {
            this.usableWidth = canvas.getWidth() - stepRadius;
            this.viewHeight = canvas.getHeight();

        }

        float y = this.viewHeight / 2;
        for (int i = 1; i <= stepCount; i++) {
            // Equal spacing ending at the usable width leaves one radius free on the right.
            // Example: usable width 500 with 5 steps gives 100, 200, 300, 400, 500.
            float x = (this.usableWidth * i) / stepCount;
            // While animating, the current step falls through to the pending colour.
            this.circlePaint.setColor(i < currentStep ? this.colorDone : ((i <= currentStep) && !animating ? this.colorCurrent : this.colorPending));
            this.circlePaint.setStyle(Paint.Style.FILL);

            this.textPaint.setColor(i < currentStep ? this.colorTextDone : ((i > currentStep) ? this.colorTextPending : this.colorTextCurrent));

            canvas.drawCircle(x, y, stepRadius, this.circlePaint);
            // The baseline is lowered half a radius to sit the text near the circle's middle.
            canvas.drawText(i < currentStep ? "✓" : String.valueOf(i), x, y + stepRadius / 2, this.textPaint);
        }


    }

    public void setStepProgress(int step, int max) {
        int oldStep = currentStep;
        // Negative steps become 0; the bar maximum of max * 20 matches the animation's 20 units
        // per step.
        currentStep = step < 0 ? 0 : step;
        stepCount = max;
        this.setMax(max * 20);
        this.animateProgress(oldStep, currentStep);
    }
}
