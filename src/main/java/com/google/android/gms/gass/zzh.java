/*
 * Delivers a single serialized zzddn over a service connection without waiting for any reply.
 * connect starts connecting only on its first call, and the first onConnected sends the bytes and
 * then disconnects. Suspension and failure are ignored, so nothing is sent if connecting fails.
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.internal.ads.zzddn;

/**
 * Sends one zzddn and then disconnects. Both flags are read and written only while holding
 * lock.
 */
final class zzh implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {

    private final Object lock;
    private final zzddn request;
    private boolean connectRequested;
    private boolean sent;
    private final com.google.android.gms.gass.internal.zzd client;

    zzh(Context context, Looper looper, zzddn request) {
        lock = new Object();
        connectRequested = false;
        sent = false;
        this.request = request;
        // No thread is created here, unlike in zze and zzg; callbacks run on the looper the caller
        // passes in.
        client = new com.google.android.gms.gass.internal.zzd(context, looper, this, this);
    }

    private final void disconnect() {
        synchronized (lock) {
            if (client.isConnected() || client.isConnecting()) {
                client.disconnect();
            }
            // Pushes any binder commands still pending on this thread, such as those from the
            // send, out to the kernel driver.
            Binder.flushPendingCommands();
        }
    }

    final void connect() {
        synchronized (lock) {
            if (!connectRequested) {
                connectRequested = true;
                client.checkAvailabilityAndConnect();
            }
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {
    }

    @Override
    public final void onConnected(Bundle bundle) {
        synchronized (lock) {
            if (sent) {
                return;
            }
            sent = true;
            // Any failure, including a missing service interface, is swallowed; sent is already
            // true, so a later connection does not try again.
            try {
                client.getServiceInterface().send(
                    new com.google.android.gms.gass.internal.zzb(request.toByteArray())
                );
            } catch (Exception unused) {
            } finally {
                disconnect();
            }
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
