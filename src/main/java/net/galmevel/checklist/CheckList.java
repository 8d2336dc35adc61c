package net.galmevel.checklist;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import net.galmevel.DBA;
import net.galmevel.GUID;
import net.galmevel.R;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;

/**
 * A checklist lives in two JSON columns of the note row: "checklist_items" (text and deletion) and
 * "checklist_actions" (log of check-state changes).
 */
public class CheckList {
	/**
	 * User id recorded for actions made while not logged in. Later it is shown as the current
	 * user.
	 */
	static final String MYSELF = "myself";
	
	/**
	 * Set the text for an existing item or add a new one
	 * 
	 * @param c context
	 * @param noteId ID of the note, containing the checklist
	 * @param itemGUID GUID of the item
	 * @param text Item's text
	 */
	public static void updateItemText (Context c, Long noteId, String itemGUID, String text) {
		// If the note row is missing, nothing is written. An existing item keeps its created date;
		// only text and changed are updated.
		DBA dba = new DBA (c);
		dba.openRW ();
		Cursor cu = dba.fetchNote(noteId);
		if (cu.moveToFirst()) {
			String s = cu.getString(cu.getColumnIndexOrThrow ("checklist_items")); 
    		ArrayList <CheckListItem> itemList = CheckListItem.parseString (s);
    		CheckListItem item = CheckListItem.findItem (itemList, itemGUID);
    		if (item != null) {
    			item.text = text;
    			item.changed = new Date (System.currentTimeMillis ());
    		} else { // add new item
    			// A new item gets changed equal to created.
    			itemList.add (new CheckListItem (itemGUID, text, new Date (System.currentTimeMillis ()), false));
    		}
    		s = CheckListItem.toJSON (itemList);
    		dba.updateNoteSetCheckListItems (noteId, s); // save the JSON string
		}
		cu.close ();
		dba.close ();
	} // end updateItemText ()
	
	/**
	 * Set the status (checked/unchecked) of an existing item or add a new one
	 * 
	 * @param c context
	 * @param noteId ID of the note, containing the checklist
	 * @param itemGUID GUID of the item
	 * @param value the new state
	 * @return an Action object for synchronization
	 */
	public static Action updateItemChecked (Context c, Long noteId, String itemGUID, Boolean value) {
		Action a = null;
		DBA dba = new DBA (c);
		dba.openRW ();
		Cursor cu = dba.fetchNote(noteId);
		if (cu.moveToFirst()) {
			ArrayList <Action> actionList = Action.parseString (cu.getString(cu.getColumnIndexOrThrow ("checklist_actions"))); 
			// Offline changes are attributed to MYSELF rather than an account id.
			String userId = Cloud.isLoggedIn (c) ? Cloud.getMyUserID (c) : MYSELF;
			// Check state is never overwritten: each toggle appends an Action, so the log grows.
			// Returns null when the note row is missing.
			a = new Action (GUID.create8 (), userId, itemGUID, new Date (System.currentTimeMillis ()), value);
			actionList.add (a);
    		String s = Action.toJSON (actionList);
    		dba.updateNoteSetCheckListActions (noteId, s); // save the JSON string
		}
		cu.close ();
		dba.close ();
		return a;
	} // end updateItemChecked ()
	
	/**
	 * Read the items stored in the DB and return them
	 * @param c Context
	 * @param noteId ID of the note to read
	 * @return the saved items as a JSON string array (compare ChecklistItem class)
	 */
	public static String fetchItems (Context c, Long noteId) {
		DBA dba = new DBA (c);
		dba.openReadOnly ();
		Cursor cu = dba.fetchNote(noteId);
		String itemList = null;
		if (cu.moveToFirst()) {
			itemList = cu.getString(cu.getColumnIndexOrThrow("checklist_items")); 
		}
		cu.close ();
		dba.close ();
		return itemList;
	} // end fetchItems ()

	public static String readActions (Context c, Long noteId) {
		DBA dba = new DBA (c);
		dba.openReadOnly ();
		Cursor cu = dba.fetchNote(noteId);
		String actions = null;
		if (cu.moveToFirst()) {
			actions = cu.getString(cu.getColumnIndexOrThrow("checklist_actions"));
		}
		cu.close ();
		dba.close ();
		return actions;
	} // end readActions ()

	public static Boolean getItemValue (Context c, String actions, String itemGUID) {
		return Action.getCurrentValue (actions, itemGUID);
	}

	public static String getMessageUsersWhoSetThisValue (
							Context c, Long noteId, String itemGUID, Boolean value) {
		ArrayList<String> users = Action.findUsersWhoSetValue (readActions (c, noteId), itemGUID, value);

		DBA dba = new DBA (c);
		dba.openReadOnly ();
		String s = "";
		for (String u : users) {
			// get the user's display name, email address, or ID
			String r = u; // fall back to user ID
			// Name lookup order: non-blank display name, then user_name, then the raw id when the
			// user has no row.
			Cursor cu = dba.fetchUser (u);
			if (cu.moveToFirst ()) {
				if (cu.getString(cu.getColumnIndexOrThrow ("user_display_name")) != null &&
					cu.getString(cu.getColumnIndexOrThrow ("user_display_name")).trim ().length () != 0)
						r = cu.getString(cu.getColumnIndexOrThrow ("user_display_name"));
				else
					r = cu.getString(cu.getColumnIndexOrThrow ("user_name"));
			}
			cu.close ();
			// Both MYSELF and the logged-in id are shown as the set_by_myself text.
			if (u.equals (MYSELF) || u.equals (Cloud.getMyUserID (c)))
				s += c.getString (R.string.set_by_myself) + ", ";
			else
				s += r + ", ";
		}
		// The trailing ", " becomes one space: "Ann, Bob, " gives "Ann, Bob ". With no users, an
		// empty string is formatted in.
		if (s.endsWith (", ")) s = s.substring (0, s.length () - 2) + " ";
		dba.close ();
		
		return String.format (c.getString (R.string.set_by), s);
	} // end getMessageUsersWhoSetThisValue ()

	public static void deleteItem (Context c, Long noteId, String itemGUID) {
		Log.e ("GalmeVel", "deleteItem() " + noteId + ", " + itemGUID);
		// update the local checklist
		DBA dba = new DBA (c);
		dba.openRW ();
		Cursor cu = dba.fetchNote (noteId);
		if (cu.moveToFirst ()) {
			String s = cu.getString(cu.getColumnIndexOrThrow ("checklist_items")); 
    		ArrayList <CheckListItem> itemList = CheckListItem.parseString (s);
    		CheckListItem item = CheckListItem.findItem (itemList, itemGUID);
    		if (item != null) {
    			// Soft delete: the item stays in the JSON with a fresh changed time, so a merge
    			// treats the deletion as its newest change.
    			item.deleted = true;
    			item.changed = new Date (System.currentTimeMillis ());
    			
    		} else
    			Tracker.trackError ("cannot delete CheckListItem " + itemGUID);
    		s = CheckListItem.toJSON (itemList);
    		dba.updateNoteSetCheckListItems (noteId, s); // save the JSON string
		}
		cu.close ();
		dba.close ();
	} // end deleteItem ()

	/**
	 * Add or update an existing checklist item
	 * @param c
	 * @param noteId
	 * @param guid
	 * @param text
	 * @param deleted
	 */
	public static void addItem (Context c, Long noteId, String guid, String text, Boolean deleted) {
		Log.e ("GalmeVel", "addItem() " + noteId + ", " + guid + " " + text + " " + deleted);
		// TODO 0 handle deleted flag
		CheckList.updateItemText (c, noteId, guid, text);
	} // end addItem ()

	/**
	 * Only guid and text are used. Dates are set anew by updateItemText.
	 */
	public static void addItem (Context c, Long noteId, CheckListItem item) {
		addItem (c, noteId, item.guid, item.text, false);
	}

} // end CheckList
