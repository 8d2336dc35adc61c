/*
 * Lazily builds the one comment notification manager, giving it its own id, icon, strings and
 * action so its notification is posted and cancelled independently of the inbox one.
 */
package net.galmevel;

public class NotificationManagerComment extends NotificationManagerAbstract {

	// own instance, separate from the inbox notification manager
	static NotificationManagerAbstract sSingleton = null;
	
	public static NotificationManagerAbstract get() {
		if (sSingleton == null) {
			sSingleton = new NotificationManagerComment();
			// Differs from the inbox id, so both notifications can be shown at once.
			sSingleton.NOTIFICATION_ID = 2099999998;
			sSingleton.DRAWABLE_ICON = R.drawable.nm_notification_comment;
			sSingleton.MESSAGE_TITLE = R.string.message_comment_new;
			sSingleton.MESSAGE_TEXT = R.string.note_picker_shared_my;
			sSingleton.INTENT_ACTION = NotificationManagerComment.class.getName();
			sSingleton.ACTION = MainActivity.ACTION_SHOW_NEW_COMMENT_NOTES;
		}
		return sSingleton;
	}
			
}
