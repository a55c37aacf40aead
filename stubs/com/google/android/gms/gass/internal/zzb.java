// Stand-in for a play-services-gass internal: a request carrying an encoded record.
package com.google.android.gms.gass.internal;

public final class zzb {
    private final byte[] bytes;

    public zzb(byte[] bytes) {
        this.bytes = bytes;
    }
}
