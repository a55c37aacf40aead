/*
 * Client-side base for a binder proxy: holds the remote binder and its interface descriptor,
 * builds request parcels headed by that descriptor, and runs transactions whose reply comes back
 * with any remote exception rethrown by readException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final String zzb;
    private final IBinder zza;

    protected zza(IBinder remote, String descriptor) {
        this.zza = remote;
        this.zzb = descriptor;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.zza;
    }

    protected final Parcel obtainAndWriteInterfaceToken() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(zzb);
        return obtain;
    }

    /**
     * The request parcel is always recycled; the reply is returned for the caller to read and
     * recycle, as zzg does, and is recycled here only if a RuntimeException escapes.
     */
    protected final Parcel transactAndReadException(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.zza.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
