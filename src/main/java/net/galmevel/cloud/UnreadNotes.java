package net.galmevel.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of note ids kept as a string set under one key of the default preferences, so it
 * survives restarts.
 */
public abstract class UnreadNotes {

	private final String mPrefKey;

	protected UnreadNotes(String prefKey) {
		mPrefKey = prefKey;
	}

	public synchronized void addNoteId(Context context, long noteId) {
		Set<String> ids = read(context);
		ids.add(Long.toString(noteId));
		write(context, ids);
	}

	public synchronized void remove(Context context, long noteId) {
		Set<String> ids = read(context);
		ids.remove(Long.toString(noteId));
		write(context, ids);
	}

	public synchronized boolean contains(Context context, long noteId) {
		return read(context).contains(Long.toString(noteId));
	}

	public synchronized boolean isEmpty(Context context) {
		return read(context).isEmpty();
	}

	/**
	 * A copy: the caller may remove ids while iterating it.
	 */
	public synchronized ArrayList<Long> getAll(Context context) {
		ArrayList<Long> all = new ArrayList<Long>();
		for (String id : read(context)) {
			all.add(Long.valueOf(id));
		}
		return all;
	}

	// The set returned by getStringSet must not be changed, so a copy is returned.
	private Set<String> read(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return new HashSet<String>(prefs.getStringSet(mPrefKey, new HashSet<String>()));
	}

	private void write(Context context, Set<String> ids) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putStringSet(mPrefKey, ids).commit();
	}
}
