package np.com.njs.autophotos.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.textView.textView.textView.textView.checkBox;
import com.textView.textView.textView.textView.seekBar;
import com.textView.textView.textView.textView.toggleButton_2;

import io.calrivel.global.utils.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import np.com.njs.autophotos.IapC;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles tracking of recorded purchases
 */

public class PurchaseTracker {
    /**
     * In-memory record for this process only. The same SKUs are also saved as true flags in the
     * "error_helper" preferences, which outlive the process.
     */
    private static Set<String> recordedProducts = new HashSet<>();

    public static String getPurchaseDetails(Context context, toggleButton_2 mHelper) {
        return formatPurchases(context, mHelper);
    }

    /**
     * Counts SKUs flagged in preferences that the helper doesn't list as owned and that weren't
     * recorded in this process. Returns 0 when the helper is null or radioButton() is false.
     */
    public static int countUnreported(Context context, toggleButton_2 helper2) {
        if (helper2 == null || !helper2.radioButton()) {
            return 0;
        }
        int counter = 0;
        List<String> ownedSkus = helper2.checkedTextView();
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
     * Uses the same three skips as countUnreported and returns the first match in Skus.getAll
     * order, or null. Keep the two in step.
     */
    public static String findUnreported(Context context, toggleButton_2 helper2) {
        if (helper2 == null || !helper2.radioButton()) {
            return null;
        }

        List<String> ownedSkus = helper2.checkedTextView();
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
     * Writes one line per owned SKU: four tab-separated fields ending in a newline. Owned SKUs
     * without details are skipped. Returns an empty string when nothing is owned, and null when
     * the helper is unavailable.
     */
    public static String formatPurchases(Context context, toggleButton_2 helper2) {
        if (helper2 == null || !helper2.radioButton()) {
            return null;
        }

        List<String> ownedSkus = helper2.checkedTextView();
        StringBuilder builder;
        builder = new StringBuilder("");

        for (int j = 0; j < ownedSkus.size(); j++) {
            seekBar p = helper2.radioButton(ownedSkus.get(j));
            if (p == null) {
                continue;
            }
            String product = p.radioButton.toggleButton.button;
            String previousJson = p.radioButton.toggleButton.toggleButton;
            String original = p.radioButton.toggleButton.textView;
            String signature = p.radioButton.toggleButton.spinner;
            builder.append(product).append("\t");
            builder.append(previousJson).append("\t");
            builder.append(original).append("\t");
            builder.append(signature).append("\n");
        }
        return builder.toString();
    }

    public static void logDebugInfo(Context context, toggleButton_2 helper2) {
        AppUtils.log("purchase_debug_json", toJson(context, helper2));
        // Shared preferences private to this app
        Map<String, ?> keys = context.getSharedPreferences("error_helper", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            AppUtils.log("purchase_debug_prefs", entry.getKey() + ": " + entry.getValue().toString());
        }
        keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
        }
    }

    public static String toJson(Context context, toggleButton_2 helper2) {
        String result = "[]";
        JSONArray array = new JSONArray();
        List<String> ownedSkus = helper2.checkedTextView();
        // Any exception, such as missing details for one SKU, drops the whole array and returns
        // "[]".
        try {
            for (String sku : ownedSkus) {
                seekBar p = helper2.radioButton(sku);
                checkBox details = p.radioButton.toggleButton;
                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("package", details.button);
                purchaseJson.put("product", details.toggleButton);
                purchaseJson.put("token", details.spinner);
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

    public static void recordPurchase(Context context, String sku) {
        // A null or empty SKU is ignored.
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        recordedProducts.add(sku);
        IapC.setPurchased(sku);
        // apply() writes asynchronously, while the in-memory set and IapC are updated immediately.
        preferences(context).edit().putBoolean(sku, true).apply();
    }

    public static boolean hasRecordedPurchases() {
        return recordedProducts.size() > 0;
    }

    // A recorded combo counts for every product
    public static boolean isRecorded(String sku) {
        return recordedProducts.contains(sku) || recordedProducts.contains(Skus.COMBO);
    }
}
