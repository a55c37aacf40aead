package io.calrivel.global;

/**
 * Names of the analytics user properties.
 */
public class AnalyticsKeys {
    /** The id of the last product the user bought. */
    public static final String PURCHASED_PRODUCT = "purchased_product";
}
