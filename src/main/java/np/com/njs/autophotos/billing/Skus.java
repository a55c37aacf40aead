package np.com.njs.autophotos.billing;

/**
 * The in-app products sold in the store, by product id.
 */
public class Skus {
    /** Unlocks the background remover. */
    public static final String BACKGROUND = "background_remover";
    /** All products in one purchase; owning it counts as owning every product. */
    public static final String COMBO = "all_in_one";
    /** The upgrade from the background remover to all products. */
    public static final String UPGRADE = "upgrade_all";
}
