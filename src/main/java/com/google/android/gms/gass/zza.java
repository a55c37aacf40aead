/*
 * Continuation that, when a task yielding a zzsr finishes, logs the built zzbm.zza message as an
 * event with a fixed code, returning true once logged and false if the task failed.
 */
package com.google.android.gms.gass;

import com.google.android.gms.internal.ads.zzbm;
import com.google.android.gms.internal.ads.zzdrt;
import com.google.android.gms.internal.ads.zzsr;
import com.google.android.gms.internal.ads.zzsv;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class zza implements Continuation {
    private final zzbm.zza.zza_2 builder;
    private final int code;

    zza(zzbm.zza.zza_2 builder, int code) {
        this.builder = builder;
        this.code = code;
    }

    @Override
    public final Object then(Task task) {
        zzdrt.zzb builder = this.builder;
        int code = this.code;
        // Checked first because getResult throws on a failed task; in that case nothing is logged
        // and the continuation's result is false.
        if (!task.isSuccessful()) {
            return false;
        }
        zzsv entry = ((zzsr) task.getResult()).newEvent(((zzbm.zza) builder.build()).toByteArray());
        entry.setEventCode(code);
        // The entry is given the code before it is logged.
        entry.log();
        return true;
    }
}
