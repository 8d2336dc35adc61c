/*
 * Sends data pushes through Parse so that other users and the user's own other devices learn about
 * note shares, note edits, comments, read state and user changes. Each public send method returns
 * at once when the push switch is off, builds one ParsePush aimed at a channel derived from a user
 * id, sets an expiration and a JSON payload, and sends it without waiting. The payload keys and
 * action strings are the constants declared here, which PushReceiver reads back. Messages that
 * also reach the sender's own channel carry the sending device id so that device can ignore them.
 */
package net.galmevel.cloud.parse;

import android.content.Context;
import android.util.Log;

import com.parse.ParsePush;

import java.util.List;

import net.galmevel.Config;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ACTION_ values and NAME_ keys are the wire format shared with PushReceiver: every payload
 * has NAME_ACTION set to one ACTION_ string plus the keys that action needs, so changing a value
 * breaks exchange with devices still using the old one.
 */
public class PushNotification {
	static final String TAG = "PushNotification";
	public static final String ACTION_NOTE_COMMENT = "net.galmevel.NOTE_COMMENT";
	public static final String ACTION_INBOX_NOTE_UPDATE = "net.galmevel.INBOX_NOTE_UPDATE";
	public static final String ACTION_MY_NOTE_UPDATE = "net.galmevel.MY_NOTE_UPDATE";
	public static final String ACTION_MY_NOTES_UPDATE = "net.galmevel.MY_NOTES_UPDATE";
	public static final String ACTION_USER_CHANGED = "net.galmevel.USER_CHANGED";
	public static final String ACTION_INBOX_NOTE_READ = "net.galmevel.INBOX_NOTE_READ";
	public static final String ACTION_COMMENT_READ = "net.galmevel.COMMENT_READ";
	public static final String ACTION_PURCHASE = "net.galmevel.PURCHASE";
	public static final String ACTION_REFRESH_IAB_PURCHASES = "net.galmevel.REFRESH_IAB_PURCHASES";
	public static final String NAME_ACTION = "action";
	public static final String NAME_COMMENT = "comment";
	public static final String NAME_TIME = "time";
	public static final String NAME_USER_ID = "userId";
	public static final String NAME_NOTE_CLOUD_ID = "noteCloudId";
	public static final String NAME_NOTE_CLOUD_IDS = "noteCloudIDs";
	public static final String NAME_DEVICE_ID = "deviceId";
	public static final String NAME_PRODUCT_ID = "productId";	// For IAB purchase
	public static final String NAME_ORDER_ID = "orderId";	// For IAB purchase
	
	/**
	 * Both expirations are in seconds and are added to the current time in seconds: 60*60*24*31 =
	 * 2,678,400 for comment and read-state messages, and 60*60*24 = 86,400 for update, share and
	 * user-change messages.
	 */
	public static final long PUSH_NOTIFICATION_EXPIRATION_LONG_SECONDS = 60 * 60 * 24 * 31;	// 31 days to expire the notification 
	public static final long PUSH_NOTIFICATION_EXPIRATION_SECONDS = 60 * 60 * 24;				// One day to expire the notification
	
	/**
	 * Returns Channel name which may not start with a digit.
	 *  
	 * @param context Context
	 * @param channelName Name to change only if it starts with a digit
	 * @return Channel name, or an empty string if channelName is null
	 */
	public static String getChannelName(Context context, String channelName) {
		// Examples: "123abc" becomes "ZZ123abc", while "abc" and "" are returned unchanged and
		// null becomes "". Every send method passes its target user id through here before setting
		// the channel.
		if (channelName != null) {
			if (channelName.length() > 0 && Character.isDigit(channelName.charAt(0))) {
				channelName = "ZZ" + channelName;
			}
		} else {
			channelName = "";
		}
		return channelName;
	}

	/**
	 * Send the comment to the author of the note and to other devices of the user.
	 * 
	 * @param context
	 * @param cloudNoteId
	 * @param deviceId
	 * @param commentPlain
	 * @param commentAuthorId
	 * @param timestampLongSinceEpoche
	 */
	public static void sendComment(Context context, String cloudNoteId, String deviceId, String commentPlain,
			String commentAuthorId, long timestampLongSinceEpoche) {
		// When the global push switch is off, every send method returns before building anything,
		// so nothing is sent, logged or tracked.
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		// The first push goes to the channel of the user that Cloud.getUserFrom_fromCloudId
		// derives from the note's cloud id.
		String userIdToSendTo = Cloud.getUserFrom_fromCloudId(cloudNoteId);
		
		sendComment(context, userIdToSendTo, cloudNoteId, deviceId, commentPlain, commentAuthorId, timestampLongSinceEpoche);
		
		// With several devices, a second identical push goes to the user's own channel so the
		// other devices also receive the comment; PushReceiver drops it on the sending device by
		// comparing NAME_DEVICE_ID.
		if (Config.hasMultipleDevices(context)) {
			String userIdMine = Cloud.getMyUserID(context);
			sendComment(context, userIdMine, cloudNoteId, deviceId, commentPlain, commentAuthorId, timestampLongSinceEpoche);
		}
	}
	
	/**
	 * Sends one comment push to a single user's channel; both the owner copy and the own-devices
	 * copy use this path.
	 */
	private static void sendComment(Context context, String userIdToSendTo, String cloudNoteId, String deviceId, 
			String commentPlain, String commentAuthorId, long timestampLongSinceEpoche) {
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, userIdToSendTo));
		// The expiration is an absolute time in seconds since the epoch, for example
		// 1,000,000,000,000 ms / 1000 + 2,678,400 = 1,002,678,400.
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_LONG_SECONDS);
		try {
			// JSONObject.put returns the same object, which allows the chain. PushReceiver reads
			// all six keys with getString or getLong, so a missing key makes it drop the whole
			// message.
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_NOTE_COMMENT)
				  .put(NAME_NOTE_CLOUD_ID, cloudNoteId)
				  .put(NAME_COMMENT, commentPlain)
				  .put(NAME_TIME, timestampLongSinceEpoche)
				  .put(NAME_USER_ID, commentAuthorId)
				  .put(NAME_DEVICE_ID, deviceId);
			push.setData(data);
			// sendInBackground does not wait for the result, so the log line and tracking record
			// an attempt, not a delivery.
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_NOTE_COMMENT + " to " + userIdToSendTo);
			Tracker.trackParsePushMessage(ACTION_NOTE_COMMENT);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendComment() " + je.toString());
		}
	}
	
	/**
	 * Note was shared to somebody else by you. Send a data update push notification so the recipient can synchronize its Notes.
	 * 
	 * @param cloudNoteId
	 * @param userSharedWithId
	 */
	public static void sendNoteShared(Context context, String cloudNoteId, String userSharedWithId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, userSharedWithId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_SECONDS);
		try {
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_INBOX_NOTE_UPDATE)
				  .put(NAME_NOTE_CLOUD_ID, cloudNoteId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_INBOX_NOTE_UPDATE + " to " + userSharedWithId);
			Tracker.trackParsePushMessage(ACTION_INBOX_NOTE_UPDATE);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendNoteShared() " + je.toString());
		}
	}
	
	/**
	 * The push goes to the sender's own channel so the user's other devices refetch the note, and
	 * the device id lets the sending device skip its own copy.
	 */
	public static void sendMyNoteChanged(Context context, String cloudNoteId, String myOwnUserId, String myDeviceId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, myOwnUserId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_SECONDS);
		try {
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_MY_NOTE_UPDATE)
				  .put(NAME_NOTE_CLOUD_ID, cloudNoteId)
				  .put(NAME_DEVICE_ID, myDeviceId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_MY_NOTE_UPDATE + " to " + myOwnUserId);
			Tracker.trackParsePushMessage(ACTION_MY_NOTE_UPDATE);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendMyNoteChanged() " + je.toString());
		}
	}
	
	/**
	 * Batched form of sendMyNoteChanged: the ids are copied into a JSONArray in list order. An
	 * empty list still sends a push with an empty array, and cloudNoteIds must not be null because
	 * the for-each loop dereferences it.
	 */
	public static void sendMyNotesChanged(Context context, List<String> cloudNoteIds, String myOwnUserId, String myDeviceId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, myOwnUserId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_SECONDS);
		try {
			JSONArray cloudNoteIDs = new JSONArray();
			// Duplicate ids are allowed here because the receiver checks its queue before adding
			// each id.
			for (String tmpCloudNoteId : cloudNoteIds) {
				cloudNoteIDs.put(tmpCloudNoteId);
			}
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_MY_NOTES_UPDATE)
				  .put(NAME_NOTE_CLOUD_IDS, cloudNoteIDs)
				  .put(NAME_DEVICE_ID, myDeviceId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_MY_NOTES_UPDATE + " to " + myOwnUserId);
			Tracker.trackParsePushMessage(ACTION_MY_NOTES_UPDATE);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendMyNotesChanged() " + je.toString());
		}
	}
	
	/**
	 * Tells the user's other devices that an inbox note was read; it uses the long expiration,
	 * like comments.
	 */
	public static void sendInboxNoteRead(Context context, String noteCloudId, String myUserId, String deviceId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, myUserId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_LONG_SECONDS);
		try {
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_INBOX_NOTE_READ)
				  .put(NAME_NOTE_CLOUD_ID, noteCloudId)
				  .put(NAME_DEVICE_ID, deviceId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_INBOX_NOTE_READ + " to " + myUserId);
			Tracker.trackParsePushMessage(ACTION_INBOX_NOTE_READ);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendInboxNoteRead() " + je.toString());
		}
	}
	
	/**
	 * Same pattern as sendInboxNoteRead, but the receiver looks the id up among the user's own
	 * notes and clears its unread-comment state.
	 */
	public static void sendCommentRead(Context context, String noteCloudId, String myUserId, String deviceId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, myUserId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_LONG_SECONDS);
		try {
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_COMMENT_READ)
				  .put(NAME_NOTE_CLOUD_ID, noteCloudId)
				  .put(NAME_DEVICE_ID, deviceId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_COMMENT_READ + " to " + myUserId);
			Tracker.trackParsePushMessage(ACTION_COMMENT_READ);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendCommentRead() " + je.toString());
		}
	}
	
	/**
	 * NAME_USER_ID carries the user's own id; the receiver only reads the device id for this
	 * action before queuing a user refresh.
	 */
	public static void sendUserChanged(Context context, String myOwnUserId, String myDeviceId) {
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		ParsePush push = new ParsePush();
		push.setChannel(getChannelName(context, myOwnUserId));
		push.setExpirationTime(System.currentTimeMillis() / 1000L + PUSH_NOTIFICATION_EXPIRATION_SECONDS);
		try {
			JSONObject data = new JSONObject()
				  .put(NAME_ACTION, ACTION_USER_CHANGED)
				  .put(NAME_USER_ID, myOwnUserId)
				  .put(NAME_DEVICE_ID, myDeviceId);
			push.setData(data);
			push.sendInBackground();
			Log.v(TAG, "push notification " + ACTION_USER_CHANGED + " for " + myOwnUserId);
			Tracker.trackParsePushMessage(ACTION_USER_CHANGED);
		}
		catch(JSONException je) {
			Log.e(TAG, "sendUserChanged() " + je.toString());
		}
	}
}
