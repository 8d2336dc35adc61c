/*
 * Base for singleton notifications whose id, icon, strings and intent data are set by subclasses
 * through the protected fields. showNotification posts an auto-cancelling notification under
 * NOTIFICATION_ID that opens MainActivity with an "ACTION" extra and INTENT_ACTION as the intent
 * action. removeNotification cancels it by the same id. A value of -1 marks an unconfigured field,
 * which is only logged.
 */
package net.galmevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

abstract public class NotificationManagerAbstract {
	
	protected int NOTIFICATION_ID = -1; 
	protected int DRAWABLE_ICON = -1;
	protected int MESSAGE_TITLE = -1;
	protected int MESSAGE_TEXT = -1;
	protected String INTENT_ACTION = "";
	protected int ACTION = -1;

	public void showNotification(Context context) {
		
		if (NOTIFICATION_ID == -1) Log.e("GalmeVel", "NotificationManagerAbstract");

		Notification n = new Notification(DRAWABLE_ICON, context.getResources().getString(MESSAGE_TITLE), System.currentTimeMillis());
		Intent intent = new Intent(context, MainActivity.class);
		Bundle b = new Bundle();
		b.putInt("ACTION", ACTION);
		intent.putExtras(b);
		intent.setAction(INTENT_ACTION);
		// Using NOTIFICATION_ID as the request code, together with a per-subclass action, keeps
		// the PendingIntents of different subclasses apart.
		PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, 0);
		n.setLatestEventInfo(context, context.getResources().getString(MESSAGE_TITLE), context.getResources().getString(MESSAGE_TEXT), pi);
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(NOTIFICATION_ID, n);
	}
	
	public void removeNotification(Context context) {
		if (NOTIFICATION_ID == -1) Log.e("GalmeVel", "NotificationManagerAbstract");
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNM.cancel(NOTIFICATION_ID);
	}
	
	static NotificationManagerAbstract sSingleton = null;

}
