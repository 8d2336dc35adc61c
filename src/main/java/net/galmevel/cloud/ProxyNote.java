/*
 * Carries one note between the local database and Parse cloud objects as a flat set of fields. One
 * constructor reads a fetched Parse object. The other gathers a local note from the DBA note, tag,
 * sharing and photo queries. toNewParseObject and updateIntoParseObject write the fields back into
 * a Parse object. Tags, shares and photos travel to the cloud as JSON text and come back through
 * fromJSONArray, while checklist fields are stored as Parse lists. Missing or non-positive
 * reminder and deleted times are removed from the Parse object on write, so an unset time never
 * reaches the cloud as a value.
 */
package net.galmevel.cloud;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import net.galmevel.DBA;
import net.galmevel.DateTimeFormat;
import net.galmevel.checklist.CheckListItem;

import org.json.JSONArray;
import org.json.JSONException;

public class ProxyNote {
	public String noteCloudID;
	public String title;
	public String text;
	public Long deleted;
	public String[] tags;
	public String[] sharedWith;
	public String[] photoCloudIDs;
	public Long changed;
	public Integer priority;
	public Integer encrypted;
	public ArrayList<String> checklistItems;
	public ArrayList<String> checklistActions;
	public String publicID;
	public String comments;
	public Long reminder;
	public String user;
	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Generate
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String[] getStringsFromJSONArray(ParseObject po, String name) {

		// A missing key gives an empty array rather than null, so updateIntoParseObject can
		// serialize the field directly.
		if(po.getString(name)!=null) {
			return ProxyNote.fromJSONArray(po.getString(name));
		} else {
			return new String[0];
		}
	}

	/**
	 * Reads every field from a Parse notes object; an unfetched object is only logged, so its
	 * fields are whatever the object currently holds. Missing user, title and text become empty
	 * strings so later trims never see null.
	 */
	public ProxyNote(ParseObject note) {
		if (!note.isDataAvailable()) {
			Log.e("GalmeVel", "ProxyNote(), object not fetched");
		}

		user = note.getString("user");
		if (user == null) {
			user = "";
		}
		noteCloudID = note.getString("notekey");
		title = note.getString("title");
		if (title == null) {
			title = "";
		}
		text = note.getString("text");
		if (text == null) {
			text = "";
		}
		// Parse's getLong gives 0 for a missing key, so only a positive timestamp counts as
		// deleted; 0 leaves deleted null.
		if (note.getLong("deleted") > 0) {
			deleted = note.getLong("deleted");
		} else {
			deleted = null;
		}
		changed = note.getLong("changed");
		priority = note.getInt("priority");
		encrypted = note.getInt("encrypted");
		publicID = note.getString("publicGUID");
		comments = note.getString("comments");
		reminder = note.getLong("reminder");
		// The value is boxed from a long and so is never null here; a reminder of 0 means none and
		// becomes null, while any positive value is kept.
		if (reminder != null && reminder == 0) {
			reminder = null;
		}

		tags = getStringsFromJSONArray(note, "tags");
		sharedWith = getStringsFromJSONArray(note, "sharedwith");
		photoCloudIDs = getStringsFromJSONArray(note, "photos");

		// Checklist fields stay null when the key is absent, which updateIntoParseObject treats
		// differently from an empty list; each element is cast to String.
		if (note.getList("checklistItems") != null) {
			checklistItems = new ArrayList<String>();
			for (Object item : note.getList("checklistItems")) {
				checklistItems.add((String) item);
			}
		} else {
			checklistItems = null;
		}

		if (note.getList("checklistActions") != null) {
			checklistActions = new ArrayList<String>();
			for (Object item : note.getList("checklistActions")) {
				checklistActions.add((String) item);
			}
		} else {
			checklistActions = null;
		}
	}


	/**
	 * Builds the proxy from the local note with the given row id, opening the database read-only
	 * and closing it and every cursor before returning. The first row of fetchNote is read
	 * directly, so the note is expected to exist.
	 */
	public ProxyNote(long localNoteID, Context context) {
		DBA dbNM = new DBA(context);
		dbNM.openReadOnly();

		Cursor curNote = dbNM.fetchNote(localNoteID);

		curNote.moveToFirst();

		// Inbox notes keep the sender stored with the note as user, own notes take the signed-in
		// user id; isInboxNote later compares this against the sender derived from the cloud id.
		if(dbNM.isInboxNote(localNoteID)) {
			user = curNote.getString(curNote.getColumnIndexOrThrow("cloud_user_from"));
			if (user==null) {
				user = "";
			}
		} else {
			user = Cloud.getMyUserID(context);
		}
		noteCloudID = curNote.getString(curNote.getColumnIndexOrThrow("cloud_id"));
		title = curNote.getString(curNote.getColumnIndexOrThrow("title"));
		if (title==null) {
			title = "";
		}
		text = curNote.getString(curNote.getColumnIndexOrThrow("description"));
		if (text==null) {
			text = "";
		}
		changed = curNote.getLong(curNote.getColumnIndexOrThrow("changed"));
		priority = curNote.getInt(curNote.getColumnIndexOrThrow("rating"));
		encrypted = curNote.getInt(curNote.getColumnIndexOrThrow("encrypted"));
		publicID = curNote.getString(curNote.getColumnIndexOrThrow("visible_public_id"));
		comments = (dbNM.getCommentsJSON(localNoteID)).toString();

		String tmpReminderStr = curNote.getString(curNote.getColumnIndexOrThrow("reminder_lcl"));
		// The reminder column holds a database timestamp string that is turned into epoch
		// milliseconds; a null or empty string means no reminder.
		if (tmpReminderStr!=null && tmpReminderStr.length()>0) {
			reminder = (DateTimeFormat.parseDbTst(tmpReminderStr)).getTime();
		} else {
			reminder = null;
		}

		
		tags = dbNM.getTagsByNoteId(localNoteID); 

		// getColumnIndexOrThrow raises IllegalArgumentException when the column is missing; that
		// and malformed JSON both leave checklistItems null instead of failing the whole note.
		try {
			String tmpCheckListStr = curNote.getString(curNote.getColumnIndexOrThrow("checklist_items"));
			if(tmpCheckListStr==null) {
				checklistItems = null;
			} else {
				checklistItems = new ArrayList<String>();
				JSONArray jsonTmp = new JSONArray(tmpCheckListStr);
				for(int i=0; i<jsonTmp.length(); i++) {
					checklistItems.add(jsonTmp.getString(i));
				}
			}	
		} catch(IllegalArgumentException e) {
			Log.e("ProxyNote", "argument error" + e.toString());
			this.checklistItems = null;
		} catch (JSONException e) {
			Log.e("ProxyNote", "JSON error" + e.toString());
			this.checklistItems = null;
		}

		// Same parsing and fallbacks as for checklistItems, applied to the checklist_actions
		// column.
		try {
			String tmpCheckListStr = curNote.getString(curNote.getColumnIndexOrThrow("checklist_actions"));
			if(tmpCheckListStr==null) {
				checklistActions = null;
			} else {
				checklistActions = new ArrayList<String>();
				JSONArray jsonTmp = new JSONArray(tmpCheckListStr);
				for(int i=0; i<jsonTmp.length(); i++) {
					checklistActions.add(jsonTmp.getString(i));
				}
			}	
		} catch(IllegalArgumentException e) {
			Log.e("ProxyNote", "argument error" + e.toString());
			this.checklistActions = null;
		} catch (JSONException e) {
			Log.e("ProxyNote", "JSON error" + e.toString());
			this.checklistActions = null;
		}

		ArrayList<String> sharedWithTmplst = new ArrayList<String>(); 

		Cursor curSharings = dbNM.fetchUsersSharedToByNoteId(localNoteID);
		curSharings.moveToFirst();
		// One user per sharing row; an empty cursor leaves sharedWith as an empty array.
		while (curSharings.isAfterLast()==false) {
			sharedWithTmplst.add(curSharings.getString(curSharings.getColumnIndex("user")));
			curSharings.moveToNext();
		}
		curSharings.close();
		sharedWith = sharedWithTmplst.toArray(new String[sharedWithTmplst.size()]);

		ArrayList<String> photoCloudIDsTmpLst = new ArrayList<String>();

		Cursor curPhotos = dbNM.fetchPhotosByNoteId(localNoteID);
		curPhotos.moveToFirst();
		while (curPhotos.isAfterLast()==false) {
			String tmpCID = curPhotos.getString(curPhotos.getColumnIndexOrThrow("cloud_id"));
			// Photos without a cloud id are left out and only logged, so photoCloudIDs holds just
			// the photos that have one.
			if(tmpCID!=null && tmpCID.length()>0) {
				photoCloudIDsTmpLst.add(tmpCID);
			} else {
				Log.e("GalmeVel", "ProxyNote: " +curPhotos.getString(curPhotos.getColumnIndexOrThrow("_id")) + " not yet uploaded");
			}
			curPhotos.moveToNext();
		}
		curPhotos.close();
		photoCloudIDs = photoCloudIDsTmpLst.toArray(new String[photoCloudIDsTmpLst.size()]);

		// Read before curNote is closed; a non-positive value here is removed from the Parse
		// object by updateIntoParseObject.
		deleted = curNote.getLong(curNote.getColumnIndexOrThrow("deleted"));

		curNote.close();
		dbNM.close();
	}


	/**
	 * Parses JSON array text into strings, e.g. ["a","b"] gives {"a", "b"}; malformed text is
	 * logged and yields an empty array.
	 */
	public static String[] fromJSONArray(String tagsStrJSON) {
		try {
			JSONArray tagsJSON = new JSONArray(tagsStrJSON);

			String[] out = new String[tagsJSON.length()];
			for (int i = 0; i < tagsJSON.length(); i++) {
				out[i] = tagsJSON.getString(i);
			}
			return out;
		} catch (JSONException e) {
			Log.e("GalmeVel", "ProxyNote.fromJsonArray() " + e.getMessage());
			return new String[0];
		}
	}

	/**
	 * Builds a JSONArray in array order; arr must be non-null because it is iterated directly.
	 */
	public static JSONArray toJSONArray_Array(String[] arr) {
		JSONArray out = new JSONArray();
		for (String tmp : arr) {
			out.put(tmp);
		}
		return out;
	}




	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public String userFrom() {
		return Cloud.getUserFrom_fromCloudId(noteCloudID);
	}

	/**
	 * True only when both user and cloud id are non-blank and the user differs from the sender
	 * encoded in the cloud id.
	 */
	public boolean isInboxNote() {
		if (user==null || noteCloudID==null) {
			return false;
		}
		if (user.trim().length()==0 || noteCloudID.trim().length()==0) {
			return false;
		}
		return !(user.equals(Cloud.getUserFrom_fromCloudId(noteCloudID)));
	}



	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Operations
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static ProxyNote[] createFromParseObjects(List<ParseObject> notes) {
		// fetchAllIfNeeded loads every object that has no data yet in one call; a failure is only
		// logged, and the constructor then reads each object as it is.
		try {
			ParseObject.fetchAllIfNeeded(notes);
		} catch (ParseException e) {
			Log.e("GalmeVel", "ProxyNote.create() " + e.toString());
		}

		ArrayList<ProxyNote> out = new ArrayList<ProxyNote>();

		for (ParseObject note : notes) {
			out.add(new ProxyNote(note));
		}

		return out.toArray(new ProxyNote[out.size()]);
	}


	/**
	 * Creates an object of the notes class and fills it through the same path as an update.
	 */
	public ParseObject toNewParseObject() {
		ParseObject out = new ParseObject("notes");
		this.updateIntoParseObject(out);
		return out;
	}
	

	/**
	 * Writes the fields into a new or existing object. Keys for null or non-positive optional
	 * values are removed, so a cleared value also clears the stored one, while changed is only
	 * ever set and never removed.
	 */
	public void updateIntoParseObject(ParseObject out) {
		out.put("user", user);
		out.put("notekey", noteCloudID);
		// title and text must be non-null, as both constructors ensure; whitespace-only values are
		// stored as empty strings, others trimmed.
		if (this.title.trim().length()>0) {
			out.put("title", this.title.trim());
		} else {
			out.put("title", "");			
		}
		if (this.text.trim().length()>0) {
			out.put("text", this.text.trim());
		} else {
			out.put("text", "");			
		}
		out.put("priority", priority);
		out.put("encrypted", encrypted);
		
		if (publicID==null) {
			out.remove("publicGUID");
		} else {
			out.put("publicGUID", publicID);
		}
		
		if (reminder==null || reminder<=0) {
			out.remove("reminder");
		} else {
			out.put("reminder", reminder);
		}
		
		if (changed!=null) {
			out.put("changed", changed);
		}
		if (deleted==null || deleted<=0) {
			out.remove("deleted");
		} else {
			out.put("deleted", deleted);
		}
		// Stored as JSON text, which getStringsFromJSONArray reads back through fromJSONArray.
		if (toJSONArray_Array(tags)==null) {
			out.remove("tags");
		} else {
			out.put("tags", toJSONArray_Array(tags).toString());
		}
		if (toJSONArray_Array(sharedWith)==null) {
			out.remove("sharedwith");
		} else {
			out.put("sharedwith", toJSONArray_Array(sharedWith).toString());
		}
		if (toJSONArray_Array(photoCloudIDs)==null) {
			out.remove("photos");
		} else {
			out.put("photos", toJSONArray_Array(photoCloudIDs).toString());
		}
		
		// Items are merged with the list already on the object by CheckListItem.mergeByGUIDandTime
		// instead of replacing it; the key is removed only when neither side has a list.
		if(this.checklistItems!=null || out.getList("checklistItems")!=null) {
			out.put("checklistItems", CheckListItem.mergeByGUIDandTime(out.getList("checklistItems"), (List<Object>) (List) this.checklistItems));
		} else {
			out.remove("checklistItems");
		}
		
		if(this.checklistActions!=null || out.getList("checklistActions")!=null) {
			// addAllUnique only appends entries not yet present, so actions accumulate and are
			// never cleared by this call. A note without actions leaves the object's list as it is.
			if (this.checklistActions!=null) {
				out.addAllUnique("checklistActions", this.checklistActions);
			}
		} else {
			out.remove("checklistActions");
		}
	}


}
