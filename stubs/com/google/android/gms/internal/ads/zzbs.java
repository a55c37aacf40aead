// Stand-in for a play-services-ads internal: a signal message carrying one number, and its builder.
package com.google.android.gms.internal.ads;

public final class zzbs {
    public static final class zza extends zzdrt {
        zza(long value) {
            super(Long.toString(value));
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends zzdrt.zzb {
            private long value;

            public Builder setValue(long value) {
                this.value = value;
                return this;
            }

            @Override
            public zzdrt build() {
                return new zza(value);
            }
        }
    }
}
