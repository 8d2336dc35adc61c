package net.galmevel.cloud.parse;

import android.content.Context;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.PlanPurchaseConsts;
import net.galmevel.iab.GooglePlay;
import net.galmevel.iab.IABConsts;

/**
 * The user's orders from the app stores, kept in the cloud class "purchases" (one row per user
 * and order: userId, source, orderId, purchaseTime, product, state, developerPayload,
 * purchaseToken). The plan is read from them (User).
 */
public class Orders {
	private static final String TAG = "GalmeVel";

	public static class CloudOrder {
		String source;
		String orderId;
		long purchaseTime;
		String productId;
		String state;	// one of PlanPurchaseConsts.VALUE_ORDER_STATE_*
		String developerPayload;
		String purchaseToken;

		public CloudOrder(String source, String orderId, long purchaseTime, String productId, String state,
				String developerPayload, String purchaseToken) {
			this.source = source;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.productId = productId;
			this.state = state;
			this.developerPayload = developerPayload;
			this.purchaseToken = purchaseToken;
		}
	}

	/**
	 * Writes the orders to the cloud in the background, then stores the plan. Called on the UI
	 * thread.
	 */
	public static void updateCloudOrders(final Context context, final ArrayList<CloudOrder> orders) {
		new Thread(new Runnable() {
			public void run() {
				writeOrders(context, orders);
			}
		}).start();
	}

	/**
	 * Writes the purchases that Google Play holds to the cloud, then stores the plan. Entries that
	 * are null are skipped. Runs off the UI thread.
	 */
	public static void restoreGooglePlayIAB(Context context, ArrayList<GooglePlay.PurchaseResult> purchases) {
		ArrayList<CloudOrder> orders = new ArrayList<CloudOrder>();
		for (GooglePlay.PurchaseResult purchase : purchases) {
			if (purchase != null) {
				orders.add(new CloudOrder(PlanPurchaseConsts.SOURCE_GOOGLE_PLAY, purchase.orderId,
						purchase.purchaseTime.longValue(), purchase.productId,
						PlanPurchaseConsts.convertFromGooglePlay(context,
								IABConsts.PurchaseState.valueOf(purchase.purchaseState.intValue())),
						purchase.developerPayload, purchase.purchaseToken));
			}
		}
		writeOrders(context, orders);
	}

	/**
	 * An order already in the cloud gets the new state. Without a logged-in user nothing is
	 * written; the orders go up at the restore that follows the log-in.
	 */
	private static void writeOrders(Context context, List<CloudOrder> orders) {
		if (!Cloud.isLoggedIn(context)) {
			Log.i(TAG, "orders not written to the cloud: no user logged in");
			return;
		}
		String myUserId = Cloud.getMyUserID(context);
		try {
			for (CloudOrder order : orders) {
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("purchases");
				query.whereEqualTo("userId", myUserId);
				query.whereEqualTo("orderId", order.orderId);
				List<ParseObject> found = query.find();
				ParseObject purchase = found.isEmpty() ? new ParseObject("purchases") : found.get(0);
				purchase.put("userId", myUserId);
				purchase.put("source", order.source);
				purchase.put("orderId", order.orderId);
				purchase.put("purchaseTime", order.purchaseTime);
				purchase.put("product", order.productId);
				purchase.put("state", order.state);
				if (order.developerPayload != null) {
					purchase.put("developerPayload", order.developerPayload);
				}
				if (order.purchaseToken != null) {
					purchase.put("purchaseToken", order.purchaseToken);
				}
				purchase.save();
			}
			User.updatePlan(context, myUserId);
		} catch (ParseException e) {
			Log.e(TAG, "writeOrders() " + e.toString());
		}
	}
}
