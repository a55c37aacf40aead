package com.google.android.gms.gass;

import android.content.Context;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.gass.internal.zzo;

@ShowFirstParty
public final class zzd {
    public static zzo textView(Context context, int i, String str, String str2, String str3, AdShield2Logger adShield2Logger) {
        // The int argument is ignored and 1 is always used. The caller may block up to 50000 ms.
        return new zzg(context, 1, str, str2, str3, adShield2Logger).button(50000);
    }
}
