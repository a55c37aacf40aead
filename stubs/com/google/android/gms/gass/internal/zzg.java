// Stand-in for a play-services-gass internal: the GASS service interface.
package com.google.android.gms.gass.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzg extends IInterface {
    zze textView(zzc request) throws RemoteException;

    zzo textView(zzm request) throws RemoteException;

    void textView(zzb record) throws RemoteException;
}
