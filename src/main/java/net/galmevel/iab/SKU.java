/*
 * Product ids for the app's store items, plus checks that place an id in the premium group or the
 * pro group.
 */
package net.galmevel.iab;

public class SKU {
    public static final String PRODUCT_ID_UPGRADE_TO_PRO = "upgrade_to_pro_version";
    // Google Play Subscriptions
    public static final String PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_M = "subscribe_premium_by_month";
    public static final String PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_Y = "subscribe_premium_by_year";
    // Google Play
    public static final String PRODUCT_ID_PREMIUM_1MONTH          = "free_premium_month";
    public static final String PRODUCT_ID_PREMIUM_6MONTHS         = "premium_6months";

    /**
     * All ids above, including the pro upgrade that the premium check leaves out.
     */
    public static final String[] ALL_PRODUCT_IDS = {
	PRODUCT_ID_UPGRADE_TO_PRO, 
	PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_M, 
	PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_Y,
	PRODUCT_ID_PREMIUM_1MONTH, 
	PRODUCT_ID_PREMIUM_6MONTHS,
    };
    
    /**
     * True for the two subscription ids and the two one-time premium ids; a null productId throws
     * NullPointerException.
     */
    public static boolean isPremiumProductId(String productId) {
	return ( productId.equals(PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_M) ||
		productId.equals(PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_Y) ||
		productId.equals(PRODUCT_ID_PREMIUM_1MONTH) ||
		productId.equals(PRODUCT_ID_PREMIUM_6MONTHS) );
    }
    
    /**
     * Only the upgrade id counts as pro; null throws as above.
     */
    public static boolean isProProductId(String productId) {
	if ( productId.equals(PRODUCT_ID_UPGRADE_TO_PRO) ) {
	    return true;
	}
	return false;
    }
}
