package np.com.njs.autophotos.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The in-app products sold in the store, by product id.
 */
public class Skus {
    /** Removes the ads. */
    public static final String AD_FREE = "ad_free";
    /** Unlocks the background remover. */
    public static final String BACKGROUND = "background_remover";
    /** Unlocks several photos on one print sheet. */
    public static final String MULTIPLE = "multiple_photos";
    /** All of the above in one purchase; owning it counts as owning every product. */
    public static final String COMBO = "all_in_one";
    /** Listed only when the store is asked for it by id. */
    public static final String HIDDEN = "hidden_offer";
    /** The upgrade from the background remover to all products. */
    public static final String UPGRADE = "upgrade_all";

    /**
     * Every product id, in the order the store and the restore checks go through them.
     */
    public static List<String> getAll(Context context) {
        return new ArrayList<>(Arrays.asList(AD_FREE, BACKGROUND, MULTIPLE, COMBO, HIDDEN, UPGRADE));
    }
}
