// Stand-in for the Tooltip library (com.tooltip): a text bubble in a PopupWindow next to an anchor view.
package com.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;

    private Tooltip(Builder builder) {
        this.anchor = builder.anchor;
        this.gravity = builder.gravity;
        Context context = anchor.getContext();
        // The style is applied as the text view's default style and no arrow is drawn, unlike the
        // library, which reads its tooltip attributes from the style and draws an arrow.
        TextView text = new TextView(context, null, 0, builder.styleRes);
        text.setText(builder.text);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        text.setPadding(pad, pad, pad, pad);
        if (builder.styleRes == 0) {
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xE0333333);
        }
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.cancelable);
        popup.setFocusable(false);
        if (builder.cancelable) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    private void show() {
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y;
        // Only TOP places the bubble above the anchor; the library's LEFT, RIGHT, START and END
        // all fall to below here.
        if (gravity == Gravity.TOP) {
            y = -anchor.getHeight() - content.getMeasuredHeight();
        } else {
            y = 0;
        }
        try {
            popup.showAsDropDown(anchor, x, y);
        } catch (Exception ignored) {
            // the anchor is not attached to a window yet
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final View anchor;
        private final int styleRes;
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable;
        private CharSequence text = "";

        public Builder(View anchor, int styleRes) {
            this.anchor = anchor;
            this.styleRes = styleRes;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setText(String text) {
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
