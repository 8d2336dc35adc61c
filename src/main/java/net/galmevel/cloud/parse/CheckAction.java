package net.galmevel.cloud.parse;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import net.galmevel.checklist.Action;
import net.galmevel.cloud.Cloud;

/**
 * Checklist ticks made on a note shared with me go to the owner's note in the cloud.
 */
public class CheckAction {
	private static final String TAG = "GalmeVel";

	/**
	 * Adds the action to the checklist actions of the owner's cloud note and marks the note
	 * changed, so that the owner's next sync takes it. Works in the background.
	 */
	public static void createForInboxNote(String noteCloudId, final Action action) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("notes");
		query.whereEqualTo("user", Cloud.getUserFrom_fromCloudId(noteCloudId));
		query.whereEqualTo("notekey", noteCloudId);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> notes, ParseException e) {
				if (e != null) {
					Log.e(TAG, "createForInboxNote() " + e.toString());
					return;
				}
				for (ParseObject note : notes) {
					note.addUnique("checklistActions", action.toJSONObject().toString());
					note.put("changed", System.currentTimeMillis());
					note.saveInBackground();
				}
			}
		});
	}
}
