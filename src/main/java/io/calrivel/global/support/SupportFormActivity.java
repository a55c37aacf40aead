/*
 * Shows a single support form fragment inside a layout built in code, defaulting to star-rating
 * mode; subclasses can override createFormFragment to change the fragment. It reports to
 * BaseActivity that no storage permission is needed.
 */
package io.calrivel.global.support;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import io.calrivel.global.a.BaseActivity;

public class SupportFormActivity extends BaseActivity {

    @Override
    protected boolean needsStoragePermission() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(this);
        // The frame reuses the LinearLayout's params: full width, height wrapping its content.
        frame.setLayoutParams(layout.getLayoutParams());
        // The id must match the container used in the replace call below.
        frame.setId(android.R.id.widget_frame);
        layout.addView(frame);
        setContentView(layout);

        // Runs on every onCreate, so after recreation a new form fragment replaces any fragment
        // restored into the frame.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.widget_frame, createFormFragment())
                .commit();
    }

    protected Fragment createFormFragment() {
        return SupportFormFragment.newInstance(SupportFormFragment.MODE_STARS, false);
    }

}
