/*
 * Lets tests put the billing state into a known shape. pay adds an owned product, setProducts
 * installs store listings on the IapC instance, and reset restores every IapC flag to the
 * free-user default. reset also empties the owned and tracked purchases and clears the IapC
 * instance. All of this works on static fields through reflection, so it has to run before and
 * after each test that touches purchases.
 */
package np.com.njs.autophotos;

import com.anjlab.android.iab.v3.SkuDetails;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import np.com.njs.autophotos.big.Backup;
import np.com.njs.autophotos.i.PurchaseTracker;

/**
 * Test-only: sets the paid state and the store listings that the billing client would give on a
 * device with the Play Store, and resets IapC and PurchaseTracker between tests.
 */
public final class PaidState {

    public static void pay(String sku) {
        IapC.addOwnedProduct(sku);
    }

    public static void setProducts(List<SkuDetails> products) throws Exception {
        // The list is copied, so the caller's list is not the one IapC holds.
        field(IapC.class, "products").set(IapC.getInstance(), new ArrayList<>(products));
    }

    public static void reset() throws Exception {
        ((Collection<?>) field(IapC.class, "ownedProducts").get(null)).clear();
        ((Collection<?>) field(PurchaseTracker.class, "recordedProducts").get(null)).clear();
        // Clearing the static instance means the next IapC.getInstance() does not return the
        // object an earlier test set up.
        field(IapC.class, "instance").set(null, null);
        IapC.freeUser = true;
        // Ads are on and every reward, pro and unlock flag is off, which is the state of a free
        // user.
        IapC.adsEnabled = IapC.exitAdEnabled = IapC.showAdAfterEdit = true;
        IapC.rewardedAdsEnabled = IapC.rewardOfferActive = IapC.rewardEarned = IapC.preImportEnabled = false;
        IapC.proMode = false;
        IapC.backgroundUnlocked = IapC.proUnlocked = IapC.proGranted = IapC.subscribed = false;
        // The migration no-ads mode is static too, and one test sets it.
        Backup.MIGRATION_NO_ADS_MODE = false;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
