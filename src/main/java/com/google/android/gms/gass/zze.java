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

/**
 * Connects on its own HandlerThread and passes the result to the blocking caller through a queue.
 * The failure, suspension and exception paths queue the fallback, so the caller's wait ends early.
 */
@VisibleForTesting
final class zze implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {
    
    private final String button;
    private final String toggleButton;
    private final HandlerThread radioButton;
    
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd textView;
    
    private final LinkedBlockingQueue<zzbs.zza> checkBox;

    public zze(Context ctx, String type, String value) {
        button = type;
        toggleButton = value;
        // Callbacks run on this thread's looper, so they are not blocked by the caller's poll. The
        // thread must be started before getLooper is called.
        radioButton = new HandlerThread("GassClient");
        radioButton.start();
        textView = new com.google.android.gms.gass.internal.zzd(ctx, this.radioButton.getLooper(), this, this);
        this.checkBox = new LinkedBlockingQueue<>();
        // Connecting comes last so that callbacks always find the queue already created.
        textView.checkAvailabilityAndConnect();
    }

    private final void button() {
        if (this.textView != null) {
            if (this.textView.isConnected() || this.textView.isConnecting()) {
                this.textView.disconnect();
            }
        }
    }

    private final com.google.android.gms.gass.internal.zzg textView() {
        try {
            return this.textView.seekBar();
        } catch (DeadObjectException | IllegalStateException unused) {
            return null;
        }
    }
    
    // Fallback signal used whenever no answer comes from the service.
    @VisibleForTesting
    private static zzbs.zza toggleButton() {
        return (zzbs.zza) zzbs.zza
            .radioButton()
            .ratingBar(32768L)
            .spinner();
    }

    public final zzbs.zza button(int n) {
        zzbs.zza signal = null;
        try {
            // Waits at most 5000 ms whatever n is. A timeout or an interruption both return the
            // fallback.
            signal = checkBox.poll(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException unused) {
        }
        return signal == null ? toggleButton() : signal;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        try {
            checkBox.put(toggleButton());
        } catch (InterruptedException unused) {
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        com.google.android.gms.gass.internal.zzg service = textView();
        // Without the service interface this ends as a failed connection does: the fallback is
        // queued at once and the client released.
        if (service == null) {
            onConnectionFailed(null);
            return;
        }
        try {
            zzbs.zza signal = service.textView(
                new com.google.android.gms.gass.internal.zzc(button, toggleButton)
            ).textView();
            checkBox.put(signal);
        } catch (Throwable th) {
            try {
                // Any failure in the remote call still queues the fallback, so the waiting caller
                // gets an answer.
                checkBox.put(toggleButton());
            } catch (InterruptedException ex) {
            }
        } finally {
            // This runs on success or failure: disconnect, then stop the thread. After this the
            // client cannot be reused.
            button();
            radioButton.quit();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            checkBox.put(toggleButton());
        } catch (InterruptedException unused) {
        }
        // The client is not used again: disconnect, then stop the thread.
        button();
        radioButton.quit();
    }
}
