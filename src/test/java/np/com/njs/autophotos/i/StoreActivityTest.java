/*
 * Checks the store screen under Robolectric, covering how it is opened from the main screen, how
 * it reports missing billing, and which products it lists in its normal, restore and
 * single-feature modes. Each test starts from a reset PaidState. The product test fakes a Play
 * Store billing service that exists but cannot be bound, seeds PaidState with five listings and
 * one purchase, and calls onBillingInitialized itself so that the listing code runs without a real
 * connection. Assertions follow a two-second idle of the main looper so that work the activity
 * posted has run.
 */
package np.com.njs.autophotos.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;

import io.calrivel.global.R;

import java.time.Duration;
import java.util.Arrays;

import np.com.njs.autophotos.PaidState;
import np.com.njs.autophotos.activities.MainActivity;
import np.com.njs.autophotos.billing.Skus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /**
     * Intent action that the test registers as resolvable for the com.android.vending package, so
     * the store sees a billing service as present.
     */
    private static final String BILLING = "com.android.vending.billing.InAppBillingService.BIND";

    @Before
    public void setUp() throws Exception {
        // PaidState is static, and the product test seeds products and a purchase into it, so it
        // is reset before every test.
        PaidState.reset();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due within the next two seconds, including delayed
        // posts, so dialogs and list updates exist before the asserts read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static SkuDetails sku(String id, String title, String price, long micros) throws Exception {
        // Builds a listing from the JSON fields the billing library parses. Micros are the price
        // times one million, so $0.99 is 990000.
        return new SkuDetails(new JSONObject().put("productId", id).put("title", title).put("description", id + " detail")
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", "USD").put("type", "inapp"));
    }

    @Test
    public void opensFromProCardAndMenuAndSaysBillingIsUnavailable() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.menu_btn_pro_cta).performClick();
        IntentForResult pro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), pro.intent.getComponent().getClassName());
        // The pro card starts the store for a result with request code 100 and without the restore
        // extra, while the restore menu item adds that extra.
        assertEquals(100, pro.requestCode);
        assertFalse(pro.intent.hasExtra("roosodfoii"));
        shadowOf(main).clickMenuItem(R.id.menu_main_restore);
        IntentForResult restore = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(restore.intent.hasExtra("roosodfoii"));

        // No Play Store here: the store says it could not be loaded, and Retry opens it again.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, restore.intent).setup().get();
        idle();
        assertEquals(store.getString(R.string.store_restore_purchases),
                ((TextView) store.findViewById(R.id.store_title)).getText().toString());
        // With no billing service resolvable, the latest dialog is the load-failure alert.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.store_network_error), shadowOf(dialog).getTitle().toString());
        assertEquals(store.getString(R.string.store_load_fail), shadowOf(dialog).getMessage().toString());
        // Retry starts a fresh StoreActivity and finishes this one, which the two asserts below
        // check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());

    }

    @Test
    public void listsTheProductsTheStoreAnswersWith() throws Exception {
        // As on a device with the Play Store: the billing service exists and the listings came in.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "BillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(BILLING).setPackage("com.android.vending"), service);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING);
        PaidState.setProducts(Arrays.asList(sku(Skus.AD_FREE, "No ads (ID Photo)", "$0.99", 990000),
                sku(Skus.BACKGROUND, "Background (ID Photo)", "$1.99", 1990000),
                sku(Skus.MULTIPLE, "Several photos", "$1.49", 1490000),
                sku(Skus.COMBO, "Everything (ID Photo)", "$2.99", 2990000),
                sku(Skus.HIDDEN, "Hidden", "$9.99", 9990000)));
        // Marks BACKGROUND as owned, which the second row checks by expecting its price to be
        // hidden.
        PaidState.pay(Skus.BACKGROUND);

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.onBillingInitialized();
        idle();
        ListView list = store.findViewById(R.id.store_products);
        // Of the five listings, COMBO goes to the banner and HIDDEN is not shown, which leaves
        // AD_FREE, BACKGROUND and MULTIPLE as rows.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, store.findViewById(R.id.store_progress).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        // The title "No ads (ID Photo)" is cut before "(" and trimmed, giving "No ads".
        assertEquals("No ads", ((TextView) first.findViewById(R.id.store_item_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.priceTextView).getVisibility());
        // The owned product shows no price.
        View owned = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, owned.findViewById(R.id.priceTextView).getVisibility());
        // The combo banner: title cut before "(", the old price doubled.
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_combo_holder).getVisibility());
        assertEquals("Everything", ((TextView) store.findViewById(R.id.store_combo_title)).getText().toString());
        // The old price is the combo price doubled: 2 × 2990000 micros = 5980000, shown as
        // "$5.98".
        assertEquals("$5.98", ((TextView) store.findViewById(R.id.store_combo_price_old)).getText().toString());
        assertEquals("Buy for $2.99", ((TextView) store.findViewById(R.id.store_combo_buy)).getText().toString());
        first.findViewById(R.id.store_item_container).performClick();
        // Clicking a row records the SKU to buy in BillingActivity's private pendingSku field,
        // which is read here by reflection.
        java.lang.reflect.Field pending = np.com.njs.autophotos.activities.BillingActivity.class.getDeclaredField("pendingSku");
        pending.setAccessible(true);
        assertEquals(Skus.AD_FREE, pending.get(store));

        // Restore mode lists the combo and hides every price.
        StoreActivity restore = Robolectric.buildActivity(StoreActivity.class,
                new Intent().putExtra("roosodfoii", true)).setup().get();
        restore.onBillingInitialized();
        idle();
        ListView restoreList = restore.findViewById(R.id.store_products);
        // Restore mode lists COMBO as a row as well, which makes four rows, and hides the banner.
        assertEquals(4, restoreList.getAdapter().getCount());
        assertEquals(View.GONE, restore.findViewById(R.id.store_combo_holder).getVisibility());
        // Restore rows hide the price as INVISIBLE, while owned rows in normal mode use GONE.
        assertEquals(View.INVISIBLE, restoreList.getAdapter().getView(3, null, restoreList)
                .findViewById(R.id.priceTextView).getVisibility());

        // Opened from a locked feature (the intent BaseEditActivity.openStore sends): only its product.
        StoreActivity one = Robolectric.buildActivity(StoreActivity.class, new Intent().putStringArrayListExtra("lksjdsf",
                new java.util.ArrayList<>(Arrays.asList(Skus.BACKGROUND, Skus.COMBO)))).setup().get();
        one.onBillingInitialized();
        idle();
        ListView oneList = one.findViewById(R.id.store_products);
        // The extra lists both BACKGROUND and COMBO, yet only BACKGROUND becomes a row.
        assertEquals(1, oneList.getAdapter().getCount());
        assertEquals(Skus.BACKGROUND, ((SkuDetails) oneList.getAdapter().getItem(0)).productId);
    }
}
