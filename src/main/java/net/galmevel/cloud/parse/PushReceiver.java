/*
 * Receives Parse push broadcasts and network connectivity changes and turns them into local work.
 * A connectivity change with internet available and a logged-in user reinitialises Parse and
 * returns. Any other intent is treated as a push: the JSON under "com.parse.Data" is parsed, and
 * its action chooses a branch. Most branches queue synchronization tasks in Queue, ignoring
 * messages whose device id matches this device. Read-state messages instead look up the local note
 * id in DBA and clear unread markers. Purchase messages refresh the plan and post a system
 * notification. After any push is handled, a non-empty Queue starts a UIAsyncSynchronize run.
 */
package net.galmevel.cloud.parse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import net.galmevel.Alarm;
import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tracker;
import net.galmevel.act.ActivityPremiumAbout;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UIAsyncSynchronize;
import net.galmevel.cloud.UnreadNoteComment;
import net.galmevel.cloud.UnreadNoteInbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "GalmeVel";

    /**
     * Any exception other than JSONException propagates out of the receiver. Only the purchase
     * branch catches everything, and it does so around its own work alone.
     */
    public void onReceive(Context context, Intent intent) {
		
		String action = null;
		
		if (!Config.SWITCH_PUSH_NOTIFICATIONS) {
			return;
		}
		
		if (intent == null) {
			Log.e(TAG, "onReceive() intent is null");
			return;
		}
		
		action = intent.getAction();
		
		// The connectivity branch returns early, so a network change never reaches the queue check
		// at the end; only push messages trigger synchronization from here.
		if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			if (Cloud.checkInternetAvailable(context, false)) {
				
				if (Cloud.isLoggedIn(context) == true) {
					Log.i(TAG, "Internet available, trying to connect to server");
					User.initParse(context);
				}
				
			}
			return;
		}
		else {	// Not connection change
		
	        try {
	        	JSONObject json = null;
	        	// The channel is read only for the test-mode log line below; routing is decided by
	        	// the payload's action alone.
	        	String channel = intent.getExtras().getString("com.parse.Channel");
	        	if (Config.TESTMODE) {
	        		Log.v(TAG, "received cloud notification " + action + " on channel " + channel + " with extras: \n" + 
	        				intent.getExtras().getString("com.parse.Data"));
	        	}
	        	
				// JSONObject.getString and getJSONArray throw JSONException when a key is missing.
				// The catch at the bottom then drops the whole message, but control still reaches
				// the queue check.
				json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
				
				// Each branch compares the action string with one constant in turn; a payload that
				// matches none reaches the final else and is reported to Tracker.
				if (PushNotification.ACTION_INBOX_NOTE_UPDATE.equals(json.getString(PushNotification.NAME_ACTION))) {
					String noteCloudId = json.getString(PushNotification.NAME_NOTE_CLOUD_ID);
					
					Queue.add_INBOX_NOTE_UPDATE(context, noteCloudId);
				}
				else if (PushNotification.ACTION_NOTE_COMMENT.equals(json.getString(PushNotification.NAME_ACTION))) {
					String cloudNoteId = json.getString(PushNotification.NAME_NOTE_CLOUD_ID);
					String userId = json.getString(PushNotification.NAME_USER_ID);
					String comment = json.getString(PushNotification.NAME_COMMENT);
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					long timestamp = json.getLong(PushNotification.NAME_TIME);
					
					// Messages that were also sent to the sender's own channel come back to the
					// sending device. Comparing the device id with Cloud.getDeviceId is what stops
					// a device from queuing its own change.
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null "+ PushNotification.ACTION_NOTE_COMMENT);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_NOTE_COMMENT +" came from this device, nothing to do");
					}
					else {
						Queue.add_NOTE_COMMENT(context, cloudNoteId, comment, userId, timestamp);
					}
				}
				else if (PushNotification.ACTION_MY_NOTE_UPDATE.equals(json.getString(PushNotification.NAME_ACTION))) {
					String cloudNoteId = json.getString(PushNotification.NAME_NOTE_CLOUD_ID);
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null "+ PushNotification.ACTION_MY_NOTE_UPDATE);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_MY_NOTE_UPDATE +" came from this device, nothing to do");
					}
					else {
						Queue.add_MY_NOTE_UPDATE(context, cloudNoteId);
					}
				}
				else if (PushNotification.ACTION_MY_NOTES_UPDATE.equals(json.getString(PushNotification.NAME_ACTION))) {
					// The array is read before the device check, so a payload without
					// NAME_NOTE_CLOUD_IDS is dropped even when it came from this device.
					JSONArray cloudNoteIDs = json.getJSONArray(PushNotification.NAME_NOTE_CLOUD_IDS);
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null "+ PushNotification.ACTION_MY_NOTES_UPDATE);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_MY_NOTES_UPDATE +" came from this device, nothing to do");
					}
					else {
						for (int i = 0; i < cloudNoteIDs.length(); i++) {
							// The contains check keeps at most one MY_NOTE_UPDATE entry per cloud
							// id, even when an id repeats in the array or was already queued by an
							// earlier message.
							if (!Queue.contains_MY_NOTE_UPDATE(context, cloudNoteIDs.getString(i))) {
								Queue.add_MY_NOTE_UPDATE(context, cloudNoteIDs.getString(i));
							}
						}
					}
				}
				else if (PushNotification.ACTION_USER_CHANGED.equals(json.getString(PushNotification.NAME_ACTION))) {
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null in "+ PushNotification.ACTION_USER_CHANGED);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_USER_CHANGED +" came from this device, nothing to do");
					}
					else {
						Queue.add(context, Queue.Action.MY_USER_CHANGED);
					}
				}
				else if (PushNotification.ACTION_INBOX_NOTE_READ.equals(json.getString(PushNotification.NAME_ACTION))) {
					String noteCloudId = json.getString(PushNotification.NAME_NOTE_CLOUD_ID);
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null "+ PushNotification.ACTION_INBOX_NOTE_READ);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_INBOX_NOTE_READ +" came from this device, nothing to do");
					}
					else {
						// noteId keeps -1 when the lookup throws. The read-only connection is
						// closed before the unread list is touched, so no database handle stays
						// open across that call.
						long noteId = -1;
						DBA dba = new DBA(context);
						dba.openReadOnly();
						try {
							noteId = dba.getNoteIdfromCloudId_Inbox(noteCloudId);
						} catch (SQLException se) {
							Tracker.trackError("PushReceiver INBOX_NOTE_READ: " + se.toString());
							Log.e(TAG, "PushReceiver INBOX_NOTE_READ: " + json.toString());
						}
						dba.close();
						
						if (noteId > 0) {	// Only notes found in the inbox are marked as read
							UnreadNoteInbox.get().remove(context, noteId);
						}
					}
				}
				else if (PushNotification.ACTION_COMMENT_READ.equals(json.getString(PushNotification.NAME_ACTION))) {
					String noteCloudId = json.getString(PushNotification.NAME_NOTE_CLOUD_ID);
					String deviceId = json.getString(PushNotification.NAME_DEVICE_ID);
					
					if (deviceId == null) {
						Log.e(TAG, "deviceId is null "+ PushNotification.ACTION_INBOX_NOTE_READ);
					}
					else if (deviceId.equals(Cloud.getDeviceId(context))) {
						Log.v(TAG, PushNotification.ACTION_COMMENT_READ +" came from this device, nothing to do");
					}
					else {
						// Comment read state is keyed by the user's own notes, so the id is looked
						// up with getNoteIdfromCloudId_MyNotes, unlike the inbox branch above.
						long noteId = -1;
						DBA dba = new DBA(context);
						dba.openReadOnly();
						try {
							noteId = dba.getNoteIdfromCloudId_MyNotes(noteCloudId);
						} catch (SQLException se) {
							Tracker.trackError("PushReceiver COMMENT_READ: " + se.toString());
							Log.e(TAG, "PushReceiver COMMENT_READ: " + json.toString());
						}
						dba.close();
						UnreadNoteComment.get().remove(context, noteId);
					}
				}
				else if (PushNotification.ACTION_PURCHASE.equals(json.getString(PushNotification.NAME_ACTION))) {
					String productIdPremium = null;
					String orderIdPaid = null;
					productIdPremium = json.getString(PushNotification.NAME_PRODUCT_ID);
					orderIdPaid = json.getString(PushNotification.NAME_ORDER_ID);
					
					Log.v(TAG, PushNotification.ACTION_PURCHASE);
					
					// The sync timestamps are reset outside the try block, so this step stays done
					// even if fetching purchase data or building the notification fails.
					Cloud.resetSyncTimestampsAfterPlanChange(context);
					
					try {
						// Everything from the plan fetch to posting the notification is inside a
						// catch of Throwable. Any failure is tracked and onReceive continues to
						// the queue check.
						User.fetchPurchaseDataAndUpdatePlan(context);
				        
				        Notification notification = new Notification(R.drawable.nm_notification, context.getResources().getString(R.string.upgrade_received), System.currentTimeMillis());
				        Intent notificationIntent = new Intent(context, ActivityPremiumAbout.class);
				        		
				        Bundle bundle = new Bundle();
				        notificationIntent.putExtras(bundle);
				        notificationIntent.setAction(Alarm.class.getName());
				        // The request code is NOTIFICATION_ID_PURCHASE and the flags are 0, so
				        // tapping the notification opens ActivityPremiumAbout with an empty extras
				        // bundle.
				        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_PURCHASE, notificationIntent, 0);
				        notification.setLatestEventInfo(context, context.getString(R.string.upgrade_received), context.getResources().getString(R.string.syncing_upgrade), contentIntent);
				        
				        notification.defaults |= Notification.DEFAULT_LIGHTS;
				        notification.ledARGB = R.color.color_nm_blue;
				        notification.ledOffMS = 100;	// Set how fast the lights blink when turned off. 
				        notification.ledOnMS = 100;	// Set how fast the lights blink when turned on. 

				        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				        // Posting under the fixed NOTIFICATION_ID_PURCHASE means a later purchase
				        // push replaces the earlier notification instead of adding a second one.
				        nm.notify(NOTIFICATION_ID_PURCHASE, notification);
					} catch (Throwable t) {
						Tracker.trackError("ACTION_PURCHASE " + t.toString());
					}
				}
				else if (PushNotification.ACTION_REFRESH_IAB_PURCHASES.equals(json.getString(PushNotification.NAME_ACTION))) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// Only the need_googleiab_sync flag is stored here; no purchase refresh runs
					// in this receiver. commit() writes it synchronously before the method moves
					// on.
					prefsEditor.putBoolean("need_googleiab_sync", true);
					prefsEditor.commit();
				}
				else {	// Unknown push notification
					// Unknown actions are tracked rather than thrown, so a newer sender's message
					// does not crash this receiver.
					Tracker.trackError("unknown push notification "+ json.getString(PushNotification.NAME_ACTION));
				}
			} catch (JSONException je) {
				Log.e(TAG, "onReceive() "+ je.getMessage());
			}
			
		}
        
        // Runs after every push message, including one that failed to parse. The check starts a
        // synchronization only when some earlier message, this one or a previous one, left work in
        // Queue.
        if (Queue.isEmpty(context) == false) {
        	UIAsyncSynchronize synchronize = new UIAsyncSynchronize(context, false, true, false, false, null, false);
            synchronize.execute();
        }
    }
    
    /**
     * Used both as the PendingIntent request code and as the notification id for purchase
     * notifications.
     */
    public static final int NOTIFICATION_ID_PURCHASE = 28634;
}
