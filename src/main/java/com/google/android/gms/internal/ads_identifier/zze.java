package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every method is a remote call and can throw RemoteException.
 */
public interface zze extends IInterface {
    boolean button() throws RemoteException;

    String textView() throws RemoteException;

    boolean textView(boolean flag) throws RemoteException;
}
