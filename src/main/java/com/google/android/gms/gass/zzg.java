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

/**
 * Like zze, but waits up to 50000 ms for a zzo and reports timings and errors to the optional
 * logger.
 */
@VisibleForTesting
final class zzg implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {

    private final int checkBox;
    private final String button;
    private final String toggleButton;
    private final HandlerThread checkedTextView;
    private final AdShield2Logger spinner;
    private final long progressBar;
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd textView;
    private final LinkedBlockingQueue<zzo> radioButton;

    public zzg(Context ctx, int n, String type, String value, String str4, 
            AdShield2Logger logger) {
        button = type;
        // Always 1, whatever n is. This is the value sent inside zzm.
        checkBox = 1;
        toggleButton = value;
        this.spinner = logger;
        checkedTextView = new HandlerThread("GassDGClient");
        checkedTextView.start();
        // Every logged latency is measured from construction. So the 3004 entry includes
        // connection setup as well as the wait.
        progressBar = System.currentTimeMillis();
        textView = new com.google.android.gms.gass.internal.zzd(ctx, this.checkedTextView.getLooper(), this, this);
        radioButton = new LinkedBlockingQueue<>();
        textView.checkAvailabilityAndConnect();
    }

    private final void button() {
        if (textView != null) {
            if (textView.isConnected() || textView.isConnecting()) {
                textView.disconnect();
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

    /**
     * Logs the time elapsed since j. Does nothing when no logger was given.
     */
    private final void textView(int n, long j, Exception ex) {
        AdShield2Logger adShield2Logger = this.spinner;
        if (adShield2Logger != null) {
            adShield2Logger.textView(n, System.currentTimeMillis() - j, ex);
        }
    }
    
    // Fallback response used whenever no answer comes from the service.
    @VisibleForTesting
    private static zzo toggleButton() {
        return new zzo(null);
    }

    public final zzo button(int n) {
        zzo response = null;
        try {
            // Waits at most 50000 ms whatever n is.
            response = radioButton.poll(50000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interruption 2009 is logged, and 3004 is still logged below.
            textView(2009, progressBar, e);
        }
        // Logged on every return, whether the response arrived, timed out or was interrupted.
        textView(3004, progressBar, null);
        return response == null ? toggleButton() : response;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        try {
            radioButton.put(toggleButton());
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
            zzo response = service.textView(
                new zzm(checkBox, button, toggleButton)
            );
            radioButton.put(response);
        } catch (Throwable th) {
            // A log entry is written and the fallback queued, so the caller's wait ends early.
            textView(2010, progressBar, new Exception(th));
            try {
                radioButton.put(toggleButton());
            } catch (InterruptedException ex) {
            }
        } finally {
            // This runs on success or failure: disconnect, then stop the thread. After this the
            // client cannot be reused.
            button();
            checkedTextView.quit();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            radioButton.put(toggleButton());
        } catch (InterruptedException unused) {
        }
        // The client is not used again: disconnect, then stop the thread.
        button();
        checkedTextView.quit();
    }
}
