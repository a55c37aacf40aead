// Stand-in for a play-services-ads internal: an event logger for one log source; no log service here.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class zzsr {
    private final String logSource;

    public zzsr(Context context, String logSource, String account) {
        this.logSource = logSource;
    }

    public zzsv newEvent(byte[] event) {
        return new zzsv(logSource, event);
    }
}
