// Stand-in for a play-services-gass internal: a request with a version, a type and a value.
package com.google.android.gms.gass.internal;

public final class zzm {
    private final int version;
    private final String type;
    private final String value;

    public zzm(int version, String type, String value) {
        this.version = version;
        this.type = type;
        this.value = value;
    }
}
