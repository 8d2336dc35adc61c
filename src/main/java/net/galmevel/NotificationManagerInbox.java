/*
 * Lazily builds the one inbox notification manager, giving it its own id, icon, strings and action
 * so its notification is posted and cancelled independently of the comment one.
 */
package net.galmevel;

public class NotificationManagerInbox extends NotificationManagerAbstract {

	// own instance, separate from the comment notification manager
	static NotificationManagerAbstract sSingleton = null;
	
	public static NotificationManagerAbstract get() {
		if (sSingleton == null) {
			sSingleton = new NotificationManagerInbox();
			// Differs from the comment id, so both notifications can be shown at once.
			sSingleton.NOTIFICATION_ID = 2099999999;
			sSingleton.DRAWABLE_ICON = R.drawable.nm_notification_inbox;
			sSingleton.MESSAGE_TITLE = R.string.message_inbox_new;
			sSingleton.MESSAGE_TEXT = R.string.note_picker_shared_inbox;
			sSingleton.INTENT_ACTION = NotificationManagerInbox.class.getName();
			sSingleton.ACTION = MainActivity.ACTION_SHOW_NEW_INBOX_NOTES;
		}
		return sSingleton;
	}
			
}
