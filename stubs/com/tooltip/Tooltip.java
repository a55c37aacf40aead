// Stand-in for the ViHtarb Tooltip library: a text bubble in a PopupWindow beside an anchor view.
package com.tooltip;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final View anchor;
    private final PopupWindow popup;
    private final TextView content;
    private final int gravity;
    private boolean dismissed;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        gravity = builder.gravity;
        // The style gives the bubble its text colour, background and padding.
        content = new TextView(anchor.getContext(), null, 0, builder.styleRes);
        content.setText(builder.text);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(builder.cancelable);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        dismissed = true;
        popup.dismiss();
    }

    // Shown once the anchor is laid out; an anchor that is not on screen shows nothing.
    private void show() {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (dismissed || !anchor.isShown() || anchor.getWindowToken() == null) {
                    return;
                }
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
                int y = gravity == Gravity.TOP ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
                popup.showAsDropDown(anchor, x, y);
            }
        });
    }

    public static class Builder {
        private final View anchor;
        private final int styleRes;
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable;
        private CharSequence text;

        public Builder(View anchorView, int styleRes) {
            this.anchor = anchorView;
            this.styleRes = styleRes;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** A cancelable tooltip also closes on a touch outside it. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }
}
