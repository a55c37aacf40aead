/*
 * Fetches one zzo response from a remote service for a blocking caller and reports timings to an
 * optional logger. It follows the same pattern as zze: a dedicated handler thread, a client
 * connecting on its looper with this object as both listeners, and a queue that the callbacks fill
 * with the service's reply or the fallback and that awaitResponse reads. The request sent is a zzm
 * built from version, type and value. Once a connection succeeds or fails, the client is
 * disconnected and the thread stopped.
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.gass.internal.zzm;
import com.google.android.gms.gass.internal.zzo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@VisibleForTesting
final class zzg implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {

    private final int version;
    private final String type;
    private final String value;
    private final HandlerThread thread;
    private final AdShield2Logger logger;
    /**
     * Taken before connecting, so logged durations cover the connection, the request and the wait.
     */
    private final long startTime;
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd client;
    private final LinkedBlockingQueue<zzo> queue;

    public zzg(Context ctx, int n, String type, String value, String str4, 
            AdShield2Logger logger) {
        this.type = type;
        // Fixed at 1; it is sent as the first argument of each zzm request.
        version = 1;
        this.value = value;
        this.logger = logger;
        thread = new HandlerThread("GassDGClient");
        thread.start();
        startTime = System.currentTimeMillis();
        client = new com.google.android.gms.gass.internal.zzd(ctx, this.thread.getLooper(), this, this);
        queue = new LinkedBlockingQueue<>();
        client.checkAvailabilityAndConnect();
    }

    private final void disconnect() {
        if (client != null) {
            if (client.isConnected() || client.isConnecting()) {
                client.disconnect();
            }
        }
    }

    private final com.google.android.gms.gass.internal.zzg getService() {
        try {
            return this.client.getServiceInterface();
        } catch (DeadObjectException | IllegalStateException unused) {
            return null;
        }
    }

    /**
     * Reports code n with the milliseconds elapsed since j, and records nothing when no logger was
     * given; for example, started at 1000 and called at 1750, the logger receives 750.
     */
    private final void log(int n, long j, Exception ex) {
        AdShield2Logger adShield2Logger = this.logger;
        if (adShield2Logger != null) {
            adShield2Logger.log(n, System.currentTimeMillis() - j, ex);
        }
    }
    
    // Fallback response used whenever no answer comes from the service.
    @VisibleForTesting
    private static zzo fallback() {
        return new zzo(null);
    }

    public final zzo awaitResponse(int n) {
        zzo response = null;
        try {
            // Blocks the caller up to 50000 ms; an interruption is logged under code 2009 and then
            // treated like a timeout.
            response = queue.poll(50000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log(2009, startTime, e);
        }
        // Logged on every return, whether or not the wait timed out, with the total time since
        // construction.
        log(3004, startTime, null);
        return response == null ? fallback() : response;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        try {
            // Gives a waiting caller the fallback at once instead of after the full wait.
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
            zzo response = service.request(
                new zzm(version, type, value)
            );
            queue.put(response);
        } catch (Throwable th) {
            // A log entry is written and the fallback queued, so the caller's wait ends early.
            log(2010, startTime, new Exception(th));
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
