/*
 * Robolectric tests cover the paid state: a new user stays locked, a forged purchase is refused, a
 * store "already owned" error unlocks, a network error shows a dialog, and locally recorded
 * purchases that the store does not list are found again. OwnedBilling stands in for the store
 * client. It reports itself connected, lists a fixed set of owned products, has no transaction
 * details and only records purchase requests. setUp resets PaidState before every test so that
 * purchases set in one test do not carry into another.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.PaidState;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.i.PurchaseTracker;
import np.com.njs.autophotos.i.StoreActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /** A billing client that is connected and owns the given products. */
    static class OwnedBilling extends BillingProcessor {
        /**
         * Fixed-size list built from the constructor's varargs; listOwnedProducts returns it as
         * is.
         */
        final List<String> owned;
        /**
         * The product ids passed to purchase, kept in call order, so a test can see what a screen
         * tried to buy.
         */
        final List<String> bought = new ArrayList<>();

        OwnedBilling(Context context, String... owned) {
            super(context, null, null);
            this.owned = Arrays.asList(owned);
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public List<String> listOwnedProducts() {
            return owned;
        }

        @Override
        public TransactionDetails getPurchaseTransactionDetails(String productId) {
            // No product has transaction details here, which is why formatPurchases later yields
            // an empty string.
            return null;
        }

        @Override
        public boolean purchase(android.app.Activity activity, String productId) {
            // Nothing is bought for real; the request is only noted, and returning true tells the
            // caller the purchase started.
            bought.add(productId);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        PaidState.reset();
    }

    @Test
    public void newUserStaysUnpaidAndPaidFeaturesStayLocked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no real store under Robolectric, the activity's own billing client never connects,
        // so every paid check stays at its default.
        assertFalse(main.billing.isInitialized());
        assertFalse(IapC.isPremium());
        assertTrue(IapC.showAds());
        assertFalse(IapC.isUnlocked(Skus.BACKGROUND));
        assertFalse(IapC.isUnlocked(Skus.MULTIPLE));
        // The pro card offers the store, not the thank-you.
        assertEquals(main.getString(R.string.store_onetime), main.proDetail.getText().toString());
        assertEquals(android.view.View.VISIBLE, main.proCta.getVisibility());

        // A locked feature (several photos on a sheet) offers the unlock; tapping it buys nothing here.
        MyPhotosActivity photos = Robolectric.buildActivity(MyPhotosActivity.class).setup().get();
        // onClickInfo is called directly with null; while MULTIPLE is locked it shows the unlock
        // dialog.
        photos.onClickInfo(null);
        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(photos.getString(R.string.common_unlock_now), unlock.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Tapping "unlock now" here starts a purchase at most; no purchase completes, so MULTIPLE
        // stays locked.
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(IapC.isUnlocked(Skus.MULTIPLE));
        // Paid (set by the test): the same tap opens no unlock offer.
        PaidState.pay(Skus.MULTIPLE);
        photos.onClickInfo(null);
        // assertSame shows that no newer dialog appeared once MULTIPLE was paid.
        assertSame(unlock, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgedPurchaseIsRefusedAndAnOwnedProductUnlocks() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The newest dialog is saved now, so the test can later prove the forged purchase opened
        // none.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Signed with a key that is not the store's: the licence check refuses it.
        String data = new JSONObject().put("orderId", "GPA.1").put("packageName", store.getPackageName())
                .put("productId", Skus.COMBO).put("purchaseTime", 1L).put("purchaseState", 0)
                .put("purchaseToken", "tok").toString();
        TransactionDetails forged = new TransactionDetails(new PurchaseInfo(data, "c2lnbmF0dXJl"));
        // isValidTransactionDetails rejects the forged details. onProductPurchased must then grant
        // nothing, record nothing and show no dialog.
        assertFalse(store.billing.isValidTransactionDetails(forged));
        store.onProductPurchased(Skus.COMBO, forged);
        assertFalse(IapC.isPremium());
        assertFalse(PurchaseTracker.isRecorded(Skus.COMBO));
        assertEquals(before, ShadowDialog.getLatestDialog());

        // The store reports "already owned" (7) for the product being bought: it is recorded and
        // the combo counts as every product.
        store.pendingSku = Skus.COMBO;
        // Error 7 while COMBO is pending is handled as a purchase: COMBO unlocks BACKGROUND and
        // MULTIPLE and turns ads off.
        store.onBillingError(7, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IapC.isPurchased(Skus.BACKGROUND) && IapC.isPurchased(Skus.MULTIPLE));
        assertFalse(IapC.showAds());
        // The purchase is recorded as a true boolean under the product id in the "error_helper"
        // preferences.
        assertTrue(store.getSharedPreferences("error_helper", Context.MODE_PRIVATE).getBoolean(Skus.COMBO, false));
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.store_success), shadowOf(success).getMessage().toString());
        // Confirming the success dialog finishes the store screen.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isFinishing());

        // No connection (101) while buying: the network dialog without retry.
        StoreActivity other = Robolectric.buildActivity(StoreActivity.class).setup().get();
        other.pendingSku = Skus.AD_FREE;
        // With error 101 the positive button reads OK and pending stays true, so the purchase is
        // still waiting.
        other.onBillingError(101, null);
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(other.getString(R.string.common_ok), network.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(other.pending);
    }

    @Test
    public void restorableRecordsAreFoundAndTheProCardRestoresThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Recorded on this device before, but the store lists only the ad-free product.
        context.getSharedPreferences("error_helper", Context.MODE_PRIVATE).edit()
                .putBoolean(Skus.AD_FREE, true).putBoolean(Skus.BACKGROUND, true).putBoolean(Skus.MULTIPLE, true).commit();
        OwnedBilling billing = new OwnedBilling(context, Skus.AD_FREE);
        // Three products are recorded and the store owns only AD_FREE, so two are unreported.
        // BACKGROUND is found first, and once it is recorded again, MULTIPLE is the one left.
        assertEquals(2, PurchaseTracker.countUnreported(context, billing));
        assertEquals(Skus.BACKGROUND, PurchaseTracker.findUnreported(context, billing));
        PurchaseTracker.recordPurchase(context, Skus.BACKGROUND);
        assertEquals(1, PurchaseTracker.countUnreported(context, billing));
        assertEquals(Skus.MULTIPLE, PurchaseTracker.findUnreported(context, billing));
        // The double has no transaction details, so the result is an empty string; with no billing
        // client the result is null.
        assertEquals("", PurchaseTracker.formatPurchases(context, billing));
        assertNull(PurchaseTracker.formatPurchases(context, null));

        // Online with a restorable product, the pro card buys it again instead of opening the store.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The double replaces the activity's client, so the pro card sees a connected store that
        // does not list MULTIPLE.
        main.billing = billing;
        main.findViewById(R.id.menu_btn_pro_cta).performClick();
        // The tap bought the one unreported product and set it as pending; no store screen was
        // started.
        assertEquals(Arrays.asList(Skus.MULTIPLE), billing.bought);
        assertEquals(Skus.MULTIPLE, main.pendingSku);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
