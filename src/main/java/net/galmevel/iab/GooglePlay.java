/*
 * Talks to the Google Play in-app billing service from background tasks. Each task first binds the
 * billing service and waits a fixed time for the connection callback, then uses the bound
 * interface. The restore task reads owned in-app items and then subscriptions, keeps entries whose
 * signature checks against the embedded public key, parses each JSON entry into a PurchaseResult,
 * stores it locally and finally hands the combined list to the cloud orders code. The consume task
 * finds the user's pro-upgrade records in the Parse "purchases" class and asks Play to consume
 * each stored token.
 */
package net.galmevel.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import net.galmevel.DBA;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.parse.Orders;
import net.galmevel.cloud.parse.ParseError;
import net.galmevel.cloud.parse.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay {
    public static final String PACKAGE_VENDING = "com.android.vending";
    public static final String SERVICE_NAME = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Prefix that fixOrderId removes from the front of an order id; ids without it are returned
     * unchanged.
     */
    public static final String GOOGLE_PLAY_ORDER_PREFIX = "12999763169054705758.";

    /**
     * Milliseconds connectToGooglePlay sleeps before checking whether a bind callback arrived;
     * callbacks later than this are also reported to the tracker.
     */
    private static final int WAIT_FOR_SERVICE_CONNECTION = 8000;

    /**
     * Base for tasks that need the billing interface: subclasses call connectToGooglePlay in
     * doInBackground before using mServiceGooglePlay, which stays null until a connection callback
     * sets it.
     */
    public static abstract class GooglePlayTask<A, B, C> extends
	    AsyncTask<A, B, C> {
	IInAppBillingService mServiceGooglePlay;
	/**
	 * Set by either connection callback, so the waiting thread can tell a missing callback apart
	 * from an unavailable service.
	 */
	boolean callbackDone = false;
	Context mContext;

	public GooglePlayTask(Context c) {
	    mContext = c;
	}

	/**
	 * Binds the billing service, sleeps the full WAIT_FOR_SERVICE_CONNECTION period however soon
	 * the callback fires, and returns true only if a callback ran and left a non-null interface.
	 * Connection callbacks arrive on the main thread, so this must run on a background thread;
	 * sleeping on the main thread would hold them back until the check had already failed.
	 */
	boolean connectToGooglePlay() {
	    final long start = System.currentTimeMillis();
	    ServiceConnection connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		    long delay = System.currentTimeMillis() - start;
		    // A delay above the limit means the caller has already stopped waiting; the connection
		    // is still recorded.
		    if (delay > WAIT_FOR_SERVICE_CONNECTION) {
			Tracker.trackError("GooglePlay conn gt 8000");
		    }
		    // Marks the callback as done with no interface, so a waiting caller returns false with
		    // "not available".
		    mServiceGooglePlay = null;
		    callbackDone = true;
		}

		public void onServiceConnected(ComponentName name,
			IBinder service) {
		    long delay = System.currentTimeMillis() - start;
		    if (delay > WAIT_FOR_SERVICE_CONNECTION) {
			Tracker.trackError("GooglePlay conn gt 8000");
		    }
		    mServiceGooglePlay = IInAppBillingService.Stub
			    .asInterface(service);
		    callbackDone = true;
		}
	    };
	    Intent serviceIntent = new Intent(SERVICE_NAME)
		    .setPackage(PACKAGE_VENDING);
	    // When binding fails no callback follows, so after the sleep the method reports "callback
	    // not done" and returns false.
	    if (!mContext.bindService(serviceIntent, connection,
		    Context.BIND_AUTO_CREATE)) {
		// Most likely Google Play not available
		mServiceGooglePlay = null;
	    }
	    try {
		Thread.sleep(WAIT_FOR_SERVICE_CONNECTION);
	    } catch (InterruptedException e) {
		Log.e("GalmeVel", "GooglePlay: " + e.toString());
	    }
	    if (callbackDone == false) {
		Tracker.trackError("GooglePlay: callback not done");
		return false;
	    }
	    if (mServiceGooglePlay == null) {
		Tracker.trackError("GooglePlay: not available");
		return false;
	    }
	    return mServiceGooglePlay != null;
	}
    }

    public static class UpdatePurchasesTask extends
	    GooglePlayTask<Void, Void, Void> {

	public UpdatePurchasesTask(Context c) {
	    super(c);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... arg0) {
	    // Without a bound service nothing is read, stored or sent to the cloud.
	    if ( connectToGooglePlay() == false ) {
		return null;
	    }
	    ArrayList<PurchaseResult> purchases = new ArrayList<PurchaseResult>();
	    try {
		// Billing API version 3 query for one-time items; the data and signature lists are
		// parallel, so index i of one belongs to index i of the other.
		Bundle resItems = mServiceGooglePlay.getPurchases(3,
			mContext.getPackageName(), "inapp", null);
		int response = resItems.getInt("RESPONSE_CODE");
		// Any code other than 0 skips the in-app items, but the subscription query still runs.
		if (response == 0) {
		    ArrayList<String> ownedSkus = resItems
			    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    ArrayList<String> signatures = resItems
			    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    for (int i = 0; i < ownedSkus.size(); ++i) {
			String purchData = ownedSkus.get(i);
			// Entries with a missing or failing signature are neither stored nor sent to the
			// cloud.
			if (!isSignatureValid(purchData, signatures, i)) {
			    Tracker.trackError("GooglePlay: signature mismatch");
			    continue;
			}
			PurchaseResult result = getPurchaseResult(purchData);
			// The result is added even when parsing returned null, so the list handed to the cloud
			// can hold null entries.
			purchases.add(result);
			if ( result != null ) {
		            // Each purchase opens and closes its own database handle; the integer
		            // purchaseState is mapped through IABConsts.PurchaseState.valueOf.
		            DBA dba = new DBA(mContext);
		            dba.openRW();
		            dba.IABupdatePurchase(result.orderId, result.productId,
		                    IABConsts.PurchaseState.valueOf(result.purchaseState.intValue()), 
		                    result.purchaseTime, result.developerPayload, result.purchaseToken);
		            dba.close();
			}
		    }
		}
		// Same steps for subscriptions; results from both queries collect in one list.
		resItems = mServiceGooglePlay.getPurchases(3,
			mContext.getPackageName(), "subs", null);
		response = resItems.getInt("RESPONSE_CODE");
		if (response == 0) {
		    ArrayList<String> ownedSkus = resItems
			    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    ArrayList<String> signatures = resItems
			    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    for (int i = 0; i < ownedSkus.size(); ++i) {
			String purchData = ownedSkus.get(i);
			if (!isSignatureValid(purchData, signatures, i)) {
			    Tracker.trackError("GooglePlay: signature mismatch");
			    continue;
			}
			PurchaseResult result = getPurchaseResult(purchData);
			purchases.add(result);
			if ( result != null ) {
		            DBA dba = new DBA(mContext);
		            dba.openRW();
		            dba.IABupdatePurchase(result.orderId, result.productId,
		                    IABConsts.PurchaseState.valueOf(result.purchaseState.intValue()), 
		                    result.purchaseTime, result.developerPayload, result.purchaseToken);
		            dba.close();
			}
		    }
		}
		// Runs once with the combined list, even when both queries returned non-zero codes and the
		// list is empty.
		Orders.restoreGooglePlayIAB(mContext, purchases );
	    } catch (RemoteException e) {
		// A RemoteException from either query skips the cloud hand-off; rows already written to
		// the database stay.
		Tracker.trackError("GooglePlay_" + e.getMessage());
	    }
	    return null;
	}
    }

    /**
     * Fields mirror the purchase JSON keys. This is an inner class, so instances are created
     * through a GooglePlay object, as getPurchaseResult does.
     */
    public class PurchaseResult {
	public PurchaseResult(String orderId, String packageName,
		String productId, Long purchaseTime, Integer purchaseState,
		String developerPayload, String purchaseToken) {
	    this.orderId = orderId;
	    this.packageName = packageName;
	    this.productId = productId;
	    this.purchaseTime = purchaseTime;
	    this.purchaseState = purchaseState;
	    this.developerPayload = developerPayload;
	    this.purchaseToken = purchaseToken;
	}

	public String orderId;
	public String packageName;
	public String productId;
	public Long purchaseTime;
	public Integer purchaseState;
	public String developerPayload;
	public String purchaseToken;
    }

    /**
     * Pairs a purchase entry with the signature at the same index. A null list, a list with
     * index+1 or fewer entries, or an empty signature gives false without verifying; a bad key
     * surfaces as IllegalArgumentException and also gives false.
     */
    private static boolean isSignatureValid(String purchData,
	    ArrayList<String> signatures, int index) {
	if (purchData == null || signatures == null || index >= signatures.size()) {
	    return false;
	}
	String signature = signatures.get(index);
	if (TextUtils.isEmpty(signature)) {
	    return false;
	}
	try {
	    return Security.verify(
		    Security.generatePublicKey(Security.BASE64_ENCODED_PUBLIC_KEY),
		    purchData, signature);
	} catch (IllegalArgumentException e) {
	    Log.e("GalmeVel", "GooglePlay key " + e.getMessage());
	    return false;
	}
    }

    /**
     * A missing extra yields null, which takes the empty-object path below and returns null.
     */
    static PurchaseResult getPurchaseResult(Intent data) {
	return getPurchaseResult(data.getStringExtra("INAPP_PURCHASE_DATA"));
    }

    /**
     * orderId, packageName, productId, purchaseTime and purchaseState are required, and any
     * missing one makes the result null; developerPayload and purchaseToken stay null when absent.
     * Null or blank input becomes an empty object, which fails on orderId.
     */
    static PurchaseResult getPurchaseResult(String js) {
	PurchaseResult res;
	try {
	    JSONObject jo;
	    if (js != null && js.trim().length() > 0) {
		jo = new JSONObject(js);
	    } else {
		jo = new JSONObject();
	    }
	    String devPayload = null;
	    if (jo.has("developerPayload")) {
		devPayload = jo
			.getString("developerPayload");
	    }
	    String purchaseToken = null;
	    if (jo.has("purchaseToken")) {
		purchaseToken = jo
			.getString("purchaseToken");
	    }
	    	    
	    res = (new GooglePlay()).new PurchaseResult(jo
		    .getString("orderId"), jo
		    .getString("packageName"), jo
		    .getString("productId"), jo
		    .getLong("purchaseTime"), jo
		    .getInt("purchaseState"), devPayload,
		    purchaseToken );
	} catch (JSONException e) {
	    res = null;
	    Log.e("GalmeVel", "GooglePlay JSON " + e.getMessage());
	}
	return res;
    }
    
    /**
     * For an id made of GOOGLE_PLAY_ORDER_PREFIX followed by X, returns X; a null orderId throws.
     */
    public static String fixOrderId(String orderId) {
	if ( orderId.startsWith(GOOGLE_PLAY_ORDER_PREFIX) ) {
	    orderId = orderId.substring( GOOGLE_PLAY_ORDER_PREFIX.length() );
	    Log.w("GalmeVel", "GooglePlay OrdId Fix: " + orderId );
	}
	return orderId;
    }
    
    /**
     * Starts the consume task and returns at once; the outcome is only logged or tracked.
     */
    public static void consumePRO(Context context) {
	new GooglePlay.ConsumeProTask( context ).execute();
    }
    
    private static class ConsumeProTask extends GooglePlayTask<Void, Void, Void> {
	public ConsumeProTask(Context c) {
	    super(c);
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... arg0) {
	    if ( connectToGooglePlay() == false ) {
		return null;
	    }
	    // Parse is initialised only for a logged-in user; without a login nothing is consumed.
	    if (Cloud.isLoggedIn(mContext)) {
		User.initParse(mContext);
	    }
	    if (Cloud.isLoggedIn(mContext) == false) {
		Tracker.trackError("GooglePlay_consume_no_login");
		return null;
	    }
	    // find pro IAB in the cloud
	    ParseQuery<ParseObject> pc = new ParseQuery<ParseObject>("purchases");
	    // Every record matching this user and the pro product is consumed, not just the first.
	    pc.whereEqualTo("userId", Cloud.getMyUserID(mContext));
	    pc.whereEqualTo("product", SKU.PRODUCT_ID_UPGRADE_TO_PRO);
	    List<ParseObject> objs = null;
	    try {
		objs = pc.find();
	    } catch (ParseException e) {
		Log.e("GalmeVel", ParseError.fixMessage(mContext, e.toString()) );
		return null;
	    }
	    try {
		// Loads the full objects so purchaseToken can be read; either Parse failure ends the task
		// before any consume call.
		ParseObject.fetchAllIfNeeded(objs);
	    } catch (ParseException e) {
		Log.e("GalmeVel", ParseError.fixMessage(mContext, e.toString()) );
		return null;
	    }
	    for (ParseObject obj : objs) {
		String purchaseToken = obj.getString("purchaseToken");
		if ( purchaseToken != null && purchaseToken.length() > 0 ) {
		    try {
			// 0 means consumed; other codes are only logged, and a RemoteException on one token
			// does not stop the loop.
			int ret = mServiceGooglePlay.consumePurchase( 3, mContext.getPackageName(), purchaseToken );
			if ( ret == 0 ) {
			    Log.i("GalmeVel", "consumed PRO purchase token=" + purchaseToken );
			} else {
			    Log.e("GalmeVel", "Response=" + ret );
			}
		    } catch (RemoteException e) {
			Tracker.trackError( "GooglePlay_" + e.getMessage() );
		    }
		}
	    }
	    return null;
	}
    }
}
