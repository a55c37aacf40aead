package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.ads.zzddh;
import com.google.android.gms.internal.ads.zzddn;

/**
 * Reports one blocked impression per call.
 */
@ShowFirstParty
public final class zzf {
    private final Context textView;
    private final Looper button;

    public zzf(Context context, Looper looper) {
        this.textView = context;
        this.button = looper;
    }

    /**
     * Builds a BLOCKED_IMPRESSION record with this app's package name and reason
     * BLOCKED_REASON_BACKGROUND, carrying str. It then sends the record once.
     */
    public final void textView(String str) {
        zzddn blockedImpression = (zzddn) zzddn.textView()
                .textView(this.textView.getPackageName())
                .textView(zzddn.zza.BLOCKED_IMPRESSION)
                .textView(zzddh.textView()
                        .textView(str)
                        .textView(zzddh.zza.BLOCKED_REASON_BACKGROUND)
                ).spinner();
        
        Context context = this.textView;
        Looper looper = this.button;
        
        // A new zzh is made for each call, and it disconnects after its single send.
        new zzh(context, looper, blockedImpression).textView();
    }
}
