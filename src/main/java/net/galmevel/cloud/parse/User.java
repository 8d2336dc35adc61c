package net.galmevel.cloud.parse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.Plan;
import net.galmevel.R;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.OnDoneListener;
import net.galmevel.cloud.PlanPurchaseConsts;
import net.galmevel.cloud.WithUserMessageException;
import net.galmevel.iab.SKU;

/**
 * The signed-in user's side of the cloud: the Parse set-up, the user's data and plan kept in the
 * preferences, the friend list and the push channel.
 *
 * In the cloud the user's row keeps "devices" (the ids of the devices the account is used on),
 * "friends" (user ids) and "blocked" (the friends' ids that are blocked).
 */
public class User {
	private static final String TAG = "GalmeVel";
	private static final String PROFILE_URL = "http://web.sample-notes.example/user/";
	private static final long STATS_INTERVAL_MS = 24 * 60 * 60 * 1000L;

	// The application Parse was initialised for. Parse.initialize may run only once: a second
	// call throws.
	private static Context sParseInitializedFor = null;

	/**
	 * Initialises the Parse SDK once, with the server, application id and client key of the app's
	 * settings (res/values/parse.xml). Called from several threads. With a user logged in, the
	 * installation is subscribed to the user's push channel.
	 */
	public static synchronized void initParse(Context context) {
		Context appContext = context.getApplicationContext();
		if (sParseInitializedFor == appContext) {
			return;
		}
		Parse.initialize(new Parse.Configuration.Builder(appContext)
				.applicationId(appContext.getString(R.string.parse_application_id))
				.clientKey(appContext.getString(R.string.parse_client_key))
				.server(appContext.getString(R.string.parse_server_url))
				.build());
		sParseInitializedFor = appContext;
		subscribeMyChannel(appContext);
	}

	private static void subscribeMyChannel(Context context) {
		String myUserId = Cloud.getMyUserID(context);
		if (myUserId == null || myUserId.trim().length() == 0 || ParseUser.getCurrentUser() == null) {
			return;
		}
		String channel = PushNotification.getChannelName(context, myUserId);
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		if (channels == null || !channels.contains(channel)) {
			ParsePush.subscribeInBackground(channel);
		}
	}

	/**
	 * Reloads the user from the cloud, adds this device to the user's devices and stores the user
	 * (my_user_*), the plan from the user's purchases and the friends. Runs off the UI thread.
	 */
	public static void fetchMyUserDataFromCloud(Context context, ParseUser user) throws WithUserMessageException {
		if (user == null) {
			throw new WithUserMessageException(context.getString(R.string.dialog_user_please_sign_in));
		}
		List<String> devices;
		List<ParseObject> purchases;
		try {
			user.fetch();
			String deviceId = Cloud.getDeviceId(context);
			devices = user.getList("devices");
			if (deviceId != null && (devices == null || !devices.contains(deviceId))) {
				user.addUnique("devices", deviceId);
				user.save();
				devices = user.getList("devices");
			}
			purchases = purchasesQuery(user.getObjectId()).find();
			fetchFriends(context, user);
		} catch (ParseException e) {
			throw new WithUserMessageException(ParseError.fixMessage(context, e.toString()));
		}
		String displayName = user.getString("displayName");
		if (displayName == null || displayName.trim().length() == 0) {
			displayName = user.getUsername();
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(Config.PREF_MY_SIGN_IN_USER_ID, user.getObjectId());
		editor.putString(Config.PREF_MY_SIGN_IN_USER_EMAIL, user.getUsername());
		editor.putBoolean(Config.PREF_MY_SIGN_IN_USER_EMAIL_VERIFIED, user.getBoolean("emailVerified"));
		editor.putString(Config.PREF_MY_SIGN_IN_USER_DISPLAY_NAME, displayName);
		editor.putBoolean(Config.PREF_MY_SIGN_IN_USER_MULTIPLE_DEVICES, devices != null && devices.size() > 1);
		editor.commit();
		storePlan(context, purchases);
		subscribeMyChannel(context);
	}

	/**
	 * Copies the friends of the user's cloud row that the local user table lacks into it (logging
	 * out empties the table).
	 */
	private static void fetchFriends(Context context, ParseUser user) throws ParseException {
		List<String> friendIds = user.getList("friends");
		if (friendIds == null || friendIds.isEmpty()) {
			return;
		}
		List<String> blockedIds = user.getList("blocked");
		List<ParseUser> friends = ParseUser.getQuery().whereContainedIn("objectId", friendIds).find();
		DBA dba = new DBA(context);
		dba.openRW();
		for (ParseUser friend : friends) {
			Cursor known = dba.fetchUser(friend.getObjectId());
			boolean isKnown = known.getCount() > 0;
			known.close();
			if (!isKnown) {
				dba.createUser(friend.getObjectId(), friend.getString("email"), friend.getString("displayName"));
				if (blockedIds != null && blockedIds.contains(friend.getObjectId())) {
					dba.updateUser(friend.getObjectId(), friend.getString("email"), friend.getString("displayName"), true);
				}
			}
		}
		dba.close();
	}

	/**
	 * Reads the user's purchases in the background and stores the plan they give. Called on the
	 * UI thread.
	 */
	public static void fetchPurchaseDataAndUpdatePlan(final Context context) {
		if (!Cloud.isLoggedIn(context)) {
			return;
		}
		purchasesQuery(Cloud.getMyUserID(context)).findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> purchases, ParseException e) {
				if (e == null) {
					storePlan(context, purchases);
				} else {
					Log.e(TAG, "fetchPurchaseDataAndUpdatePlan() " + e.toString());
				}
			}
		});
	}

	/**
	 * Reads the user's purchases and stores the plan they give; off the UI thread.
	 */
	static void updatePlan(Context context, String userId) throws ParseException {
		storePlan(context, purchasesQuery(userId).find());
	}

	private static ParseQuery<ParseObject> purchasesQuery(String userId) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("purchases");
		query.whereEqualTo("userId", userId);
		return query;
	}

	/**
	 * The plan is the best one that the purchases in state "purchase" give: a premium product
	 * PREMIUM, the pro upgrade PRO. Cancelled, refunded and expired orders give nothing.
	 */
	private static void storePlan(Context context, List<ParseObject> purchases) {
		Plan plan = Plan.FREE;
		for (ParseObject purchase : purchases) {
			String product = purchase.getString("product");
			if (product == null || !PlanPurchaseConsts.VALUE_ORDER_STATE_PURCHASE.equals(purchase.getString("state"))) {
				continue;
			}
			if (SKU.isPremiumProductId(product)) {
				plan = Plan.PREMIUM;
			} else if (SKU.isProProductId(product) && plan == Plan.FREE) {
				plan = Plan.PRO;
			}
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(Config.PREF_MY_PLAN, plan.name());
		editor.commit();
		Log.i(TAG, "plan from the cloud: " + plan.name());
	}

	/**
	 * Stores the bytes taken by the user's photos in the cloud (cloud_used_s3_mem). Runs off the UI
	 * thread.
	 */
	public static void triggerCloudMemoryUsageCount(Context context) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("photos");
		// photo keys start with the owner's user id and "/"
		query.whereStartsWith("photokey", Cloud.getMyUserID(context) + "/");
		query.selectKeys(Arrays.asList("size"));
		query.setLimit(1000);
		try {
			long used = 0;
			for (ParseObject photo : query.find()) {
				used += photo.getLong("size");
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong(Config.PREF_CLOUD_USAGE_PHOTO_MEM, used);
			editor.commit();
		} catch (ParseException e) {
			Log.e(TAG, "triggerCloudMemoryUsageCount() " + e.toString());
		}
	}

	/**
	 * Once a day, writes the user and the number of notes of this device to its installation. Runs
	 * off the UI thread.
	 */
	public static void writeUserStatsToCloud(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		if (now - prefs.getLong(Config.PREF_LAST_INSTALLATION_INFO_UPDATE, 0) < STATS_INTERVAL_MS) {
			return;
		}
		DBA dba = new DBA(context);
		dba.openReadOnly();
		long notes = dba.getNumberOfNotes();
		dba.close();
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", Cloud.getMyUserID(context));
		installation.put("noteCount", notes);
		try {
			installation.save();
			prefs.edit().putLong(Config.PREF_LAST_INSTALLATION_INFO_UPDATE, now).commit();
		} catch (ParseException e) {
			Log.e(TAG, "writeUserStatsToCloud() " + e.toString());
		}
	}

	/**
	 * Adds the user to my friends in the cloud. The listener, if any, is called on the UI thread.
	 */
	public static void cloudAddFriend(Context context, String friendUserId, OnDoneListener listener) {
		ParseUser me = ParseUser.getCurrentUser();
		if (me != null) {
			me.addUnique("friends", friendUserId);
		}
		saveFriends(context, me, listener);
	}

	public static void cloudRemoveFriend(Context context, String friendUserId, OnDoneListener listener) {
		ParseUser me = ParseUser.getCurrentUser();
		if (me != null) {
			me.removeAll("friends", Collections.singletonList(friendUserId));
			me.removeAll("blocked", Collections.singletonList(friendUserId));
		}
		saveFriends(context, me, listener);
	}

	public static void cloudUpdateFriend(Context context, String friendUserId, boolean blocked, OnDoneListener listener) {
		ParseUser me = ParseUser.getCurrentUser();
		if (me != null) {
			if (blocked) {
				me.addUnique("blocked", friendUserId);
			} else {
				me.removeAll("blocked", Collections.singletonList(friendUserId));
			}
		}
		saveFriends(context, me, listener);
	}

	private static void saveFriends(Context context, ParseUser me, final OnDoneListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onDone(new WithUserMessageException(context.getString(R.string.dialog_user_please_sign_in)));
			}
			return;
		}
		me.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e != null) {
					Log.e(TAG, "friends not saved: " + e.toString());
				}
				if (listener != null) {
					listener.onDone(e);
				}
			}
		});
	}

	/**
	 * Opens the web page of my profile in the browser.
	 */
	public static void openMyGalmeVelNetProfile(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PROFILE_URL + Cloud.getMyUserID(context)));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "openMyGalmeVelNetProfile() " + e.toString());
		}
	}
}
