/*
 * Styles an AppCompat button in code to look like a link: a transparent background, text in the
 * case it was written, and centred, underlined 16 sp text in the primary colour. Both constructors
 * run init after super, so these values override any text size or colour set in XML.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import io.calrivel.global.R;

/**
 * A flat, underlined text button that reads as a link, e.g. in the About screen's list.
 */
public class LinkButton extends AppCompatButton {

    public LinkButton(Context context) {
        super(context);
        init();
    }

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
        // OR-ing adds the underline and keeps the paint flags that are already set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
