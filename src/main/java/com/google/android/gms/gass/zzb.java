/*
 * Callable that, on each call, creates a new zzsr for the stored context with the tag "GLAS" and
 * null as third argument.
 */
package com.google.android.gms.gass;

import android.content.Context;

import com.google.android.gms.internal.ads.zzsr;

import java.util.concurrent.Callable;

final class zzb implements Callable {
    private final Context context;

    zzb(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        Context context = this.context;
        return new zzsr(context, "GLAS", null);
    }
}
