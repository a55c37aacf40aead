package np.com.njs.autophotos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.material.snackbar.Snackbar;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.i.StoreActivity;

/**
 * Base of the app's menu-level screens: billing, the store, the feature demo dialog and hints.
 */
public abstract class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Told when the feature demo opens and how it ended: purpose 0 dismissed, 1 purchase failed or
     * cancelled, 2 purchased, 3 "watch an ad instead".
     */
    public interface DemoListener {
        void onDemoShown();

        void onDemoResult(int purpose, Throwable error);
    }

    protected BillingProcessor billing;
    protected boolean visible;
    protected boolean refreshPending;
    protected String restoreSku;
    private DemoListener pendingDemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billing = new BillingProcessor(this, getString(R.string.billing_license_key), this);
        billing.initialize();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(hasBackButton());
            actionBar.setDisplayShowTitleEnabled(hasTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        refreshUi();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean hasBackButton() {
        return true;
    }

    protected boolean hasTitle() {
        return true;
    }

    protected void refreshUi() {
    }

    /**
     * Ads have to be rebuilt, e.g. after a purchase.
     */
    protected void onAdsChanged() {
    }

    public void onBillingReady() {
    }

    public void onDemoShown() {
    }

    public void onDemoResult(int purpose, Throwable error) {
        if (purpose == 2) onAdsChanged();
    }

    public void offerReward() {
    }

    /**
     * Runs before the import screen opens.
     */
    protected void beforeImport() {
        refreshPending = true;
    }

    protected void openStore(Activity activity, boolean restore) {
        Intent intent = new Intent(activity, StoreActivity.class);
        if (restore) intent.putExtra("roosodfoii", true);
        activity.startActivityForResult(intent, 100);
    }

    protected void showHint(View view, int text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Plays a feature video with a buy button for sku; "later" offers the reward instead.
     */
    protected void showDemo(final Activity activity, int rawVideo, final String sku, int title, int text,
                            final DemoListener listener) {
        VideoView video = new VideoView(activity);
        video.setVideoPath("android.resource://" + activity.getPackageName() + "/" + rawVideo);
        video.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(video)
                .setTitle(title).setMessage(text);
        if (IapC.isPurchased(sku)) {
            builder.setPositiveButton(R.string.common_ok, null);
        } else {
            builder.setPositiveButton(R.string.start_unlock, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingDemo = listener;
                    if (billing == null || !billing.purchase(activity, sku)) {
                        pendingDemo = null;
                        if (listener != null) listener.onDemoResult(1, null);
                    }
                }
            });
            builder.setNeutralButton(R.string.reward_use_cta, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onDemoResult(3, null);
                }
            });
        }
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onDemoResult(0, null);
            }
        });
        builder.create().show();
        if (listener != null) listener.onDemoShown();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        IapC.getInstance().update(billing);
        if (pendingDemo != null) pendingDemo.onDemoResult(2, null);
        pendingDemo = null;
        onAdsChanged();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        IapC.getInstance().update(billing);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (pendingDemo != null) pendingDemo.onDemoResult(1, error);
        pendingDemo = null;
    }

    @Override
    public void onBillingInitialized() {
        onBillingReady();
    }
}
