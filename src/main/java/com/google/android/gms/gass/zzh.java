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
 * toggleButton.
 */
final class zzh implements BaseGmsClient.BaseConnectionCallbacks,
        BaseGmsClient.BaseOnConnectionFailedListener {

    private final Object toggleButton;
    private final zzddn button;
    private boolean checkBox;
    private boolean radioButton;
    private final com.google.android.gms.gass.internal.zzd textView;

    zzh(Context context, Looper looper, zzddn request) {
        toggleButton = new Object();
        checkBox = false;
        radioButton = false;
        button = request;
        textView = new com.google.android.gms.gass.internal.zzd(context, looper, this, this);
    }

    private final void button() {
        synchronized (toggleButton) {
            if (textView.isConnected() || textView.isConnecting()) {
                textView.disconnect();
            }
            // Pushes any binder commands still queued on this thread before the connection is
            // released.
            Binder.flushPendingCommands();
        }
    }

    final void textView() {
        synchronized (toggleButton) {
            // Repeated calls connect only once.
            if (!checkBox) {
                checkBox = true;
                textView.checkAvailabilityAndConnect();
            }
        }
    }

    /**
     * Suspension and failure are ignored, so nothing is retried.
     */
    @Override
    public final void onConnectionSuspended(int i) {
    }

    @Override
    public final void onConnected(Bundle bundle) {
        synchronized (toggleButton) {
            // The record is sent at most once, even if onConnected is called again after a
            // reconnect.
            if (radioButton) {
                return;
            }
            radioButton = true;
            try {
                textView.seekBar().textView(
                    new com.google.android.gms.gass.internal.zzb(button.seekBar())
                );
            } catch (Exception unused) {
            } finally {
                button();
            }
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
