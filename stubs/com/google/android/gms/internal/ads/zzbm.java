// Stand-in for a play-services-ads internal: an empty signal message and its builder.
package com.google.android.gms.internal.ads;

public final class zzbm {
    public static final class zza extends zzdrt {
        zza() {
            super("");
        }

        public static final class zza_2 extends zzdrt.zzb {
            @Override
            public zzdrt build() {
                return new zza();
            }
        }
    }
}
