// Stand-in for a play-services-ads internal: the base of its message classes, holding the encoded bytes.
package com.google.android.gms.internal.ads;

import java.nio.charset.StandardCharsets;

public class zzdrt {
    private final byte[] bytes;

    protected zzdrt(String text) {
        this.bytes = text.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    // Builder base: build() builds the message.
    public abstract static class zzb {
        public abstract zzdrt build();
    }
}
