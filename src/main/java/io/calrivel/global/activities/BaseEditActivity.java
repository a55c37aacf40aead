package io.calrivel.global.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.i.StoreActivity;

/**
 * Base of the editing screens. It sets up the ad view once the content is there, keeps track of
 * whether the screen is in the foreground, shows short hints next to controls, and opens the store
 * for a product, calling onSaveSuccess when the product was bought there.
 */
public abstract class BaseEditActivity extends AppCompatActivity {

    /** Request code of the store screen opened by openStore. */
    protected static final int STORE_REQUEST = 100;
    /** How long a hint stays, in ms. */
    private static final long HINT_DURATION = 5000L;

    /** True between onResume and onPause. */
    protected boolean resumed = false;
    /** Path of the online service under the base URL, see np.com.njs.autophotos.online.OnlineApi. */
    protected String uploadConfig = "removebg";

    private final List<Tooltip> hints = new ArrayList<>();
    private final Handler handler = new Handler();
    private String storeSku;

    /** Puts the ad into the layout's ad container; called once after onCreate. */
    protected abstract void setupAdView();

    /** The screen that follows this one. */
    protected abstract Class getNextActivity();

    /**
     * Called when the product asked for through openStore was bought.
     */
    public void onSaveSuccess() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupAdView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        cancelTextAnimations();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        cancelTextAnimations();
        super.onDestroy();
    }

    /**
     * Opens the next screen after the delay, if this screen is still in the foreground then.
     */
    protected void delayedStart(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumed && !isFinishing())
                    startActivity(new Intent(BaseEditActivity.this, getNextActivity()));
            }
        }, delay);
    }

    public void showHint(View anchor, int textRes) {
        showHint(anchor, getString(textRes));
    }

    /**
     * Shows the text in a tooltip below the anchor once it is laid out. It goes away on a tap or
     * after five seconds, and cancelTextAnimations removes it at once.
     */
    public void showHint(final View anchor, final String text) {
        if (anchor == null || isFinishing()) return;
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || anchor.getWindowToken() == null) return;
                final Tooltip hint = new Tooltip.Builder(anchor, 0)
                        .setText(text)
                        .setCancelable(true)
                        .show();
                hints.add(hint);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissHint(hint);
                    }
                }, HINT_DURATION);
            }
        });
    }

    /**
     * Removes every hint still showing.
     */
    public void cancelTextAnimations() {
        for (Tooltip hint : new ArrayList<>(hints))
            dismissHint(hint);
    }

    private void dismissHint(Tooltip hint) {
        hints.remove(hint);
        if (hint.isShowing()) hint.dismiss();
    }

    /**
     * Opens the store with only the given product listed. onSaveSuccess follows when the
     * product is owned on return.
     */
    protected void openStore(String sku) {
        storeSku = sku;
        Intent intent = new Intent(this, StoreActivity.class);
        intent.putStringArrayListExtra("lksjdsf", new ArrayList<>(Collections.singletonList(sku)));
        startActivityForResult(intent, STORE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORE_REQUEST && storeSku != null && IapC.isPurchased(storeSku)) {
            storeSku = null;
            onSaveSuccess();
        }
    }
}
