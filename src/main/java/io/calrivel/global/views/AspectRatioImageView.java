/*
 * Lets super measure the image as usual, and then, only when the ratio is enabled, replaces one
 * measured side with a value worked out from the other. The ratio defaults to 1 and the width is
 * dominant by default, but the ratio stays off until setAspectRatioEnabled(true). Each setter asks
 * for a new layout pass so that the next onMeasure picks up the change.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that keeps a height/width ratio: with width dominant, the measured height is width
 * x ratio; with height dominant, the width is height / ratio.
 */
public class AspectRatioImageView extends AppCompatImageView {

    public static final int MEASUREMENT_WIDTH = 0;
    public static final int MEASUREMENT_HEIGHT = 1;

    private float aspectRatio = 1f;
    private boolean aspectRatioEnabled;
    private int dominantMeasurement = MEASUREMENT_WIDTH;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // While the ratio is disabled, the size that super measured stands unchanged.
        if (!aspectRatioEnabled) return;
        int width;
        int height;
        if (dominantMeasurement == MEASUREMENT_WIDTH) {
            width = getMeasuredWidth();
            // The cast truncates: a width of 301 with a ratio of 1.5 gives 451.5, which becomes a
            // height of 451.
            height = (int) (width * aspectRatio);
        } else {
            height = getMeasuredHeight();
            width = (int) (height / aspectRatio);
        }
        // The new size is not checked against the measure specs, so the derived side can be larger
        // than the parent offered.
        setMeasuredDimension(width, height);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Relayout is only needed while the ratio is enabled, because a disabled ratio plays no
        // part in measuring.
        if (aspectRatioEnabled) requestLayout();
    }

    public boolean getAspectRatioEnabled() {
        return aspectRatioEnabled;
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public void setDominantMeasurement(int dominantMeasurement) {
        this.dominantMeasurement = dominantMeasurement;
        // Any value other than MEASUREMENT_WIDTH takes the height-dominant branch in onMeasure.
        requestLayout();
    }
}
