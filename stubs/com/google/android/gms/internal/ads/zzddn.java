// Stand-in for a play-services-ads internal: a blocked-impression record (package, type, reason), and its builder.
package com.google.android.gms.internal.ads;

import java.nio.charset.StandardCharsets;

public final class zzddn extends zzdrt {
    public enum zza { BLOCKED_IMPRESSION }

    zzddn(String text) {
        super(text);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends zzdrt.zzb {
        private String packageName = "";
        private zza type;
        private zzddh reason;

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setType(zza type) {
            this.type = type;
            return this;
        }

        public Builder setReason(zzddh.Builder reason) {
            this.reason = (zzddh) reason.build();
            return this;
        }

        @Override
        public zzdrt build() {
            String reasonText = reason == null ? "" : new String(reason.toByteArray(), StandardCharsets.UTF_8);
            return new zzddn(packageName + "\n" + type + "\n" + reasonText);
        }
    }
}
