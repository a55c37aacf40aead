/*
 * Remote interface with three calls, each able to throw RemoteException; zzg implements it through
 * binder transactions.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {
    boolean zzc() throws RemoteException;

    String getId() throws RemoteException;

    boolean zzb(boolean flag) throws RemoteException;
}
