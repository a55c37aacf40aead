// Stand-in for a play-services-ads internal: why an impression was blocked, and its builder.
package com.google.android.gms.internal.ads;

public final class zzddh extends zzdrt {
    public enum zza { BLOCKED_REASON_BACKGROUND }

    zzddh(String text) {
        super(text);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends zzdrt.zzb {
        private String value = "";
        private zza reason;

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setReason(zza reason) {
            this.reason = reason;
            return this;
        }

        @Override
        public zzdrt build() {
            return new zzddh(value + "\n" + reason);
        }
    }
}
