package np.com.njs.autophotos.billing;

/**
 * Product ids of the store.
 */
public class Skus {
    // everything, including the background tool
    public static final String ALL = "premium";
    public static final String BACKGROUND = "background_remover";
    // premium for owners of the background tool
    public static final String UPGRADE = "premium_upgrade";
}
