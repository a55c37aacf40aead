package np.com.njs.autophotos;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import np.com.njs.autophotos.billing.Skus;

/**
 * The user's in-app purchase state. Ownership comes only from the billing client (the products it
 * lists as owned) and from purchases it reports in this process (PurchaseTracker.recordPurchase).
 * Nothing is read back from local storage, so without the store the user stays unpaid.
 */
public class IapC {

    private static IapC instance;

    private static final Set<String> ownedProducts = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** False once the user owns anything, or the store says the product is already owned. */
    public static boolean freeUser = true;
    /** Whether "Later" in the unlock dialog reloads the ads. */
    public static boolean refreshAdsOnLater = false;

    // Ads: on for free users, refreshed whenever ownership changes.
    public static boolean adsEnabled = true;
    public static boolean exitAdEnabled = true;
    public static boolean showAdAfterEdit = true;

    // Rewarded ads and reward offers, set from the remote configuration by the main screen.
    public static boolean rewardedAdsEnabled = false;
    public static boolean rewardOfferActive = false;
    public static boolean rewardEarned = false;
    public static boolean preImportEnabled = false;

    // Unlocks granted outside a purchase.
    public static boolean bgRemovalFree = false;
    public static boolean backgroundUnlocked = false;
    public static boolean delayedPrompt = false;
    public static boolean subscribed = false;
    public static boolean proMode = false;
    public static boolean proUnlocked = false;
    public static boolean proGranted = false;

    /** Store listings; empty until the billing client has answered. */
    private List<SkuDetails> products = new ArrayList<>();
    private BillingProcessor billing;

    public static synchronized IapC getInstance() {
        if (instance == null) {
            instance = new IapC();
        }
        return instance;
    }

    public static void addOwnedProduct(String sku) {
        if (sku == null || sku.length() == 0) return;
        ownedProducts.add(sku);
        refreshFlags();
    }

    public static void setPurchased(String sku) {
        addOwnedProduct(sku);
    }

    /**
     * The combo counts as every product.
     */
    public static boolean isPurchased(String sku) {
        return ownedProducts.contains(sku) || ownedProducts.contains(Skus.COMBO);
    }

    public static boolean isUnlocked(String feature) {
        return isPurchased(feature);
    }

    public static boolean hasPurchases() {
        return !ownedProducts.isEmpty();
    }

    public static boolean isPremium() {
        return hasPurchases() || !freeUser;
    }

    public static boolean showAds() {
        return !isPremium();
    }

    private static void refreshFlags() {
        if (hasPurchases()) freeUser = false;
        adsEnabled = !isPremium();
        exitAdEnabled = adsEnabled;
        showAdAfterEdit = adsEnabled;
    }

    /**
     * Asks the store again for the owned products and takes them over.
     */
    public void syncPurchases(BillingProcessor billing) {
        if (billing == null) return;
        this.billing = billing;
        if (!billing.isInitialized()) return;
        billing.loadOwnedPurchasesFromGoogle();
        takeOwned(billing);
    }

    /**
     * Takes over the products the billing client already knows as owned, and asks for the store
     * listings if there are none yet.
     */
    public void update(BillingProcessor billing) {
        if (billing == null) return;
        this.billing = billing;
        if (!billing.isInitialized()) return;
        takeOwned(billing);
        if (products.isEmpty()) {
            requestProducts(billing);
        }
    }

    private void takeOwned(BillingProcessor billing) {
        List<String> owned = billing.listOwnedProducts();
        if (owned != null) {
            for (String sku : owned) {
                addOwnedProduct(sku);
            }
        }
        refreshFlags();
    }

    public void requestProducts(BillingProcessor billing) {
        if (billing == null) return;
        this.billing = billing;
        if (!billing.isInitialized()) return;
        List<SkuDetails> details = billing.getPurchaseListingDetails(new ArrayList<>(Skus.getAll(null)));
        if (details != null) {
            products = details;
        }
    }

    public List<SkuDetails> getProducts() {
        return products;
    }

    /**
     * The billing client that holds the orders, for PurchaseTracker.formatPurchases.
     */
    public BillingProcessor getOrders() {
        return billing;
    }
}
