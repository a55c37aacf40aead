// Stand-in for a play-services-gass internal: the GASS service interface.
package com.google.android.gms.gass.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzg extends IInterface {
    zze request(zzc request) throws RemoteException;

    zzo request(zzm request) throws RemoteException;

    void send(zzb record) throws RemoteException;
}
