/*
 * Records each check or uncheck of a checklist item as a separate event holding its own id, the
 * user, the item id, a time and a boolean, and stores the whole list as one JSON array string. An
 * item's state is never stored directly. It is recomputed by taking the event with the latest
 * time, either over all users or per user. parseString and toJSON convert between the stored
 * string and the list.
 */
package net.galmevel.checklist;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	private static final String GUID = "GUID";
	private static final String ITEM_GUID = "itemGUID";
	private static final String TIME = "time";
	private static final String VALUE = "value";
	private static final String USERID = "userId";
	
	String guid;
	String itemGuid;
	/**
	 * Only whole seconds survive a round trip, because toJSONObject writes the time with
	 * toGMTString.
	 */
	Date time;
	Boolean value;
	String userId; // user who set the action (me or some friend)
	
	public Action (String guid, String userId, String itemGuid, Date time, Boolean value) {
		this.guid = guid;
		this.time = time;
		this.itemGuid = itemGuid;
		this.value = value;
		this.userId = userId;
	}

	/**
	 * A null or unparsable string yields an empty list, so the method returns false, the same as
	 * when no event exists for the item.
	 */
	public static Boolean getCurrentValue (String actionsJson, String itemGuid) {
		ArrayList <Action>actions = Action.parseString (actionsJson);
		if (actions.size () == 0) return false;
		Action a = findLastActionOnItem (actions, itemGuid);
		if (a == null) return false;
		return a.value;
	} // end getCurrentValue ()

	static Action findLastActionOnItem (ArrayList <Action>actions, String itemGuid) {
		Log.e ("GalmeVel", "findLastActionOnItem()");
		Action last = null;
		for (Action a : actions) {
			Log.e ("GalmeVel", "findLastActionOnItem() 1");
			if (itemGuid.equals (a.itemGuid)) {
				// `after` is strict, so when two events share the same time the one earlier in the
				// list is kept.
				if (last == null || a.time.after (last.time)) last = a;
			}
		}
		return last;
	} // end findLastActionOnItem

	static Action findLastActionOnItemByUser (ArrayList <Action>actions, String itemGuid, String userId) {
		Action last = null;
		for (Action a : actions) {
			if (itemGuid.equals (a.itemGuid) && userId.equals (a.userId)) {
				if (last == null || a.time.after (last.time)) last = a;
			}
		}
		return last;
	} // end findLastActionOnItemByUser

	/**
	 * Each participant's own latest event decides for that participant. Example: A checks at 10:00
	 * and unchecks at 10:05, and B checks at 10:02; asking for true returns [B]. Participants
	 * appear in the order of their first event.
	 */
	public static ArrayList <String>findUsersWhoSetValue (String actionsJson, String itemGuid, Boolean value) {
		ArrayList <String>users = new ArrayList <String> ();
		
		ArrayList <Action>actions = parseString (actionsJson);
		ArrayList <String> participants = new ArrayList <String> ();
		for (Action a : actions) if (!participants.contains (a.userId)) participants.add (a.userId);
		for (String p : participants) {
			Action a = findLastActionOnItemByUser (actions, itemGuid, p);
			if (a != null && a.value != null && a.value.equals (value))
				users.add (p);
		}
		return users;
	} // end findUsersWhoSetValue()

	public static ArrayList <Action> parseString (String jsonString) {
		if (jsonString == null) {
			// there were no actions saved
			return new ArrayList <Action> ();
		}
    	ArrayList <Action>actions = new ArrayList <Action> ();
        try {
        	JSONArray j = new JSONArray (jsonString);
        	for (int i=0; i < j.length (); i++) {
        		JSONObject obj = j.getJSONObject(i);
        		Action a = new Action (
        			obj.getString(GUID),
        			obj.getString(USERID),
        			obj.getString(ITEM_GUID),
        			new Date (Date.parse (obj.getString (TIME))),
        			obj.getBoolean (VALUE)
        		);
        		actions.add (a);
        	} // end for each array entry
        } catch (JSONException e) {
    		Log.e("GalmeVel", "jsonParse: " + e.toString());
    		return new ArrayList <Action> ();
        }
        return actions;
	} // end parseString ()
	
	public JSONObject toJSONObject () {

		JSONObject o = new JSONObject ();
        try {
			o.put (GUID, this.guid);
			o.put (ITEM_GUID, this.itemGuid);
			o.put (TIME, this.time.toGMTString ());
			o.put (VALUE, this.value);
			o.put (USERID, this.userId);
		} catch (JSONException e) {
			Log.e("GalmeVel", "Action: " + e.toString());
		}
        
        return o;
	} // end toJSONObject

	public static String toJSON (ArrayList <Action>actions) {
		JSONArray ja = new JSONArray ();
		
		// Elements are added as JSON objects, unlike CheckListItem.toJSON, which adds each element
		// as a string.
		for (Action a : actions)
			ja.put(a.toJSONObject ());
		
		return ja.toString();
	} // end toJSON ()
} // end Action
