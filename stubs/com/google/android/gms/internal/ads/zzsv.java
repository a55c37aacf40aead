// Stand-in for a play-services-ads internal: one log event; sending writes it to the Android log.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zzsv {
    private final String logSource;
    private final byte[] event;
    private int code;

    zzsv(String logSource, byte[] event) {
        this.logSource = logSource;
        this.event = event;
    }

    public void setEventCode(int code) {
        this.code = code;
    }

    public void log() {
        Log.d(logSource, "event " + code + ", " + event.length + " bytes");
    }
}
