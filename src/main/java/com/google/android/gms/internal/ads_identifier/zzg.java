/*
 * Proxy implementing zze over a remote binder: each method writes the descriptor, sends a fixed
 * transaction code, reads the reply and then recycles it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends zza implements zze {
    zzg(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override // com.google.android.gms.internal.ads_identifier.zze
    public final String getId() throws RemoteException {
        // Transaction 1 returns the string read from the reply, which is null if the service wrote
        // null.
        Parcel reply = transactAndReadException(1, obtainAndWriteInterfaceToken());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override // com.google.android.gms.internal.ads_identifier.zze
    public final boolean zzb(boolean flag) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        zzc.zza(data, true);
        Parcel reply = transactAndReadException(2, data);
        boolean result = zzc.zza(reply);
        reply.recycle();
        return result;
    }

    @Override // com.google.android.gms.internal.ads_identifier.zze
    public final boolean zzc() throws RemoteException {
        // Transaction 6 sends nothing beyond the descriptor and reads its answer as an int, where
        // any nonzero value means true.
        Parcel reply = transactAndReadException(6, obtainAndWriteInterfaceToken());
        boolean result = zzc.zza(reply);
        reply.recycle();
        return result;
    }
}
