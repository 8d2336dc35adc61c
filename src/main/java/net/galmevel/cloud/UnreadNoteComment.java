package net.galmevel.cloud;

import net.galmevel.Config;

/**
 * Ids of notes with comments not yet read.
 */
public class UnreadNoteComment extends UnreadNotes {

	private static UnreadNoteComment sInstance;

	private UnreadNoteComment() {
		super(Config.PREF_COMMENT_UNREAD_NOTES);
	}

	public static synchronized UnreadNoteComment get() {
		if (sInstance == null) {
			sInstance = new UnreadNoteComment();
		}
		return sInstance;
	}
}
