/*
 * Lets the user name a new tag or rename an existing one, and returns the result to the caller.
 * onCreate prefills the field from the tag extra or, when only _id is given, from the database
 * row. The save button then either creates a tag (no _id) or updates the row with that id, and
 * returns tag and _id in the result intent. A blank name opens a dialog instead of saving.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tools;

/**
 * Edit the name of an existing tag or create a new tag.
 */
public class TagEditActivity extends AbstractHomeActivity {
	/**
	 * A null mId means a new tag. It is set from the _id extra or from createTag, so a saved
	 * result always carries an id.
	 */
	private static final int DIALOG_ENTER_NAME = 1;
	private EditText mTextTagName;
	private Long mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.adjustLayout(this, R.layout.tag_edit);
		mTextTagName = (EditText) findViewById(R.id.tag_name);
		Button btnSave = (Button) findViewById(R.id.button_save);
		mId = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String tagName = extras.getString("tag");
			// The stored name is read only when the tag extra is missing or empty; a non-empty tag
			// extra takes precedence over the database.
			if (extras.containsKey("_id")) { // _id
				mId = extras.getLong("_id");
				DBA dba = new DBA(this);
				dba.openReadOnly();
				Cursor cursor = dba.fetchTag(mId);
				if (null == tagName || tagName.equals("")) {
					tagName = cursor.getString(cursor.getColumnIndex("tag"));
				}
				cursor.close();
				dba.close();
			}
			if (null != tagName) {
				mTextTagName.setText(tagName);
				if (tagName.equals(getResources().getString(R.string.default_tag_name))) {
					// select the default name so that typing replaces it
					mTextTagName.setSelection(0, tagName.length());
				}
			}
		}

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mTextTagName.getText().toString();
				// Names made only of whitespace count as empty, and the name is trimmed before it
				// is stored.
				if (null == name || name.trim().equals("")) {
					showDialog(DIALOG_ENTER_NAME);
				} else {
					DBA dba = new DBA(TagEditActivity.this);
					dba.openRW();
					if (mId == null) {
						long newId = dba.createTag(name.trim());
						mId = Long.valueOf(newId);
					} else {
						dba.updateTag(mId, name.trim());
					}
					dba.close();
					Bundle bundle = new Bundle();
					bundle.putString("tag", name);
					if (mId != null) {
						bundle.putLong("_id", mId);
					}
					Intent i = new Intent();
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs after onCreate, so moving the cursor here would undo the full selection made for
		// the default name, hence the check.
		super.onResume();
		/* place the cursor at the end of the name, unless the default name is to be replaced */
		if (!mTextTagName.getText().toString().equals(getResources().getString(R.string.default_tag_name))) {
			mTextTagName.setSelection(mTextTagName.getText().length(), //
					mTextTagName.getText().length());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id once through this method and reuses the dialog afterwards.
		// Unknown ids yield null.
		AlertDialog alert = null;
		switch (id) {
		case DIALOG_ENTER_NAME:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String strOK = getResources().getString(android.R.string.ok);
			builder.setTitle(getResources().getString(R.string.dialog_tag_has_no_name)) //
					.setMessage(getResources().getString(R.string.dialog_provide_name)) //
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing to do, the dialog just closes
						}
					});
			alert = builder.create();
		}
		return alert;
	}
}
