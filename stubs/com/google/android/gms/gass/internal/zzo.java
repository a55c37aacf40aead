// Stand-in for a play-services-gass internal: the answer to a zzm request, carrying bytes (null when none came).
package com.google.android.gms.gass.internal;

public final class zzo {
    private final byte[] bytes;

    public zzo(byte[] bytes) {
        this.bytes = bytes;
    }
}
