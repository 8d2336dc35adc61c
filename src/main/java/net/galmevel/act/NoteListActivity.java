/*
 * Shows a list of notes, either the results of a search query or a set chosen by a UI selection,
 * both passed in as intent extras. onCreate picks the title bar text, opens a read-only DBA and
 * calls fillNoteList, which swaps in a fresh cursor and rebuilds the NotesListCursorAdapter over
 * it. Tapping a row opens NoteDisplayActivity, and the context menu offers delete, edit and show.
 * Delete stores the note id in a field and then shows a dialog that reads it while being prepared.
 * Results from the edit and display activities reload the list.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.galmevel.BitmapManager;
import net.galmevel.DBA;
import net.galmevel.MainActivity;
import net.galmevel.NotesListCursorAdapter;
import net.galmevel.R;
import net.galmevel.Tools;

public class NoteListActivity extends ListActivity {
	/**
	 * Request codes that tell child activities apart in onActivityResult. Both codes currently
	 * lead to a list reload.
	 */
	private static final int ACTIVITY_NOTE_EDIT = 2;
	private static final int ACTIVITY_NOTE_DISPLAY = 3;
	private static final int DIALOG_DELETE_NOTE = 1;

	public static final String SEARCH = "SEARCH_QUERY";
	public static final String UI_SELECTION = "UI_SELECTION";

	/**
	 * Parallel to LIST_FIELDS_TO by index: column i fills view i, so "title" goes to
	 * R.id.note_title and "_id" to R.id.note_id.
	 */
	public static final String[] LIST_FIELDS_FROM = { "title",
			"description", "_id" };
	public static final int[] LIST_FIELDS_TO = { R.id.note_title,
			R.id.note_text, R.id.note_id };

	private DBA mDBANote;
	private Cursor mCursorNotes;
	private String mSearchQuery;

	/**
	 * Written by deleteNote just before showDialog, then read by onPrepareDialog and by the yes
	 * listeners, so the dialog always acts on the most recently requested id.
	 */
	private long mDialogParam_NoteIdToDelete;

	private String mUISelection;

	/**
	 * Shared with every list adapter that fillNoteList builds, and released in onDestroy.
	 */
	private BitmapManager mBmMgr = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.adjustLayout(this, R.layout.note_list);

		TextView tv_title_bar = (TextView) findViewById(R.id.title_bar_text);

		if (mBmMgr == null)
			mBmMgr = new BitmapManager();

		// The title bar follows an order of precedence: a search query beats a UI selection, which
		// beats the default "all" text.
		mSearchQuery = null;

		Bundle extras = getIntent().getExtras();
		if (tv_title_bar != null) {
			tv_title_bar.setText(getResources().getString(
					R.string.note_picker_all));
		}

		if (extras != null && extras.containsKey(SEARCH)) {
			mSearchQuery = extras.getString(SEARCH);

			if (tv_title_bar != null) {
				tv_title_bar.setText(getResources().getString(
						R.string.activity_note_search)
						+ " " + mSearchQuery);
			}
		}

		mUISelection = null;
		if (extras != null && extras.containsKey(UI_SELECTION)) {
			mUISelection = extras.getString(UI_SELECTION);
			if (mSearchQuery == null && tv_title_bar != null) {
				tv_title_bar.setText(mUISelection);
			}
		}

		if (mDBANote != null) {
			if (!mCursorNotes.isClosed())
				mCursorNotes.close();
			mDBANote.close();
		}

		// Stays open for the life of the activity, because fillNoteList and the delete dialog
		// query it repeatedly. It is closed in onDestroy.
		mDBANote = new DBA(this);
		mDBANote.openReadOnly();

		// onCreate runs on the UI thread, so runOnUiThread executes fillNoteList immediately
		// rather than queuing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillNoteList();
			}
		});

		// A long press on a row opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mDBANote != null)
			mDBANote.close();

		if (mCursorNotes != null)
			mCursorNotes.close();

		mBmMgr.freeAll();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_note_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete_note: {
			// The menu info id is the adapter's item id for the long-pressed row, which then
			// becomes the note id handed on.
			deleteNote(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
			return true;
		}
		case R.id.menu_edit_note:
			startActivityEditNote(((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).id);
			return true;
		case R.id.menu_show_note:
			startActivityDisplayNote(((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).id);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		// The activity creates this dialog once and reuses it. The empty positive listener here is
		// replaced in onPrepareDialog on every showing, so it never runs.
		case DIALOG_DELETE_NOTE:
			String str_caption = getResources().getString(
					R.string.dialog_note_delete);
			String str_ok = getResources().getString(android.R.string.yes);
			String str_back = getResources().getString(android.R.string.no);

			AlertDialog.Builder builder = null;

			builder = new AlertDialog.Builder(this);
			builder.setTitle(str_caption)
					.setMessage(str_caption)
					.setCancelable(false)
					.setPositiveButton(str_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setNegativeButton(str_back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		long[] photo_ids = null;

		switch (id) {
		case DIALOG_DELETE_NOTE:
			String str_title = "";

			DialogInterface.OnClickListener okDeleteClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDBANote.deleteNote(mDialogParam_NoteIdToDelete,
							getContentResolver());
					fillNoteList();
				}
			};

			DialogInterface.OnClickListener emptyDeleteClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDBANote.deleteNote(mDialogParam_NoteIdToDelete,
							getContentResolver());
					fillNoteList();
				}
			};

			// The photo count only picks the title text. For example, zero photos gives the plain
			// delete text, and one or more gives the photo-note delete text.
			photo_ids = mDBANote
					.getPhotoIDsByNote(mDialogParam_NoteIdToDelete);

			if (photo_ids.length == 0) {
				str_title = getResources().getString(
						R.string.dialog_note_delete);
			} else {
				str_title = getResources().getString(
						R.string.dialog_photo_note_delete);
			}

			AlertDialog alert = (AlertDialog) dialog;
			alert.setTitle(str_title);

			Cursor cur_note = mDBANote.fetchNote(mDialogParam_NoteIdToDelete);
			// When no note matches the id, the message is left empty, but "yes" still deletes by
			// that id and reloads.
			if (cur_note.getCount() < 1) {
				alert.setButton(getResources().getString(android.R.string.yes),
						emptyDeleteClickListener);
				alert.setMessage("");
			} else {
				alert.setButton(getResources().getString(android.R.string.yes),
						okDeleteClickListener);
				alert.setMessage(cur_note.getString(cur_note
						.getColumnIndex("title")));
			}
			// This cursor is read only for the title, so it is closed before the dialog is shown.
			cur_note.close();
			break;
		}
	}

	private void deleteNote(long rowId) {
		mDialogParam_NoteIdToDelete = rowId;
		showDialog(DIALOG_DELETE_NOTE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor c = mCursorNotes;

		// The list position matches the cursor row because the current adapter wraps mCursorNotes.
		// The cursor must be moved there before the title and description are read.
		c.moveToPosition(position);

		Intent i = new Intent(this, NoteDisplayActivity.class);
		i.putExtra("_id", id);
		i.putExtra("title", c.getString(c
				.getColumnIndexOrThrow("title")));
		i.putExtra("description",
				c.getString(c.getColumnIndexOrThrow("description")));
		startActivityForResult(i, ACTIVITY_NOTE_DISPLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A child activity that finishes without result data still causes a reload. Otherwise the
		// request code selects the branch, and an unknown code does nothing.
		if (intent == null) {
			fillNoteList();
		} else {
			switch (requestCode) {
			case ACTIVITY_NOTE_DISPLAY: {
				fillNoteList();
				break;
			}
			case ACTIVITY_NOTE_EDIT:
				fillNoteList();
				break;
			}
		}
	}

	private void fillNoteList() {
		// The old cursor is closed before it is replaced, since the new adapter is built on a new
		// cursor.
		if (mCursorNotes != null && !mCursorNotes.isClosed())
			mCursorNotes.close();

		// refresh data
		if (mSearchQuery == null) {
			// With no search query, the UI selection (possibly null) decides which notes are
			// listed.
			mCursorNotes = MainActivity.getCursorFromUISelectionSafe(this,
					mDBANote, mUISelection, 0);
		} else {
			mCursorNotes = mDBANote.searchNotes(mSearchQuery);
		}

		// Below API 11 the activity is left to manage the cursor's lifecycle. From API 11 up, the
		// cursor is closed only here and in onDestroy.
		if (Build.VERSION.SDK_INT < 11)
			startManagingCursor(mCursorNotes);

		NotesListCursorAdapter listAdapter = new NotesListCursorAdapter(this,
				R.layout.note_row, mCursorNotes, LIST_FIELDS_FROM,
				LIST_FIELDS_TO, mDBANote, mBmMgr, false);
		setListAdapter(listAdapter);
	}

	private void startActivityEditNote(long rowId) {
		// Only the note id is passed, so the edit activity must load the note itself.
		Intent i = new Intent(this, NoteEditActivity.class);
		Bundle b = new Bundle();
		b.putLong("_id", rowId);
		i.putExtras(b);
		startActivityForResult(i, ACTIVITY_NOTE_EDIT);
	}

	private void startActivityDisplayNote(long rowId) {
		Intent i = new Intent(this, NoteDisplayActivity.class);
		Bundle b = new Bundle();
		b.putLong("_id", rowId);
		i.putExtras(b);
		startActivityForResult(i, ACTIVITY_NOTE_DISPLAY);
	}
}
