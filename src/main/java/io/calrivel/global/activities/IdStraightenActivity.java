package io.calrivel.global.activities;

import io.calrivel.global.a.IdCropActivity;

/**
 * Step 1 of the ID photo flow; the crop comes next.
 */
public class IdStraightenActivity extends StraightenActivity {

    @Override
    protected Class resultActivityClass() {
        return IdCropActivity.class;
    }
}
