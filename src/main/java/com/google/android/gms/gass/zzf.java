/*
 * Reports a blocked impression: builds a zzddn holding the app's package name, a
 * blocked-impression type and a background reason carrying the given string, then hands it to a
 * new zzh on the stored looper.
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.ads.zzddh;
import com.google.android.gms.internal.ads.zzddn;

@ShowFirstParty
public final class zzf {
    private final Context context;
    private final Looper looper;

    public zzf(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    public final void reportBlockedImpression(String str) {
        zzddn blockedImpression = (zzddn) zzddn.newBuilder()
                .setPackageName(this.context.getPackageName())
                .setType(zzddn.zza.BLOCKED_IMPRESSION)
                .setReason(zzddh.newBuilder()
                        .setValue(str)
                        .setReason(zzddh.zza.BLOCKED_REASON_BACKGROUND)
                ).build();
        
        Context context = this.context;
        Looper looper = this.looper;
        
        // Each report gets its own zzh, which connects, sends once and disconnects; this method
        // returns without waiting for the send.
        new zzh(context, looper, blockedImpression).connect();
    }
}
