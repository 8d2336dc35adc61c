package net.galmevel.cloud;

import net.galmevel.Config;

/**
 * Ids of inbox notes (shared with me) with changes not yet read.
 */
public class UnreadNoteInbox extends UnreadNotes {

	private static UnreadNoteInbox sInstance;

	private UnreadNoteInbox() {
		super(Config.PREF_INBOX_UNREAD_NOTES);
	}

	public static synchronized UnreadNoteInbox get() {
		if (sInstance == null) {
			sInstance = new UnreadNoteInbox();
		}
		return sInstance;
	}
}
