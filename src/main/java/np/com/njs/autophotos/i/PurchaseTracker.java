/*
 * Tracks which products were bought in two places: a set held in memory for the life of the
 * process, filled by recordPurchase, and true flags in the "error_helper" preferences, written by
 * recordPurchase and savePurchases. countUnreported and findUnreported compare those flags with
 * the BillingProcessor's owned list and skip SKUs already recorded in memory. formatPurchases,
 * toJson and logDebugInfo turn each owned purchase's transaction details into tab-separated text
 * or JSON for logging. The count, find, format and save methods return early (0, null or nothing)
 * when the helper is null or not yet initialized.
 */
package np.com.njs.autophotos.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.anjlab.android.iab.v3.BillingProcessor;

import io.calrivel.global.utils.ImageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles tracking of recorded purchases
 */

public class PurchaseTracker {
    /**
     * Static, so every caller in the process shares it and it is empty again after a restart;
     * nothing here removes entries.
     */
    private static Set<String> recordedProducts = new HashSet<>();

    /**
     * Delegates to formatPurchases, so it returns null under the same conditions.
     */
    public static String getPurchaseDetails(Context context, BillingProcessor mHelper) {
        return formatPurchases(context, mHelper);
    }

    /**
     * Counts SKUs flagged in preferences that the helper doesn't list as owned and that weren't
     * recorded in this process. Returns 0 when the helper is null or isInitialized() is false.
     */
    public static int countUnreported(Context context, BillingProcessor helper2) {
        if (helper2 == null || !helper2.isInitialized()) {
            return 0;
        }
        int counter = 0;
        // A SKU is counted only if all three checks pass: its flag is true, the helper doesn't
        // list it as owned, and recordPurchase hasn't added it in this process. For example, a
        // flagged SKU missing from listOwnedProducts and from the set adds 1.
        List<String> ownedSkus = helper2.listOwnedProducts();
        List<String> skuList = Skus.getAll(context);
        SharedPreferences preferences = preferences(context);

        for (String eachPurchase : skuList) {
            if (!preferences.getBoolean(eachPurchase, false)) {
                continue;
            }
            if (ownedSkus.contains(eachPurchase)) {
                continue;
            }
            if (recordedProducts.contains(eachPurchase)) {
                continue;
            }
            counter++;
        }
        return counter;
    }

    /**
     * Applies the same three checks as countUnreported but returns the first matching SKU in
     * Skus.getAll order, or null. Given the same state, it is non-null exactly when
     * countUnreported is above 0.
     */
    public static String findUnreported(Context context, BillingProcessor helper2) {
        if (helper2 == null || !helper2.isInitialized()) {
            return null;
        }

        List<String> ownedSkus = helper2.listOwnedProducts();
        List<String> skuList = Skus.getAll(context);
        SharedPreferences preferences = preferences(context);

        for (String eachPurchase : skuList) {
            if (!preferences.getBoolean(eachPurchase, false)) {
                continue;
            }
            if (ownedSkus.contains(eachPurchase)) {
                continue;
            }
            if (recordedProducts.contains(eachPurchase)) {
                continue;
            }
            return eachPurchase;
        }
        return null;
    }

    /**
     * Builds one line per owned SKU: package, product, order ID and token, separated by tabs and
     * ending in a newline. SKUs with no transaction details are skipped, and the result is an
     * empty string when nothing is owned.
     */
    public static String formatPurchases(Context context, BillingProcessor helper2) {
        if (helper2 == null || !helper2.isInitialized()) {
            return null;
        }

        List<String> ownedSkus = helper2.listOwnedProducts();
        StringBuilder builder;
        builder = new StringBuilder("");

        for (int j = 0; j < ownedSkus.size(); j++) {
            TransactionDetails p = helper2.getPurchaseTransactionDetails(ownedSkus.get(j));
            if (p == null) {
                continue;
            }
            String packageName = p.purchaseInfo.purchaseData.packageName;
            String productId = p.purchaseInfo.purchaseData.productId;
            String orderId = p.purchaseInfo.purchaseData.orderId;
            String purchaseToken = p.purchaseInfo.purchaseData.purchaseToken;
            builder.append(packageName).append("\t");
            builder.append(productId).append("\t");
            builder.append(orderId).append("\t");
            builder.append(purchaseToken).append("\n");
        }
        return builder.toString();
    }

    public static void logDebugInfo(Context context, BillingProcessor helper2) {
        // Logs the JSON first, then each "error_helper" entry as "key: value" under a separate
        // tag.
        ImageUtils.logMessage(toJson(context, helper2), "purchase_debug_json");
        // Shared preferences private to this app
        Map<String, ?> keys = context.getSharedPreferences("error_helper", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            ImageUtils.logMessage(entry.getKey() + ": " + entry.getValue().toString(), "purchase_debug_prefs");
        }
        keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
        }
    }

    /**
     * result is assigned only after the whole loop succeeds, so any exception returns "[]" rather
     * than a partial array. Each object holds package, product, token and a fixed channel of
     * "android"; unlike formatPurchases, it leaves out the order ID.
     */
    public static String toJson(Context context, BillingProcessor helper2) {
        String result = "[]";
        JSONArray array = new JSONArray();
        List<String> ownedSkus = helper2.listOwnedProducts();
        try {
            for (String sku : ownedSkus) {
                TransactionDetails p = helper2.getPurchaseTransactionDetails(sku);
                PurchaseData details = p.purchaseInfo.purchaseData;
                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("package", details.packageName);
                purchaseJson.put("product", details.productId);
                purchaseJson.put("token", details.purchaseToken);
                purchaseJson.put("channel", "android");
                array.put(purchaseJson);
            }
            result = array.toString();
        } catch (Exception ignored) {
        }
        return result;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("error_helper", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty SKUs are ignored. Otherwise three stores are updated: the in-memory set,
     * IapC's purchased state and the preference flag. apply() writes the flag asynchronously.
     */
    public static void recordPurchase(Context context, String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        recordedProducts.add(sku);
        IapC.setPurchased(sku);
        preferences(context).edit().putBoolean(sku, true).apply();
    }

    /**
     * Flags every product the helper lists as owned in the "error_helper" preferences, so a later
     * countUnreported can tell when the store stops listing one of them.
     */
    public static void savePurchases(Context context, BillingProcessor helper2) {
        if (helper2 == null || !helper2.isInitialized()) {
            return;
        }
        // One editor collects every flag and a single apply() writes them. Flags are only ever set
        // to true here, never cleared.
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String sku : helper2.listOwnedProducts()) {
            editor.putBoolean(sku, true);
        }
        editor.apply();
    }

    /**
     * True once any recordPurchase call with a non-empty SKU has run in this process.
     */
    public static boolean hasRecordedPurchases() {
        return recordedProducts.size() > 0;
    }

    // A recorded combo counts for every product
    public static boolean isRecorded(String sku) {
        return recordedProducts.contains(sku) || recordedProducts.contains(Skus.COMBO);
    }
}
