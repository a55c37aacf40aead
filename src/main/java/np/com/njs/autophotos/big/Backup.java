package np.com.njs.autophotos.big;

/**
 * The backup (house) ad settings.
 */
public class Backup {

    /**
     * Set when the user came over from the older app with its no-ads mode; no ads load then.
     */
    public static boolean MIGRATION_NO_ADS_MODE = false;
}
