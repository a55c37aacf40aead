package io.calrivel.global.a;

import io.calrivel.global.activities.IdEnhanceActivity;

/**
 * Step 2 of the ID photo flow: the crop starts at the size chosen from the main menu before the
 * import and moves to the face. Enhancing comes next.
 */
public class IdCropActivity extends BaseCropActivity {

    @Override
    protected Class resultActivityClass() {
        return IdEnhanceActivity.class;
    }

    // Shorter than the 1500 ms after which the face crop drops its animation listeners.
    @Override
    protected int animationDuration() {
        return 1000;
    }
}
