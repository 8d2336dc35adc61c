/*
 * Represents one checklist entry with its text, created and changed times and a deleted flag.
 * Lists of entries are converted to and from a JSON array whose elements are JSON object strings,
 * not nested objects. Deleting sets the flag and the changed time instead of removing the entry,
 * so the entry still takes part in mergeByGUIDandTime. That merge keeps, for each GUID, the copy
 * with the latest changed time.
 */
package net.galmevel.checklist;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListItem {
	private static final String GUID = "GUID";
	private static final String TEXT = "text";
	private static final String CREATED = "created";
	private static final String CHANGED = "changed";
	private static final String DELETED = "deleted";
	
	public String guid;
	public String text;
	public Date created;
	public Date changed;
	public Boolean deleted;
	
	/**
	 * Sets changed equal to created, as a newly added item has not been edited yet.
	 */
	public CheckListItem (String guid, String text, Date created, Boolean deleted) {
		initialize (guid, text, created, created, deleted);
	}

	public CheckListItem (String guid, String text, Date created, Date changed, Boolean deleted) {
		initialize (guid, text, created, changed, deleted);
	}
	
	private void initialize (String guid, String text, Date created, Date changed, Boolean deleted) {
		this.guid = guid;
		this.text = text;
		this.created = created;
		this.changed = changed;
		this.deleted = deleted;
	}
	
	public JSONObject toJSONObject () {

		JSONObject o = new JSONObject ();
        try {
			o.put (GUID, this.guid);
			o.put (TEXT, this.text);
			o.put (CREATED, this.created.toGMTString ());
			o.put (CHANGED, this.changed.toGMTString ());
			o.put (DELETED, deleted);
		} catch (JSONException e) {
			Log.e("GalmeVel", "CheckListItem: " + e.toString());
		}
        
        return o;
	} // end toJSONObject
	
	/**
	 * A null string gives an empty list. An element that fails to parse is skipped and the others
	 * are kept, but text that is not a JSON array at all gives an empty list.
	 */
	public static ArrayList <CheckListItem> parseString (String jsonString) {
		if (jsonString == null) {
			// item list not defined
			return new ArrayList <CheckListItem> ();
		}
    	ArrayList <CheckListItem> list = new ArrayList <CheckListItem> ();
        try {
        	JSONArray a = new JSONArray (jsonString);
        	for (int i = 0; i < a.length (); i++) {
        		JSONObject o;
				try {
					o = new JSONObject (a.getString (i));
					CheckListItem item = new CheckListItem (
	        			o.getString (GUID),
	        			o.getString (TEXT),
	        			new Date (Date.parse (o.getString (CREATED))),
	        			new Date (Date.parse (o.getString (CHANGED))),
	        			o.getBoolean (DELETED)
	        		);
		    		list.add (item);
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
        	} // end for each array entry
        } catch (JSONException e) {
    		Log.e("GalmeVel", "jsonParse: " + e.toString());
    		e.printStackTrace ();
    		return new ArrayList <CheckListItem> ();
        }
        return list;
	} // end parseString ()

	public static String toJSON (ArrayList <CheckListItem>items) {
		JSONArray ja = new JSONArray ();
		
		for (CheckListItem i : items)
			ja.put(i.toJSONObject ().toString ());
		
		return ja.toString();
	} // end toJSON ()
	
	public static CheckListItem findItem (ArrayList <CheckListItem> items, String guid) {
		CheckListItem f = null;
		if (items == null || guid == null) return f;
		for (CheckListItem i : items) {
			// Both GUIDs are trimmed before comparing, and the loop does not stop early, so with
			// duplicate GUIDs the last match is returned.
			if (i.guid.trim ().equals (guid.trim ())) f = i;
		}
		return f;
	} // end findItem ()
	
	/**
	 * Merge two lists of checklist items.
	 * Each list contains Strings with JSONObjects.
	 * Only the last change made to each item is superior.
	 * 
	 * @param m1 list 1 (arraylist of strings of JSONObjects)
	 * @param m2 list 2 (arraylist of strings of JSONObjects)
	 * @return merged list
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> mergeByGUIDandTime (List <Object> m1, List <Object> m2) {
		// When only one list is null, the result is the other list reduced to one entry per GUID.
		if (m1 == null && m2 == null) return (null);

		ArrayList<Object> result = new ArrayList<Object>();
		ArrayList<Object> allItems = new ArrayList<Object>();
		if (m1 != null) allItems.addAll(m1);
		if (m2 != null) allItems.addAll(m2);
		
		ArrayList<String>guids = new ArrayList<String>();
		// This pass collects the distinct GUIDs in the order they first appear, which also fixes
		// the order of the result. An entry that fails to parse here makes the next pass throw,
		// and the method then returns the unmerged concatenation.
		for (int i = 0; i < allItems.size(); i++) {
			JSONObject o;
			try {
				o = new JSONObject ((String) allItems.get(i));
				String guid = o.getString (GUID);
				if (!guids.contains (guid)) guids.add(guid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			for (String guid : guids) {
				// create list of items with same GUID
				ArrayList<Object> sameGUID = new ArrayList<Object>();
				for (int i = 0; i < allItems.size(); i++) {
					if (guid.equals(new JSONObject ((String) allItems.get(i)).getString (GUID)))
						sameGUID.add (allItems.get(i));
				}
				// find the latest item
				Object o = null;
				for (int i = 0; i < sameGUID.size(); i++) {
					if (o == null) o = sameGUID.get(i);
					else {
						Date changed = new Date ((new JSONObject ((String) o)).getString(CHANGED));
						Date changed2 = new Date ((new JSONObject ((String) sameGUID.get(i))).getString(CHANGED));
						// `before` is strict, so on equal changed times the copy found first wins,
						// and m1's copies come first. Example: m1 changed at 10:00 and m2 at 10:05
						// keeps m2's copy.
						if (changed.before (changed2)) o = sameGUID.get(i);
					}
				}
				result.add(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On any parse failure the concatenated input is returned as it is, and may contain
			// duplicate GUIDs.
			return (allItems);
		}
		
		return (result);
	} // end mergeByGUIDandTime ()
} // end CheckListItem
