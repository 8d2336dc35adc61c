package net.galmevel;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Find notes by note text for search suggestions, search and gesture search.
 * 
 * This class is a wrapper/ shield between the DB and the client.
 * 
 * READ-ONLY !
 * 
 * manual test:
 * content://net.galmevel.note/search_suggest_query/galmevel
 * 
 */
public class NoteProvider extends ContentProvider {

	public static final String AUTHORITY = "net.galmevel.note";

	/**
	 * The content:// style URL for display a search result in the
	 * SearchWidgetProvider.
	 */
	public static final Uri URI_DISPLAY_NOTE = Uri.parse("content://"
			+ AUTHORITY );

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri URI_SEARCH_SUGGEST_NOTE = Uri.parse("content://"
			+ AUTHORITY + "/" + NoteProvider.SUGGESTION );

	// for search
	public static final Uri URI_SEARCH = Uri.parse("content://"
			+ AUTHORITY + "/" + NoteProvider.SEARCH );
	
	// for gesture based search
	public static final Uri URI_GESTURE_SEARCH = Uri.parse("content://"
			+ AUTHORITY + "/" + NoteProvider.GESTURE_SEARCH );
	
	/**
	 * The MIME type of {@link #URI_SEARCH_SUGGEST_NOTE} providing a directory
	 * of search suggestions.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.net.galmevel.note";

	/**
	 * The MIME type of {@link #URI_SEARCH_SUGGEST_NOTE} providing a single
	 * search suggestions.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.net.galmevel.note";

	private static final String SUGGESTION = "search_suggest_query";
	
	private static final String SEARCH = "search";
	
	private static final String GESTURE_SEARCH = "gesture_search";
	
	private static final int URI_MATCH_SEARCH_SUGGESTION = 0;
	private static final int URI_MATCH_SEARCH_SUGGESTION_ALL = 1;
	private static final int URI_MATCH_GESTURE_SEARCH = 2;
	private static final int URI_MATCH_SEARCH = 3;
	private static final int URI_MATCH_SUGGESTION_ID = 4;

	private DBA mDBANote;

	/** store a list of opened cursors, to close on exit */
	ArrayList<Cursor> mCursorsOpened;

	static final String TAG = "NoteProvider";
	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, GESTURE_SEARCH , URI_MATCH_GESTURE_SEARCH);
		sUriMatcher.addURI(AUTHORITY, SEARCH + "/*" , URI_MATCH_SEARCH);
		sUriMatcher.addURI(AUTHORITY, SUGGESTION , URI_MATCH_SEARCH_SUGGESTION_ALL);
		sUriMatcher.addURI(AUTHORITY, SUGGESTION + "/*", URI_MATCH_SEARCH_SUGGESTION);
        sUriMatcher.addURI(AUTHORITY, SUGGESTION + "/#", URI_MATCH_SUGGESTION_ID);
		sUriMatcher.addURI(AUTHORITY, "#", URI_MATCH_SUGGESTION_ID); // a note, URI_DISPLAY_NOTE/<id>
	}

	public NoteProvider() {
	}

	@Override
	public boolean onCreate() {
		mDBANote = new DBA(getContext());
		mDBANote.openReadOnly();
		mCursorsOpened = new ArrayList<Cursor>();
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			for( Cursor cursor : mCursorsOpened ){
				if( cursor != null && ! cursor.isClosed() ){
					cursor.close();
				}
			}
		} catch ( Throwable e ){
			Log.e(TAG, "cursor.close() " + e.toString());
		}
		
		if( mDBANote.isOpen() ){
			mDBANote.close();
		}
		
		super.finalize();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrderSuggestion ) {
		
		String sortOrder = sortOrderSuggestion;
		
		String query = "";
		int match = sUriMatcher.match( uri );
		if( match == UriMatcher.NO_MATCH ){
			throw new IllegalArgumentException("Unknown URI: " + uri );
		} else if ( match == URI_MATCH_SEARCH_SUGGESTION || match  == URI_MATCH_SEARCH_SUGGESTION_ALL || match  == URI_MATCH_SUGGESTION_ID ){
			sortOrder =  TextUtils.isEmpty(sortOrderSuggestion) ? "changed DESC" : sortOrderSuggestion;
			if( match == URI_MATCH_SEARCH_SUGGESTION_ALL ){
				query = "";
			} else {
				query = uri.getLastPathSegment();
			}
			
		} else if ( match == URI_MATCH_GESTURE_SEARCH || match == URI_MATCH_SEARCH ){
			sortOrder =  TextUtils.isEmpty(sortOrderSuggestion) ? "changed DESC" : sortOrderSuggestion;
			query = "";			
		}

		
		int limit;  
		try {
			limit = uri.getQueryParameter("limit") != null ? Integer
				.parseInt(uri.getQueryParameter("limit")) : 0;
		} catch (Throwable e) {
			Log.e("GalmeVel", "Not a number: " + uri.getQueryParameter("limit") );
			limit = 0;
		}

		if (query == null || query.trim().length() == 0) {
			// no Search Suggestion
			// return a matrix cursor
			
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
					SearchManager.SUGGEST_COLUMN_ICON_1,
					SearchManager.SUGGEST_COLUMN_TEXT_1, // main line in SearchDialog
					SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA });
			// add last notes to search
			
			// first entries come from history
			for( int i = 0 ; i < SearchHistory.MAX_HISTORY ; i++ ){
				Cursor notecursor = mDBANote.searchNotes( SearchHistory.get( getContext(), i ));
				// get the count for the note based on current selection
				int entrycount = notecursor.getCount();
				notecursor.close();
				
				if( SearchHistory.get( getContext(), i ) != null ){
					cursor.newRow()
						.add( Integer.valueOf( i ) )
						.add( Integer.valueOf( R.drawable.ic_menu_search ))
						.add( SearchHistory.get( getContext(), i ) )
						.add( getContext().getString(R.string.note_count, entrycount) )
						.add( Intent.ACTION_SEARCH )
						.add( URI_SEARCH + "/" + SearchHistory.get( getContext(), i ) )
						;
				}
			}

			
			// get last notes:
			Cursor notecursor = mDBANote.searchNotes( null );
			notecursor.moveToFirst();
			for( int i = 0 ; i < 5 ; i++ ){
				if( ! notecursor.isAfterLast() ){
				cursor.newRow()
					.add( Integer.valueOf( i+3 ) )
					.add( Integer.valueOf( R.drawable.galmevel_icon ))
					.add( notecursor.getString(notecursor
							.getColumnIndexOrThrow("title")) )
					.add( notecursor.getInt(notecursor
							.getColumnIndexOrThrow("encrypted")) == 0 ?  // do not show plain text for notes that should be encrypted without the user providing some password 
					notecursor.getString(notecursor
							.getColumnIndexOrThrow("description")) : "")
					.add( Intent.ACTION_VIEW )
					.add( URI_DISPLAY_NOTE +
							"/" + notecursor.getLong(notecursor
									.getColumnIndexOrThrow("_id")) );
				}
				notecursor.moveToNext();
			}
			notecursor.close();
			
			return cursor;
		} else {
			
			Cursor cursorQuery = mDBANote.searchNotes(DBA.sSearchSuggestionProjectionMap, projection, query,
					sortOrder, limit);
			// Tell the cursor what URI to watch, so it knows when its source data
			// changes
			cursorQuery.setNotificationUri(getContext().getContentResolver(), uri);
			// queries run on several binder threads; cursors their clients closed are dropped
			synchronized( mCursorsOpened ){
				for( Iterator<Cursor> it = mCursorsOpened.iterator(); it.hasNext(); ){
					if( it.next().isClosed() ) it.remove();
				}
				mCursorsOpened.add( cursorQuery );
			}
			return cursorQuery;
		}
	}

	@Override
	public String getType(Uri uri) {
		int match = sUriMatcher.match(uri);
		switch (match) {
		case URI_MATCH_SEARCH_SUGGESTION:
		case URI_MATCH_SEARCH_SUGGESTION_ALL:
		case URI_MATCH_GESTURE_SEARCH:
		case URI_MATCH_SEARCH:
			return CONTENT_TYPE;
		case URI_MATCH_SUGGESTION_ID:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}
	}

	// not supported - only read-only
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
