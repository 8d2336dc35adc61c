/*
 * Serializer variant for use without a UI. Messages are not queued to a Handler but handled at
 * once on the calling thread, and the progress, maximum, status text and error text are kept in
 * fields rather than shown. Only the backup notification is actually displayed, and it is
 * cancelled when progress reports MSG_DONE.
 */
package net.galmevel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import java.util.Date;

public class XMLSerializerBackground extends XMLSerializer {
	int max;
	boolean active;
	String message;
	String errorMessage;
	int progress;

	public XMLSerializerBackground(Context context) {
		super(context);
	}

	@Override
	protected Message obtainMessage() {
		// A bare Message with no target Handler suffices because sendMessage consumes it directly.
		return new Message();
	}
	
	@Override
	protected void sendMessage(Message msg) {
		// progress update, -1 marks the end
		if (msg.what == MSG_PROGRESS) {
			if (msg.arg1 == MSG_DONE) {  
				active = false;
				mNotificationManager.cancel(NOTIFICATION_ID_BACKUP);
			} else {
				progress = msg.arg1;
			}
		}
		// set max
		if (msg.what == MSG_MAX) {
			// A zero maximum is ignored, keeping the earlier value.
			if (msg.arg1 != 0) {
				max = msg.arg1;
			}
		}
		// set message 
		if (msg.what == MSG_SET_MESSAGE) {
			if( msg.obj != null) {
				message = msg.obj.toString();
			}
		}
        // store error message
		if (msg.what == MSG_ERROR) {
			if( msg.obj != null) {
				errorMessage = msg.obj.toString();
			}
		}
        // notification
		if (msg.what == MSG_NOTIFICATION_SHOW_BACKUP) { 
			Notification notification = new Notification(R.drawable.nm_notification_save,
					null,
					new Date().getTime());
			Intent notificationIntent = new Intent(mContext, DataSyncActivity.class);
			notificationIntent.setAction("sync_data");
			// Tapping the notification opens DataSyncActivity with action sync_data.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.data_transfer),
					mContext.getResources().getString(R.string.preference_backup_title), 
					pendingIntent);     
			mNotificationManager.notify(NOTIFICATION_ID_BACKUP, notification);
		}
	}
	
}
