package com.google.android.gms.gass;

import android.content.Context;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.ads.zzbs;

@ShowFirstParty
public final class zzc {
    public static zzbs.zza textView(Context context, String str, String str2) {
        // The wait is fixed at 5000 ms inside zze. The value passed here is not read.
        return new zze(context, str, str2).button(5000);
    }
}
