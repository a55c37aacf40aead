// Stand-in for a play-services-gass internal: a signal request (type and value).
package com.google.android.gms.gass.internal;

public final class zzc {
    private final String type;
    private final String value;

    public zzc(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
