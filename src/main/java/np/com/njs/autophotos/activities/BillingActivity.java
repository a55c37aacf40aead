/*
 * Abstract base activity that creates a BillingProcessor in onCreate and takes its callbacks. It
 * copies owned products into IapC, tracks loaded and pending flags, and calls the subclass hooks
 * onNoPurchasesFound and onBillingReady. A purchase arrives through onProductPurchased, or through
 * onBillingError code 7 when pendingSku is set; both paths record it with PurchaseTracker, set
 * purchased and show a success dialog that closes a StoreActivity. Static helpers store and ask
 * for an age range in default SharedPreferences. The class also runs the interstitial ad helper,
 * the toolbar, a tutorial/unlock dialog and a network error dialog.
 */
package np.com.njs.autophotos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.AnalyticsKeys;
import io.calrivel.global.a.BaseActivity;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.views.TutorialVideoView;

import java.util.Arrays;
import java.util.List;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.big.InterstitialAdManager;
import np.com.njs.autophotos.i.StoreActivity;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.i.PurchaseTracker;

abstract public class BillingActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    /**
     * Read only by onBillingError: when non-null, code 101 shows a network dialog and code 7 is
     * treated as a completed purchase of this SKU.
     */
    protected String pendingSku;
    /**
     * Set true after onBillingInitialized and after every onBillingError, so it means billing has
     * answered one way or the other.
     */
    protected boolean loaded;
    /**
     * Cleared by initialization and history restore, set true only by error code 101.
     */
    protected boolean pending = false;
    protected BillingProcessor billing;
    /**
     * Set true by both purchase paths: a valid onProductPurchased and error code 7 with a
     * pendingSku.
     */
    protected boolean purchased;
    /**
     * Created lazily by initHelper, which passes the premium flag as it stands at creation;
     * refreshAds resets it.
     */
    protected InterstitialAdManager helper;
    private Activity storeActivity;

    /**
     * Returns the stored lower bound of the chosen age range, or 0 when nothing has been saved
     * yet.
     */
    public static int getAgeRange(Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("key_SOIDFUKEN", 0);

    }

    /**
     * Skips the dialog only when an age is saved, a callback exists and useSavedAge is true.
     * Otherwise the list dialog is shown even if an age is already stored.
     */
    public static void showAgeDialog(final Activity activity, final AgeCallback callback, boolean useSavedAge){

        int age = getAgeRange(activity);

        if (age > 0 && callback != null && useSavedAge){
            callback.onAgeRangeSelected(getAgeRange(activity));
            return;
        }

        // Lower bound of each range, index-aligned with the adapter labels below; tapping "18 -
        // 30" (index 2) stores 18.
        final Integer[] ranges = new Integer[]{1,13,18,31,51};

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(activity.getString(R.string.common_years, "1 - 12"));
        arrayAdapter.add(activity.getString(R.string.common_years, "13 - 17"));
        arrayAdapter.add(activity.getString(R.string.common_years, "18 - 30"));
        arrayAdapter.add(activity.getString(R.string.common_years, "31 - 50"));
        arrayAdapter.add(activity.getString(R.string.common_years, "50+"));

        int selected = -1;

        try {
            // indexOf returns -1 for 0 or an unlisted value, so no item is preselected; a stored
            // 31 preselects index 3.
            selected = Arrays.asList(ranges).indexOf(age);
        }catch (Exception x){}

        androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builderSingle.setTitle(R.string.online_age);
        builderSingle.setSingleChoiceItems(arrayAdapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saved on tap, not on OK, so a later Cancel still keeps the last tapped range.
                saveAgeRange(activity, ranges[which]);
            }


        });


        builderSingle.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reads the value back from preferences; with no tap and nothing saved earlier,
                // the callback receives 0.
                if (callback != null)
                    callback.onAgeRangeSelected(getAgeRange(activity));
            }
        })
                .setCancelable(false).setNegativeButton(android.R.string.cancel, null).show();
    }



    public static void saveAgeRange(Context context, int age){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getAgeRange right after returns the new value.
        sp.edit().putInt("key_SOIDFUKEN", age).apply();

    }

    @Override
    public void onPurchaseHistoryRestored() {
        // A restore settles any earlier error-101 state before purchases are synced into IapC.
        pending = false;
        IapC.getInstance().syncPurchases(billing);
    }

    @Override
    public void onBillingInitialized() {

        // Every owned product is added to IapC before loaded is set and the hooks run, so
        // subclasses see the owned set in onBillingReady.
        List<String> list = billing.listOwnedProducts();
        for (String sku : list) {
            IapC.addOwnedProduct(sku);
        }
        loaded = true;
        pending = false;

        // onNoPurchasesFound runs only for an empty list; onBillingReady follows in both cases.
        if (list.size() == 0) {
            onNoPurchasesFound();
        }
        onBillingReady();
    }

    /**
     * Called once the billing client is initialized, or at once when there is no billing service
     * to wait for.
     */
    protected void onBillingReady() {
    }

    protected boolean canOpenStore() {
        return true;
    }

    protected void initViews() {
        setupToolbar();
    }

    protected void initData() {

    }

    protected void refreshAds( ) {
        try {
            // The existing helper is reset only for non-premium users; initHelper then reuses it
            // and loads again. Any exception is ignored.
            if (!IapC.isPremium() && helper != null) {
                helper.reset();
            }
            initHelper();
        } catch ( Exception x) {

        }
    }


    public void showPurchaseSuccessDialog() {
        // Posts the dialog to the UI thread so the billing callbacks below can call this directly.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(BillingActivity.this);
                alert.setMessage(R.string.store_success);
                // Only a StoreActivity finishes on cancel, dismiss or OK; any other subclass just
                // closes the dialog.
                alert.setOnCancelListener(BillingActivity.this instanceof StoreActivity ? new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                } : null);
                // Builder.setOnDismissListener needs API 17, so older devices finish only on
                // cancel or OK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    alert.setOnDismissListener(BillingActivity.this instanceof StoreActivity ? new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    } : null);
                }
                alert.setPositiveButton(R.string.common_ok, BillingActivity.this instanceof StoreActivity ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                } : null);
                alert.create().show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // super gets the result only when billing did not consume it; when billing is null, super
        // is not called.
        if (billing != null){
            if (!billing.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a processor that already exists; initialize still runs on every onCreate.
        if (billing == null) {
            billing = BillingProcessor.newBillingProcessor(this, getString(R.string.data_store_license), getString(R.string.data_store_merchant_id), this);
        }

        billing.initialize();
        // With no IAB service, subclasses still get onBillingReady, though loaded stays false
        // unless an error callback sets it.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            onBillingReady();
        }

        initHelper();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves purchase state on every pause, as known to the processor at that moment.
        PurchaseTracker.savePurchases(this, billing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs "p" or "f" on each resume, depending on premium status at that time.
        AnalyticsLogger.logEvent("utype", IapC.isPremium() ? "p" : "f");
    }

    protected void onNoPurchasesFound() {
    }

    void setupToolbar() {
        // Leaves any action bar that already exists alone; otherwise R.id.ll_header becomes the
        // toolbar, and its up arrow calls onBackPressed.
        if (getSupportActionBar() != null) return;
        Toolbar toolbar = findViewById(R.id.ll_header);
        if (toolbar == null)
            return;
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null)
            return;
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    protected void initHelper() {

        try {
            // The premium flag is fixed when the helper is first built; later calls only run
            // loadIfNeeded. Exceptions are swallowed.
            if (helper == null)
                helper = new InterstitialAdManager(this, IapC.isPremium());
            helper.loadIfNeeded();

        } catch (Exception ex) {

        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable e) {
        if (e != null)
            Diagnostics.logError(e);
        ImageUtils.logMessage("Billing Error Code: " + errorCode, "purchase_debug");
        // Code 101 shows a network dialog without retry only while a SKU is pending, but always
        // marks pending.
        if (errorCode == 101) {
            if (pendingSku != null) {
                showNetworkErrorDialog(false);
            }
            pending = true;
        }
        // Code 7 with a pending SKU counts as owned: it is recorded, the free-user flag is
        // cleared, success is shown and purchases are synced.
        if (errorCode == 7) {
            if (pendingSku != null) {
                PurchaseTracker.recordPurchase(this, pendingSku);
                purchased = true;
                IapC.freeUser = false;
                showPurchaseSuccessDialog();
                IapC.getInstance().syncPurchases(billing);
            }
        }
        loaded = true;
    }

    protected void refreshAdsDelayed(long delay) {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAds();
            }
        }, delay);
    }

    /**
     * onUnlockConfirmed runs before the purchase flow starts; onUnlockDismissed runs on Cancel or
     * on back.
     */
    public interface UnlockCallback{
        void onUnlockConfirmed();
        void onUnlockDismissed();
    }
    public interface AgeCallback{
        void onAgeRangeSelected(int age);
    }

    /**
     * Shows a looping tutorial video with a title and caption. The buttons depend on
     * IapC.isUnlocked(feature): an unlock offer when locked, and an owned button when unlocked.
     */
    protected void showTutorialDialog(final Activity activity, int videoId, final String feature, int title, int caption, final UnlockCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dvi, null);
        TutorialVideoView videoView = dialogLayout.findViewById(R.id.tut_video_video);
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath("android.resource://" + getPackageName() + "/" + videoId);
        videoView.start();
        ((TextView) dialogLayout.findViewById(R.id.tut_video_title)).setText(title);
        ((TextView) dialogLayout.findViewById(R.id.tut_video_caption)).setText(caption);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogLayout);
        if (!IapC.isUnlocked(feature)) {
            builder.setPositiveButton(R.string.common_unlock_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsLogger.logLead(getLocalClassName(), feature);
                                if (callback != null)
                                    callback.onUnlockConfirmed();
                                // Every feature buys Skus.COMBO, with this activity's billing
                                // processor and the passed activity as host.
                                billing.purchase(activity, Skus.COMBO);
                            }
                        });
            // With a callback, Cancel and back report dismissal; without one, Later refreshes ads
            // only when IapC.refreshAdsOnLater is set.
            if (callback != null) {
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onUnlockDismissed();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        callback.onUnlockDismissed();
                    }
                });
            }
            else if (IapC.refreshAdsOnLater) {
                builder.setNegativeButton(R.string.common_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshAds();
                    }
                });
            }
            else {
                builder.setNegativeButton(R.string.common_later, null);
            }
        }
        else {
            builder.setPositiveButton(R.string.store_owned, null);
        }
        AlertDialog alert = builder.create();
        alert.show();
        // Dialog buttons exist only after show(), so the icon is set and tinted to the button's
        // text color after the dialog is shown.
        if (!IapC.isUnlocked(feature)) {
            Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            ImageUtils.setCompoundDrawables(btn, R.drawable.ic_unlock, 0, 0, 0);
            ImageUtils.getDrawablesCompat(btn)[0].setColorFilter(btn.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
        else {
            Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            ImageUtils.setCompoundDrawables(btn, R.drawable.ic_action_done_dark, 0, 0, 0);
            ImageUtils.getDrawablesCompat(btn)[0].setColorFilter(btn.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
    }

    protected void startStoreActivity(Activity activity, boolean redirected) {
        // The passed activity serves only as the Intent context; this activity starts the store
        // with request code 100, so the result returns to onActivityResult here.
        Intent intent = new Intent(activity, StoreActivity.class);
        if (redirected) {
            intent.putExtra("roosodfoii", true);
        }
        startActivityForResult(intent, 100);
    }

    @Override
    public void onProductPurchased(String purchaseData, TransactionDetails purchase) {
        try {

            // A transaction that fails isValidTransactionDetails is only logged to the funnel as
            // fake; it is never recorded and never marked purchased.
            boolean fake = !billing.isValidTransactionDetails(purchase);

            if (fake) {
                AnalyticsLogger.logFunnel(purchaseData, "fake", billing.getPurchaseListingDetails(purchaseData).priceValue, purchase.purchaseInfo.purchaseData.orderId);
            }

            if (!fake) {
                AnalyticsLogger.logEvent(AnalyticsKeys.PURCHASED_PRODUCT, purchase.purchaseInfo.purchaseData.productId);
                AnalyticsLogger.logFunnel(purchaseData, "real", billing.getPurchaseListingDetails(purchaseData).priceValue, purchase.purchaseInfo.purchaseData.orderId);
                try {
                    // A recording failure is ignored, so purchased is still set and the success
                    // dialog still shows.
                    PurchaseTracker.recordPurchase(this, purchaseData);
                } catch (Exception pesx) {
                }
                purchased = true;

                try {
                    showPurchaseSuccessDialog();
                } catch (Exception ex) {
                    Diagnostics.logError(ex);
                }
            }
        } catch (Exception sx) {

            // Any other exception stops the remaining steps and is reported to analytics and
            // Diagnostics.
            AnalyticsLogger.logEvent("Purchase","exception :" +sx.getMessage());
            Diagnostics.logError(sx);
        }

    }

    protected void setStoreActivity(StoreActivity activity) {
        storeActivity = activity;
    }

    public void showNetworkErrorDialog(boolean withRetry) {
        String message = null;
        String errorString = getString(R.string.store_load_fail);

        // Offline devices get the network-detail text; otherwise the generic load-failure text is
        // shown.
        if (!ImageUtils.isNetworkAvailable(this))
            message = getString(R.string.store_network_detail);
        else
            message = errorString;

        // Not cancelable. With retry, Retry reopens StoreActivity with the same string-list extra
        // and finishes this screen, and Cancel finishes it. Without retry, OK only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.store_network_error)
                .setCancelable(false)
                .setPositiveButton(withRetry ? R.string.common_retry : R.string.common_ok,
                        withRetry ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(BillingActivity.this, StoreActivity.class);
                                if(getIntent().hasExtra("lksjdsf")) {
                                    intent.putStringArrayListExtra("lksjdsf", getIntent().getStringArrayListExtra("lksjdsf"));
                                }
                                startActivity(intent);
                                finish();
                            }
                        }
                                : null);

        if (withRetry) {
            builder.setNegativeButton(R.string.common_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
        }

        try {
            // Any exception from showing the dialog is swallowed, so a failed show leaves the
            // activity as it was.
            builder.create().show();
        } catch (Exception e) {

        }
    }


}
