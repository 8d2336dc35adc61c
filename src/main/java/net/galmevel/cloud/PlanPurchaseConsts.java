/*
 * Holds the string values for a plan purchase's source and order state, and turns a Google Play
 * purchase state into one of the order-state strings. Each of the four known purchase states maps
 * to its own value. Any other state is logged, reported through the tracker and treated as a
 * cancel.
 */
package net.galmevel.cloud;

import android.content.Context;
import android.util.Log;

import net.galmevel.Tracker;
import net.galmevel.iab.IABConsts;

public class PlanPurchaseConsts {
	public final static String SOURCE_GOOGLE_PLAY = "GooglePlay";
	public final static String SOURCE_GIFT = "GalmeVel";

	public final static String VALUE_ORDER_STATE_CANCEL = "chancel";
	public final static String VALUE_ORDER_STATE_REFUND = "refund";
	public final static String VALUE_ORDER_STATE_PURCHASE = "purchase";
	public final static String VALUE_ORDER_STATE_SUBSCRIPTION_EXPIRED = "subscription_expired";

	// Maps a Google Play purchase state to an order state value
	public static String convertFromGooglePlay(Context context, IABConsts.PurchaseState googlePlayState) {
		String targetParseState = null;
		switch (googlePlayState) {
			case CANCELED:    targetParseState = VALUE_ORDER_STATE_CANCEL;  break;
			case PURCHASED:   targetParseState = VALUE_ORDER_STATE_PURCHASE; break;
			case REFUNDED:    targetParseState = VALUE_ORDER_STATE_REFUND;  break;
			case SUBSCRIPTION_EXPIRED:    targetParseState = VALUE_ORDER_STATE_SUBSCRIPTION_EXPIRED;  break;
			// Returning the cancel value here keeps the result non-null for every non-null input
			// state.
			default:
				Log.e("GalmeVel", "unknown IAB purchase state: " + googlePlayState);
				Tracker.trackError("unknown IAB purchase state: " + googlePlayState);
				targetParseState = VALUE_ORDER_STATE_CANCEL;
		}
		return targetParseState;
	}
}
