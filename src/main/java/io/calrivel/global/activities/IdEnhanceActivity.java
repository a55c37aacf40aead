package io.calrivel.global.activities;

import np.com.njs.autophotos.activities.BackgroundRemovalActivity;

/**
 * Step 3 of the ID photo flow; the background check comes next.
 */
public class IdEnhanceActivity extends EnhanceActivity {

    @Override
    protected Class targetActivity() {
        return BackgroundRemovalActivity.class;
    }
}
