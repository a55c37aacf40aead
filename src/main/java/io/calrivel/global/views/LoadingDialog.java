package io.calrivel.global.views;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while work runs in the background.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
