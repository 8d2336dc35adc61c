/*
 * Lists tags from the note database and lets the user create, edit or delete them. fillTagList
 * loads all tags into mCursorTags and binds them through TagListCursorAdapter, whose getView adds
 * a note count to each row by querying the database with that row's id. Create and edit both start
 * TagEditActivity for a result, and onActivityResult reloads the list. Deletion takes two steps:
 * the context menu stores the chosen id in mDialogParam_TagIdToDelete, then the managed dialog
 * reads it in onPrepareDialog, and its yes button deletes the tag and reloads. mDBANote and
 * mCursorTags are released in onDestroy.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tools;

public class TagListActivity extends ListActivity {

	//Activities
	private static final int ACTIVITY_TAG_CREATE = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult treats both the same way and
	 * refreshes the list.
	 */
	private static final int ACTIVITY_TAG_EDIT = 2;
	
	// Database
	private DBA mDBANote;
	private Cursor mCursorTags;

	//Dialog
	private static final int DIALOG_DELETE_TAG = 1;
	/**
	 * Row id of the tag chosen for deletion, set in onContextItemSelected before showDialog so
	 * that onPrepareDialog and the delete listener act on that tag.
	 */
	private long mDialogParam_TagIdToDelete;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Tools.enableSplitActionBar(this);
		super.onCreate(savedInstanceState);
		
		Tools.adjustLayout(this, R.layout.tag_list);
		
		if (mDBANote != null) 
		{
			if (!mCursorTags.isClosed()) mCursorTags.close();
			mDBANote.close();
		}
		
		// The note database
		mDBANote = new DBA(this);
		mDBANote.openReadOnly();
        
		registerForContextMenu(getListView());
		final Button btnCreate = (Button) findViewById(R.id.button_tag_new);
		btnCreate.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View view) 
			{
				createTag();
			}
		});

		if (btnCreate != null) 
		{
			// Posting defers fillTagList until the UI thread handles the message, which happens
			// after onCreate has returned.
			btnCreate.post(new Runnable()
			{
				// fill the list later, on the UI thread
				@Override public void run() 
				{
					fillTagList();
				}
			});
		}
	
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		if (mDBANote != null) mDBANote.close();
		if (mCursorTags != null) mCursorTags.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_activity_tag_list, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The action bar's home button simply closes this screen.
			case android.R.id.home: 
			{
				finish();
				return true;
			}
			case R.id.menu_tag_create: 
			{
				createTag();
				return true;
			}
		}
		
		return super.onMenuItemSelected(featureId, item);
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_tag_context, menu);
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		AlertDialog dlg = null;
			
		if (id == TagListActivity.DIALOG_DELETE_TAG)
		{
			//Note: the title, message and positive button are set later, in onPrepareDialog()
			String okButtonTitle = getResources().getString(android.R.string.yes);
			String cancelButtonTitle = getResources().getString(android.R.string.no);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
           	builder.setTitle(getResources().getString(R.string.dialog_tag_delete)).
			setMessage(getResources().getString(R.string.dialog_tag_delete)).
			setCancelable(false).
			setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() 
			{
				@Override public void onClick(DialogInterface dialog, int id) 
				{
					//nothing
				}
			}).
			setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() 
			{
				@Override public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
           
           	dlg = builder.create();

       	}
    	
	
		return dlg;
	}

	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Runs before every showing of the reused dialog, so the title, note count and delete
		// target always follow the current mDialogParam_TagIdToDelete.
		if (id == TagListActivity.DIALOG_DELETE_TAG)
		{
			DialogInterface.OnClickListener clickDelete = new DialogInterface.OnClickListener() 
			{
				@Override public void onClick(DialogInterface dialog, int id) 
				{
					//delete tag and close the dialog
					mDBANote.deleteTag(mDialogParam_TagIdToDelete);
					// Reloading builds a fresh cursor and adapter so the deleted row disappears.
					fillTagList();  //refresh tag list
				}
			};

			AlertDialog ald = (AlertDialog) dialog;

			//title
			Cursor cursorTag = mDBANote.fetchTag(mDialogParam_TagIdToDelete);
			ald.setTitle( cursorTag.getString(cursorTag.getColumnIndex("tag")) );
			cursorTag.close();

			//description
			Cursor cursorNotes = mDBANote.fetchNotesByTagId(mDialogParam_TagIdToDelete, 0);
			// Same query as in getView, so the dialog and the list row report the same count.
			int noteCount = cursorNotes.getCount();
			cursorNotes.close();

			if (noteCount == 0)
			{
				//unexpected: the tag is not used by any note
				ald.setMessage( getResources().getString(R.string.dialog_tag_delete_zero_bug) );
			}
			else
			{
				 // The count serves both as the plural selector and as the format argument, e.g.
				 // with 1 note the English "one" form is picked and 1 fills its placeholder.
				 String dialogText = getResources().getQuantityString(R.plurals.dialog_tag_delete, noteCount, noteCount);
				 ald.setMessage( dialogText );
			}
			
			//PositiveButton
			ald.setButton(getResources().getString(android.R.string.yes), clickDelete);
		}
	}

	

	@Override
	public boolean onContextItemSelected(MenuItem aItem) 
	{
		switch (aItem.getItemId()) {
		case R.id.menu_tag_edit: 
		{
			// info.id is the adapter's row id, which for a cursor adapter is the row's _id column.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			startActivityEditTag(info.id);
			return true;
		}
		case R.id.menu_tag_delete: 
		{
			//Save the selections here, before deleting the DB entry
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			// Kept in a field because showDialog takes only the dialog id and cannot carry the tag
			// id.
			mDialogParam_TagIdToDelete = info.id;
			
			//Dialog
			showDialog(TagListActivity.DIALOG_DELETE_TAG);
			return true;
		}

		default:
		{
			break;
		}
		}

		return super.onContextItemSelected(aItem);
	}

	private void createTag() 
	{
		Intent i = new Intent(this, TagEditActivity.class);

		Bundle bundle = new Bundle();
			// Only a default name is passed, with no "_id" extra, which sets this launch apart
			// from the two edit launches.
			bundle.putString("tag", getResources().getString(R.string.default_tag_name));
			i.putExtras(bundle);
			startActivityForResult(i, ACTIVITY_TAG_CREATE);	
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		mCursorTags.moveToPosition(position);
		Intent intent = new Intent(this, TagEditActivity.class);
		// The item id is the tag's _id, sent as a long extra under the same key that
		// startActivityEditTag uses.
		intent.putExtra("_id", id);
		startActivityForResult(intent, ACTIVITY_TAG_EDIT);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		boolean refresh = false;
		
		// The list refreshes when no result intent comes back, or when one comes back for a create
		// or edit request; a non-null intent with any other request code leaves the list
		// unchanged.
		if (intent != null)
		{
			switch (requestCode) 
			{
				case ACTIVITY_TAG_CREATE:
				case ACTIVITY_TAG_EDIT:
				{
					refresh = true;
					break;
				}
			}
		}	
		else refresh = true;

		if (refresh) fillTagList();
	}


	
	// UI-aware methods
	// ================
	
	private void fillTagList() 
	{
		//Check if previous cursor is to be closed
		if (mCursorTags != null && !mCursorTags.isClosed()) mCursorTags.close();

		// Get all of the rows from the database and create the item list
		mCursorTags = mDBANote.fetchAllTags();
		
		//Use helper class (if applicable)
		if (Build.VERSION.SDK_INT < 11) startManagingCursor(mCursorTags);

		// "_id" is bound as text into the tag_id view so that getView can read each row's id back
		// from it.
		String[] from = new String[] { "tag", "_id" };
		int[] to = new int[] { R.id.tag_name, R.id.tag_id };
		
		// Now create a cursor adapter and set it to display using our row
		SimpleCursorAdapter adapter = 
			new TagListCursorAdapter(this, R.layout.tag_row, mCursorTags, from, to);
			// Each call replaces the adapter with one over the newly loaded cursor; the previous
			// cursor was closed at the top of this method.
			setListAdapter(adapter);
	}
	
	/**
	 * Adds a note-count description in tag_description, a view outside the from/to mapping, on top
	 * of the standard column binding.
	 */
	public class TagListCursorAdapter extends SimpleCursorAdapter 
	{
		
		public TagListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
		{
			super (context, layout, c, from, to);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{		
			// super binds "tag" and "_id" first, so the tag_id text read below belongs to this
			// position.
			View view = super.getView(position, convertView, parent);
			
			View tagId = view.findViewById(R.id.tag_id);
			if (tagId != null) 
			{
				TextView tv = ((TextView) tagId);
				// Any failure, such as non-numeric id text or a missing description view, is
				// swallowed and the row keeps whatever description text its view already held.
				try 
				{
					// Example: tag_id text "12" parses to 12, the notes query for tag 12 returns 4
					// rows, and the row shows the tag_usage plural for 4.
					long lTagId = Long.parseLong(tv.getText().toString());
					String tagDescription;
					
					// Runs one query each time a row view is built, on the UI thread.
					Cursor cursorNotes = mDBANote.fetchNotesByTagId(lTagId, 0);
					int noteCount = cursorNotes.getCount();
					cursorNotes.close();
					
					TextView tvDescription = (TextView) view.findViewById(R.id.tag_description);						

					if (noteCount == 0)
					{
						//unexpected: the tag is not used by any note
						tagDescription = getResources().getString(R.string.tag_usage_zero_bug);
					}
					else
					{
						tagDescription = getResources().getQuantityString(R.plurals.tag_usage, noteCount, noteCount);
					}						

					tvDescription.setText(tagDescription);
				}
				catch (Exception e) 
				{
					// do nothing
				}
			}  //if (tagId != null) 

			return view;
		}
	}
	
	/**
	 * tagId carries the tag's "_id" from the context menu.
	 */
	private void startActivityEditTag(long tagId) {
		Intent intent = new Intent(this, TagEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("_id", tagId);
		intent.putExtras(bundle);
		// Shares ACTIVITY_TAG_EDIT with list-item clicks, so both edit paths refresh the list the
		// same way on return.
		startActivityForResult(intent, ACTIVITY_TAG_EDIT);
	}





}
