// Stand-in for play-services-gass's AdShield2Logger: writes each latency entry to the Android log.
package com.google.android.gms.gass;

import android.util.Log;

public class AdShield2Logger {
    public void log(int code, long millis, Exception e) {
        Log.d("AdShield2Logger", code + ": " + millis + " ms", e);
    }
}
