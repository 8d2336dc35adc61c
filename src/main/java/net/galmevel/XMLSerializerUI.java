/*
 * Serializer variant that shows its progress on screen. Every message is queued through a Handler
 * and handled on that Handler's thread, where it drives mProgressDialog, shows error dialogs and
 * posts or clears the backup notification. The dialog is shown lazily, on the first progress or
 * maximum update, and dismissed when progress reports MSG_DONE.
 */
package net.galmevel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

public class XMLSerializerUI extends XMLSerializer {
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the serializer must be created on the UI thread for the dialog calls to be legal.
	 */
	final Handler fHandler= new Handler() {

		@Override public void handleMessage(Message msg) {
			if (msg.what == MSG_PROGRESS) {
				if (msg.arg1 == MSG_DONE) {  
					// Every dialog call is guarded, so without a dialog the progress updates are
					// dropped while the notification is still cleared.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// clear pending notification
					mNotificationManager.cancel(NOTIFICATION_ID_BACKUP);
				} else {
					int progress = msg.arg1;
					if (mProgressDialog != null) {
						mProgressDialog.setProgress(progress);
						if (!mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
					}
				}
			}
			// show progress dialog 
			if (msg.what == MSG_MAX) {
				// A zero maximum is ignored, so the dialog keeps its previous maximum.
				if (msg.arg1 != 0) {
					if (mProgressDialog != null) {
						mProgressDialog.setMax(msg.arg1);
						if (!mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
					}
				}
			}
			// set message in progress dialog
			if (msg.what == MSG_SET_MESSAGE) {
				if( msg.obj != null) {
					String message = msg.obj.toString();
					if (mProgressDialog != null) {
						mProgressDialog.setMessage(message);
					}
				}
			}
			// show error dialog
			if (msg.what == MSG_ERROR) {
				if( msg.obj != null) {
					String message = msg.obj.toString();
					Tools.showErrorDialog(mContext, message);
				}
			}
			// notification
			if (msg.what == MSG_NOTIFICATION_SHOW_BACKUP) { 
				Notification notification = new Notification(R.drawable.nm_notification_save,
						null,
						new Date().getTime());
				Intent notificationIntent = new Intent(mContext, DataSyncActivity.class);
				notificationIntent.setAction("sync_data");
				PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
				notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.data_transfer),
						mContext.getResources().getString(R.string.preference_backup_title), 
						pendingIntent);     
				mNotificationManager.notify(NOTIFICATION_ID_BACKUP, notification);
			}
		}
	};

	public XMLSerializerUI(Context context) {
		super(context);
	}

	@Override
	protected Message obtainMessage() {
		return fHandler.obtainMessage();
	}
	
	@Override
	protected void sendMessage(Message msg) {
		fHandler.sendMessage(msg);
	}
	
}
