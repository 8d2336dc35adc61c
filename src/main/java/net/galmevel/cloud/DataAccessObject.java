package net.galmevel.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Package: net.galmevel.cloud
 * Class: DataAccessObject
 * <br />
 * Data Access Object for GalmeVel cloud Access.
 * 
 * Factory method <code>getInstance()</code> creates the cloud access object.
 * 
 * This class is abstract, implementation:
 * - {@link DataAccessObjectParse}
 *
 */
public abstract class DataAccessObject {
    
    protected Context mContext;
    
    /**
     * All Access to client cloud functions goes through this factory method.
     * 
     * @param context
     * @return client cloud action object
     * @throws ConnectionException 
     */
    public static DataAccessObject getInstance(Context context) throws ConnectionException {
        // Each call builds a new DataAccessObjectParse. Nothing is cached, so callers get no
        // shared instance.
        return new DataAccessObjectParse(context);
    }
    
    public DataAccessObject(Context context) {
        mContext = context;
    }
    
    
    // public data elements
    
    static final String DB_NOTES_USER = "user"; // Owner of note
    static final String DB_NOTES_NOTEKEY = "notekey"; // Identifier of note within owner's domain
    static final String DB_NOTES_TITLE = "title";
    static final String DB_NOTES_TEXT = "text";
    static final String DB_NOTES_CHANGED = "changed";
    static final String DB_NOTES_DELETED = "deleted";
    static final String DB_NOTES_TAGS = "tags";
    static final String DB_NOTES_SHAREDWITH = "sharedwith";
    static final String DB_NOTES_PHOTOS = "photos";
    static final String DB_NOTES_PRIO = "priority";
    static final String DB_NOTES_ENCRYPTED = "encrypted";
    static final String DB_NOTES_PUBLIC = "publicGUID";
    static final String DB_NOTES_REMINDER = "reminder";
    static final String DB_NOTES_COMMENTS = "comments";
    static final String DB_NOTES_CHECKLIST_ITEMS = "checklistItems";
    static final String DB_NOTES_CHECKLIST_ACTIONS = "checklistActions";
    
    /**
     * Lists every notes column constant defined above. A new column needs an entry here as well.
     */
    static final String[] DB_TABLE_NOTES_FIELDS = {
        DB_NOTES_USER, 
        DB_NOTES_NOTEKEY, 
        DB_NOTES_TITLE,
        DB_NOTES_TEXT, 
        DB_NOTES_CHANGED, 
        DB_NOTES_DELETED, 
        DB_NOTES_TAGS, 
        DB_NOTES_SHAREDWITH, 
        DB_NOTES_PHOTOS, 
        DB_NOTES_PRIO, 
        DB_NOTES_ENCRYPTED, 
        DB_NOTES_PUBLIC, 
        DB_NOTES_REMINDER, 
        DB_NOTES_COMMENTS, 
        DB_NOTES_CHECKLIST_ITEMS, 
        DB_NOTES_CHECKLIST_ACTIONS, 
        };
    
    static final String DB_TABLE_NOTES = "notes";

    static final String DB_PHOTOS_PHOTOKEY = "photokey";  // identifier of the photo on the cloud
    static final String DB_PHOTOS_SIZE = "size";     // size of photo file in bytes
    static final String DB_PHOTOS_SIZE_RAW = "sizeRaw";  // size of orginal photo file in bytes
    static final String DB_PHOTOS_FILE = "file";
    
    /**
     * Helper class to have a "successfulAdds" list with all the information needed to identify
     * which new notes have been sent when asynch execution. 
     */
    public class NoteHandle { 
    	/**
    	 * As a non-static inner class, a NoteHandle can only be created through a DataAccessObject
    	 * instance.
    	 */
    	long localNoteId;
    	public NoteHandle(long localNoteId) {
    		this.localNoteId = localNoteId;
    	}
    	String forUser;
    	/**
    	 * Returns this so the user can be set in the same expression as the constructor, as in new
    	 * NoteHandle(id).forUser(name).
    	 */
    	public NoteHandle forUser(String forUser) {
    		this.forUser = forUser;
    		return this;
    	}
    	/**
    	 * Equal only when both the user and the local id match. A null forUser on this handle, a
    	 * null argument, or an object that isn't a NoteHandle throws inside the try. That is
    	 * logged and gives false.
    	 */
    	public boolean equals(Object o) {
    		boolean equalsFlag = false;
    		try {
    			NoteHandle ho = (NoteHandle)o;
    			if (this.forUser.equals(ho.forUser)) {
    				if (this.localNoteId == ho.localNoteId) {
    					equalsFlag = true;
    				}
    			}
    		} catch (Throwable e) {
    			Log.e("GalmeVel", "NoteHandle.equals(): " + e.getMessage());
    		}
    		return equalsFlag;
    	}
    }

    /**
     * Sleep until OK to call some API function again (if this could be a problem).
     */
    public abstract void sleep();
    
    /**
     * is called whenever we get response saying we we would be over memory or if API put us to sleep.
     * New calls should throttled down and slow down..
     */
    public abstract void sleepSlowDown();

    /**
     * Make sure the photo file is sync'ed with s3.
     * 
     * @param photokey file on cloud
     */
    public abstract void photoCheckSyncUploadIfNeeded(String photokey);
    
    /**
     * Check if photofile exists on the cloud.
     * 
     * @param photokey
     * @return
     */
    public abstract boolean s3PhotoExists(String photokey) throws Throwable;

    /**
     * Download file from S3, verify size, delete if fail.
     * 
     * @param photokey file on cloud
     * @param noteId
     * @param changedMS
     * @return
     */
    public abstract boolean s3PhotoDownloadOk(String photokey, long noteId, long changedMS);

    /**
     * Remove photo file on cloud with given name, if it exists.
     * 
     * @param photokey file on cloud
     * @return
     */
    public abstract boolean s3PhotoRemove(String photokey);

    /**
     * Remove photos on cloud (s3) which aren't needed anymore.
     */
    public abstract void s3PhotoCleanup();

    public abstract ArrayList<NoteHandle> notesWrite(List<NoteHandle> successfulAdds, int maxBatchSize) throws ConnectionException;

    /**
     * Store note on cloud.
     * 
     * @param note
     * @throws ConnectionException 
     */
    public abstract void noteWrite(ProxyNote note) throws ConnectionException;

    public abstract ProxyNote[] noteRead(String user, String notekey) throws WithUserMessageException;

    public abstract ProxyNote[] notesReadByBox(String boxId) throws WithUserMessageException;

    /**
     * remove a note on cloud
     * 
     * @param userid
     * @param noteKey
     * @throws ConnectionException 
     */
	public abstract void noteRemove(String userid, String noteKey) throws ConnectionException;

	/**
	 * For memory usage monitoring: stores the memory taken by titles and texts of the given notes.
	 *
	 * @param proxyNotes
	 */
	public void storeMemoryUsedByNotes(ProxyNote[] proxyNotes) {
		// Counts the characters of titles and texts. Null fields add nothing.
		long memoryUsed = 0; 
		for (ProxyNote note : proxyNotes) {
			if (note.title != null) memoryUsed += note.title.length();
			if (note.text != null) memoryUsed += note.text.length();
		}

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// Example: a 10-character title and a 40-character text give 50, stored as 100. The value
		// replaces the previous one rather than adding to it.
		edit.putLong("cloud_used_aws_mem", memoryUsed*2); // simply expect character to take 2 Bytes
		// commit() writes synchronously, so the value is stored when this returns.
		edit.commit();
	}


}
