/*
 * Keeps the app's local SQLite store of notes and what hangs off them: photos with their image and
 * thumbnail files, tags, reminders, sharing rows, cloud users, settings and in-app purchase
 * records. It offers insert, update, query and delete methods over that store. A caller builds a
 * DBA with a Context, calls openRW or openReadOnly before any other instance method, and calls
 * close when done; the static createNote, updateNote and getReminderByNoteId open and close their
 * own instance. Most note edits stamp the changed column with the current time and then notify
 * Alarm or ReminderService, while sync code finds work by comparing changed with synced and by
 * cloud ids, and cloud data arrives as ProxyNote objects merged by the static updateNote. The
 * nested DatabaseHelper builds the schema through numbered steps that onCreate and onUpgrade
 * replay in order.
 */
package net.galmevel;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.DataAccessObject;
import net.galmevel.cloud.ProxyNote;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UnreadNoteComment;
import net.galmevel.cloud.UnreadNoteInbox;
import net.galmevel.iab.IABConsts;
import net.galmevel.iab.IABTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBA {
	private static final String DB_NAME = "galmevel.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when the stored one is lower. Raising it therefore needs a matching step in
	 * onUpgrade. Schema steps run up to createTablesV16, so an upgrade that starts at 17 or 18
	 * only runs the preference step guarded by oldVersion < 19.
	 */
	private static final int DB_VERSION = 19;

	private static final String DB_TABLE_NAME_NOTES = "note";
	private static final String DB_TABLE_NAME_PHOTOS = "photo";
	private static final String DB_TABLE_NAME_REMINDER = "reminder";
	private static final String DB_TABLE_NAME_TAGS = "tags";
	private static final String DB_TABLE_NAME_NOTES_TAGS = "rel_notes_tags";
	private static final String DB_TABLE_NAME_SETTINGS = "setting";
	private static final String DB_TABLE_NAME_NOTE_SHARED_WITH = "note_shared_with";
	private static final String DB_TABLE_NAME_CLOUD_USER = "cloud_user";
	private static final String DB_TABLE_NAME_IAB_PURCHASE_HISTORY = "iab_history";
	private static final String DB_TABLE_NAME_IAB_PURCHASED_ITEMS = "iab_purchased";
	private static final String DB_TABLE_NAME_AMZN_PURCHASES = "amzn_iap_purchases";

	private static final String DB_INDEX_CLOUDUSER_NAME = "idx_clouduser_name";
	private static final String DB_INDEX_NOTESHAREDWITH_NOTEID = "idx_notesharedwith_noteid";
	private static final String DB_INDEX_NOTESHAREDWITH_USER = "idx_notesharedwith_user";
	private static final String DB_INDEX_NOTESTAGS_NOTEID = "idx_notestags_noteid";
	private static final String DB_INDEX_NOTESTAGS_TAGID = "idx_notestags_tagid";
	private static final String DB_INDEX_PHOTOS_NOTEID = "idx_photos_noteid";
	private static final String DB_INDEX_REMINDERS_NOTEID = "idx_reminder_noteid";
	private static final String DB_INDEX_REMINDERS_TST = "idx_reminder_tst";
	private static final String DB_INDEX_TAGS_NAME = "idx_tags_name";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int but small enough to fit before it is
	 * widened to long.
	 */
	static final long DAY_MS = 24 * 60 * 60 * 1000;
	/**
	 * Because DAY_MS is a long, 93 * DAY_MS is multiplied in long arithmetic: 8,035,200,000 ms,
	 * which would overflow an int.
	 */
	public static final long RECYCLE_BIN_RETENTION_TIME_MS = 93 * DAY_MS; // 3.1 months

	/**
	 * These counts have no deleted filter, so notes in the recycle bin are counted too;
	 * getNumberOfNotes and getNumberOfPhotos compile them anew on every call.
	 */
	public static final String SQL_STATEMENT_NOTE_COUNT = "SELECT COUNT(*) FROM note;";
	public static final String SQL_STATEMENT_PHOTO_COUNT = "SELECT COUNT(*) FROM photo;";
	
	/**
	 * Bound with a user id and summed by getUserShareCount: the first counts sharing rows to that
	 * user, the second counts notes received from that user, deleted ones included.
	 */
	private static final String SQL_STATEMENT_USER_SHARED_WITH_COUNT = "SELECT COUNT(*) FROM note_shared_with WHERE user = ?;";
	private static final String SQL_STATEMENT_USER_INBOX_COUNT = "SELECT COUNT(*) FROM note WHERE cloud_user_from = ?;";
	
	public static final String SETTING_LAST_RUN_TIME = "LAST_RUN_TIME";
	public static final String SETTING_EULA_ACCEPTED = "EULA_ACCEPTED";

	public static final String PHOTO_FILENAME_PREFIX = "picture_";

	public static final String PHOTO_FILENAME_PREFIX_OLD = "PHOTO_";
	/**
	 * A NULL deleted column marks a live note; deleteNote writes a timestamp there, which moves
	 * the note to the recycle bin that fetchNotesDeleted lists with the opposite test.
	 */
	public static final String SQL_SELECT_NOTES_NOT_DELETED = "deleted IS NULL";
	
	/**
	 * Sort codes are turned into ORDER BY text by getSortSQL; any value other than these three
	 * falls back to priority then date.
	 */
	public static final int SORT_BY_PRIO_DATE = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_TITLE = 2;
	
	/**
	 * Message codes sent from the worker thread in rotatePhoto to its handler, which shows or
	 * dismisses mProgressDialog on the handler's thread.
	 */
	private static final int MSG_SHOW = 1;
	private static final int MSG_DONE = 2;

	public static final String SQL_COLUMN_AMZN_ENDDATE = "end_date";
	public static final String SQL_COLUMN_AMZN_ITEMTYPE = "item_type";
	public static final String SQL_COLUMN_AMZN_PURCHASETOKEN = "purchase_token";
	public static final String SQL_COLUMN_AMZN_SKU = "sku";
	public static final String SQL_COLUMN_AMZN_STARTDATE = "start_date";
	public static final String SQL_COLUMN_AMZN_USER = "amazon_user";
	public static final String SQL_COLUMN_HISTORY_DEVELOPER_PAYLOAD = "developer_payload";
	/**
	 * The purchase history uses the store's order id as its text primary key, which is why
	 * IABinsertOrder can use replace to overwrite an order's earlier state.
	 */
	public static final String SQL_COLUMN_HISTORY_ORDER_ID = "_id";
	public static final String SQL_COLUMN_HISTORY_PRODUCT_ID = "product_id";
	public static final String SQL_COLUMN_HISTORY_PURCHASE_TIME = "purchase_time";
	public static final String SQL_COLUMN_HISTORY_STATE = "state";
	public static final String SQL_COLUMN_NOTESTAGS_CHANGED = "changed";
	public static final String SQL_COLUMN_NOTESTAGS_NOTE_ID = "note_id";
	public static final String SQL_COLUMN_NOTESTAGS_SYNCED = "synced";
	public static final String SQL_COLUMN_NOTESTAGS_TAG_ID = "tag_id";
	/**
	 * Several tables share the column names changed and synced; a row counts as unsynced when
	 * changed is greater than synced or synced is NULL (see fetchNotesMyChangedNotSynced).
	 */
	public static final String SQL_COLUMN_NOTE_CHANGED = "changed";
	public static final String SQL_COLUMN_NOTE_CHECKLIST_ACTIONS = "checklist_actions";
	public static final String SQL_COLUMN_NOTE_CHECKLIST_ITEMS = "checklist_items";
	/**
	 * A non-NULL cloud_user_from marks a note received from another user (an inbox note); own
	 * notes keep it NULL, and many queries split notes on this test.
	 */
	public static final String SQL_COLUMN_NOTE_CLOUDFROMUSER = "cloud_user_from";
	public static final String SQL_COLUMN_NOTE_CLOUDID = "cloud_id";
	public static final String SQL_COLUMN_NOTE_COMMENTS = "comments";
	public static final String SQL_COLUMN_NOTE_CREATED = "created";
	public static final String SQL_COLUMN_NOTE_DELETED = "deleted";
	public static final String SQL_COLUMN_NOTE_ENCRYPTED = "encrypted";
	public static final String SQL_COLUMN_NOTE_ID = "_id";
	public static final String SQL_COLUMN_NOTE_LOC_ACC = "loc_accuracy";
	public static final String SQL_COLUMN_NOTE_LOC_LAT = "loc_latitude";
	public static final String SQL_COLUMN_NOTE_LOC_LONG = "loc_longitude";
	public static final String SQL_COLUMN_NOTE_PUBLIC = "visible_public_id";
	public static final String SQL_COLUMN_NOTE_RATING = "rating";
	/**
	 * The reminder is stored on the note row as local-time text produced by
	 * DateTimeFormat.formatDbTst, and range queries compare it as text.
	 */
	public static final String SQL_COLUMN_NOTE_REMINDER_LCL = "reminder_lcl";
	public static final String SQL_COLUMN_NOTE_SYNCED = "synced";
	public static final String SQL_COLUMN_NOTE_TEXT = "description";
	public static final String SQL_COLUMN_NOTE_TITLE = "title";
	public static final String SQL_COLUMN_PHOTO_CHANGED = "changed";
	public static final String SQL_COLUMN_PHOTO_CLOUDID = "cloud_id";
	public static final String SQL_COLUMN_PHOTO_ID = "_id";
	public static final String SQL_COLUMN_PHOTO_NOTE_ID = "note_id";
	public static final String SQL_COLUMN_PHOTO_ROTATE = "rotate";
	public static final String SQL_COLUMN_PHOTO_SYNCED = "synced";
	public static final String SQL_COLUMN_PURCHASED_PRODUCT_ID = "_id";
	public static final String SQL_COLUMN_PURCHASED_QUANTITY = "quantity";
	public static final String SQL_COLUMN_REMIND_CHANGED = "changed";
	public static final String SQL_COLUMN_REMIND_ID = "_id";
	public static final String SQL_COLUMN_REMIND_NOTE_ID = "note_id";
	public static final String SQL_COLUMN_REMIND_SYNCED = "synced";
	public static final String SQL_COLUMN_REMIND_TIMESTAMP_LCL = "datetime_lcl";
	public static final String SQL_COLUMN_SETTING_CHANGED = "changed";
	public static final String SQL_COLUMN_SETTING_NAME = "name";
	public static final String SQL_COLUMN_SETTING_SYNCED = "synced";
	public static final String SQL_COLUMN_SETTING_TYPE = "type";
	public static final String SQL_COLUMN_SETTING_VALUE = "value";
	public static final String SQL_COLUMN_SHAREDWITH_CHANGED = "changed";
	public static final String SQL_COLUMN_SHAREDWITH_NOTE_ID = "note_id";
	public static final String SQL_COLUMN_SHAREDWITH_SYNCED = "synced";
	public static final String SQL_COLUMN_SHAREDWITH_USER_ID = "user";
	public static final String SQL_COLUMN_TAG_CHANGED = "changed";
	public static final String SQL_COLUMN_TAG_ID = "_id";
	public static final String SQL_COLUMN_TAG_NAME = "tag";
	public static final String SQL_COLUMN_TAG_SYNCED = "synced";
	public static final String SQL_COLUMN_USER_BLOCKED = "blocked";
	public static final String SQL_COLUMN_USER_CHANGED = "changed";
	public static final String SQL_COLUMN_USER_DISPLAY_NAME = "user_display_name";
	public static final String SQL_COLUMN_USER_NAME = "user_name";
	public static final String SQL_COLUMN_USER_SYNCED = "synced";
	public static final String SQL_COLUMN_USER_USERID = "user";
	
	/**
	 * Compiled lazily by the lookup methods on first use and then reused; each call clears the
	 * bindings before binding its new argument.
	 */
	private SQLiteStatement mStatementGetNoteCloudIdFromNoteId_MyNotes;
	private SQLiteStatement mStatementGetNoteCloudIdFromNoteId_Inbox;
	private SQLiteStatement mStatementGetNoteIdFromCloudId_Inbox;
	private SQLiteStatement mStatementGetNoteIdFromCloudId_MyNotes;
	private SQLiteStatement mStatementUserSharedWithCount;
	private SQLiteStatement mStatementUserInboxCount;
	
	/**
	 * Both stay null until openRW or openReadOnly runs; each open call creates a new helper and
	 * replaces them.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mContext;

	/**
	 * Maps search-suggestion column names to SQL expressions over the note table; callers hand it
	 * to searchNotes as opProjectionMap so SQLiteQueryBuilder rewrites the requested suggestion
	 * columns.
	 */
	public static HashMap<String, String> sSearchSuggestionProjectionMap;
	
	/**
	 * Created by rotatePhoto and only touched from its handler, so show and dismiss run on the
	 * thread that called rotatePhoto.
	 */
	ProgressDialog mProgressDialog;
	
	static {
		sSearchSuggestionProjectionMap = new HashMap<String, String>();
		sSearchSuggestionProjectionMap.put(BaseColumns._ID, SQL_COLUMN_NOTE_ID + " AS " + BaseColumns._ID);
		
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SQL_COLUMN_NOTE_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		
		// For encrypted notes the second suggestion line is an empty string, so their stored text
		// never appears in search suggestions.
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, " CASE " + SQL_COLUMN_NOTE_ENCRYPTED
				+ " WHEN 1 THEN '' ELSE " + SQL_COLUMN_NOTE_TEXT + " END  AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		
		// The resource id is concatenated as a numeric literal, so every suggestion row gets the
		// same icon value.
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_ICON_1, R.drawable.ic_launcher_small + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1);
		
		// Encrypted notes get the lock drawable id as second icon; all others get 0.
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_ICON_2, " CASE " + SQL_COLUMN_NOTE_ENCRYPTED
				+ " WHEN 1 THEN " + R.drawable.ic_lock + " ELSE 0 END  AS " + SearchManager.SUGGEST_COLUMN_ICON_2);
		
		// The URI constant is quoted as an SQL string literal, so every row carries the same
		// intent data, and the note id travels separately in SUGGEST_COLUMN_INTENT_DATA_ID.
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "'" + NoteProvider.URI_DISPLAY_NOTE + "' AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
		
		sSearchSuggestionProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SQL_COLUMN_NOTE_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
	}
	
	
	/**
	 * Projection used by every note query here; readers look columns up by name, so the order of
	 * this array can change without breaking them.
	 */
	public static final String[] SQL_COLUMNS_NOTES = new String[] { SQL_COLUMN_NOTE_ID, SQL_COLUMN_NOTE_TITLE, SQL_COLUMN_NOTE_TEXT, SQL_COLUMN_NOTE_CREATED, SQL_COLUMN_NOTE_CHANGED, SQL_COLUMN_NOTE_SYNCED, SQL_COLUMN_NOTE_ENCRYPTED, SQL_COLUMN_NOTE_RATING, SQL_COLUMN_NOTE_CLOUDFROMUSER, SQL_COLUMN_NOTE_CLOUDID, SQL_COLUMN_NOTE_DELETED, SQL_COLUMN_NOTE_LOC_LAT, SQL_COLUMN_NOTE_LOC_LONG, SQL_COLUMN_NOTE_LOC_ACC, SQL_COLUMN_NOTE_REMINDER_LCL, SQL_COLUMN_NOTE_COMMENTS, SQL_COLUMN_NOTE_PUBLIC, SQL_COLUMN_NOTE_CHECKLIST_ITEMS, SQL_COLUMN_NOTE_CHECKLIST_ACTIONS };
	/**
	 * Encrypted means a value greater than 0; NULL (rows older than the encrypted column) and 0
	 * both count as not encrypted.
	 */
	public static final String SQL_SELECT_NOTES_ENCRYPTED = SQL_COLUMN_NOTE_ENCRYPTED + ">0 AND " + DBA.SQL_SELECT_NOTES_NOT_DELETED;
	public static final String SQL_SORT_NOTES_BY_PRIO_DATE = SQL_COLUMN_NOTE_RATING + " DESC, " + SQL_COLUMN_NOTE_CHANGED + " DESC";
	public static final String SQL_SORT_NOTES_BY_DATE = SQL_COLUMN_NOTE_CHANGED + " DESC";
	public static final String SQL_SORT_NOTES_BY_TITLE = SQL_COLUMN_NOTE_TITLE + " ASC";
	/**
	 * reminder_lcl is text, so ascending order is a string comparison of the formatted timestamps,
	 * with higher rating first among equal reminders.
	 */
	public static final String SQL_SORT_NOTES_BY_REMINDER_DATE = SQL_COLUMN_NOTE_REMINDER_LCL + " ASC, " + SQL_COLUMN_NOTE_RATING + " DESC";
	/**
	 * Both placeholders receive the same LIKE pattern built in searchNotes, so a note matches when
	 * either its description or its title contains it.
	 */
	private static final String SQL_NOTE_SEARCH_SELECTION = SQL_SELECT_NOTES_NOT_DELETED + " AND ( " + SQL_COLUMN_NOTE_TEXT + " LIKE ? OR " + SQL_COLUMN_NOTE_TITLE + " LIKE ? )";

	public static final String[] SQL_COLUMNS_PHOTOS = new String[] { SQL_COLUMN_PHOTO_ID, SQL_COLUMN_PHOTO_NOTE_ID, SQL_COLUMN_PHOTO_CHANGED, SQL_COLUMN_PHOTO_SYNCED, SQL_COLUMN_PHOTO_ROTATE, SQL_COLUMN_PHOTO_CLOUDID };
	/**
	 * IABupdatePurchase reads column index 2 of a cursor built with this array, which is the state
	 * column; reordering this array changes what it reads.
	 */
	private static final String[] SQL_COLUMNS_HISTORY = new String[] { SQL_COLUMN_HISTORY_ORDER_ID, SQL_COLUMN_HISTORY_PRODUCT_ID, SQL_COLUMN_HISTORY_STATE, SQL_COLUMN_HISTORY_PURCHASE_TIME, SQL_COLUMN_HISTORY_DEVELOPER_PAYLOAD };
	private static final String[] SQL_COLUMNS_PURCHASED = new String[] { SQL_COLUMN_PURCHASED_PRODUCT_ID, SQL_COLUMN_PURCHASED_QUANTITY };
	public static final String[] SQL_COLUMNS_CLOUD_USER = new String[] { SQL_COLUMN_USER_USERID, SQL_COLUMN_USER_NAME, SQL_COLUMN_USER_BLOCKED, SQL_COLUMN_USER_CHANGED, SQL_COLUMN_USER_SYNCED, SQL_COLUMN_USER_DISPLAY_NAME };
	/**
	 * The cloud_user table has a text primary key, so the SQLite rowid is exposed under the name
	 * _id, which Android cursor adapters require.
	 */
	public static final String[] SQL_COLUMNS_CLOUD_USER_with_ID = new String[] { "rowid _id", SQL_COLUMN_USER_USERID, SQL_COLUMN_USER_NAME, SQL_COLUMN_USER_BLOCKED, SQL_COLUMN_USER_CHANGED, SQL_COLUMN_USER_SYNCED, SQL_COLUMN_USER_DISPLAY_NAME };
	public static final String[] SQL_COLUMNS_SHAREDWITH = new String[] { SQL_COLUMN_SHAREDWITH_NOTE_ID, SQL_COLUMN_SHAREDWITH_USER_ID, SQL_COLUMN_SHAREDWITH_CHANGED, SQL_COLUMN_SHAREDWITH_SYNCED };
	/**
	 * Same rowid-as-_id alias as for cloud users, because the purchases table declares no key
	 * column.
	 */
	public static final String[] SQL_COLUMNS_AMZN_PURCHASES_with_ID = new String[] { "rowid _id", SQL_COLUMN_AMZN_USER, SQL_COLUMN_AMZN_SKU, SQL_COLUMN_AMZN_PURCHASETOKEN, SQL_COLUMN_AMZN_ITEMTYPE, SQL_COLUMN_AMZN_STARTDATE, SQL_COLUMN_AMZN_ENDDATE };

	/**
	 * Keys of the JSON objects stored in a note's comments column, an array with at most one
	 * object per user id as maintained by addCommentToNote.
	 */
	public static final String COMMENT_TEXT = "comment";
	public static final String COMMENT_TIME = "time";
	public static final String COMMENT_USER_ID = "userId";
	
	/**
	 * Only stores the context; nothing is opened until openRW or openReadOnly.
	 */
	public DBA(Context pCtx) {
		mContext = pCtx;
	}

	/**
	 * The first getWritableDatabase call for a given file runs DatabaseHelper.onCreate or
	 * onUpgrade, so schema work happens here; returns this so it can be chained after the
	 * constructor.
	 */
	public DBA openRW() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * False before any open call and after close, because close shuts the database that mDb still
	 * references.
	 */
	public boolean isOpen() {
		if(mDb == null ) {
			return false;
		}
		if(mDb.isOpen()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Methods that insert, update or delete need openRW; this one is for callers that only read.
	 */
	public DBA openReadOnly() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}
	
	//---closes the database---
	public void close(){
		// Closes through the helper; it needs a prior openRW or openReadOnly because mDbHelper is
		// only set there.
		mDbHelper.close();
	}

	/**
	 * Inserts a fresh local note with created and changed set to the same moment and synced left
	 * NULL, so fetchNotesMyChangedNotSynced will list it. Returns the new row id or throws.
	 */
	public long createNote(String pTitle, String pDescription, boolean useLocation) throws SQLException {
		ContentValues cvInitialValues = new ContentValues();
		// One timestamp for both columns keeps created equal to changed on a note that was never
		// edited.
		Long nowMS = System.currentTimeMillis();
		cvInitialValues.put(SQL_COLUMN_NOTE_CREATED, nowMS);
		cvInitialValues.put(SQL_COLUMN_NOTE_CHANGED, nowMS);

		// Title and description are NOT NULL in the schema, so a null title becomes the new-note
		// string resource and a null description becomes an empty string.
		if (pTitle != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_TITLE, pTitle);
		} else {
			cvInitialValues.put(SQL_COLUMN_NOTE_TITLE, mContext.getString(R.string.new_note));
		}
		// Without this default the insert would fail on the NOT NULL description column and the
		// method would throw.
		if (pDescription != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_TEXT, pDescription);
		} else {
			cvInitialValues.put(SQL_COLUMN_NOTE_TEXT, "");
		}

		// Location columns are filled only when requested and a location adapter exists and
		// returns a fix; otherwise they stay NULL.
		if (useLocation) {
			Location loc = null;
			if (Tools.getLocAdapterInstance() != null) {
				loc = Tools.getLocAdapterInstance().getLocation();
			}

			if (loc != null) {
				cvInitialValues.put(SQL_COLUMN_NOTE_LOC_LAT, loc.getLatitude());
				cvInitialValues.put(SQL_COLUMN_NOTE_LOC_LONG, loc.getLongitude());
				cvInitialValues.put(SQL_COLUMN_NOTE_LOC_ACC, loc.getAccuracy());
			}
		}

		// insert returns -1 on failure and row ids start at 1, so anything not positive is treated
		// as failure.
		long insertedId = mDb.insert(DB_TABLE_NAME_NOTES, null, cvInitialValues);
		if (insertedId > 0) {
			return insertedId;
		}
		throw new SQLException("Failed to insert new row into " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
	}
	
	/**
	 * Creates a local row for a note that came from the cloud, then hands it to the static
	 * updateNote, which writes every field, tags, sharing and photos. The row is written with
	 * created and changed set to changedMS - 1000; only updateNote's last step raises changed to
	 * changedMS, and only when every photo was downloaded. Example: pn.changed = 50,000 gives
	 * 49,000 first and 50,000 after a complete merge. Inbox notes are also marked unread.
	 */
	public static long createNote(ProxyNote pn, Cloud pCloud, Context context) throws SQLException{
		ContentValues cvInitialValues = new ContentValues();
		// The cloud's changed time is used when present; a ProxyNote without one gets the current
		// time.
		Long changedMS = null;
		if(pn.changed != null) {
			changedMS = pn.changed;
		} else {
			changedMS = System.currentTimeMillis();
		}
		DBA dba = new DBA(context);
		dba.openRW();
		// Opening a separate DBA lets this static method be called without an open instance; it is
		// closed before updateNote opens its own.
		cvInitialValues.put(SQL_COLUMN_NOTE_CREATED, changedMS-1000);
		cvInitialValues.put(SQL_COLUMN_NOTE_CHANGED, changedMS-1000);

		if (pn.title != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_TITLE, pn.title);
		} 
		
		if (pn.text != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_TEXT, pn.text);
		} 
		
		if(pn.priority != null){
			cvInitialValues.put(SQL_COLUMN_NOTE_RATING,pn.priority);
		}
		
		// Reminders arrive as milliseconds; null or non-positive values mean no reminder, others
		// are stored as the local-time text used by the reminder queries.
		if(pn.reminder != null && pn.reminder > 0){
			cvInitialValues.put(SQL_COLUMN_NOTE_REMINDER_LCL,DateTimeFormat.formatDbTst(new Date(pn.reminder)));
		}
		
		if(pn.noteCloudID != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_CLOUDID, pn.noteCloudID);
		}
		
		// Setting cloud_user_from to the sender marks the row as an inbox note for isInboxNote,
		// fetchNotesInbox and the _Inbox lookups.
		if(pn.isInboxNote()){
			cvInitialValues.put(SQL_COLUMN_NOTE_CLOUDFROMUSER, pn.userFrom());
		}
		
		// Checklist data is kept as the JSON text produced by toString on the ProxyNote value.
		if(pn.checklistItems != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_CHECKLIST_ITEMS, pn.checklistItems.toString());
		}
		
		if(pn.checklistActions != null) {
			cvInitialValues.put(SQL_COLUMN_NOTE_CHECKLIST_ACTIONS, pn.checklistActions.toString());
		}

		// The raw database handle of the temporary instance is used directly, since this method is
		// static.
		long insertedId = dba.mDb.insert(DB_TABLE_NAME_NOTES, null, cvInitialValues);
		dba.close();
		// updateNote rewrites the row just inserted, so the values put above are mostly defaults
		// until it runs.
		updateNote(insertedId, pn, pCloud, context);
		if (insertedId > 0) {
			
			// Only notes received from someone else count as unread inbox entries.
			if(pn.isInboxNote()) {
				UnreadNoteInbox.get().addNoteId(context, insertedId);
			}
			return insertedId;
		}
		throw new SQLException("Failed to insert new row into " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
	}

	/**
	 * Makes a local copy of a note: the title becomes the addendum, a space and the old title (for
	 * example "Copy" and "Shopping" give "Copy Shopping"); text, encryption, rating, location,
	 * reminder and public id are copied. Cloud id, sender, comments and checklist are not copied,
	 * and each photo gets a new row and file copies. Returns the new id or throws.
	 */
	public long createNote(long pCopyFromNoteId, String pCopyTitleAddendum) throws SQLException {
		ContentValues cvInitialValues = new ContentValues();
		// Only created is set; changed gets a value only when a copied photo stamps it through
		// addPhotoToNote.
		cvInitialValues.put(SQL_COLUMN_NOTE_CREATED, System.currentTimeMillis());
		Cursor cNote = fetchNote(pCopyFromNoteId);
		// fetchNote has already moved the cursor to the first row, so the columns can be read
		// without another move.
		cvInitialValues.put(SQL_COLUMN_NOTE_TITLE, (pCopyTitleAddendum + " " + cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_TITLE))));
		cvInitialValues.put(SQL_COLUMN_NOTE_TEXT, cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_TEXT)));
		cvInitialValues.put(SQL_COLUMN_NOTE_ENCRYPTED, cNote.getInt(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_ENCRYPTED)));
		cvInitialValues.put(SQL_COLUMN_NOTE_RATING, cNote.getInt(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_RATING)));
		cvInitialValues.put(SQL_COLUMN_NOTE_LOC_LAT, cNote.getDouble(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_LOC_LAT)));
		cvInitialValues.put(SQL_COLUMN_NOTE_LOC_LONG, cNote.getDouble(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_LOC_LONG)));
		cvInitialValues.put(SQL_COLUMN_NOTE_LOC_ACC, cNote.getDouble(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_LOC_ACC)));
		String reminderTimestampLocalTime = cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_REMINDER_LCL));
		cvInitialValues.put(SQL_COLUMN_NOTE_REMINDER_LCL, reminderTimestampLocalTime);
		cvInitialValues.put(SQL_COLUMN_NOTE_PUBLIC, cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_PUBLIC)));
		cNote.close();

		// The insert happens before the photos are copied because each copied photo row needs the
		// new note id.
		long insertedId = mDb.insert(DB_TABLE_NAME_NOTES, null, cvInitialValues);
		// new note inserted, lets see if there are any photos which were attached to the copied note, create same
		Cursor cPhotos = fetchPhotosByNoteId(pCopyFromNoteId);
		// Each source photo's main file is copied through addPhotoToNote with pOptDeleteOldFile
		// false, so the original note keeps its files while the copy gets new rows, files and
		// thumbnails.
		for (cPhotos.moveToFirst(); !cPhotos.isAfterLast(); cPhotos.moveToNext()) {
			long cPhotoID = cPhotos.getLong(cPhotos.getColumnIndexOrThrow(SQL_COLUMN_PHOTO_ID));
			String photoFileName = Tools.getPhotoFileName(cPhotoID);
			addPhotoToNote(insertedId, photoFileName, false);
		}
		// at this point all photos are attached to coppied note
		cPhotos.close();
		// if there is a reminder, notify currently running reminder service
		if (reminderTimestampLocalTime != null) {
			// With a reminder copied, the alarm for the new note is set up, or ReminderService is
			// told to reload, depending on Config.SWITCH_USE_ALARM.
			if (Config.SWITCH_USE_ALARM) {
				Alarm.updateAlarm(mContext, insertedId);
			} else {
				// notify reminder service to extend its knowledge about reminders to current reminder service
				ReminderService.notifyUpdateAfterChange();
			}
		}
		if (insertedId > 0) {
			return insertedId;
		}
		throw new SQLException("Failed to insert new row into " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
	}

	/**
	 * A note is editable only when it is the user's own (cloud_user_from NULL) and is not in the
	 * recycle bin; a missing row gives false.
	 */
	public boolean isNoteEditable(long pNoteId) throws SQLException {
		Cursor cNote = fetchNote(pNoteId);
		if (cNote == null) {
			return false;
		}
		if (!cNote.moveToFirst()) {
			cNote.close();
			return false;
		}

		String cloudFromUser = cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_CLOUDFROMUSER));
		// notDeleted is true when the deleted column is NULL, that is, when the note is not in the
		// recycle bin.
		boolean notDeleted = cNote.isNull(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_DELETED));
		cNote.close();
		
		// Both conditions must hold: a received note or a recycled own note is read-only.
		if (cloudFromUser == null && notDeleted){
			return true;
		}
		return false;
	}
	
	/**
	 * Reads cloud_user_from of the note; a missing row gives false.
	 */
	public boolean isInboxNote(long pNoteId) throws SQLException {
		Cursor cNote = fetchNote(pNoteId);
		if( cNote == null){
			return false;
		}
		if( cNote.getCount() == 0) {
			return false;
		}
		
		cNote.moveToFirst();
		String cloudFromUser = cNote.getString(cNote.getColumnIndex(SQL_COLUMN_NOTE_CLOUDFROMUSER));
		cNote.close();
		// Unlike isNoteEditable, an empty sender string is treated here the same as NULL, meaning
		// the note is the user's own.
		if( cloudFromUser != null && cloudFromUser.length() != 0){
			return true;
		}
		
		return false;
	}

	/**
	 * Looks up the cloud user row and reports whether blocked is greater than 0; an unknown user
	 * reads as not locked.
	 */
	public boolean isUserLocked(String pUserID) throws SQLException {
		Cursor cUser = mDb.query(true, DB_TABLE_NAME_CLOUD_USER,
				SQL_COLUMNS_CLOUD_USER, SQL_COLUMN_USER_USERID + "=?",
				new String[] { pUserID }, null, null, null, null);
		if (cUser == null) {
			return false;
		}
		cUser.moveToFirst();
		boolean locked = false;
		// An empty cursor is already after the last row once moveToFirst fails, so unknown users
		// skip the read and stay unlocked.
		if (!cUser.isAfterLast()) {
			locked = cUser.getInt(cUser
					.getColumnIndex(SQL_COLUMN_USER_BLOCKED)) > 0;
		}
		cUser.close();
		return locked;
	}

	/**
	 * Tag names carry a unique index (createTablesV3), so inserting an existing name fails and
	 * this throws; updateNote therefore looks the name up with getTagIdByName before calling this.
	 */
	public long createTag(String pTagName) throws SQLException {
		ContentValues cvInitialValues = new ContentValues();
		cvInitialValues.put(SQL_COLUMN_TAG_NAME, pTagName);

		long insertedId = mDb.insert(DB_TABLE_NAME_TAGS, null, cvInitialValues);
		if (insertedId > 0) {
			return insertedId;
		}
		throw new SQLException("Failed to insert new row into " + DB_NAME
				+ " " + DB_TABLE_NAME_TAGS);
	}

	/**
	 * Adds a cloud user; user is the primary key, so a second row with the same id fails the
	 * insert and throws. In test mode the current user's own id is rejected up front.
	 */
	public long createUser(String pUserID, String pUserName, String pDisplayName)
			throws SQLException {
		if (Config.TESTMODE) {
			if (Cloud.getMyUserID(mContext) != null
					&& pUserID.equals(Cloud.getMyUserID(mContext))) {
				throw new SQLException("Cannot create user 'myself'");
			}
		}

		ContentValues cvInitialValues = new ContentValues();
		cvInitialValues.put(SQL_COLUMN_USER_USERID, pUserID);
		cvInitialValues.put(SQL_COLUMN_USER_NAME, pUserName);
		// A blank or missing display name falls back to the user name, so display_name always has
		// a value for rows created here.
		if (pDisplayName == null || pDisplayName.trim().length() == 0) {
			cvInitialValues.put(SQL_COLUMN_USER_DISPLAY_NAME, pUserName);
		} else {
			cvInitialValues.put(SQL_COLUMN_USER_DISPLAY_NAME, pDisplayName);
		}

		// changed and synced are left NULL for new users.
		long insertedId = mDb.insert(DB_TABLE_NAME_CLOUD_USER, null,
				cvInitialValues);
		if (insertedId > 0) {
			return insertedId;
		}
		throw new SQLException("Failed to insert new row into " + DB_NAME
				+ " " + DB_TABLE_NAME_CLOUD_USER);
	}

	/**
	 * Removes a cloud user and every sharing row that names it, and returns how many user rows
	 * were deleted; a count other than 1 is only logged.
	 */
	public long deleteUser(String pUserID) throws SQLException {
		// Sharing rows reference cloud_user.user, so they are deleted before the user row.
		mDb.delete(DB_TABLE_NAME_NOTE_SHARED_WITH, SQL_COLUMN_SHAREDWITH_USER_ID
				+ "=?", new String[] { pUserID.trim() });
		long count = mDb.delete(DB_TABLE_NAME_CLOUD_USER, SQL_COLUMN_USER_USERID
				+ "=?", new String[] { pUserID.trim() });
		// An id with no matching user gives 0 here, which is reported in the log but not thrown.
		if (count != 1) {
			Log.e("GalmeVel", "Failed to delete user ID=" + pUserID.trim()
					+ " from " + DB_NAME + " " + DB_TABLE_NAME_CLOUD_USER
					+ " (deleted " + count + " entries)");
		}
		return count;
	}

	/**
	 * Overwrites name, display name and blocked flag of one user and stamps changed; unlike
	 * createUser, a blank display name is stored as given. Throws when no row or more than one row
	 * is updated.
	 */
	public void updateUser(String pUserID, String pUserName, String pDisplayName, boolean pLocked) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_USER_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_USER_NAME, pUserName);
		editValues.put(SQL_COLUMN_USER_DISPLAY_NAME, pDisplayName);
		if(pLocked) {
			editValues.put(SQL_COLUMN_USER_BLOCKED, 1);
		} else {
			editValues.put(SQL_COLUMN_USER_BLOCKED, 0);
		}

		String[] args = new String[] { pUserID };

		// The where clause binds the id untrimmed, while deleteUser trims it.
		long count = mDb.update(DB_TABLE_NAME_CLOUD_USER, editValues, SQL_COLUMN_USER_USERID + "=?", args);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pUserID + " from " + DB_NAME + " " + DB_TABLE_NAME_CLOUD_USER);
		}
	}

	/**
	 * Returns a cursor already moved to the first row, empty if the id is unknown; the caller
	 * closes it.
	 */
	public Cursor fetchUser(String pUserID) throws SQLException {
		String[] args = { pUserID };
		Cursor c = mDb.query(true, DB_TABLE_NAME_CLOUD_USER, SQL_COLUMNS_CLOUD_USER, SQL_COLUMN_USER_USERID + "=?", args, null, null, SQL_COLUMN_USER_NAME, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Same as fetchUser but matches the user_name column; the index on user_name serves this
	 * lookup.
	 */
	public Cursor fetchUserByName(String pUserName) throws SQLException {
		String[] args = { pUserName };
		Cursor c = mDb.query(true, DB_TABLE_NAME_CLOUD_USER, SQL_COLUMNS_CLOUD_USER, SQL_COLUMN_USER_NAME + "=?", args, null, null, SQL_COLUMN_USER_NAME, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Sets or clears a note's cloud id, trimming non-null values; changed is not stamped, so
	 * storing an id returned by the server does not make the note look locally edited.
	 */
	public void updateNoteSetCloudID(long pNoteID, String pNoteCloudID) {
		String[] args = { Long.toString(pNoteID) };

		ContentValues editValues = new ContentValues();

		// A null cloud id is written as NULL, which detaches the note from its cloud copy.
		if (pNoteCloudID == null) {
			editValues.put(SQL_COLUMN_NOTE_CLOUDID, pNoteCloudID);
		} else {
			editValues.put(SQL_COLUMN_NOTE_CLOUDID, pNoteCloudID.trim());
		}

		long count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=?", args);
		if (count != 1) {
			throw new SQLException("Failed to update cloudID of note " + pNoteID + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
	}
	
	/**
	 * Same as updateNoteSetCloudID for a photo row; synced and changed stay as they are.
	 */
	public void updatePhotoSetCloudID(long pPhotoID, String pPhotoCloudID) {
		String[] args = { Long.toString(pPhotoID) };

		ContentValues editValues = new ContentValues();

		if (pPhotoCloudID == null) {
			editValues.put(SQL_COLUMN_PHOTO_CLOUDID, pPhotoCloudID);
		} else {
			editValues.put(SQL_COLUMN_PHOTO_CLOUDID, pPhotoCloudID.trim());
		}

		long count = mDb.update(DB_TABLE_NAME_PHOTOS, editValues, SQL_COLUMN_PHOTO_ID + "=?", args);
		if (count != 1) {
			throw new SQLException("Failed to update cloudID of photo " + pPhotoID + " from " + DB_NAME + " " + DB_TABLE_NAME_PHOTOS);
		}
	}

	/**
	 * Adds a sharing row for a note and user and stamps the note's changed column with the same
	 * time. Sharing with the current user, or with a user already found for this note, only logs
	 * and returns.
	 */
	public void shareNoteWithUser(long pNoteID, String pUserID) {
		// check if note is already shared
		Cursor cSharedUsers = fetchUsersSharedToByNoteId(pNoteID);
		// fetchUsersSharedToByNoteId selects cloud_user rows, so the scan finds a user only if
		// that user also has a cloud_user row.
		cSharedUsers.moveToFirst();
		boolean usrFound = false;
		while (!cSharedUsers.isAfterLast()) {
			String usrString = cSharedUsers.getString(cSharedUsers.getColumnIndexOrThrow(SQL_COLUMN_USER_USERID));
			if (pUserID.equals(usrString)) {
				usrFound = true;
			}
			cSharedUsers.moveToNext();
		}
		cSharedUsers.close();

		// The self check trims the given id before comparing with the current user's id.
		if (pUserID.trim().equals(Cloud.getMyUserID(mContext))) {
			Log.e("GalmeVel", "note " + pNoteID	+ " cannot be shared to myself");
			return;
		}
		if (usrFound) {
			Log.w("GalmeVel", "note " + pNoteID + " is already shared to " + pUserID);
			return;
		}

		ContentValues cvInitialValues = new ContentValues();
		Long nowMS = System.currentTimeMillis();
		// The sharing row and the note get the same timestamp, so the note is listed as changed
		// since its last sync.
		cvInitialValues.put(SQL_COLUMN_SHAREDWITH_CHANGED, nowMS);

		cvInitialValues.put(SQL_COLUMN_SHAREDWITH_NOTE_ID, pNoteID);
		cvInitialValues.put(SQL_COLUMN_SHAREDWITH_USER_ID, pUserID);

		long insertedId = mDb.insert(DB_TABLE_NAME_NOTE_SHARED_WITH, null, cvInitialValues);
		// The note's changed stamp is written before the insert result is checked.
		updateNoteSetChanged(pNoteID, nowMS);

		if (insertedId <= 0) {
			throw new SQLException("Failed to insert new row (noteId=" + pNoteID + ", user=" + pUserID + ") into " + DB_NAME + " " + DB_TABLE_NAME_NOTE_SHARED_WITH);
		}
	}
	
	/**
	 * A null where clause deletes every sharing row; the number removed is logged.
	 */
	public void deleteAllNoteSharingData() {
		long count = mDb.delete(DB_TABLE_NAME_NOTE_SHARED_WITH, null, new String[] {});
		Log.i("GalmeVel", "Removed sharing info (" + count + " entries)");
	}

	/**
	 * This method unshares a note to a user and returns count of actual unshared (hopefully 1)
	 */
	public long unshareNoteWithUser(long pNoteID, String pUserID) {
		//check if there is actually a sharing
		Cursor cSharedUsers = fetchUsersSharedToByNoteId(pNoteID);
		// Removes the sharing row for this note and user only when fetchUsersSharedToByNoteId
		// lists the user; returns the number of rows deleted, 0 when there was nothing to remove.
		cSharedUsers.moveToFirst();
		boolean usrFound = false;
		while (!cSharedUsers.isAfterLast()) {
			String usrString = cSharedUsers.getString(cSharedUsers.getColumnIndexOrThrow(SQL_COLUMN_USER_USERID));
			if (pUserID.equals(usrString)) {
				usrFound = true;
			}
			cSharedUsers.moveToNext();
		}
		cSharedUsers.close();
		
		// The delete and the changed stamp only happen when the user was found, so an unshare that
		// is already done leaves the note's changed time alone.
		if(usrFound) {
			String[] args = { pNoteID + "", pUserID };
			long count = mDb.delete(DB_TABLE_NAME_NOTE_SHARED_WITH, SQL_COLUMN_SHAREDWITH_NOTE_ID + "=? AND " + SQL_COLUMN_SHAREDWITH_USER_ID	+ "=?", args);
			// Bumping changed lets sync notice the removed sharing.
			updateNoteSetChangedNow(pNoteID);
			if (count != 1) {
				Log.w("GalmeVel", "deletion in unshareNoteWithUser() returned count " + count);
			}
			return count;
			
		} else {
			Log.i("GalmeVel", "Note "+pNoteID+" is not shared with user " + pUserID + ", unshare already done? ");
			return 0;
		}
	}
	
	/**
	 * Returns the cloud_user rows (SQL_COLUMNS_CLOUD_USER) of users with a sharing row for this
	 * note, ordered by user id; the cursor is not moved, so callers call moveToFirst.
	 */
	public Cursor fetchUsersSharedToByNoteId(long pNoteId) {
		return mDb.query(DB_TABLE_NAME_CLOUD_USER, SQL_COLUMNS_CLOUD_USER,
				SQL_COLUMN_USER_USERID + " IN ( SELECT DISTINCT "
						+ SQL_COLUMN_SHAREDWITH_USER_ID + " FROM "
						+ DB_TABLE_NAME_NOTE_SHARED_WITH + " WHERE "
						+ SQL_COLUMN_SHAREDWITH_NOTE_ID + " = ? )",
				new String[] { pNoteId + "" }, null, null, SQL_COLUMN_USER_USERID + " ASC");
	}

	/**
	 * All sharing rows, ordered by note id; the cursor is not moved.
	 */
	public Cursor fetchAllSharedTo() {
		return mDb.query(DB_TABLE_NAME_NOTE_SHARED_WITH, SQL_COLUMNS_SHAREDWITH, null, null, null, null, SQL_COLUMN_SHAREDWITH_NOTE_ID + " ASC");
	}

	/**
	 * Attaches a bitmap as a new photo: stamps the note's changed, inserts the photo row with the
	 * same time, then writes the bitmap as JPEG at quality 100 to the file named from the new
	 * photo id. Thumbnails are not made here; getPhotoBitmapS and getPhotoBitmapXS create them on
	 * first request.
	 */
	public long addPhotoToNoteFromBitmap(long pNoteId, Bitmap pPhotoBitmap) {
		Long nowMS = System.currentTimeMillis();
		// update changed-tst on note
		ContentValues ncvUpdateValues = new ContentValues();
		ncvUpdateValues.put(SQL_COLUMN_NOTE_CHANGED, nowMS);
		// A missing note only produces a log entry; the photo row is still inserted.
		int noteCount = mDb.update(DB_TABLE_NAME_NOTES, ncvUpdateValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (noteCount != 1) {
			Log.e("GalmeVel", "addPhotoToNoteFromBitmap() failed to update changed-tst on note " + pNoteId);
		}
		// now add photo
		ContentValues pcvInitialValues = new ContentValues();
		pcvInitialValues.put(SQL_COLUMN_PHOTO_CHANGED, nowMS);
		pcvInitialValues.put(SQL_COLUMN_PHOTO_NOTE_ID, pNoteId);

		// The row is inserted before the file is written because the file name comes from the new
		// photo id.
		long photoId = mDb.insert(DB_TABLE_NAME_PHOTOS, null, pcvInitialValues);
		if (photoId <= 0) {
			throw new SQLException("Failed to insert new row (noteId="+ pNoteId + ") into " + DB_NAME + " " + DB_TABLE_NAME_PHOTOS);
		}

		// A failure while writing the file is only logged, so the row and returned id remain even
		// without an image file.
		try {
			FileOutputStream fos = new FileOutputStream(Tools.getPhotoFileName(photoId));
			pPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("GalmeVel", "foto-bitmap not added: " + e.toString());// TODO: NotifyUser
		}

		return photoId;
	}

	/**
	 * Same as the four-argument version with the current time as the changed stamp.
	 */
	public long addPhotoToNote(long pNoteId, String pOldPhotoFileName, boolean pOptDeleteOldFile) {
		return addPhotoToNote(pNoteId, pOldPhotoFileName, pOptDeleteOldFile, System.currentTimeMillis());
	}
	
	/**
	 * Attaches an existing image file as a new photo: stamps the note's changed and the photo row
	 * with changedMS, copies the file to the name derived from the new photo id, writes the S and
	 * XS thumbnails, and optionally deletes the source file. Returns the new photo id even if
	 * copying fails.
	 */
	public long addPhotoToNote(long pNoteId, String pOldPhotoFileName, boolean pOptDeleteOldFile, long changedMS) {
		// update changed-tst on note
		ContentValues ncvUpdateValues = new ContentValues();
		ncvUpdateValues.put(SQL_COLUMN_NOTE_CHANGED,changedMS);
		int noteCount = mDb.update(DB_TABLE_NAME_NOTES, ncvUpdateValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (noteCount != 1) {
			Log.e("GalmeVel",	"addPhotoToNote() failed to update changed-tst on note " + pNoteId);
		}
		// now add photo
		ContentValues photoVals = new ContentValues();
		photoVals.put(SQL_COLUMN_PHOTO_CHANGED, changedMS);
		photoVals.put(SQL_COLUMN_PHOTO_NOTE_ID, pNoteId);

		long photoId = mDb.insert(DB_TABLE_NAME_PHOTOS, null, photoVals);
		if (photoId <= 0) {
			throw new SQLException("Failed to insert new row (noteId="+ pNoteId + ") into " + DB_NAME + " " + DB_TABLE_NAME_PHOTOS);
		}
		
		try {
			// The copy must finish before createThumb, which reads the file at the photo's own
			// name.
			Tools.copyFile(pOldPhotoFileName, Tools.getPhotoFileName(photoId));

			//after copying the photo file, create also scaled versions and save those
			createThumb(photoId, Config.THUMB_HEIGHT_S,Tools.getPhotoSFileName(photoId), true);
			// copyDirect true makes both thumbnails rotated by the photo's stored rotation.
			createThumb(photoId, Config.THUMB_HEIGHT_XS,Tools.getPhotoXSFileName(photoId), true);
			
			// The source file is removed only after the copy and thumbnails succeeded; an
			// exception above skips the deletion.
			if (pOptDeleteOldFile) {
				File oldFile = new File(pOldPhotoFileName);
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
		} catch (Exception e) {
			Log.e("GalmeVel", e.toString());// TODO: NotifyUser
		}

		return photoId;
	}

	/**
	 * Rotates around the bitmap's centre; createBitmap sizes the result to the rotated bounds, so
	 * a 90 degree turn of a 400x300 bitmap gives 300x400.
	 */
	private Bitmap rotate(Bitmap pSource, int pDeg) {
		Matrix matrix = new Matrix();
		// Setup rotation
		matrix.setRotate(pDeg, pSource.getWidth() / 2, pSource.getHeight() / 2);
		// Return rotated bitmap
		return Bitmap.createBitmap(pSource, 0, 0, pSource.getWidth(), pSource.getHeight(), matrix, false);
	}

	/**
	 * Deletes the S and XS thumbnail files and regenerates them by decoding, since getPhotoBitmapS
	 * and getPhotoBitmapXS call createThumb when the file is missing. Only these two sizes are
	 * rebuilt.
	 */
	private void refreshThumbs(long pPhotoID) {
		File fSFile = new File(Tools.getPhotoSFileName(pPhotoID));
		if (fSFile.exists()) {
			fSFile.delete();
		}
		File fXSFile = new File(Tools.getPhotoXSFileName(pPhotoID));
		if (fXSFile.exists()) {
			fXSFile.delete();
		}

		// recreate Thumbnails
		getPhotoBitmapS(pPhotoID);
		// The returned bitmaps are discarded; only the files written as a side effect matter here.
		getPhotoBitmapXS(pPhotoID);
	}

	/**
	 * Writes a smaller JPEG of the photo to pOutFileName, with pThumbWidth as the target width
	 * (callers pass the THUMB_HEIGHT values). Images already within the size are copied as they
	 * are; larger ones are decoded at reduced size, scaled to the target width keeping the aspect
	 * ratio, and rotated by the stored rotation when copyDirect is true. Errors are logged and
	 * leave no output file.
	 */
	private void createThumb(long pPhotoId, int pThumbWidth, String pOutFileName, boolean copyDirect) {
		// A size of 0 means the configured value is unset, and the method returns without writing
		// anything.
		if (pThumbWidth == 0) {
			// if optional parameter thumb size is not initialized, some other implementation will create later.
			Log.w("GalmeVel", "thumb width not initialized, creating later");
			return;
		}

		// inJustDecodeBounds makes decodeStream fill outWidth and outHeight without allocating
		// pixels, so the size check costs almost no memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			FileInputStream inputStream = new FileInputStream(Tools.getPhotoFileName(pPhotoId));
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		} catch (IOException e1) {
			Log.e("GalmeVel", "File not found or empty (bounds): " + Tools.getPhotoFileName(pPhotoId));
			return;
		}

		if(Config.TESTMODE) {
			Log.i("GalmeVel", "createThumb() image has " + options.outWidth + "x" + options.outHeight);
		}
			
		// When both sides fit, the original file is copied byte for byte, without the rotation the
		// resize path applies.
		if(options.outHeight <= pThumbWidth && options.outWidth <= pThumbWidth) {
			//bitmap is already 'small'
			//just copy the file
			if(Config.TESTMODE) {
				Log.i("GalmeVel", "createThumb() just copying photo file");
			}
			try{
				Tools.copyFile(Tools.getPhotoFileName(pPhotoId), pOutFileName);
			}catch (IOException ioe) {
				ioe.printStackTrace();
				Log.e("GalmeVel", "createThumb() cannot copy file: " + Tools.getPhotoFileName(pPhotoId));
			}
			return;
		} else if(options.outHeight == 0 || options.outWidth == 0) {
			Log.e("GalmeVel", "createThumb() optJustBounds X/Y is 0, thumb not created");
			return;
		}
		
		// The height keeps the aspect ratio in integer arithmetic: a 3264x2448 image with size 120
		// gives 120 * 2448 / 3264 = 90, so a 120x90 thumbnail.
		int newWidth = pThumbWidth;
		int newHeight = pThumbWidth * options.outHeight / options.outWidth;
		if(Config.TESTMODE) {
			Log.i("GalmeVel", "createThumb() resizing to " + newWidth +"x"+ newHeight);
		}
		
		// A reduced decode sized by pThumbWidth avoids loading the full image into memory before
		// scaling.
		Bitmap bmLarge = BitmapManager.decodeMinimumDataFromFile(Tools.getPhotoFileName(pPhotoId), pThumbWidth);

		if (bmLarge == null) {
			Log.e("GalmeVel", "createThumb() decode error (bmLarge): " + Tools.getPhotoFileName(pPhotoId));
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(pOutFileName);

			/* When resizing we always resize together with a rotation if any is needed */
			int rotation = getPhotoRotation(pPhotoId);

			// Rotation is read from the photo row, so thumbnails follow updatePhotoRotation and
			// updatePhotoSetRotation.
			Bitmap bmSmall = null;
			Bitmap resizedCopy = null;

			//handle special case when resized is actually larger than large then just rotate this
			if(pThumbWidth > bmLarge.getWidth()) {
				// When the reduced decode is already narrower than the target, it is rotated
				// without scaling up.
				resizedCopy = rotate(bmLarge, rotation);
			} else {
				bmSmall = Bitmap.createScaledBitmap(bmLarge, newWidth, newHeight, false);
				// we got a bitmap here which we can rotate since its small, at least for performance an issue!
				if (copyDirect) {
					resizedCopy = rotate(bmSmall, rotation);
				}
			}
			
			// Quality 100 is used for the rotated copy; the path without copyDirect writes the
			// unrotated scaled bitmap at 90.
			if (copyDirect) {
				resizedCopy.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} else {
				bmSmall.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}

			fos.flush();
			fos.close();
			
			// Recycling frees the native pixel memory at once instead of waiting for garbage
			// collection.
			if(bmSmall != null) { bmSmall.recycle(); }
			if(resizedCopy != null) { resizedCopy.recycle(); }
			
		} catch (Exception e) {
			Log.e("GalmeVel", "thumb not created: " + e.toString());// TODO: NotifyUser
		}

		if (bmLarge != null) {
			bmLarge.recycle();
		}
	}

	/**
	 * Inserts a row into the reminder table, the older reminder store that copyRemindersV11 moves
	 * onto note rows, and notifies Alarm or ReminderService. Throws when the insert fails.
	 */
	private long _OLD_addReminderToNote(long pNoteId, String pDateTimeLocalTime) {
		ContentValues rcvInitialValues = new ContentValues();
		rcvInitialValues.put(SQL_COLUMN_REMIND_CHANGED, System.currentTimeMillis());
		rcvInitialValues.put(SQL_COLUMN_REMIND_NOTE_ID, pNoteId);
		rcvInitialValues.put(SQL_COLUMN_REMIND_TIMESTAMP_LCL, pDateTimeLocalTime.trim());

		long id = mDb.insert(DB_TABLE_NAME_REMINDER, null, rcvInitialValues);
		if (id <= 0) {
			throw new SQLException("Failed to insert new row (noteId=" + pNoteId + ") into " + DB_NAME + " " + DB_TABLE_NAME_REMINDER);
		}

		// notify reminder service to extend its knowledge about reminders to current reminder service
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(mContext, pNoteId);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
		return id;
	}
	
	/**
	 * Sets or clears (null) a note's reminder_lcl, stamps changed, then updates the note's alarm
	 * or tells ReminderService to reload depending on Config.SWITCH_USE_ALARM. Throws when the
	 * note row is missing; deleteReminder relies on it with null.
	 */
	public void addReminderToNoteNew(long pNoteId, String pDateTimeLocalTime) {
		
		ContentValues updateVal = new ContentValues();
		// Changing the reminder also counts as a note change, so the new reminder is synced.
		updateVal.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());

		if (pDateTimeLocalTime != null) {
			updateVal.put(SQL_COLUMN_NOTE_REMINDER_LCL, pDateTimeLocalTime);
		} else {
			updateVal.put(SQL_COLUMN_NOTE_REMINDER_LCL, pDateTimeLocalTime);
		}

		String[] args = { "" + pNoteId };
		long count = mDb.update(DB_TABLE_NAME_NOTES, updateVal, SQL_COLUMN_NOTE_ID + "=?", args);

		if (count != 1) {
			throw new SQLException("Failed to update row (noteId=" + pNoteId + ") from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}

		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(mContext, pNoteId);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
	}

	/**
	 * Links a tag to a note and returns the link row id, or -1 when the tag is already linked. The
	 * link table has no unique constraint, so this check is what keeps a note from holding the
	 * same tag twice.
	 */
	public long addTagToNote(long pNoteId, long pTagId) {
		// a tag already linked to the note is not linked again (a cloud update or a restore links
		// all of a note's tags)
		for (long linkedTagId : getTagIDsByNote(pNoteId)) {
			// Comparing against every tag id already linked costs one query per call, which
			// updateNote pays once per incoming tag.
			if (linkedTagId == pTagId) {
				return -1;
			}
		}
		// Only changed is stamped on the link row; synced stays NULL.
		ContentValues cvInitialValues = new ContentValues();
		cvInitialValues.put(SQL_COLUMN_NOTESTAGS_CHANGED, System.currentTimeMillis());

		cvInitialValues.put(SQL_COLUMN_NOTESTAGS_NOTE_ID, pNoteId);
		cvInitialValues.put(SQL_COLUMN_NOTESTAGS_TAG_ID, pTagId);

		// The link row goes into the relation table; the tag and note must already exist for the
		// ids to mean anything.
		long insertedId = mDb.insert(DB_TABLE_NAME_NOTES_TAGS, null, cvInitialValues);
		if (insertedId <= 0) {
			throw new SQLException("Failed to insert new row (noteId=" + pNoteId + ", tagId=" + pTagId + ") into " + DB_NAME + " " + DB_TABLE_NAME_NOTES_TAGS);
		}
		
		//notify reminder service about the change
		ReminderService.notifyUpdateAfterChange();
		
		return insertedId;
	}

	/**
	 * Parses the note's comments column into a JSONArray; a NULL column or unparseable text gives
	 * an empty array, so callers can always iterate.
	 */
	public JSONArray getCommentsJSON(long pNoteId) {
		String comments = null;
		JSONArray commentJSARRAY = null;
		Cursor cNote = fetchNote(pNoteId);
		comments = cNote.getString(cNote.getColumnIndexOrThrow(SQL_COLUMN_NOTE_COMMENTS));
		cNote.close();
		// Notes that never had a comment hold NULL here, not an empty array.
		if(comments == null) {
			return new JSONArray();
		}
		// A parse failure is logged and replaced by an empty array, which means the next
		// addCommentToNote writes over the broken text.
		try {
			commentJSARRAY = new JSONArray(comments); 
		} catch (JSONException e) {
			Log.e("GalmeVel", "getCommentsJSON(): "+e.toString());
			return new JSONArray();
		}
		return commentJSARRAY;
	}
	
	/**
	 * Keeps at most one comment per user on a note: every stored comment of pUserWho is dropped
	 * and the new one appended at the end. Example: [{A,"hi"},{B,"yo"}] plus a new comment from A
	 * of "bye" becomes [{B,"yo"},{A,"bye"}]. The note's changed is stamped with the current time
	 * while the comment keeps pTimestamp.
	 */
	public void addCommentToNote(long pNoteId, String pCommentText, String pUserWho, long pTimestamp) {
		String[] whereClauseNoteID = { Long.toString(pNoteId) };
		ContentValues updateVal = new ContentValues();
		updateVal.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		JSONArray newComments = null;
		
		// Existing comments are read first so the whole array can be rewritten in one update.
		JSONArray commentJSARRAY = getCommentsJSON(pNoteId);
		newComments = new JSONArray();
		
		// Only non-empty comments from someone other than the current user mark the note as having
		// an unread comment; an empty comment still replaces the user's old one.
		if (pCommentText != null && pCommentText.length() > 0) {
			// only 'unread comment' counter while comment is not empty
			if(pUserWho != null && !pUserWho.equals(Cloud.getMyUserID(mContext))) {
				UnreadNoteComment.get().addNoteId(mContext,pNoteId);
			}
		}
		
		//walk through existing comments, keep all except those of the same user
		for(int i =0;i<commentJSARRAY.length();i++) {
			JSONObject old_comment = null;
			try {
				old_comment = commentJSARRAY.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("GalmeVel", "addCommentToNote()-commentObject: "+e.toString());
			}
			String old_comment_user = null; 
			try {
				old_comment_user = old_comment.getString(COMMENT_USER_ID);
			} catch (JSONException e) {
				Log.e("GalmeVel", "addCommentToNote()-userId: "+e.toString());
			}
			// Stored comments without a userId read as null and are always kept.
			if(old_comment_user == null || !old_comment_user.equals(pUserWho) ) {
				//there is no new entry for the keyword pUserWho 
				//so keep the existing comment
				newComments.put(old_comment);
			}
		}
		
		//finally add new comment
		JSONObject newComment = null;
		try {
			// Each comment object carries the user id, the text and the caller's time under the
			// COMMENT_ keys.
			newComment = new JSONObject().put(COMMENT_USER_ID, pUserWho).put(COMMENT_TEXT, pCommentText).put(COMMENT_TIME, pTimestamp);
		} catch (JSONException e) {
			Log.e("GalmeVel", "addCommentToNote()-newCommentObject: "+e.toString());
		}
		
		if(newComment != null) {
			newComments.put(newComment);
		}
		
		// The whole array is stored as one text value, overwriting the previous column.
		updateVal.put(SQL_COLUMN_NOTE_COMMENTS, newComments.toString());

		long count = 0;
		count = mDb.update(DB_TABLE_NAME_NOTES, updateVal, SQL_COLUMN_NOTE_ID+ "=?", whereClauseNoteID);
		if (count != 1) {
			throw new SQLException("Failed to add comment to note " + pNoteId + ", count="+count);
		}
		
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}
	
	/**
	 * Marks a note as deleted by setting the field 'DELETED' to 'now', which is used by the sync-process.
	 * Sharing, public visibility and attachments of the note are removed.
	 * 
	 * @param pNoteID
	 * @throws SQLException
	 */
	public void deleteNote(long pNoteID, ContentResolver pCR) throws SQLException {
		// Id -1 is refused early with a log entry so no sharing, photo or reminder work runs for
		// it.
		if(pNoteID == -1) {
			Log.e("GalmeVel", "DBA.deleteNote() trying to delete note id -1");
			return;
		}
		
		/**
		 * remove sharing from this note in cloud, otherwise other users will have this note in their inboxes...
		 */
		String cloudNoteID = null;
		// The cloud id query throws when the note is not one of the user's own, which is turned
		// into null.
		try {
			cloudNoteID = getNoteCloudIdfromNoteId_MyNotes(pNoteID);
		} catch (SQLException sqle) {
			cloudNoteID = null;
		}
		// Every user the note is shared with gets an unshare entry in the sync queue, sent with
		// the note's cloud id and the current user as owner.
		Cursor cu = fetchUsersSharedToByNoteId(pNoteID);
		if(cu.getCount() > 0 ) {
			Log.i("GalmeVel", "deleteNote() note is shared, adding sync_queue entries");
		}
		cu.moveToFirst();
		// The sharing rows themselves are not deleted here; the queue entries carry the unshare to
		// the cloud.
		while (!cu.isAfterLast()) {
			Queue.add_NOTE_UNSHARE(mContext, cloudNoteID, Cloud.getMyUserID(mContext), cu.getString(cu.getColumnIndexOrThrow(SQL_COLUMN_USER_USERID)));
			cu.moveToNext();
		}
		cu.close();
		
		// Clearing the public id also stamps changed and throws when the note row is missing,
		// which stops the delete before anything else is changed.
		updateNoteSetPublic(pNoteID, null);
		
		/**
		 * Send delete request for each attached photo to queue
		 */
		Cursor cphCU = fetchPhotosByNoteId(pNoteID);
		// Only photos that already have a cloud id are queued for deletion; purely local photos
		// have nothing to remove in the cloud.
		for (cphCU.moveToFirst(); !cphCU.isAfterLast(); cphCU.moveToNext()) {
			String cPhotoCloudID = cphCU.getString(cphCU.getColumnIndexOrThrow(SQL_COLUMN_PHOTO_CLOUDID));
			if(cPhotoCloudID != null && cPhotoCloudID.length() > 0) {
				Queue.add_PHOTO_DELETE(mContext, cPhotoCloudID);
			}
		}
		if(cphCU !=null) {cphCU.close();}
		
		// Photo rows and files, legacy reminders, the note's reminder and tag links are removed
		// before the note is marked deleted.
		deleteNotePrepareAttachments(pNoteID, pCR);
		
		// deleted and changed get the same timestamp, so the recycled note is unsynced and
		// fetchNotesDeleted lists it.
		ContentValues editValues = new ContentValues();
		Long now = System.currentTimeMillis();
		editValues.put(SQL_COLUMN_NOTE_DELETED, now);
		editValues.put(SQL_COLUMN_NOTE_CHANGED, now);
		mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteID, null);
		
		// The alarm for the note is updated, or ReminderService reloads, so a reminder of a
		// recycled note no longer fires.
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(mContext, pNoteID);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
	}

	/**
	 * Removes the note row for good. Attachments go first; if the note is still shared, unshare
	 * entries are queued and an Exception is thrown, leaving the row in place so a later call can
	 * finish once the sharing is gone.
	 */
	public void deleteNoteRaw(long pNoteID, ContentResolver pCR) throws Exception {
		if(pNoteID == -1) {
			Log.e("GalmeVel", "DBA.deleteNoteRaw() trying to delete note id -1");
			return;
		}
		// This runs before the sharing check, so the attachments are removed even when the row
		// itself is kept.
		deleteNotePrepareAttachments(pNoteID, pCR);
		Cursor c = fetchNote(pNoteID);
		String cloudNoteID = c.getString(c.getColumnIndexOrThrow(SQL_COLUMN_NOTE_CLOUDID));
		c.close();

		c = fetchUsersSharedToByNoteId(pNoteID);
		
		long usersCount = c.getCount();
		// Any user still listed for the note blocks the delete; the ids are gathered only for the
		// log message.
		if(usersCount > 0) {
			c.moveToFirst();
			String shareusersCSV = "";
			while (!c.isAfterLast()) {
				shareusersCSV += c.getString(c.getColumnIndex(SQL_COLUMN_USER_USERID));
				Queue.add_NOTE_UNSHARE(mContext, cloudNoteID, Cloud.getMyUserID(mContext), c.getString(c.getColumnIndex(SQL_COLUMN_USER_USERID)));
				c.moveToNext();
			}
			c.close();
			Log.e("GalmeVel", "DBA.deleteNoteRaw(): note " + pNoteID + " cannot be deleted, still shared to ["+shareusersCSV+"] in cloud, adding 'unshare' to queue for cleanup");
			// Callers have to handle this plain Exception, which is separate from the SQLException
			// thrown on a failed delete.
			throw new Exception("DBA.deleteNoteRaw(): note " + pNoteID + " cannot be deleted, still shared to others in cloud");
		}
		c.close();
		
		// Exactly one row must be removed, otherwise SQLException is thrown.
		long count = mDb.delete(DB_TABLE_NAME_NOTES, SQL_COLUMN_NOTE_ID + "=?", new String[] { "" + pNoteID });
		if (count != 1) {
			throw new SQLException("Failed to delete row " + pNoteID	+ " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		
	}

	/**
	 * Removes what hangs off a note, in this order: photos (rows, files and cloud delete entries),
	 * legacy reminder rows, the note's own reminder, then tag links. deleteNote and deleteNoteRaw
	 * both call it before touching the note row.
	 */
	private void deleteNotePrepareAttachments(long pNoteID, ContentResolver pCR) throws SQLException {
		// Due to FKey constraint delete photos of note first
		long[] photoIDs = getPhotoIDsByNote(pNoteID);
		for (long pID : photoIDs) {
			deletePhoto(pID, pCR);
		}

		// now repeat for reminders
		long[] remIDs = _OLD_getReminderIDsByNote(pNoteID); // TODO: remove after
														// 2. step
		for (long rID : remIDs) {
			_OLD_deleteReminder(pNoteID, rID); // TODO: remove after 2. step
		}
		// clear the reminder of the note
		deleteReminder(pNoteID);

		// also delete note from xref table for tags ;)
		long[] tagIDs = getTagIDsByNote(pNoteID);
		// Tag links are removed one at a time; the tags themselves stay for other notes.
		for (long tID : tagIDs) {
			removeTagFromNote(pNoteID, tID);
		}
	}

	/**
	 * Deletes the photo's main, S and XS files, queues a cloud delete when the photo has a cloud
	 * id, then deletes the row; throws when no row or more than one was removed. A file that does
	 * not exist is skipped silently, since File.delete just returns false.
	 */
	public void deletePhoto(long pPhotoId, ContentResolver pCR) throws SQLException {
		// first delete resized files
		// photo itself
		File delFile = new File(Tools.getPhotoFileName(pPhotoId));
		delFile.delete();
		delFile = new File(Tools.getPhotoSFileName(pPhotoId));
		delFile.delete();
		delFile = new File(Tools.getPhotoXSFileName(pPhotoId));
		delFile.delete();
		
		String photoCloudID = null;
		
		// The cloud id is read before the row is deleted; an unknown photo id leaves it null and
		// queues nothing.
		Cursor cPhoto = fetchPhoto(pPhotoId);
		if(cPhoto.moveToFirst()) {
			photoCloudID = cPhoto.getString(cPhoto.getColumnIndexOrThrow(SQL_COLUMN_PHOTO_CLOUDID));
		}
		cPhoto.close();
		
		// Only a non-null cloud id produces a queue entry; an empty string still does.
		if(photoCloudID != null) {
			Queue.add_PHOTO_DELETE(mContext, photoCloudID);
		}
		
		// remove entry in photo table
		int iDeleted = mDb.delete(DB_TABLE_NAME_PHOTOS, SQL_COLUMN_PHOTO_ID + "=?", new String[] { "" + pPhotoId });

		// The row delete is checked after the files and queue work are already done.
		if (iDeleted != 1) {
			throw new SQLException("Failed to delete photo ID=" + pPhotoId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
	}

	/**
	 * Passes null as sender, which writes NULL into cloud_user_from, so a note saved through this
	 * overload counts as the user's own.
	 */
	public void updateNote(long pNoteId, String pTitle, String pDescription) throws SQLException {
		updateNote(pNoteId, pTitle, pDescription, null);
	}
	
	/**
	 * Rewrites title, description and sender, stamps changed with the current time, then updates
	 * the alarm or tells ReminderService. Throws when the id matches no row.
	 */
	public void updateNote(long pNoteId, String pTitle, String pDescription, String pCloudUserFrom) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_NOTE_TITLE, pTitle);
		editValues.put(SQL_COLUMN_NOTE_TEXT, pDescription);
		// Null is written explicitly, so the sender column is always overwritten rather than left
		// as it was.
		if(pCloudUserFrom == null) {
			editValues.put(SQL_COLUMN_NOTE_CLOUDFROMUSER, (String)null);
		}else{
			editValues.put(SQL_COLUMN_NOTE_CLOUDFROMUSER, pCloudUserFrom);
		}
		
		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(mContext, pNoteId);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
	}

	/**
	 * Merges a cloud note into local row pNoteId. Fields are written with changed = changedMS -
	 * 1000. Tags are added for own notes only, sharing is made equal to the cloud list, missing
	 * photos are downloaded and local photos absent from the cloud list are deleted. If no
	 * download was deferred, the row is written again with changed = changedMS. That last write
	 * overrides the current-time stamps that sharing and photo calls put on the note during the
	 * merge.
	 */
	public static void updateNote(long pNoteId, ProxyNote pProxyNote, Cloud pCloud, Context context) throws SQLException {
		// changedMS is the cloud's time when present; otherwise the current time.
		Long changedMS = null;
		if(pProxyNote.changed != null) {
			changedMS = pProxyNote.changed; //comes from Cloud
		} else {
			changedMS = System.currentTimeMillis();//probably new note
		}
		
		// A separate instance is opened because this method is static; it is closed before the
		// exceptions below can be thrown.
		DBA dba = new DBA(context);
		dba.openRW();
		Cursor cu = dba.fetchNote(pNoteId);
		String oldTitle = "";
		String oldDesc = "";
		// fetchNote leaves the cursor after the last row when the note is missing, so the old
		// values stay empty strings.
		if(!cu.isAfterLast()) {
			oldTitle = cu.getString(cu.getColumnIndexOrThrow(SQL_COLUMN_NOTE_TITLE));
			oldDesc = cu.getString(cu.getColumnIndexOrThrow(SQL_COLUMN_NOTE_TEXT));
		}
		cu.close();
		
		// The same ContentValues object is reused for the final write, so everything put here is
		// written twice.
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, changedMS - 1000);

		// deleted is only written when the cloud supplies it, so a note already in the recycle bin
		// stays there when the cloud sends null.
		if(pProxyNote.deleted != null) {
			editValues.put(SQL_COLUMN_NOTE_DELETED, pProxyNote.deleted);
		}
		
		editValues.put(SQL_COLUMN_NOTE_TITLE, pProxyNote.title);
		editValues.put(SQL_COLUMN_NOTE_TEXT, pProxyNote.text);

		// Missing priority and encryption flags become 0, overwriting local values.
		if(pProxyNote.priority != null ) {
			editValues.put(SQL_COLUMN_NOTE_RATING, pProxyNote.priority);
		} else {
			editValues.put(SQL_COLUMN_NOTE_RATING, 0);
		}

		if(pProxyNote.encrypted != null) {
			editValues.put(SQL_COLUMN_NOTE_ENCRYPTED, pProxyNote.encrypted);
		} else {
			editValues.put(SQL_COLUMN_NOTE_ENCRYPTED, 0);
		}

		
		// A missing or non-positive reminder clears the local one, so the cloud's state wins.
		if(pProxyNote.reminder != null && pProxyNote.reminder > 0){
			editValues.put(SQL_COLUMN_NOTE_REMINDER_LCL,DateTimeFormat.formatDbTst(new Date(pProxyNote.reminder)));
		} else {
			// if no reminder on cloud then also no reminder on local device
			editValues.put(SQL_COLUMN_NOTE_REMINDER_LCL, (String)null);
		}
		// Cloud id and public id are written as given, including null.
		editValues.put(SQL_COLUMN_NOTE_CLOUDID, pProxyNote.noteCloudID);
		editValues.put(SQL_COLUMN_NOTE_PUBLIC, pProxyNote.publicID);
		
		// The sender is set for inbox notes but never cleared here, so a note once marked as
		// received stays so.
		if(pProxyNote.isInboxNote()){
			editValues.put(SQL_COLUMN_NOTE_CLOUDFROMUSER, pProxyNote.userFrom());
		}
		
		if (pProxyNote.checklistItems != null) {
			editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ITEMS, pProxyNote.checklistItems.toString());
		} else {
			editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ITEMS, (String)null);
		}
		
		if (pProxyNote.checklistActions != null) {
			editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ACTIONS, pProxyNote.checklistActions.toString());
		} else {
			editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ACTIONS, (String)null);
		}
		
		long count = dba.mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=?", new String[]{""+pNoteId});
		
		// Tags are merged only into own notes. An existing tag is reused, a missing one is
		// created, and addTagToNote skips links that already exist. Tags missing from the cloud
		// list are not unlinked here.
		if(!pProxyNote.isInboxNote()) { 
			for(String tag : pProxyNote.tags) {
				if(tag != null && tag.length() > 0) {
					long tagID = dba.getTagIdByName(tag);
					if(tagID < 0) {
						tagID = dba.createTag(tag);
					}
					dba.addTagToNote(pNoteId, tagID);
				}
			}	
		}//if not inbox note
		
		//sharewith
		for(String user : pProxyNote.sharedWith) {
			// Empty ids and the current user are skipped; shareNoteWithUser ignores users already
			// listed.
			if(user != null && user.length() > 0 && !(user.equals(Cloud.getMyUserID(context))) ) {
				dba.shareNoteWithUser(pNoteId, user);
			}
		}
		// The local list is read after the additions above, so it already contains every cloud
		// user that could be added.
		ArrayList<String> sharedWithLocal = new ArrayList<String>();
		Cursor cUsrShrLocal = dba.fetchUsersSharedToByNoteId(pNoteId);
		for(cUsrShrLocal.moveToFirst(); !cUsrShrLocal.isAfterLast(); cUsrShrLocal.moveToNext()) {
			sharedWithLocal.add(cUsrShrLocal.getString(cUsrShrLocal.getColumnIndexOrThrow(SQL_COLUMN_USER_USERID)));
		}
		cUsrShrLocal.close();
		//remove note users which are not available in server-note anymore
		for(String user : sharedWithLocal) {
			// Any local user not in the cloud list is unshared, which stamps the note changed with
			// the current time until the final write.
			boolean found = false;
			for(String cloudUser : pProxyNote.sharedWith) {
				if(user.equals(cloudUser)) {
					found = true;
				}
			}
			if(!found) {
				dba.unshareNoteWithUser(pNoteId, user);
			}
		}
		
		
		//photos

		boolean newPhotosDownloaded = false;
		// Each cloud photo id without a local row is downloaded. newPhotosDownloaded is set when
		// the download returns false or throws, and that skips the final changed update so the
		// note is merged again later.
		for(String pCloudID : pProxyNote.photoCloudIDs) {
			if(pCloudID != null && pCloudID.length() > 0 ) {
				//check if we got photo on local device
				boolean localPhotoExists = false;
				// Presence is tested by cloud id across all photos, not just this note's.
				Cursor ph = dba.fetchPhotoByCloudID(pCloudID);
				localPhotoExists = ph.getCount()>0;
				ph.close();
				if(localPhotoExists) {
					if(Config.TESTMODE) {
						Log.i("GalmeVel", "photo "+pCloudID+" already on local device");
					}
				} else {
					try {
						if(Config.TESTMODE) {
							Log.i("GalmeVel", "photo "+pCloudID+" not yet on local device, downloading");
						}
						// The download receives the note id and changedMS; a false result defers
						// the work instead of failing the merge.
						boolean ok = DataAccessObject.getInstance(context).s3PhotoDownloadOk(pCloudID, pNoteId, changedMS);
						if(ok ) {
							//download done
						} else {
							newPhotosDownloaded = true; //we know we want to sync, but not now, later
						}
					} catch (Throwable t) {
						Log.e("GalmeVel","updateNote().s3PhotoDownload() for "+pCloudID+" "+t.getMessage());
						newPhotosDownloaded = true;//lets postpone to later, still need to download/sync
					}
				}	
			}
		}
		
		/**
		 * Check if local photo's need to be removed
		 */
		ArrayList<Long> photosToRemove = new ArrayList<Long>();
		// A local photo survives only if its cloud id appears in the cloud list. A photo with a
		// NULL cloud id, one not uploaded yet, never matches and is deleted too.
		Cursor photoCursorLocal = dba.fetchPhotosByNoteId(pNoteId);
		for(photoCursorLocal.moveToFirst(); !photoCursorLocal.isAfterLast(); photoCursorLocal.moveToNext()) {
			String photoCloudLocal = photoCursorLocal.getString(photoCursorLocal.getColumnIndexOrThrow(SQL_COLUMN_PHOTO_CLOUDID));
			boolean found = false;
			// The cloud list is compared with equals per element, so null entries in it are not
			// skipped.
			for(String photoCloudServer : pProxyNote.photoCloudIDs ) {
				if(photoCloudServer.equals(photoCloudLocal)) {
					found = true;
				}
			}
			if(!found) {
				long photoIdLocal = photoCursorLocal.getLong(photoCursorLocal.getColumnIndexOrThrow(SQL_COLUMN_PHOTO_ID));
				photosToRemove.add(photoIdLocal);
			}
		}
		photoCursorLocal.close();
		// Deletion happens after the cursor is closed, and deletePhoto also queues a cloud delete
		// for photos that have a cloud id.
		for(Long photoId : photosToRemove) {
			dba.deletePhoto(photoId, context.getContentResolver());
			if(Config.TESTMODE) {
				Log.i("GalmeVel","updateNote() removed photo "+photoId);
			}
		}
		
		if(!newPhotosDownloaded) {
			//important: only set note 'changed' to proxyNote-value if all photo's are downloaded from server
			editValues.put(SQL_COLUMN_NOTE_CHANGED, changedMS);
			// This second write restores changed to the cloud time after the merge steps above
			// stamped it with the current time.
			dba.mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=?", new String[]{""+pNoteId});
		}
			
		dba.close();

		// The first update's count is checked only after the rest of the merge has run and the
		// instance is closed.
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		
		// An inbox note is marked unread only when title and text are both non-null, both differ
		// from the old local values and the note is not deleted (null or 0). Example: a new title
		// with the same text marks nothing.
		if(pProxyNote.isInboxNote() && pProxyNote.title != null &&  !pProxyNote.title.equals(oldTitle)  && pProxyNote.text != null && !pProxyNote.text.equals(oldDesc) && (pProxyNote.deleted == null || pProxyNote.deleted == 0L)	) {
			//new inbox messsage or new note inbox message entry created
			//if a new note is initially empty, no need to notify then there is nothing to notify (for user)
			UnreadNoteInbox.get().addNoteId(context, pNoteId);
		}
		
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(context, pNoteId);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
	}
	
	/**
	 * Sets the encrypted flag to 1 or 0, stamps changed so the note is synced, and tells
	 * ReminderService to reload; throws when the row is missing.
	 */
	public void updateNoteSetEncrypted(long pNoteId, boolean pEncrypt) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		if (pEncrypt) {
			editValues.put(SQL_COLUMN_NOTE_ENCRYPTED, 1);
		} else {
			editValues.put(SQL_COLUMN_NOTE_ENCRYPTED, 0);
		}

		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}
	
	/**
	 * Sets or clears (null) the public id and stamps changed; deleteNote uses it with null so a
	 * recycled note is no longer public.
	 */
	public void updateNoteSetPublic(long pNoteId, String pVisiblePublicID) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_NOTE_PUBLIC, pVisiblePublicID);
		
		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}
	
	/**
	 * Stores the checklist items JSON text as given and stamps changed; throws when the note is
	 * missing.
	 */
	public void updateNoteSetCheckListItems(long pNoteId, String pChecklistItemsJSON) {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ITEMS, pChecklistItemsJSON);
		
		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}
	
	/**
	 * Stores the checklist actions JSON text as given and stamps changed; throws when the note is
	 * missing.
	 */
	public void updateNoteSetCheckListActions(long pNoteId, String pJSONactionObject) {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_NOTE_CHECKLIST_ACTIONS, pJSONactionObject);
		
		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}
	
	
	/**
	 * Stores a rating from 0 to 2 and stamps changed; throws when the note is missing.
	 */
	public void updateNoteSetRating(long pNoteId, int pRating) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());
		// Values outside 0..2 become 0, so 5 and -1 both store 0.
		if (pRating >= 0 && pRating <= 2) {
			editValues.put(SQL_COLUMN_NOTE_RATING, pRating);
		} else {
			editValues.put(SQL_COLUMN_NOTE_RATING, 0);
		}

		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);

		if (count != 1) {
			throw new SQLException("Failed to update row " + pNoteId + " from " + DB_NAME + " " + DB_TABLE_NAME_NOTES);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}

	public void updateNoteSetSynced(long pNoteId) throws SQLException {
		updateNoteSetSynced(pNoteId,System.currentTimeMillis());
	}
	
	/**
	 * Only synced is written, not changed. A note stays unsynced while changed > synced: changed
	 * 5,000 with synced 4,000 is listed by fetchNotesMyChangedNotSynced, and after synced is set
	 * to 6,000 it is not.
	 */
	public void updateNoteSetSynced(long pNoteId, long pSyncedTST) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_SYNCED, pSyncedTST);

		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);

		if (count != 1) {
			Log.e("GalmeVel", "updateNoteSetSynced() failed on note " + pNoteId);
			throw new SQLException("updateNoteSetSynced() failed on note " + pNoteId);
		}

	}
	
	/**
	 * Stamps changed with the current time and nothing else, so the note is picked up by the next
	 * sync; throws when the note is missing.
	 */
	public void updateNoteSetChangedNow(long pNoteId) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, System.currentTimeMillis());

		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			Log.e("GalmeVel", "updateNoteSetChangedNow() failed on note " + pNoteId);
			throw new SQLException("updateNoteSetChangedNow() failed on note " + pNoteId);
		}
	}
	
	/**
	 * Like updateNoteSetChangedNow with a caller-chosen time; shareNoteWithUser passes the time of
	 * its new sharing row.
	 */
	public void updateNoteSetChanged(long pNoteId, long pChangedTST) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_NOTE_CHANGED, pChangedTST);

		int count = mDb.update(DB_TABLE_NAME_NOTES, editValues, SQL_COLUMN_NOTE_ID + "=" + pNoteId, null);
		if (count != 1) {
			Log.e("GalmeVel", "updateNoteSetChanged() failed on note " + pNoteId);
			throw new SQLException("updateNoteSetChanged() failed on note " + pNoteId);
		}
	}
	
	public void updatePhotoSetSynced(long pPhotoId) throws SQLException {
		updatePhotoSetSynced(pPhotoId,System.currentTimeMillis());
	}
	
	/**
	 * Writes the photo's synced stamp only; throws when no photo row matches.
	 */
	public void updatePhotoSetSynced(long pPhotoId, long pSyncedTST) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_PHOTO_SYNCED, pSyncedTST);

		int count = mDb.update(DB_TABLE_NAME_PHOTOS, editValues, SQL_COLUMN_PHOTO_ID + "=" + pPhotoId, null);

		if (count != 1) {
			Log.e("GalmeVel", "updatePhotoSetSynced() failed on note " + pPhotoId);
			throw new SQLException("updatePhotoSetSynced() failed on note " + pPhotoId);
		}

	}

	/**
	 * Renames a tag and stamps its changed; the unique index on tag names refuses a name another
	 * tag already has, and a missing id throws.
	 */
	public void updateTag(long pTagId, String pTagName) throws SQLException {
		ContentValues editValues = new ContentValues();
		editValues.put(SQL_COLUMN_TAG_CHANGED, System.currentTimeMillis());
		editValues.put(SQL_COLUMN_TAG_NAME, pTagName);

		int count = mDb.update(DB_TABLE_NAME_TAGS, editValues, SQL_COLUMN_TAG_ID + "=" + pTagId, null);

		if (count != 1) {
			throw new SQLException("Failed to update row " + pTagId + " from " + DB_NAME + " " + DB_TABLE_NAME_TAGS);
		}
	}

	/**
	 * Live notes only (deleted NULL), ordered by getSortSQL.
	 */
	public Cursor fetchNotesAll(int sortBy) {
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED, null, null, null, getSortSQL(sortBy));
	}
	
	/**
	 * Fetches all notes which have a reminder set.
	 *
	 * @return cursor on note table SQL_COLUMNS_NOTES (may be empty)
	 */
	public Cursor fetchNotesAllReminders() {
		// Live notes with a non-NULL reminder, earliest reminder text first.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_REMINDER_LCL + " NOT NULL", null, null, null, SQL_SORT_NOTES_BY_REMINDER_DATE);
	}


	/**
	 * Fetches notes with a reminder (in reminder table) whose timestamp is less or equal to
	 * pDateTimeLocalTime.
	 * 
	 * @param pDateTimeLocalTime
	 *            String of format DateTimeFormat.formatDbTst(Date)
	 * @return cursor on DB_TABLE_NAME_NOTES, possibly empty
	 */
	private Cursor _OLD_fetchNotesRemindersLE(String pDateTimeLocalTime) {
		// Selects live notes through the legacy reminder table instead of the note's own reminder
		// column.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_REMIND_NOTE_ID + " FROM " + DB_TABLE_NAME_REMINDER + " WHERE " + SQL_COLUMN_REMIND_TIMESTAMP_LCL + " <= ? )", new String[] { pDateTimeLocalTime.trim() }, null, null, SQL_COLUMN_NOTE_RATING+" DESC, "+SQL_COLUMN_NOTE_CHANGED + " DESC");
	}
	
	public Cursor fetchNotesRemindersLE(String pDateTimeLocalTime, int sortBy) {
		// Live notes whose reminder text is at or before the given text; the argument is trimmed
		// before binding.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_REMINDER_LCL + " <= ?", new String[] { pDateTimeLocalTime.trim() }, null, null, getSortSQL(sortBy));
	}

	/**
	 * Fetches notes with a reminder (in reminder table) whose timestamp is between
	 * pLowerDateTimeLocalTime and pUpperDateTimeLocalTime (inclusive)
	 * 
	 * @param pLowerDateTimeLocalTime
	 *            String of format DateTimeFormat.formatDbTst(Date)
	 * @param pUpperDateTimeLocalTime
	 *            String of format DateTimeFormat.formatDbTst(Date)
	 * @return cursor on DB_TABLE_NAME_NOTES, possibly empty
	 */
	private Cursor _OLD_fetchNotesRemindersRNG(String pLowerDateTimeLocalTime, String pUpperDateTimeLocalTime) {
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_REMIND_NOTE_ID + " FROM " + DB_TABLE_NAME_REMINDER + " WHERE " + SQL_COLUMN_REMIND_TIMESTAMP_LCL + " >= ? AND " + SQL_COLUMN_REMIND_TIMESTAMP_LCL + " <= ? )", new String[] { pLowerDateTimeLocalTime.trim(), pUpperDateTimeLocalTime.trim() }, null, null, SQL_COLUMN_NOTE_RATING + " DESC, "+SQL_COLUMN_NOTE_CHANGED + " DESC"); 
	}

	public Cursor fetchNotesRemindersRNG(String pLowerDateTimeLocalTime, String pUpperDateTimeLocalTime) {
		// Both bounds are inclusive and compared as text; the order is fixed to rating then
		// changed, with no sortBy parameter.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED + " AND ( "
				+ SQL_COLUMN_NOTE_REMINDER_LCL + " >= ? AND " + SQL_COLUMN_NOTE_REMINDER_LCL + " <= ? )", new String[] { pLowerDateTimeLocalTime.trim(), pUpperDateTimeLocalTime.trim() },
				null, null, SQL_COLUMN_NOTE_RATING + " DESC, "+SQL_COLUMN_NOTE_CHANGED + " DESC");
	}
	
	public Cursor fetchNotesByTagId(long pTagId, int sortBy) {
		// Live notes linked to the tag through the relation table, ordered by getSortSQL.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_NOTESTAGS_NOTE_ID + " FROM " + DB_TABLE_NAME_NOTES_TAGS + " WHERE " + SQL_COLUMN_NOTESTAGS_TAG_ID + " = ? )", new String[] { pTagId + "" }, null, null, getSortSQL(sortBy));
	}
	
	public Cursor fetchNotesWithCloudIdSet() {
		// Includes deleted and inbox notes, since only a non-empty cloud id is tested; the cursor
		// is already at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_COLUMN_NOTE_CLOUDID+ " NOT NULL AND "+SQL_COLUMN_NOTE_CLOUDID + "<>''", null, null, null, null, null);
		
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchNotesWithoutTag(int sortBy) {
		// Live notes with no row in the relation table.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_ID + " NOT IN ( SELECT DISTINCT "+SQL_COLUMN_NOTESTAGS_NOTE_ID+" FROM "+DB_TABLE_NAME_NOTES_TAGS+" )", null, null, null, getSortSQL(sortBy));
	} 
	 
	 
	
	public Cursor fetchTagsByNoteId(long pNoteId) {
		// Tags linked to the note, ordered by name; the cursor is not moved.
		return mDb.query(DB_TABLE_NAME_TAGS, new String[] { SQL_COLUMN_TAG_ID, SQL_COLUMN_TAG_NAME, SQL_COLUMN_TAG_CHANGED, SQL_COLUMN_TAG_SYNCED }, SQL_COLUMN_TAG_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_NOTESTAGS_TAG_ID + " FROM " + DB_TABLE_NAME_NOTES_TAGS + " WHERE " + SQL_COLUMN_NOTESTAGS_NOTE_ID + " = ? )", new String[] { pNoteId + "" }, null, null, SQL_COLUMN_TAG_NAME + " ASC");
	}
	
	public String[] getTagsByNoteId(long pNoteId) {
		Cursor c = fetchTagsByNoteId(pNoteId);
		// The array is sized from the cursor count, and getPosition gives the index, so names come
		// out in the cursor's name order.
		String[] result = new String[c.getCount()];
		c.moveToFirst();
		while (!c.isAfterLast()) {
			result[c.getPosition()] = c.getString(c.getColumnIndex(SQL_COLUMN_TAG_NAME));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Opens its own read-only instance and returns the note's reminder parsed by
	 * DateTimeFormat.parseDbTst, or null when the note is missing or has no reminder text.
	 */
	public static Date getReminderByNoteId(Context cx, long pNoteId){ // retrieves the reminder of a note
		DBA dba = new DBA(cx);
		dba.openReadOnly();
		Cursor c = dba.fetchNote(pNoteId);
		Date alarmDate = null;
		
		// An empty cursor fails moveToFirst, and alarmDate stays null.
		if(c.moveToFirst()){
			String reminderLcl = c.getString(c.getColumnIndexOrThrow(SQL_COLUMN_NOTE_REMINDER_LCL));
			if(reminderLcl != null && reminderLcl.length() > 0){ //if there is a reminder time
				alarmDate = DateTimeFormat.parseDbTst(reminderLcl);		
			}
			
		}
		
		c.close();
		dba.close();
		return alarmDate;
	}
	
	public Cursor searchNotes(String pFragment) {
		// Uses the note table's own columns with no projection map, newest change first and no row
		// limit.
		return searchNotes(null, null, pFragment, SQL_SORT_NOTES_BY_DATE, 0);
	}
	 
	/**
	 * Perform a LIKE search on title and description of not deleted notes.
	 * 
	 * @param opProjectionMap - optional projection map for mapping original note fields 
	 * in own, application specific projection map
	 * @param opProjection - application specific projection list
	 * @param pFragment - fragment of text which must be included in search
	 * @param pOrderBy - sort order of result
	 * @param pLimit - maximum number of results
	 * @return Cursor
	 */
	public Cursor searchNotes(HashMap<String, String> opProjectionMap, String[] opProjection, String pFragment, String pOrderBy, int pLimit) {
		String likeFragment;
		if (pFragment == null) {
			likeFragment = "%";
		} else {
			// The trimmed fragment has each whitespace run replaced by % and is wrapped in %: "
			// milk  eggs " becomes "%milk%eggs%", which matches text with milk followed later by
			// eggs.
			likeFragment = "%" + pFragment.trim().replaceAll("\\s+", "%") + "%";
		}
		
		// A fragment of only whitespace collapses to "%%", which is reduced to a single %.
		if(likeFragment.equals("%%") ) {
			likeFragment = "%";
		}

		String[] selArgs = { likeFragment, likeFragment };
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (opProjectionMap != null) {
			qb.setProjectionMap(opProjectionMap);
		}
		qb.setTables(DB_TABLE_NAME_NOTES);

		// A limit of 0 or less means no limit.
		String sLimit = pLimit > 0 ? "" + pLimit : null;

		// Null, empty, "%" and "%%" fragments skip the LIKE test and return all live notes. A
		// whitespace-only fragment goes to the LIKE branch with "%", which matches every row
		// because title and description are NOT NULL.
		if (pFragment == null || pFragment.equals("") || pFragment.equals("%") || pFragment.equals("%%")) {
			return qb.query(mDb, opProjection,
					SQL_SELECT_NOTES_NOT_DELETED, null, null, null,
					pOrderBy, sLimit);

		} else {
			return qb.query(mDb, opProjection,
					SQL_NOTE_SEARCH_SELECTION + " AND " + SQL_SELECT_NOTES_NOT_DELETED, selArgs, null, null,
					pOrderBy, sLimit);
		}
	}

	/**
	 * Returns the note whether or not it is in the recycle bin, with the cursor moved to the first
	 * row; an unknown id gives an empty cursor. Callers close it.
	 */
	public Cursor fetchNote(long pNoteId) throws SQLException {
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_COLUMN_NOTE_ID + "=?", new String[] { String.valueOf(pNoteId)}, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchNotesEncrypted() throws SQLException {
		// Live notes with encrypted > 0, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_ENCRYPTED, null, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	
	/**
	 * All notes which are either shared to one or more users or are public on internet
	 */
	public Cursor fetchNotesShared(int sortBy) throws SQLException {
		// Live notes that have at least one sharing row or a non-NULL public id.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED + " AND ( (" 
		+ SQL_COLUMN_NOTE_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_SHAREDWITH_NOTE_ID + " FROM "+DB_TABLE_NAME_NOTE_SHARED_WITH + " ) )"
		+" OR " + SQL_COLUMN_NOTE_PUBLIC + " NOT NULL)", null, null, null, getSortSQL(sortBy));
	}

	public Cursor fetchNotesToSyncMinimum() throws SQLException {
		// Notes received from others or shared by the user, deleted ones included, since there is
		// no deleted filter.
		return mDb.query(DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_COLUMN_NOTE_CLOUDFROMUSER + " NOT NULL OR ((" 
		+ SQL_COLUMN_NOTE_ID + " IN ( SELECT DISTINCT " + SQL_COLUMN_SHAREDWITH_NOTE_ID + " FROM "+DB_TABLE_NAME_NOTE_SHARED_WITH + " )))", null, null, null, SQL_SORT_NOTES_BY_PRIO_DATE);	
	}
	
	public Cursor fetchNotesInbox(int sortBy) throws SQLException {
		// Live notes with a sender, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_SELECT_NOTES_NOT_DELETED + " AND " + SQL_COLUMN_NOTE_CLOUDFROMUSER + " NOT NULL", null, null,null, getSortSQL(sortBy), null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;	
	}

	public Cursor fetchNotesDeleted(int sortBy) throws SQLException {
		// Notes in the recycle bin, that is with a deleted timestamp, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, SQL_COLUMN_NOTE_DELETED + " NOT NULL", null, null,null, getSortSQL(sortBy), null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;	
	}
	
	public Cursor fetchNotesToSyncAll() throws SQLException {
		// Every note row, deleted and inbox notes included, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES, null, null, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchNotesByCloudID(String pCloudID) throws SQLException {
		// A null cloud id returns null instead of a cursor, so callers check for null. The query
		// only matches own notes, so a received note with the same cloud id is never returned.
		if (pCloudID == null) {
			return null;
		}
		String[] arr = { pCloudID.trim() };
		// do not return notes from someone else
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_COLUMN_NOTE_CLOUDID + "=? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" IS NULL", arr, null,null, null, null);
		// The cursor is positioned at the first row; it is empty when no own note has this cloud
		// id.
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchNotesMyChangedNotSynced() throws SQLException {
		// Own notes changed after their last sync or never synced, including recycled notes, so
		// soft deletes reach the cloud.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES," ( "+SQL_COLUMN_NOTE_CHANGED + ">"+SQL_COLUMN_NOTE_SYNCED 
				+ " OR " + SQL_COLUMN_NOTE_SYNCED + " IS NULL ) " 
				+ " AND " + SQL_COLUMN_NOTE_CLOUDFROMUSER + " IS NULL", null, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchNotesInboxByCloudID(String pCloudID) throws SQLException {
		if (pCloudID == null) {
			// A null cloud id returns every live inbox note instead of a single match.
			return fetchNotesInbox(SORT_BY_PRIO_DATE);
		}
		String[] arr = { pCloudID };
		// only return notes from someone else
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES, SQL_COLUMNS_NOTES,SQL_COLUMN_NOTE_CLOUDID + "=? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" NOT NULL"
				, arr, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchTag(long pTagId) throws SQLException {
		// The id is concatenated into the where clause; the cursor holds only id and name.
		Cursor c = mDb.query(true, DB_TABLE_NAME_TAGS, new String[] { SQL_COLUMN_TAG_ID, SQL_COLUMN_TAG_NAME }, SQL_COLUMN_TAG_ID + "=" + pTagId, null, null,null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchPhoto(long pId) throws SQLException {
		// A single photo by row id, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_PHOTOS, SQL_COLUMNS_PHOTOS,
				SQL_COLUMN_PHOTO_ID + "=?", new String[] { pId + "" },
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchPhotoByCloudID(String pCloudID) throws SQLException {
		String[] arr = { pCloudID };
		// Photos with this cloud id across all notes; updateNote uses it to test whether a cloud
		// photo is already local.
		Cursor c = mDb.query(true, DB_TABLE_NAME_PHOTOS, SQL_COLUMNS_PHOTOS,
				SQL_COLUMN_PHOTO_CLOUDID + "=?", arr, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchPhotosByNoteId(long pNoteId) throws SQLException {
		// Photos of one note, cursor at the first row; the photo note_id index serves this lookup.
		Cursor c = mDb.query(true, DB_TABLE_NAME_PHOTOS, SQL_COLUMNS_PHOTOS,
				SQL_COLUMN_PHOTO_NOTE_ID + "=?", new String[] { pNoteId + "" },
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public long getNumberOfNotes() throws SQLException {
		// A new statement is compiled on every call, unlike the cached lookup statements.
		SQLiteStatement st = mDb.compileStatement(SQL_STATEMENT_NOTE_COUNT);
		return st.simpleQueryForLong();
	}
	
	public long getNumberOfPhotos() throws SQLException {
		SQLiteStatement st = mDb.compileStatement(SQL_STATEMENT_PHOTO_COUNT);
		return st.simpleQueryForLong();
	}
	
	/**
	 * Purpose is to check how many notes are shared to user as well as how many notes are received from user
	 * User profiles can be removed when either counter is zero.
	 */
	public long getUserShareCount(String pUserID) throws SQLException {
		// Returns the number of sharing rows to the user plus the number of notes received from
		// that user; 2 shared and 3 received gives 5. Zero means nothing references the user.
		long shared = 0;
		
		// Compiled once per DBA instance and reused with new bindings.
		if (mStatementUserSharedWithCount == null) {
			mStatementUserSharedWithCount = mDb.compileStatement(SQL_STATEMENT_USER_SHARED_WITH_COUNT);
		}
		mStatementUserSharedWithCount.clearBindings();
		mStatementUserSharedWithCount.bindString(1, pUserID);
		shared = mStatementUserSharedWithCount.simpleQueryForLong();
		
		if (mStatementUserInboxCount == null) {
			mStatementUserInboxCount = mDb.compileStatement(SQL_STATEMENT_USER_INBOX_COUNT);
		}
		mStatementUserInboxCount.clearBindings();
		mStatementUserInboxCount.bindString(1, pUserID);
		
		// Received notes in the recycle bin are counted as well, since the inbox count has no
		// deleted filter.
		shared += mStatementUserInboxCount.simpleQueryForLong();
		
		return shared;
	}
	
	public String getNoteCloudIdfromNoteId_MyNotes(long pNoteID) throws SQLException {
		// Own note's cloud id by local id. simpleQueryForString throws when no row matches, which
		// deleteNote catches, and returns null when the column is NULL.
		if (mStatementGetNoteCloudIdFromNoteId_MyNotes == null) {
			mStatementGetNoteCloudIdFromNoteId_MyNotes = mDb.compileStatement("SELECT ("+SQL_COLUMN_NOTE_CLOUDID+") FROM " 
			+ DB_TABLE_NAME_NOTES+" WHERE "+SQL_COLUMN_NOTE_ID+" = ? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER + " IS NULL;");
		}
		mStatementGetNoteCloudIdFromNoteId_MyNotes.clearBindings();
		mStatementGetNoteCloudIdFromNoteId_MyNotes.bindLong(1, pNoteID);
		// The cached statement is shared by every caller of this instance, so concurrent calls on
		// one DBA would share its bindings.
		return mStatementGetNoteCloudIdFromNoteId_MyNotes.simpleQueryForString();
	}
	
	public String getNoteCloudIdfromNoteId_Inbox(long pNoteID) throws SQLException {
		// Same lookup restricted to inbox notes; it throws when the note is not received or does
		// not exist.
		if (mStatementGetNoteCloudIdFromNoteId_Inbox == null) {
			mStatementGetNoteCloudIdFromNoteId_Inbox = mDb.compileStatement("SELECT ("+SQL_COLUMN_NOTE_CLOUDID+") FROM " 
			+ DB_TABLE_NAME_NOTES + " WHERE "+SQL_COLUMN_NOTE_ID+" = ? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" NOT NULL;");
		}
		mStatementGetNoteCloudIdFromNoteId_Inbox.clearBindings();
		mStatementGetNoteCloudIdFromNoteId_Inbox.bindLong(1, pNoteID);
		return mStatementGetNoteCloudIdFromNoteId_Inbox.simpleQueryForString();
	}
	
	public long getNoteIdfromCloudId_Inbox(String pCloudID) throws SQLException {
		// Local id of an inbox note by cloud id; simpleQueryForLong throws when no row matches.
		if (mStatementGetNoteIdFromCloudId_Inbox == null) {
			mStatementGetNoteIdFromCloudId_Inbox = mDb.compileStatement("SELECT ("+SQL_COLUMN_NOTE_ID+") FROM " 
			+ DB_TABLE_NAME_NOTES + " WHERE "+SQL_COLUMN_NOTE_CLOUDID+" = ? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" NOT NULL;");
		}
		mStatementGetNoteIdFromCloudId_Inbox.clearBindings();
		mStatementGetNoteIdFromCloudId_Inbox.bindString(1, pCloudID);
		// If several inbox rows share the cloud id, only the first one the query returns is used.
		return mStatementGetNoteIdFromCloudId_Inbox.simpleQueryForLong();
	}
	
	public long getNoteIdfromCloudId_MyNotes(String pCloudID) throws SQLException {
		if (mStatementGetNoteIdFromCloudId_MyNotes == null) {
			mStatementGetNoteIdFromCloudId_MyNotes = mDb.compileStatement("SELECT ("+SQL_COLUMN_NOTE_ID+") FROM " 
			+ DB_TABLE_NAME_NOTES + " WHERE "+SQL_COLUMN_NOTE_CLOUDID+" = ? AND "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" IS NULL;");
		}
		mStatementGetNoteIdFromCloudId_MyNotes.clearBindings();
		mStatementGetNoteIdFromCloudId_MyNotes.bindString(1, pCloudID);
		return mStatementGetNoteIdFromCloudId_MyNotes.simpleQueryForLong();
	}
	
	/**
	 * Returns the stored rotation in degrees for the photo; createThumb applies it when writing
	 * thumbnails.
	 */
	public int getPhotoRotation(long pPhotoId) throws SQLException {
		Cursor c = mDb.query(true, DB_TABLE_NAME_PHOTOS, new String[]{SQL_COLUMN_PHOTO_ROTATE}, SQL_COLUMN_PHOTO_ID + " = ?", new String[]{Long.toString(pPhotoId)} , null, null, null, null);
		if (c == null) {
			return 0;
		}
		c.moveToFirst();
		int rotation = c.getInt(c.getColumnIndex(SQL_COLUMN_PHOTO_ROTATE));
		c.close();
		return rotation;
	}

	private void updatePhotoRotation(long pPhotoId) throws SQLException {
		// Adds 90 degrees and wraps at 360, so the stored value cycles 0, 90, 180, 270, 0; for
		// example 270 + 90 = 360 becomes 0.
		int rotation = getPhotoRotation(pPhotoId) + 90;
		// Only the value reached by adding 90 is wrapped; updatePhotoSetRotation stores whatever
		// it is given.
		if (rotation >= 360) {
			rotation = 0;
		}

		ContentValues editValues = new ContentValues();
		Long nowMS = System.currentTimeMillis();
		editValues.put(SQL_COLUMN_PHOTO_ROTATE, rotation);
		editValues.put(SQL_COLUMN_PHOTO_CHANGED, nowMS);
		int count = mDb.update(DB_TABLE_NAME_PHOTOS, editValues, SQL_COLUMN_PHOTO_ID + "=" + pPhotoId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pPhotoId + " from " + DB_NAME + " " + DB_TABLE_NAME_PHOTOS);
		}
		// notify reminder service to extend its knowledge about reminders to
		// current reminder service
		ReminderService.notifyUpdateAfterChange();
	}

	/**
	 * Stores any rotation value, stamps the photo's changed, then rebuilds the S and XS thumbnails
	 * on the calling thread; throws when the photo row is missing.
	 */
	public void updatePhotoSetRotation(long pPhotoId, int pNewRotation) throws SQLException {
		ContentValues editValues = new ContentValues();
		Long nowMS = System.currentTimeMillis();
		editValues.put(SQL_COLUMN_PHOTO_ROTATE, pNewRotation);
		editValues.put(SQL_COLUMN_PHOTO_CHANGED, nowMS);
		int count = mDb.update(DB_TABLE_NAME_PHOTOS, editValues, SQL_COLUMN_PHOTO_ID + "=" + pPhotoId, null);
		if (count != 1) {
			throw new SQLException("Failed to update row " + pPhotoId + " from " + DB_NAME + " " + DB_TABLE_NAME_PHOTOS);
		}
		// Thumbnails must be rebuilt after the update so createThumb reads the new rotation.
		refreshThumbs(pPhotoId);
	}
	
	public long[] getPhotoIDsByNote(long pNoteId) {
		// Ids of all photos of the note in cursor order; an empty array when there are none.
		Cursor c = mDb.query(true, DB_TABLE_NAME_PHOTOS, new String[] { SQL_COLUMN_PHOTO_ID , SQL_COLUMN_PHOTO_NOTE_ID },	SQL_COLUMN_PHOTO_NOTE_ID + "=?", new String[] { pNoteId + "" },	null, null, null, null);
		if (c == null) {
			return null;
		}
		c.moveToFirst();

		long[] result = new long[c.getCount()];
		while (!c.isAfterLast()) {
			result[c.getPosition()] = c.getInt(c.getColumnIndex(SQL_COLUMN_PHOTO_ID));
			c.moveToNext();
		}
		c.close();
		return result;

	}
	
	public long[] getTagIDsByNote(long pNoteId) {
		
		// Distinct tag ids linked to the note; addTagToNote and deleteNotePrepareAttachments
		// iterate this.
		Cursor c = mDb.query(true, DB_TABLE_NAME_NOTES_TAGS, new String[] { SQL_COLUMN_NOTESTAGS_TAG_ID },	SQL_COLUMN_NOTESTAGS_NOTE_ID + "=?", new String[] { pNoteId + "" },	null, null, null, null);
		if (c == null) {
			return null;
		}
		c.moveToFirst();

		long[] result = new long[c.getCount()];
		while (!c.isAfterLast()) {
			result[c.getPosition()] = c.getInt(c.getColumnIndex(SQL_COLUMN_NOTESTAGS_TAG_ID));
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	public long getTagIdByName(String pTagName) {
		
		// Exact, case-sensitive name match; returns -1 when no tag has the name, which updateNote
		// takes as the signal to create it.
		Cursor c = mDb.query(true, DB_TABLE_NAME_TAGS, 
				new String[] { SQL_COLUMN_TAG_ID },	
				SQL_COLUMN_TAG_NAME + " = ?", new String[] { pTagName },	null, null, null, null);
		
		if (c == null) {
			return -1;
		}
		if(c.getCount() > 0) {
			c.moveToFirst();
			long result = c.getLong(c.getColumnIndex(SQL_COLUMN_TAG_ID));
			c.close();
			return result;  
		} else {
			c.close();
			return -1; 
		}
	}
	
	private long[] _OLD_getReminderIDsByNote(long pNoteId) {
		// Ids of legacy reminder rows for the note, used only to delete them in
		// deleteNotePrepareAttachments.
		Cursor c = mDb.query(true, DB_TABLE_NAME_REMINDER, new String[] { SQL_COLUMN_REMIND_ID },	SQL_COLUMN_REMIND_NOTE_ID + "=" + pNoteId, null, null, null, null, null);
		if (c == null) {
			return null;
		}
		c.moveToFirst();

		long[] result = new long[c.getCount()];
		while (!c.isAfterLast()) {
			result[c.getPosition()] = c.getInt(c.getColumnIndex(SQL_COLUMN_REMIND_ID));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	private Cursor _OLD_fetchReminder(long pReminderId) throws SQLException {
		// Reads one legacy reminder row, cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_REMINDER, new String[] { SQL_COLUMN_REMIND_ID, SQL_COLUMN_REMIND_NOTE_ID, SQL_COLUMN_REMIND_TIMESTAMP_LCL }, SQL_COLUMN_REMIND_ID + "=" + pReminderId, null, null, null, null, null);
		
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	private long _OLD_deleteReminder(long pNoteId, long pReminderId) throws SQLException {
		// Deletes one legacy reminder row, throwing when not exactly one is removed, then updates
		// the alarm or ReminderService.
		long count = mDb.delete(DB_TABLE_NAME_REMINDER, SQL_COLUMN_REMIND_ID + "=" + pReminderId, null);
		if (count != 1) {
			throw new SQLException("Failed to delete reminder ID=" + pReminderId + " from " + DB_NAME + " " + DB_TABLE_NAME_REMINDER);
		}

		// notify reminder service to extend its knowledge about reminders to current reminder service
		if (Config.SWITCH_USE_ALARM) {
			Alarm.updateAlarm(mContext, pNoteId);
		} else {
			ReminderService.notifyUpdateAfterChange();
		}
		return count;
	}
	
	/**
	 * Clears the note's reminder through addReminderToNoteNew(null), which also stamps changed,
	 * updates the alarm and throws when the note is missing.
	 */
	public void deleteReminder(long pNoteId) throws SQLException {
		addReminderToNoteNew(pNoteId, null);
	}

	/**
	 * Removes the link between note and tag and returns the number of rows deleted; a count other
	 * than 1 is reported to Tracker, not thrown.
	 */
	public long removeTagFromNote(long pNoteId, long pTagId) {
		String[] args = { pNoteId + "", pTagId + "" };
		long count = mDb.delete(DB_TABLE_NAME_NOTES_TAGS, SQL_COLUMN_NOTESTAGS_NOTE_ID + "=? AND " + SQL_COLUMN_NOTESTAGS_TAG_ID + "=?", args);
		// A missing link gives 0 here, so callers do not need to check for the link first.
		if (count != 1) {
			Tracker.trackError("removeTagFromNote: count="+count);
		}
		return count;
	}
	
	public long deleteTag(long pTagId) throws SQLException {
		// Links are removed first because the relation table references the tag; they stay deleted
		// even if the tag delete then throws.
		mDb.delete(DB_TABLE_NAME_NOTES_TAGS, SQL_COLUMN_NOTESTAGS_TAG_ID + "=" + pTagId, null);
		long count = mDb.delete(DB_TABLE_NAME_TAGS, SQL_COLUMN_TAG_ID + "=" + pTagId, null);
		if (count != 1) {
			throw new SQLException("Failed to delete tag ID=" + pTagId + " from " + DB_NAME + " " + DB_TABLE_NAME_TAGS);
		}
		return count;
	}

	private Cursor _OLD_fetchRemindersTimestampLE(String pDateTimeLocalTime) {
		Cursor c = mDb.query(true, DB_TABLE_NAME_REMINDER, new String[] {
				SQL_COLUMN_REMIND_ID, SQL_COLUMN_REMIND_NOTE_ID,
				SQL_COLUMN_REMIND_TIMESTAMP_LCL },
				SQL_COLUMN_REMIND_TIMESTAMP_LCL + " <= ?",
				new String[] { pDateTimeLocalTime.trim() }, null, null,
				SQL_COLUMN_REMIND_TIMESTAMP_LCL + " ASC", null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public String[] getInfoList() {
		// Builds a list of diagnostic lines in this order: settings rows as name, value and type;
		// default shared preferences as KEY and VALUE; purchase history as product, state and
		// order id; then every file in the app's files directory with its size.
		File fileDir = mContext.getFilesDir();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Cursor settingsCursor = fetchAllSettings();
		settingsCursor.moveToFirst();

		Cursor historyCursor = IABqueryAllPurchaseHistory();
		
		// The array is sized as the sum of the four counts, so each loop below writes its own
		// consecutive slice.
		String[] result = new String[fileDir.list().length + sharedPrefs.getAll().size() + settingsCursor.getCount() + historyCursor.getCount()];

		int qty = 0;

		// The settings cursor was moved to its first row above, so the loop starts reading at
		// once.
		while (!settingsCursor.isAfterLast()) {
			result[qty] = settingsCursor.getString(settingsCursor.getColumnIndex(SQL_COLUMN_SETTING_NAME)) + " " + settingsCursor.getString(settingsCursor.getColumnIndex(SQL_COLUMN_SETTING_VALUE)) + " " + settingsCursor.getString(settingsCursor.getColumnIndex(SQL_COLUMN_SETTING_TYPE));
			settingsCursor.moveToNext();
			qty++;

		}
		settingsCursor.close();

		// Preferences with a null value are shown as VALUE: null.
		Map<String, ?> prefs = sharedPrefs.getAll();
		for (String key : prefs.keySet()) {
			if (prefs != null && prefs.get(key) != null) {
				result[qty] = "KEY: " + key + " VALUE: " + prefs.get(key).toString();
			} else {
				result[qty] = "KEY: " + key + " VALUE: null";
			}
			qty++;
		}
		
		// History lines use the text of the state column, the stored ordinal number.
		historyCursor.moveToFirst();
		while(!historyCursor.isAfterLast()) {
			result[qty] = historyCursor.getString(historyCursor.getColumnIndexOrThrow(SQL_COLUMN_HISTORY_PRODUCT_ID)) + " " + historyCursor.getString(historyCursor.getColumnIndexOrThrow(SQL_COLUMN_HISTORY_STATE)) + " " + historyCursor.getString(historyCursor.getColumnIndexOrThrow(SQL_COLUMN_HISTORY_ORDER_ID));
			historyCursor.moveToNext();
			qty++;
		}
		historyCursor.close();
		
		// Files start at index qty, after the settings, preferences and history lines.
		for (int i = 0; i < fileDir.listFiles().length; i++) {
			File currentFile = fileDir.listFiles()[i];
			long lgth = currentFile.length();
			String lString;
			// Sizes below 10,000 bytes are printed in b, below 10,000,000 in whole kb, otherwise
			// in whole mb: 25,000 bytes shows 24kb, 12,000,000 bytes shows 11mb.
			if (lgth < 10000) {
				lString = lgth + "b";
			} else if (lgth < 10000000) {
				lString = lgth / 1024 + "kb";
			} else {
				lString = lgth / 1024 / 1024 + "mb";
			}
			result[qty + i] = currentFile.getAbsolutePath() + ", " + lString;
		}

		return result;
	}
	
	/**
	 * This method will return a bitmap as S-thumb if filesystem JPEG-file exist <br>
	 * if the filesystem JPEG-file does not exist, it will be created from the photo
	 */
	public Bitmap getPhotoBitmapS(long pPhotoId) {
		// Returns the S thumbnail, creating the file with createThumb when decoding fails because
		// it is missing or unreadable; null when it still cannot be decoded.
		String fName = Tools.getPhotoSFileName(pPhotoId);
		Bitmap result = BitmapFactory.decodeFile(fName);
		
		// decodeFile returns null for a missing or undecodable file, which is what triggers
		// creation.
		if(result  == null) {
			createThumb(pPhotoId, Config.THUMB_HEIGHT_S, fName, true);
			result = BitmapFactory.decodeFile(fName);
			if(result == null) {
				Log.e("GalmeVel", "Thumb-S-file neither found nor created: "+fName);
			}
		}
		
		return result;
	}
	
	public Bitmap getPhotoBitmapXS(long pPhotoId) {
		// Same as getPhotoBitmapS for the XS size and file name.
		String fName = Tools.getPhotoXSFileName(pPhotoId);
		Bitmap result = BitmapFactory.decodeFile(fName);
		
		if(result  == null) {
			createThumb(pPhotoId, Config.THUMB_HEIGHT_XS,fName, true);
			result = BitmapFactory.decodeFile(fName);
			if(result == null) {
				Log.e("GalmeVel", "Thumb-XS-file neither found nor created: "+fName);
			}
		}
		
		return result;
	}
	
	public void checkOrCreatePhotoFileM(long pPhotoId) {
		// Ensures the M-size file exists without decoding it; a missing or zero-length file is
		// rebuilt with createThumb.
		String mFileName = Tools.getPhotoMFileName(pPhotoId);
		File mFile = new File(mFileName);
		
		// A zero-length file counts as missing, so an earlier failed write is retried.
		if(!mFile.exists() || mFile.length() == 0) {
			createThumb(pPhotoId,Config.THUMB_HEIGHT_M,mFileName,true);
		}
	}

	/**
	 * Rotates the photo by 90 degrees in a background thread while showing a progress dialog,
	 * then recreates the thumbs and notifies doneHandler.
	 * 
	 * @param pPhotoId
	 */
	public void rotatePhoto(final long pPhotoId, final Handler doneHandler) {
		// Rotates a photo by 90 degrees on a worker thread while a spinner dialog is shown, then
		// sends an empty message with what 0 to doneHandler. The handler here uses the calling
		// thread's Looper, so this must be called on a thread that has one.
		final Handler fHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DONE) {
					try{
						if (mProgressDialog != null) { 
							mProgressDialog.dismiss();
						}
					} catch (Exception e) {
						Log.e("GalmeVel", "DBA.fHandler "+e.toString());
					}
				} else if (msg.what == MSG_SHOW) {
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						try{
							mProgressDialog.show();
						} catch (Exception e) {
							Log.e("GalmeVel", "DBA.fHandler "+e.toString());
						}
					}
				} else {
					Log.e("GalmeVel", "DBA.fHandler, unknown message: "+msg.what);
				}
			}
		};

		// The dialog is created before the thread starts, so it exists when MSG_SHOW arrives.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Database and file work runs off the calling thread; only dialog calls go through
		// fHandler.
		Thread t = new Thread() {
			public void run() {
				Message m1 = fHandler.obtainMessage();
				m1.what = MSG_SHOW;
				fHandler.sendMessage(m1);

				try {
					// The rotation is stored first so the rebuilt thumbnails use the new value;
					// any exception is only logged.
					updatePhotoRotation(pPhotoId);
					refreshThumbs(pPhotoId);
				} catch (Exception e) {
					Log.e("GalmeVel", "Cannot do rotatePhoto(): "+e.toString());
				}
				Message m2 = fHandler.obtainMessage();
				m2.what = MSG_DONE;
				fHandler.sendMessage(m2);
				
				m2.what = MSG_DONE;

				// doneHandler is notified whether or not the rotation succeeded.
				doneHandler.sendEmptyMessage(0);
			}
		};
		t.start();
	}
	
	//Almost Deprecated
	public Bitmap depricated___getBitmapOld(long pPhotoId) {
		// Reads a photo from the app's private files using the older PHOTO_ prefix and the id;
		// returns null when the file cannot be opened or decoded.
		Bitmap bm = null;
		String fName = "PHOTO_" + pPhotoId;

		FileInputStream fis = null;
		try {
			// openFileInput looks in the app's private files directory, not at a full path like
			// Tools' photo file names.
			fis = mContext.openFileInput(fName);
		} catch (Exception e) {
			return null;
		}
		bm = BitmapFactory.decodeStream(fis);

		return bm;
	}
	
	
	public Cursor fetchAllSettings() {
		// All settings, most recently changed first.
		return mDb.query(DB_TABLE_NAME_SETTINGS, new String[] {
				SQL_COLUMN_SETTING_NAME, SQL_COLUMN_SETTING_TYPE,
				SQL_COLUMN_SETTING_VALUE, SQL_COLUMN_SETTING_CHANGED }, null,
				null, null, null, SQL_COLUMN_SETTING_CHANGED + " DESC");
	}
	
	public Cursor fetchAllTags() {
		// All tags by name ascending, id and name only.
		return mDb.query(DB_TABLE_NAME_TAGS, new String[] { SQL_COLUMN_TAG_ID, SQL_COLUMN_TAG_NAME }, null, null, null, null, SQL_COLUMN_TAG_NAME + " asc");
	}
	
	public String[] getAllTags() {
		Cursor c = fetchAllTags();
		// Tag names in name order, an empty array when there are no tags.
		String[] result = new String[c.getCount()];
		c.moveToFirst();
		int qty = 0;
		while (!c.isAfterLast()) {
			result[qty] = c.getString(c.getColumnIndex(SQL_COLUMN_TAG_NAME));
			qty++;
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	public String[] getAllUserNames() {
		Cursor c = fetchAllUsers();
		String[] result = new String[c.getCount()];
		c.moveToFirst();
		int qty = 0;
		while (!c.isAfterLast()) {
			result[qty] = c.getString(c.getColumnIndex(SQL_COLUMN_USER_NAME));
			qty++;
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	public Cursor fetchAllUsers() throws SQLException {
		// All cloud users ordered by user name, with the rowid exposed as _id for list adapters;
		// cursor at the first row.
		Cursor c = mDb.query(true, DB_TABLE_NAME_CLOUD_USER, SQL_COLUMNS_CLOUD_USER_with_ID, null, null, null, null, SQL_COLUMN_USER_NAME, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Long getSettingLong(String pName){
		
		// Parses the stored text as a Long; a missing setting or text that is not a number gives
		// null, so "42" gives 42 and "abc" gives null.
		String tmpstr=getSettingString(pName);
		Long retobj;
		
		// A null string makes Long.valueOf throw, which is caught with the rest, so a missing
		// setting also returns null.
		try{
		retobj=Long.valueOf(tmpstr);
		}
		catch(Exception e){
			retobj=null;
		}
		
		return retobj;
	}
	
	/**
	 * Getting a value from settings table.
	 * Removes surrounding spaces from pName before querying datatable.
	 * 
	 * @param pName
	 *            String
	 * @return value or null if not found
	 */
	public String getSettingString(String pName) {
		// The name is trimmed before the lookup; a missing name gives null.
		Cursor c = mDb.query(true, DB_TABLE_NAME_SETTINGS, new String[] { SQL_COLUMN_SETTING_VALUE }, SQL_COLUMN_SETTING_NAME + " = ?", new String[] { pName.trim() }, null, null, null, null);
		if (c == null) {
			return null;
		}
		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return null;
		}
		
		String value = c.getString(c.getColumnIndex(SQL_COLUMN_SETTING_VALUE));
		c.close();
		return value;
	}

	/**
	 * Inserts a new setting entry with this name, value and the value's type.
	 * 
	 * @param pName
	 * @param pValue
	 * @throws SQLException if the entry cannot be inserted
	 */
	public void setSetting(String pName, Object pValue) throws SQLException {
		// Only adds settings: name is the primary key, so storing a name that already exists makes
		// insert return -1 and this throws.
		ContentValues sCV = new ContentValues();
		sCV.put(SQL_COLUMN_SETTING_CHANGED, System.currentTimeMillis());
		sCV.put(SQL_COLUMN_SETTING_NAME, pName);
		// The value's class name is kept as type and its toString as value, so a Long stores its
		// digits and getSettingLong can parse them back.
		sCV.put(SQL_COLUMN_SETTING_TYPE, pValue.getClass().getName());
		sCV.put(SQL_COLUMN_SETTING_VALUE, pValue.toString());

		// insert returns -1 on any failure, including a duplicate name.
		long insertedId = mDb.insert(DB_TABLE_NAME_SETTINGS, null, sCV);
		if (insertedId == -1) {
			// Unexpected error
			throw new SQLException("Failed to insert new row into "	+ DB_NAME + " " + DB_TABLE_NAME_SETTINGS);
		}
	}
	
	// ====================================================================================
	// Amazon related
	
	public synchronized int AMZNrevoke(String amznUser, String amznSKU) {
		// Deletes every purchase row for this user and SKU and returns how many were removed; 0
		// when there were none.
		return mDb.delete (
			DB_TABLE_NAME_AMZN_PURCHASES, 
			SQL_COLUMN_AMZN_USER + "=? AND " + 
			SQL_COLUMN_AMZN_SKU + "=?", 
			new String[] {amznUser, amznSKU}
		);
	}

	public synchronized void AMZNupdateItem(String amznUser, String amznSKU, String amznToken, String amznType, Date startDate, Date endDate) {

		//verify new or replace
		Cursor cAmzn = mDb.query(true, DB_TABLE_NAME_AMZN_PURCHASES, new String[]{"_id"}, 
				SQL_COLUMN_AMZN_USER + "=? AND "+SQL_COLUMN_AMZN_SKU+"=?", 
				new String[] {amznUser,amznSKU}, null, null, null, null);
		// The row count decides between insert and update; with several matching rows only the
		// first one is updated.
		boolean newEntry = true;
		long entryID = -1;
		if(cAmzn.getCount() == 0) {
			newEntry = true;
		} else {
			newEntry = false;
			cAmzn.moveToFirst();
			entryID = cAmzn.getLong(cAmzn.getColumnIndexOrThrow("_id"));
		}
		cAmzn.close();
		
		// Every column is written on both paths, so a value passed as null overwrites what was
		// stored.
		ContentValues cv = new ContentValues();
		cv.put(SQL_COLUMN_AMZN_USER, amznUser);
		cv.put(SQL_COLUMN_AMZN_SKU, amznSKU);
		cv.put(SQL_COLUMN_AMZN_PURCHASETOKEN, amznToken);
		cv.put(SQL_COLUMN_AMZN_ITEMTYPE, amznType);
		
		// Dates are stored as epoch milliseconds; a null date is stored as NULL.
		if(startDate != null) {
			cv.put(SQL_COLUMN_AMZN_STARTDATE, startDate.getTime());
		} else {
			cv.put(SQL_COLUMN_AMZN_STARTDATE, (String)null);
		}
		if(endDate != null) {
			cv.put(SQL_COLUMN_AMZN_ENDDATE, endDate.getTime());
		} else {
			cv.put(SQL_COLUMN_AMZN_ENDDATE, (String)null);
		}
		
		// A new user and SKU pair is inserted, an existing one is replaced in place; either
		// failure throws.
		if (newEntry) {
			long insertedId = mDb.insert(DB_TABLE_NAME_AMZN_PURCHASES, null, cv);
			if (insertedId <= 0) {
				throw new SQLException("Failed to insert new row into " + DB_TABLE_NAME_AMZN_PURCHASES);
			}
		} else {// replace
			long updated = mDb.update(DB_TABLE_NAME_AMZN_PURCHASES, cv, 
				"_id =?", new String[]{""+entryID});
			if (updated <= 0) {
				throw new SQLException("Failed to replace row in "+DB_TABLE_NAME_AMZN_PURCHASES);
			}
		}
	}
	
	public synchronized void AMZNupdateItem(String amznUser, String amznSKU, String amznToken, String amznType) {
		
		// Passes null dates, so updating token and type this way clears any stored start and end
		// dates.
		AMZNupdateItem(amznUser, amznSKU, amznToken, amznType, null, null);
	}

	public synchronized void AMZNupdateItem(String amznUser, String amznSKU, Date startDate, Date endDate) {
		
		// Passes null token and type, so updating dates this way clears any stored token and item
		// type.
		AMZNupdateItem(amznUser, amznSKU, null, null, startDate, endDate);
	}

	
	// ====================================================================================
	// Google Play IAB Purchase History table

	public synchronized Cursor fetchIABPurchaseHistoryGoogle() {
		// Every row of the purchase history table, unordered.
		return mDb.query(DB_TABLE_NAME_IAB_PURCHASE_HISTORY, SQL_COLUMNS_HISTORY,
				null, null, null, null, null, null);
	}
	
	/**
	 * Adds the given order to the history table, replacing an existing entry with the same order id.
	 */
	private void IABinsertOrder(String orderId, String productId, IABConsts.PurchaseState purchaseState, 
			long purchaseTime, String developerPayload) {
		if (Config.TESTMODE) {
			Log.e("GalmeVel", "IABinsertOrder() "+orderId+" "+productId+" "+purchaseState+" "+new Date(purchaseTime).toGMTString());
		}
        // Writes one order row; replace deletes any row with the same order id first, so the
        // latest state of an order overwrites the earlier one.
        ContentValues values = new ContentValues();

        values.put(SQL_COLUMN_HISTORY_ORDER_ID, orderId);
        values.put(SQL_COLUMN_HISTORY_PRODUCT_ID, productId);
        // The state is stored as the enum's ordinal and read back through PurchaseState.valueOf,
        // so reordering the enum's constants changes the meaning of rows already stored.
        values.put(SQL_COLUMN_HISTORY_STATE, purchaseState.ordinal());
        values.put(SQL_COLUMN_HISTORY_PURCHASE_TIME, purchaseTime);
        // A missing developer payload is stored as an empty string, not NULL.
        if (developerPayload == null) {
            values.put(SQL_COLUMN_HISTORY_DEVELOPER_PAYLOAD, "");
        } else {
            values.put(SQL_COLUMN_HISTORY_DEVELOPER_PAYLOAD, developerPayload);
        }
        // replace needs the _id primary key to find the row to overwrite.
        mDb.replace(DB_TABLE_NAME_IAB_PURCHASE_HISTORY, null /* nullColumnHack */, values);
    }
	
	private void IABupdatePurchasedItem(String productId, int quantity) {
		if (Config.TESTMODE) {
			Log.e("GalmeVel", "IABupdatePurchasedItem() "+productId+" "+quantity);
		}
		
        // Quantity 0 removes the product's row, so IABhasPurchased then finds nothing and reports
        // false.
        if (quantity == 0) {
            mDb.delete(DB_TABLE_NAME_IAB_PURCHASED_ITEMS, SQL_COLUMN_PURCHASED_PRODUCT_ID + "=?", new String[] { productId });
        } else {
	        ContentValues values = new ContentValues();
	        values.put(SQL_COLUMN_PURCHASED_PRODUCT_ID, productId);
	        values.put(SQL_COLUMN_PURCHASED_QUANTITY, quantity);
	        // Any other quantity is written through replace, keyed on the product id.
	        mDb.replace(DB_TABLE_NAME_IAB_PURCHASED_ITEMS, null /* nullColumnHack */, values);
        }
        
    }
	
	public synchronized int IABupdatePurchase(String purchaseId, String productId, IABConsts.PurchaseState purchaseState, 
			long postTimestamp, String developerPayload, String signedData) {
		
		if (Config.TESTMODE) {
			Log.e("GalmeVel", "IABupdatePurchase() "+purchaseId+" "+productId+" "+purchaseState.toString()+" "+new Date(postTimestamp).toGMTString());
		}
		
		// The order is recorded first so that the count below already includes its new state.
		IABinsertOrder(purchaseId, productId, purchaseState, postTimestamp, developerPayload);
		
		//counts the purchased history entries of this product and stores that count as quantity in the purchased items table
		Cursor c = mDb.query(DB_TABLE_NAME_IAB_PURCHASE_HISTORY, SQL_COLUMNS_HISTORY, 
				SQL_COLUMN_HISTORY_PRODUCT_ID+"=?", new String[]{productId}, null, null, null, null);
        // With no cursor the quantity table is left unchanged and 0 is returned.
        if (c == null) {
        	return 0;
        }
        int qty = 0;
        try {
            // A fresh cursor sits before the first row, so moveToNext visits every history row of
            // the product.
            while (c.moveToNext()) {
                // Index 2 is the state column in SQL_COLUMNS_HISTORY.
                int state = c.getInt(2);
                IABConsts.PurchaseState historyState = IABConsts.PurchaseState.valueOf(state);
                // Only purchased rows count; canceled, refunded and expired ones own nothing.
                if (historyState == IABConsts.PurchaseState.PURCHASED) qty++;
                if (historyState != IABConsts.PurchaseState.PURCHASED 
                		&& historyState != IABConsts.PurchaseState.CANCELED
                		&& historyState != IABConsts.PurchaseState.REFUNDED
                		&& historyState != IABConsts.PurchaseState.SUBSCRIPTION_EXPIRED) {
                    // We should never see any other state in the history table.
                    Log.e("GalmeVel", "unknown purchase state " + historyState);
                }
            }
            // The quantity stored is the number of PURCHASED orders, so one purchased and one
            // refunded order give 1.
            IABupdatePurchasedItem(productId, qty);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Returns the same count that was stored.
        return qty;
	}

	/**
	 * Return all of the known purchases from the purchased items table.
	 */
	public Cursor IABqueryAllPurchasedItems() {
        // Every product with a stored quantity; rows with quantity 0 were deleted, so all rows
        // here are owned products.
        return mDb.query(DB_TABLE_NAME_IAB_PURCHASED_ITEMS, SQL_COLUMNS_PURCHASED,
                null, null, null, null, null);
    }
	
	/**
     * Return all of the known purchases from the history table.
     */
    public Cursor IABqueryAllPurchaseHistory() {
        // Every history row; getInfoList prints these.
        return mDb.query(DB_TABLE_NAME_IAB_PURCHASE_HISTORY, SQL_COLUMNS_HISTORY,
                null, null, null, null, null);
    }
    
    public boolean IABhasPurchased(String pProductID) {
    	// The product id is trimmed before the lookup.
    	Cursor c = mDb.query(DB_TABLE_NAME_IAB_PURCHASED_ITEMS,
    			new String[] { SQL_COLUMN_PURCHASED_QUANTITY },
				SQL_COLUMN_PURCHASED_PRODUCT_ID + " = ?",
				new String[] { pProductID.trim() },
				null, null, null);

		c.moveToFirst();
		int qty = 0;
		if (!c.isAfterLast()) {
			qty = c.getInt(c.getColumnIndex(SQL_COLUMN_PURCHASED_QUANTITY));
		}
		c.close();
		if(Config.TESTMODE) {
			Log.d("GalmeVel", "IABhasPurchased() "+pProductID+" qty="+qty);
		}
		// A missing row or quantity 0 means not purchased.
		return qty > 0;
    }
    
    
    //---opens the database---
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	/**
    	 * Kept for the callbacks, which need a Context for Tracker, the purchase restore and
    	 * shared preferences.
    	 */
    	Context mContext;
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		/**
		 * A new file runs every schema step from V1 to V16 in the same order as upgrades, so new
		 * and upgraded installs end with the same tables. Tracker reporting and the purchase
		 * restore follow, and their failures are only logged so creation itself completes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// copyRemindersV11 is not called here, because a fresh database has no legacy
			// reminders to move.
			createTablesV1(db);
			createTablesV2(db);
			createTablesV3(db);
			createTablesV4(db);
			createTablesV5(db);
			createTablesV6(db);
			createTablesV7(db);
			createTablesV8(db);
			createTablesV9(db);
			createTablesV10(db);
			createTablesV11(db);
			createTablesV12(db);
			createTablesV13(db);
			createTablesV14(db);
			createTablesV15(db);
			createTablesV16(db);
			
			// try to recover potential purchase entitlements
			try{
				// Tracker is initialised before the lifecycle event is recorded and submitted.
				Tracker.initialize(mContext);
				Tracker.trackLifeCycle("Install");
				Tracker.submit();
				
				// Purchases are restored right after the empty purchase tables exist, so a
				// reinstall can regain what was bought.
				IABTools.restoreDbGooglePlayOrAmazonPurchases(mContext);
				
			} catch (Throwable t) {
				Log.e("GalmeVel", "onCreate() "+t.toString());
			}
		}
		
		/**
		 * Each step runs once when the stored version is below it, and in rising order because
		 * later steps alter tables created by earlier ones. Example: from version 9, V10 through
		 * V16 run, V11 also copies legacy reminders, and the preference step runs because 9 < 19.
		 * A new version needs its step added here and in onCreate, plus a higher DB_VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("GalmeVel", "Upgrading database from version " + oldVersion + " to " + newVersion);

			// Sequentially update through all versions
			// Create new tables and columns leaving old ones
			
			if (oldVersion < 2) createTablesV2(db);
			// A version-1 file already has the V1 tables, so the chain starts at V2.
			if (oldVersion < 3) createTablesV3(db);
			if (oldVersion < 4) createTablesV4(db);
			if (oldVersion < 5) createTablesV5(db);
			if (oldVersion < 6) createTablesV6(db);
			if (oldVersion < 7) createTablesV7(db);
			if (oldVersion < 8) createTablesV8(db);
			if (oldVersion < 9) createTablesV9(db);
			if (oldVersion < 10) createTablesV10(db);
			// The new reminder column must exist before copyRemindersV11 writes to it.
			if (oldVersion < 11) {
				createTablesV11(db);
				copyRemindersV11(db);
			}
			if (oldVersion < 12) createTablesV12(db);
			if (oldVersion < 13) createTablesV13(db);
			if (oldVersion < 14) createTablesV14(db);
			if (oldVersion < 15) createTablesV15(db);
			if (oldVersion < 16) createTablesV16(db);
			
			// Convert or create old values in new form
			if(oldVersion < 19) {
				// Any upgrade from below 19 sets the preference please_login_again to true; a
				// failure is only logged.
				try {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("please_login_again", true);
					spe.commit();
					
				} catch (Throwable t) {
					Log.e("GalmeVel", "onUpgrade() "+t.toString());
				}
			}
			
			// Tracker runs after the schema work, and its failures cannot abort the upgrade.
			try{
				Tracker.initialize(mContext);
				Tracker.trackLifeCycle("Update");
				Tracker.submit();
			} catch (Throwable t) {
				Log.e("GalmeVel", "onUpgrade() "+t.toString());
			}
		}
		
		/**
		 * Base tables; title and description are NOT NULL, which is why createNote substitutes
		 * defaults for null values.
		 */
		private void createTablesV1(SQLiteDatabase db) {
			// TABLE NOTES
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_NOTES+" ("
					+ SQL_COLUMN_NOTE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SQL_COLUMN_NOTE_TITLE+" TEXT NOT NULL,"
					+ SQL_COLUMN_NOTE_TEXT+" TEXT NOT NULL,"
					+ SQL_COLUMN_NOTE_CREATED+" INTEGER,"
					+ SQL_COLUMN_NOTE_CHANGED+" INTEGER"
					+ ");");
			// TABLE PHOTO
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_PHOTOS+" ("+ SQL_COLUMN_PHOTO_ID
					+" INTEGER PRIMARY KEY AUTOINCREMENT,"+ SQL_COLUMN_PHOTO_NOTE_ID
					+" INTEGER NOT NULL,"+ SQL_COLUMN_PHOTO_CHANGED+" INTEGER"
					+ ");");
			// TABLE REMINDER
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_REMINDER+" ("
					+ SQL_COLUMN_REMIND_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SQL_COLUMN_REMIND_NOTE_ID+" INTEGER NOT NULL,"
					+ SQL_COLUMN_REMIND_TIMESTAMP_LCL+" TEXT NOT NULL,"
					+ SQL_COLUMN_REMIND_CHANGED+" INTEGER"
					+ ");");
		}
		
		/**
		 * Settings keyed by name, so setSetting cannot add a name twice.
		 */
		private void createTablesV2(SQLiteDatabase db) {
			// TABLE SETTINGS
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_SETTINGS+" ("
					+ SQL_COLUMN_SETTING_NAME +" TEXT PRIMARY KEY NOT NULL,"
					+ SQL_COLUMN_SETTING_TYPE + " TEXT NOT NULL,"
					+ SQL_COLUMN_SETTING_VALUE + " TEXT NOT NULL,"
					+ SQL_COLUMN_SETTING_CHANGED + " INTEGER"
					+ ");");
		}
		
		/**
		 * Adds indexes for photo and reminder lookups, the tags table, the note-tag relation table
		 * and its indexes.
		 */
		private void createTablesV3(SQLiteDatabase db) {
			// INDICES
			db.execSQL("CREATE INDEX "+DB_INDEX_PHOTOS_NOTEID+" on "+DB_TABLE_NAME_PHOTOS+"("+SQL_COLUMN_PHOTO_NOTE_ID+");");
			db.execSQL("CREATE INDEX "+DB_INDEX_REMINDERS_NOTEID+" on "+DB_TABLE_NAME_REMINDER+"("+SQL_COLUMN_REMIND_NOTE_ID+");");
			db.execSQL("CREATE INDEX "+DB_INDEX_REMINDERS_TST+" on "+DB_TABLE_NAME_REMINDER+"("+SQL_COLUMN_REMIND_TIMESTAMP_LCL+");");

			// TABLE TAGS
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_TAGS+" ("+ SQL_COLUMN_TAG_ID
					+" INTEGER PRIMARY KEY AUTOINCREMENT,"+ SQL_COLUMN_TAG_NAME+" TEXT NOT NULL"
					+ ");");
			// The unique index is what makes createTag fail on a duplicate name.
			db.execSQL("CREATE UNIQUE INDEX "+DB_INDEX_TAGS_NAME+" on "+DB_TABLE_NAME_TAGS+"("+SQL_COLUMN_TAG_NAME+");");
			
			// TABLE REL_XREF_TAGS2NOTES
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_NOTES_TAGS+" ("+ SQL_COLUMN_NOTESTAGS_NOTE_ID+" INTEGER NOT NULL,"
					+ SQL_COLUMN_NOTESTAGS_TAG_ID+" INTEGER NOT NULL,"
					+"FOREIGN KEY("+SQL_COLUMN_NOTESTAGS_NOTE_ID+") REFERENCES "+DB_TABLE_NAME_NOTES+"("+SQL_COLUMN_NOTE_ID+"),"
					+"FOREIGN KEY("+SQL_COLUMN_NOTESTAGS_TAG_ID+") REFERENCES "+DB_TABLE_NAME_TAGS+"("+SQL_COLUMN_TAG_ID+")"
					+ ");");
			// INDICES
			db.execSQL("CREATE INDEX "+DB_INDEX_NOTESTAGS_NOTEID+" on "+DB_TABLE_NAME_NOTES_TAGS+"("+SQL_COLUMN_NOTESTAGS_NOTE_ID+");");
			// Both sides of the relation are indexed, serving fetchNotesByTagId as well as
			// fetchTagsByNoteId.
			db.execSQL("CREATE INDEX "+DB_INDEX_NOTESTAGS_TAGID+" on "+DB_TABLE_NAME_NOTES_TAGS+"("+SQL_COLUMN_NOTESTAGS_TAG_ID+");");
		}
		
		/**
		 * Adds changed and synced bookkeeping columns; rows that existed before get NULL, so they
		 * count as never synced.
		 */
		private void createTablesV4(SQLiteDatabase db) {
			// SYNCED coloumns
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_SYNCED+" INTEGER;");
			// Photos, reminders and settings get only a synced column here, because they already
			// had changed.
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_PHOTOS+" ADD "+SQL_COLUMN_PHOTO_SYNCED+" INTEGER;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_REMINDER+" ADD "+SQL_COLUMN_REMIND_SYNCED+" INTEGER;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_SETTINGS+" ADD "+SQL_COLUMN_SETTING_SYNCED+" INTEGER;");
			
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_TAGS+" ADD "+SQL_COLUMN_TAG_CHANGED+" INTEGER;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_TAGS+" ADD "+SQL_COLUMN_TAG_SYNCED+" INTEGER;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES_TAGS+" ADD "+SQL_COLUMN_NOTESTAGS_CHANGED+" INTEGER;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES_TAGS+" ADD "+SQL_COLUMN_NOTESTAGS_SYNCED+" INTEGER;");
		}
		
		private void createTablesV5(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_PHOTOS+" ADD "+SQL_COLUMN_PHOTO_ROTATE+" INTEGER;");
		}
		
		/**
		 * Purchase tables with literal names equal to DB_TABLE_NAME_IAB_PURCHASE_HISTORY and
		 * DB_TABLE_NAME_IAB_PURCHASED_ITEMS; both use text _id primary keys so replace can
		 * overwrite by id.
		 */
		private void createTablesV6(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE iab_history("
					+"_id TEXT PRIMARY KEY, "
					+ "state INTEGER, "
					+ "product_id TEXT, "
					+ "developer_payload TEXT, "
					+ "purchase_time INTEGER"
					+ ")");
			db.execSQL("CREATE TABLE iab_purchased("
					+"_id TEXT PRIMARY KEY, "
					+ "quantity INTEGER"
					+ ")");
		}
		
		private void createTablesV7(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_ENCRYPTED+" INTEGER;");
		}
		
		private void createTablesV8(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_RATING+" INTEGER;");
		}
		
		/**
		 * Adds cloud id, sender and deleted columns to notes, then the cloud user and sharing
		 * tables.
		 */
		private void createTablesV9(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_CLOUDID+" TEXT;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_CLOUDFROMUSER+" TEXT;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_DELETED+" INT;");

			// user is a text primary key, so cloud user ids are unique.
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_CLOUD_USER
					+ " ("
					+ SQL_COLUMN_USER_USERID + " TEXT NOT NULL PRIMARY KEY ,"
					+ SQL_COLUMN_USER_NAME + " TEXT NOT NULL , "
					+ SQL_COLUMN_USER_BLOCKED + " INTEGER , "
					+ SQL_COLUMN_USER_CHANGED + " INTEGER , "
					+ SQL_COLUMN_USER_SYNCED + " INTEGER "
					+ ");"
			);
			db.execSQL("CREATE INDEX "+DB_INDEX_CLOUDUSER_NAME + " on "+DB_TABLE_NAME_CLOUD_USER + "("+SQL_COLUMN_USER_NAME+");");
			
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_NOTE_SHARED_WITH
					+ " ("
					+ SQL_COLUMN_SHAREDWITH_NOTE_ID + " INTEGER NOT NULL,"
					+ SQL_COLUMN_SHAREDWITH_USER_ID  +" TEXT NOT NULL,"
					+ SQL_COLUMN_SHAREDWITH_CHANGED +" INTEGER , "
					+ SQL_COLUMN_SHAREDWITH_SYNCED + " INTEGER , "
					
					+"FOREIGN KEY("+SQL_COLUMN_SHAREDWITH_NOTE_ID+") REFERENCES "+DB_TABLE_NAME_NOTES+"("+SQL_COLUMN_NOTE_ID+"),"
					+"FOREIGN KEY("+SQL_COLUMN_SHAREDWITH_USER_ID+") REFERENCES "+DB_TABLE_NAME_CLOUD_USER+"("+SQL_COLUMN_USER_USERID+")"
					+ ");");
			// INDICES
			db.execSQL("CREATE INDEX "+DB_INDEX_NOTESHAREDWITH_NOTEID+" on "+DB_TABLE_NAME_NOTE_SHARED_WITH+"("+SQL_COLUMN_SHAREDWITH_NOTE_ID+");");
			db.execSQL("CREATE INDEX "+DB_INDEX_NOTESHAREDWITH_USER+" on "+DB_TABLE_NAME_NOTE_SHARED_WITH+"("+SQL_COLUMN_SHAREDWITH_USER_ID+");");
		}
		
		/**
		 * Location columns are REAL and stay NULL for notes created without a location.
		 */
		private void createTablesV10(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_LOC_LAT+" REAL;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_LOC_LONG+" REAL;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_LOC_ACC+" REAL;");
		}
		
		/**
		 * The display name column added here is NULL for existing users; the reminder column
		 * becomes the note's reminder store.
		 */
		private void createTablesV11(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_CLOUD_USER+" ADD "+SQL_COLUMN_USER_DISPLAY_NAME+" TEXT;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_REMINDER_LCL+" TEXT;");
		}
		
		/**
		 * Copies each legacy reminder's timestamp onto its note row. When a note has several
		 * reminders, the last one visited wins; any error is logged so the upgrade still
		 * continues, and the legacy table is left in place.
		 */
		private void copyRemindersV11(SQLiteDatabase db) {
			Cursor c = db.query(true, DB_TABLE_NAME_REMINDER, new String[] { SQL_COLUMN_REMIND_ID, SQL_COLUMN_REMIND_NOTE_ID, SQL_COLUMN_REMIND_TIMESTAMP_LCL }, null, null, null, null, null, null);
			try {
				// The cursor is walked with moveToFirst and moveToNext so an empty reminder table
				// skips the loop.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ContentValues val = new ContentValues();
					val.put(SQL_COLUMN_NOTE_REMINDER_LCL, c.getString(c.getColumnIndex(SQL_COLUMN_REMIND_TIMESTAMP_LCL)));
					// Reminders whose note no longer exists update no row and are only logged.
					int count = db.update(DB_TABLE_NAME_NOTES, val, SQL_COLUMN_NOTE_ID+"=?", new String[]{""+c.getLong(c.getColumnIndex(SQL_COLUMN_REMIND_NOTE_ID ))});
					if(count != 1) {
						Log.e("GalmeVel", "Reminder not converted "+c.getString(c.getColumnIndex(SQL_COLUMN_REMIND_TIMESTAMP_LCL)));
					}
				}
			}catch (Throwable t) {
				Log.e("GalmeVel",t.toString());
			} finally {
				c.close();
			}
		}
		
		/**
		 * Photo cloud id, NULL for photos that exist before this step.
		 */
		private void createTablesV12(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_PHOTOS+" ADD "+SQL_COLUMN_PHOTO_CLOUDID+" TEXT;");
		}
		
		/**
		 * Comments are stored as one JSON text per note.
		 */
		private void createTablesV13(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_COMMENTS+" TEXT;");
		}
		
		/**
		 * The purchases table has no primary key; AMZNupdateItem identifies rows by user and SKU.
		 */
		private void createTablesV14(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME_AMZN_PURCHASES
					+ "("
					+SQL_COLUMN_AMZN_USER+" TEXT, "
					+SQL_COLUMN_AMZN_SKU+" TEXT, "
					+SQL_COLUMN_AMZN_PURCHASETOKEN+" TEXT, "
					+SQL_COLUMN_AMZN_ITEMTYPE+" TEXT, "
					+SQL_COLUMN_AMZN_STARTDATE+" INTEGER, "
					+SQL_COLUMN_AMZN_ENDDATE+" INTEGER"
					+ ")");
		}
		
		/**
		 * The public id defaults to NULL, meaning not public.
		 */
		private void createTablesV15(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_PUBLIC+" TEXT DEFAULT NULL;");
		}
		
		/**
		 * Both checklist columns default to NULL, meaning no checklist.
		 */
		private void createTablesV16(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_CHECKLIST_ITEMS+" TEXT DEFAULT NULL;");
			db.execSQL("ALTER TABLE "+DB_TABLE_NAME_NOTES+" ADD "+SQL_COLUMN_NOTE_CHECKLIST_ACTIONS+" TEXT DEFAULT NULL;");
		}
	}
	
	/**
	 * Turns a SORT_BY_ code into an ORDER BY clause; unknown codes give the priority-then-date
	 * order, the same as SORT_BY_PRIO_DATE.
	 */
	static String getSortSQL(int sortBy) {
		switch(sortBy) {
		case SORT_BY_PRIO_DATE:
			return SQL_SORT_NOTES_BY_PRIO_DATE;
		case SORT_BY_DATE:
			return SQL_SORT_NOTES_BY_DATE;
		case SORT_BY_TITLE:
			return SQL_SORT_NOTES_BY_TITLE;
		default:
			return SQL_SORT_NOTES_BY_PRIO_DATE;
		}		
	}
}
