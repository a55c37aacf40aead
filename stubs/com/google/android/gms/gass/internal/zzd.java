// Stand-in for a play-services-gass internal: the client of the Play services GASS service.
package com.google.android.gms.gass.internal;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

public class zzd extends BaseGmsClient<zzg> {
    public zzd(Context context, Looper looper, BaseConnectionCallbacks callbacks,
            BaseOnConnectionFailedListener failedListener) {
        super(context, looper, 116, callbacks, failedListener, null);
    }

    public zzg getServiceInterface() throws DeadObjectException {
        return getService();
    }

    // No remote proxy here: only a service in this process is used.
    @Override
    protected zzg createServiceInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(getServiceDescriptor());
        return local instanceof zzg ? (zzg) local : null;
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.gass.internal.IGassService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.gass.START";
    }
}
