/*
 * A RelativeLayout that reports each measure pass to an optional listener once the normal
 * measuring has finished.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasureNotifyingRelativeLayout extends RelativeLayout {

    MeasureListener measureListener;

    public MeasureNotifyingRelativeLayout(Context context) {
        super(context);
    }

    public MeasureNotifyingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureNotifyingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.measureListener != null) {
            // The listener receives the raw specs passed in by the parent, not the resulting
            // sizes; getMeasuredWidth and getMeasuredHeight are already set here and can be read
            // instead.
            this.measureListener.onMeasured(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMeasuredListener(MeasureListener listener) {
        this.measureListener = listener;
    }

    public interface MeasureListener {

        void onMeasured(int widthMeasureSpec, int heightMeasureSpec);
    }
}
