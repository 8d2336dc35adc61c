/*
 * Keeps a persistent queue of pending cloud-sync actions as a JSON array string under the
 * sync_queue key of the default shared preferences. Each add method reads the whole array, appends
 * one object holding the action name, an id and any non-null parameters, and commits it back.
 * getAll turns the array into QueueEntry objects, and remove drops one entry by id. The static
 * synchronized methods share the class lock, so their read-modify-write cycles do not interleave
 * within one process. An empty or blank stored string counts as an empty queue everywhere.
 */
package net.galmevel.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Queue {

	static final String TAG = "Queue";

	/** The last id given out by add(), guarded by the class lock like the queue itself. */
	private static long sLastItemId = 0;

	/**
	 * The id is the current time in ms and is what remove() matches on. An entry added in the same
	 * millisecond as the one before takes the next free number instead.
	 */
	private synchronized static long nextItemId() {
		// E.g. a last id of 1000 and a clock reading of 1000 gives 1001; the counter starts at 0
		// in each process, so ids then follow the clock again.
		sLastItemId = Math.max(System.currentTimeMillis(), sLastItemId + 1);
		return sLastItemId;
	}

	/**
	 * Actions are stored by constant name and read back with Action.valueOf, so renaming or
	 * removing a constant makes getAll throw IllegalArgumentException for entries already queued.
	 */
	public static enum Action {
		NOTE_SHARE, NOTE_UNSHARE, INBOX_NOTE_UPDATE, MY_NOTE_UPDATE, 
		PHOTO_DELETE, MY_USER_CHANGED, 
		NOTE_UNSHARE_BY_RECEIVER, NOTE_COMMENT
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Full JSON format:
	// action:Action id:long paramCloudId:String paramUserTo:String paramUserFrom:String paramComment:String...
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Adds to queue

	public synchronized static void add_NOTE_SHARE(Context context, String inbox_NoteCloudId, String noteOwner, String userTo) {
		// The owner goes into paramUserFrom and the recipient into paramUserTo, matching add()'s
		// argument order after the cloud id.
		add(context, Action.NOTE_SHARE, inbox_NoteCloudId, noteOwner, userTo, null, null, null);
	}

	public synchronized static void add_NOTE_UNSHARE(Context context, String inbox_NoteCloudId, String noteOwner, String userTo) {
		add(context, Action.NOTE_UNSHARE, inbox_NoteCloudId, noteOwner, userTo, null, null, null);
	}
	
	public synchronized static void add_NOTE_UNSHARE_BY_RECEIVER(Context context, String inbox_NoteCloudId, String noteOwner, String userTo) {
		add(context, Action.NOTE_UNSHARE_BY_RECEIVER, inbox_NoteCloudId, noteOwner, userTo, null, null, null);
	}
	
	public synchronized static void add_PHOTO_DELETE(Context context, String photoCloudId) {
		// The photo's cloud id travels in paramCloudId, the same field used for a note's cloud id.
		add(context, Action.PHOTO_DELETE, photoCloudId, null, null, null, null, null);
	}
	
	public synchronized static void add_NOTE_COMMENT(Context context, String cloudId, String comment, String userCommenting, long commentTime) {
		// commentTime is boxed to a Long so it is written; the user-from and user-to fields stay
		// absent.
		add(context, Action.NOTE_COMMENT, cloudId, null, null, comment, userCommenting, commentTime);
	}
	

	public synchronized static void add_MY_NOTE_UPDATE(Context context, String noteCloudId) {
		add(context, Action.MY_NOTE_UPDATE, noteCloudId, null, null, null, null, null);
	}

	public synchronized static void add_INBOX_NOTE_UPDATE(Context context, String noteCloudId) {
		add(context, Action.INBOX_NOTE_UPDATE, noteCloudId, null, null, null, null, null);
	}

	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Checks in queue
	
	public synchronized static boolean contains_MY_NOTE_UPDATE(Context context, String noteCloudId) {
		// Linear scan that is true for the first MY_NOTE_UPDATE entry whose cloud id equals
		// noteCloudId; a null noteCloudId never matches, since equals on a stored id returns false
		// for null.
		QueueEntry[] allEntries = getAll(context);
		// getAll() returns an empty array after resetting a corrupt queue
		if (allEntries == null) {
			return false;
		}
		for(QueueEntry qEntry : allEntries) {
			if(qEntry.action!=null && (qEntry.action.equals(Action.MY_NOTE_UPDATE)) &&
					qEntry.paramCloudId!=null && (qEntry.paramCloudId.equals(noteCloudId))){
				return true;
			}
		}		
		return false;
	}
	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Internal stuff
	
	// Internal use only method
	private synchronized static void add(Context context, Action action, // required params 
			String paramCloudId, String paramUserFrom, String paramUserTo, String paramComment, String paramUserCommenting, Long paramCommentTime) {

		// The stored text is parsed afresh on every call; if it is not a JSON array the exception
		// is logged and the new entry is dropped without touching the stored queue. Null
		// parameters are left out of the object, so getAll leaves those fields null.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String queueStr = prefs.getString("sync_queue", "");

		JSONArray queue;
		try {
			if (queueStr==null || queueStr.trim().length()==0) {
				queue = new JSONArray();
			} else {
				queue = new JSONArray(queueStr);
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", action);

			// will be used combined, depending on action
			if (paramCloudId!=null) {
				jsonObject.put("paramCloudId", paramCloudId);
			}
			if (paramUserFrom!=null) {
				jsonObject.put("paramUserFrom", paramUserFrom);
			}
			if (paramUserTo!=null) {
				jsonObject.put("paramUserTo", paramUserTo);
			}
			if (paramComment!=null) {
				jsonObject.put("paramComment", paramComment);
			}
			if (paramUserCommenting!=null) {
				jsonObject.put("paramUserCommenting", paramUserCommenting);
			}
			if (paramCommentTime!=null) {
				jsonObject.put("paramCommentTime", paramCommentTime);
			}

			// The id is set last and is the only handle remove() accepts.
			jsonObject.put("id", nextItemId());
			queue.put(jsonObject);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sync_queue", queue.toString());

			// commit writes synchronously, so the entry is stored before add returns.
			editor.commit();
		} catch (JSONException e) {
			Log.e(TAG, "add() " + e.toString());
		}

	}
	
	
	// preferences queue for my own actions without parameters
	public synchronized static void add(Context context, Action action) {
		// Adds an entry with only action and id, for actions that carry no parameters, such as
		// MY_USER_CHANGED.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String queueStr = prefs.getString("sync_queue", "");

		JSONArray queue;
		try {
			if (queueStr==null || queueStr.trim().length()==0) {
				queue = new JSONArray();
			} else {
				queue = new JSONArray(queueStr);
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", action);
	
			jsonObject.put("id", nextItemId());
			queue.put(jsonObject);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sync_queue", queue.toString());

			editor.commit();
		} catch (JSONException e) {
			Log.e(TAG, "add() " + e.toString());
		}

	}

	/**
	 * A non-static inner class, so each instance needs an enclosing Queue, which is why getAll
	 * creates a throwaway Queue per entry.
	 */
	public class QueueEntry {
		public long id;
		public Action action;
		public String paramCloudId;
		public String paramUserFrom;
		public String paramUserTo;
		public String paramComment;
		public String paramUserCommenting;
		public Long paramCommentTime;
	}

	// preferences queue
	public synchronized static QueueEntry[] getAll(Context context) {
		// Entries come back in stored order, which is the order in which they were added.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String queueStr = prefs.getString("sync_queue", "");

		JSONArray queue;
		try {
			if (queueStr==null || queueStr.trim().length()==0) {
				queue = new JSONArray();
			} else {
				queue = new JSONArray(queueStr);
			}

			ArrayList<QueueEntry> out = new ArrayList<QueueEntry>();

			for (int i = 0; i < queue.length(); i++) {
				JSONObject jsonObject = queue.getJSONObject(i);
				QueueEntry currentEntry = (new Queue()).new QueueEntry();
				// A missing id or action raises JSONException, which is handled below like
				// unparsable text.
				currentEntry.id = jsonObject.getLong("id");
				currentEntry.action = Action.valueOf(jsonObject.get("action").toString());
				if (jsonObject.has("paramCloudId")) {
					currentEntry.paramCloudId = jsonObject.getString("paramCloudId");
				}
				if (jsonObject.has("paramUserFrom")) {
					currentEntry.paramUserFrom = jsonObject.getString("paramUserFrom");
				}
				if (jsonObject.has("paramUserTo")) {
					currentEntry.paramUserTo = jsonObject.getString("paramUserTo");
				}
				if (jsonObject.has("paramComment")) {
					currentEntry.paramComment = jsonObject.getString("paramComment");
				}
				if (jsonObject.has("paramUserCommenting")) {
					currentEntry.paramUserCommenting = jsonObject.getString("paramUserCommenting");
				}
				if (jsonObject.has("paramCommentTime")) {
					currentEntry.paramCommentTime = jsonObject.getLong("paramCommentTime");
				}
				out.add(currentEntry);
			}
			return out.toArray(new QueueEntry[0]);
		} catch (JSONException e) {
			// Any parse error discards the whole stored queue, not only the bad entry, and
			// replaces it with an empty array.
			Log.e(TAG, "getAll() " + e.toString() + ", resetting queue");
			JSONArray queueEmpty = new JSONArray();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sync_queue", queueEmpty.toString());
			editor.commit();
			return new QueueEntry[0];
		}

	}

	public static boolean isEmpty(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String queueStr = prefs.getString("sync_queue", "");
		// Unlike getAll, a parse error here only logs and reports empty; the stored text is left
		// as it is.
		if (queueStr.length()==0) {
			return true;
		}

		try {
			JSONArray queue;
			if (queueStr==null || queueStr.trim().length()==0) {
				queue = new JSONArray();
			} else {
				queue = new JSONArray(queueStr);
			}
			if (queue.length()==0) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			Log.e(TAG, "isEmpty() " + e.toString());
			return true;
		}
	}

	/**
	 * Throws when no entry has the id, so callers must handle that case as well as the JSON
	 * failure.
	 */
	public synchronized static void remove(Context context, long itemId) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String queueStr = prefs.getString("sync_queue", "");

		JSONArray queue;
		try {
			if (queueStr==null || queueStr.trim().length()==0) {
				queue = new JSONArray();
			} else {
				queue = new JSONArray(queueStr);
			}
			int foundIndex = -1;
			// The loop runs to the end, so if several entries share the id, only the last one is
			// removed.
			for (int i = 0; i < queue.length(); i++) {
				JSONObject iterateJsonObject = queue.getJSONObject(i);
				if (iterateJsonObject.getLong("id") == itemId) {
					foundIndex = i;
				}
			}
			if (foundIndex < 0) {
				Log.e(TAG, "not removed from queue: " + itemId);
				throw new Exception("item not in queue");
			} else {
				// The array is rebuilt without the found index, keeping the rest in their order.
				JSONArray queueOut = new JSONArray();
				for (int i = 0; i < queue.length(); i++) {
					if (i != foundIndex) {
						queueOut.put(queue.getJSONObject(i));
					}
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sync_queue", queueOut.toString());
				editor.commit();
			}
		} catch (JSONException e) {
			Log.e(TAG, "remove() " + e.toString());
			// An unparsable queue is cleared to an empty string, which every reader treats as
			// empty, and the failure still propagates as an Exception.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sync_queue", "");
			editor.commit();
			throw new Exception("JSONException in remove(), cleaning queue: " + e.toString());
		}
	}

	/**
	 * Replaces the queue with an empty JSON array regardless of its current content.
	 */
	public synchronized static void removeAll(Context context) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray queueEmpty = new JSONArray();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("sync_queue", queueEmpty.toString());
		editor.commit();
	}


}
