/*
 * Keeps recent search texts in the default preferences under PREF_SEARCH_HISTORY plus an index,
 * with 0 as the newest. add skips a text that matches one of slots 0 to MAX_HISTORY-1 ignoring
 * case. Otherwise it shifts slots 0 to 2 up to 1 to 3 and writes the new text at 0. For example,
 * adding d to [a, b, c] gives [d, a, b, c].
 */
package net.galmevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SearchHistory {
	
	public static final int MAX_HISTORY = 3; 

	public static void add(Context context, String searchText) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean newText = true;
		for (int i=0; i<MAX_HISTORY; i++) {
			String s = prefs.getString(Config.PREF_SEARCH_HISTORY+i, null);
			if (s != null && s.equalsIgnoreCase(searchText)) {
				newText = false;
			}
		}
		
		if (newText) {
			SharedPreferences.Editor editor = prefs.edit();
			for(int i=0; i<MAX_HISTORY; i++) {
				String s = prefs.getString(Config.PREF_SEARCH_HISTORY+i, null);
				// An empty source slot removes the target key, so gaps move up along with the
				// entries.
				if (s != null) editor.putString(Config.PREF_SEARCH_HISTORY+(i+1), s);
				else editor.remove(Config.PREF_SEARCH_HISTORY+(i+1));
			}
			editor.putString(Config.PREF_SEARCH_HISTORY+0, searchText);
			editor.commit();
		}
	}

	/**
	 * Returns null for an empty slot or for an index that was never written.
	 */
	public static String get(Context context, int posFromLatest) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(Config.PREF_SEARCH_HISTORY+posFromLatest, null);
	}
	
}
