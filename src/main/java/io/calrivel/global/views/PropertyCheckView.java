/*
 * Shows one property check as a row that is either checking, with a progress bar, or showing a
 * result, with a checked or unchecked icon, a green or red background and an action button. All
 * state is in the checking and ok flags; setOk and reset change them and call updateView, which
 * rebuilds every child from those flags. init reads the XML attributes before inflating the
 * layout, then shows the first state. On a result, the icon animates in and the progress bar
 * fades, and the button and background appear 400 ms later.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;

/**
 * PropertyCheckView
 * Custom View
 * - fetching
 * - ok
 * - attributes
 *   - label (ccv_text)
 *   - buttonText(ccv_button)
 * - updateView()
 *   - setOk(boolean)
 * - setOnButtonClickListener
 */

public class PropertyCheckView extends RelativeLayout {
    private ProgressBar loadingBar;
    private ImageView icon;
    private TextView labelView;
    private Button actionButton;
    /**
     * Starts true, so a view without attributes opens in the checking look.
     */
    private boolean checking = true;
    private boolean ok = false;
    private String labelText = "";
    private String buttonText = "";
    private Context context;

    private void updateView() {
        icon.setImageDrawable(ContextCompat.getDrawable(context, ok ? R.drawable.ic_checked : R.drawable.ic_unchecked));
        labelView.setText(labelText);
        actionButton.setText(buttonText);

        // Reset animations and
        // visibility
        actionButton.setVisibility(INVISIBLE);
        actionButton.clearAnimation();

        if (checking) {
            actionButton.setVisibility(INVISIBLE);
            loadingBar.setVisibility(VISIBLE);
            icon.setVisibility(INVISIBLE);
            icon.clearAnimation();
            // The checking look has no background; a shown result had set green or red.
            setBackgroundResource(0);
        } else {
            icon.setVisibility(VISIBLE);
            icon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox_show));
            loadingBar.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            // The handler posts to the calling thread's looper, so updateView must run on a looper
            // thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A reset within the 400 ms keeps the checking look.
                    if (checking) {
                        return;
                    }
                    loadingBar.setVisibility(INVISIBLE);
                    actionButton.setVisibility(VISIBLE);
                    // A passed check gets the disabled look with lighter text; a failed one gets
                    // the colourful button with white text.
                    actionButton.setBackgroundResource(ok ? R.drawable.button_colorful_disabled : R.drawable.button_colorful);
                    actionButton.setTextColor(
                            ok ?
                                    ContextCompat.getColor(getContext(), R.color.lighter_text) :
                                    ContextCompat.getColor(getContext(), R.color.white));
                    // Replaces the button text taken from the attributes once a result is shown.
                    actionButton.setText(R.string.common_change);
                    setBackgroundResource(ok ? R.color.bg_light_green : R.color.bg_light_red);
                    invalidate();
                    requestLayout();
                }
            }, 400);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Set first because readAttributes reads this field.
        this.context = context;

        // Read before inflating so updateView at the end renders the XML state.
        if (attrs != null) readAttributes(attrs);

        inflate(context, R.layout.ccv, this);
        loadingBar = findViewById(R.id.ccv_progress);
        icon = findViewById(R.id.ccv_icon);
        labelView = findViewById(R.id.ccv_text);
        actionButton = findViewById(R.id.ccv_button);

        updateView();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.zyzyccvzyzy, 0, 0);

        // Without attributes, ok defaults to false and checking to true, the same as the field
        // defaults.
        ok = typedArray.getBoolean(R.styleable.zyzyccvzyzy_isOK, false);
        checking = typedArray.getBoolean(R.styleable.zyzyccvzyzy_isChecking, true);
        labelText = typedArray.getString(R.styleable.zyzyccvzyzy_propertyText);
        buttonText = typedArray.getString(R.styleable.zyzyccvzyzy_buttonText);
        // The typed array must be recycled once its values have been copied out.
        typedArray.recycle();
    }

    /**
     * Views of this type are built from XML; attrs may still be null, which skips reading
     * attributes.
     */
    public PropertyCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setButtonDrawable(int drawableId) {
        ImageUtils.setCompoundDrawables(actionButton, drawableId, 0, 0, 0);
    }

    /**
     * Any call ends the checking state and starts the result animation.
     */
    public void setOk(boolean isOk) {
        ok = isOk;
        checking = false;
        updateView();
    }

    public void setOnButtonClickListener(OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
    }

    /**
     * Returns to the checking look; a pending result runnable sees checking and does nothing.
     */
    public void reset() {
        ok = false;
        checking = true;
        updateView();
    }

}
