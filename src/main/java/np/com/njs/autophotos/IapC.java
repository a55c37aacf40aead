package np.com.njs.autophotos;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.HashSet;
import java.util.Set;

import np.com.njs.autophotos.billing.Skus;

/**
 * Entitlements: the products the billing library reports as owned, and the session's ad and
 * reward switches.
 */
public class IapC {

    public static boolean rewardedAdsEnabled;
    public static boolean preImportEnabled;
    public static boolean rewardOfferActive;
    public static boolean rewardEarned;
    public static boolean proMode;

    private static final Set<String> owned = new HashSet<>();
    private static IapC instance;

    public static synchronized IapC getInstance() {
        if (instance == null) instance = new IapC();
        return instance;
    }

    /**
     * Takes the owned products from an initialized billing processor.
     */
    public void update(BillingProcessor billing) {
        if (billing == null || !billing.isInitialized()) return;
        synchronized (owned) {
            owned.addAll(billing.listOwnedProducts());
        }
    }

    public static boolean isPurchased(String sku) {
        synchronized (owned) {
            return owned.contains(sku);
        }
    }

    public static boolean isPremium() {
        return isPurchased(Skus.COMBO) || isPurchased(Skus.UPGRADE);
    }

    public static boolean showAds() {
        return !isPremium();
    }
}
