package io.calrivel.global.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread for frame work. Its handle stays null until init starts the thread.
 */
public class FrameHelper {

    private final Context context;
    private Handler handle;

    public FrameHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public Handler getHandle() {
        return handle;
    }

    public void init() {
        HandlerThread thread = new HandlerThread(context.getPackageName() + ".frames");
        thread.start();
        handle = new Handler(thread.getLooper());
    }
}
