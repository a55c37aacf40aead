/*
 * Fetches one zzbs.zza signal from a remote service for a caller that blocks until it arrives. The
 * constructor starts a dedicated handler thread, builds the client on its looper with this object
 * as both connection and failure listener, and begins connecting. The callbacks then run on that
 * thread and put either the service's signal or the fallback into the queue, which awaitSignal
 * reads on the caller's thread. Once a connection succeeds or fails, the client is disconnected
 * and the thread stopped.
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.ads.zzbs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@VisibleForTesting
final class zze implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {
    
    private final String type;
    private final String value;
    private final HandlerThread thread;
    
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd client;
    
    /**
     * Unbounded, so a put from a callback never blocks; the caller takes a single element from it.
     */
    private final LinkedBlockingQueue<zzbs.zza> queue;

    public zze(Context ctx, String type, String value) {
        this.type = type;
        this.value = value;
        thread = new HandlerThread("GassClient");
        thread.start();
        client = new com.google.android.gms.gass.internal.zzd(ctx, this.thread.getLooper(), this, this);
        this.queue = new LinkedBlockingQueue<>();
        // Called last, so the queue and fields already exist when any callback runs on the handler
        // thread.
        client.checkAvailabilityAndConnect();
    }

    private final void disconnect() {
        if (this.client != null) {
            if (this.client.isConnected() || this.client.isConnecting()) {
                this.client.disconnect();
            }
        }
    }

    /**
     * Returns null instead of throwing when the binder is dead or the call is rejected with
     * IllegalStateException, which lets onConnected take the failure path.
     */
    private final com.google.android.gms.gass.internal.zzg getService() {
        try {
            return this.client.getServiceInterface();
        } catch (DeadObjectException | IllegalStateException unused) {
            return null;
        }
    }
    
    // Fallback signal used whenever no answer comes from the service.
    @VisibleForTesting
    private static zzbs.zza fallback() {
        return (zzbs.zza) zzbs.zza
            .newBuilder()
            .setValue(32768L)
            .build();
    }

    /**
     * Runs on the caller's thread and waits at most 5000 ms; a timeout or interruption returns the
     * fallback, and a null signal never enters the queue, so the result is never null.
     */
    public final zzbs.zza awaitSignal(int n) {
        zzbs.zza signal = null;
        try {
            signal = queue.poll(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException unused) {
        }
        return signal == null ? fallback() : signal;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        try {
            queue.put(fallback());
        } catch (InterruptedException unused) {
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        com.google.android.gms.gass.internal.zzg service = getService();
        // Without the service interface this ends as a failed connection does: the fallback is
        // queued at once and the client released.
        if (service == null) {
            onConnectionFailed(null);
            return;
        }
        try {
            zzbs.zza signal = service.request(
                new com.google.android.gms.gass.internal.zzc(type, value)
            ).getSignal();
            queue.put(signal);
        } catch (Throwable th) {
            try {
                queue.put(fallback());
            } catch (InterruptedException ex) {
            }
        } finally {
            disconnect();
            thread.quit();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            queue.put(fallback());
        } catch (InterruptedException unused) {
        }
        // The client is not used again: disconnect, then stop the thread.
        disconnect();
        thread.quit();
    }
}
