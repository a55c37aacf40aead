/*
 * Entry point that fetches a zzbs.zza signal for a type and value through zze, blocking the
 * calling thread up to five seconds.
 */
package com.google.android.gms.gass;

import android.content.Context;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.ads.zzbs;

@ShowFirstParty
public final class zzc {
    public static zzbs.zza getSignal(Context context, String type, String value) {
        return new zze(context, type, value).awaitSignal(5000);
    }
}
