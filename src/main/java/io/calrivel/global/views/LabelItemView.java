/*
 * Builds a vertical list row: a 1 dp divider line on top, then a padded text label below it. The
 * whole row is clickable and uses the theme's selectable background for press feedback. The label
 * shows the platform's alert title text until setText replaces it.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.R;

public class LabelItemView extends LinearLayout {
    private TextView label;

    public LabelItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // Divider view
        View divider = new View(context);
        // Divider height is 1 dp converted to pixels and rounded to a whole pixel.
        LayoutParams dividerLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(ImageUtils.dpToPx(1))
        );
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.WhiteSmokeDark));
        addView(divider);

        // TextView
        label = new TextView(context);
        LayoutParams textViewLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        label.setLayoutParams(textViewLayoutParams);
        // The same 16 dp padding is used on all four sides of the label.
        int padding = Math.round(ImageUtils.dpToPx(16));
        label.setPadding(padding, padding, padding, padding);
        // The row, not the label, takes clicks, so the feedback covers the divider too.
        setClickable((true));
        TypedValue outValue = new TypedValue();
        // Passing true resolves theme references, so resourceId names the actual background
        // drawable.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);
        label.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        // Without a unit, the size is read as 16 sp.
        label.setTextSize(16);
        // Placeholder text shown until setText is called.
        label.setText(context.getString(android.R.string.dialog_alert_title));
        addView(label);

    }

    public void setText(String text) {
        label.setText(text);
    }
}
