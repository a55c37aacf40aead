// Stand-in for a play-services-gass internal: the answer to a signal request.
package com.google.android.gms.gass.internal;

import com.google.android.gms.internal.ads.zzbs;

public final class zze {
    private final zzbs.zza signal;

    public zze(zzbs.zza signal) {
        this.signal = signal;
    }

    public zzbs.zza getSignal() {
        return signal;
    }
}
