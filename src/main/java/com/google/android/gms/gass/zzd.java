/*
 * Entry point that obtains a zzo response for a type and value through zzg, blocking the calling
 * thread up to fifty seconds and passing the logger along.
 */
package com.google.android.gms.gass;

import android.content.Context;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.gass.internal.zzo;

@ShowFirstParty
public final class zzd {
    public static zzo getResponse(Context context, int version, String type, String value, String str3, AdShield2Logger adShield2Logger) {
        return new zzg(context, 1, type, value, str3, adShield2Logger).awaitResponse(50000);
    }
}
