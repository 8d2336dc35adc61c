package net.galmevel;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UIAsyncSynchronize;

public class EditTextTitle extends AutoCompleteTextView {

	static final String SHORTCUT_TAG_WITH = "#";
	static final String SHORTCUT_SHARE_TO = "@";

	public EditTextTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public EditTextTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditTextTitle(Context context) {
		super(context);
		init(context);
	}

	ArrayAdapter<String> mAdapterContacts;
	ArrayAdapter<String> mAdapterTags;

	void init(Context context) {
		// plain text with auto correction
		this.setRawInputType(InputType.TYPE_CLASS_TEXT
				+ InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
		);

		if (Config.SWITCH_TWITTER_STYLE) {
			DBA dba = new DBA(context);
			dba.openReadOnly();
			String[] users = dba.getAllUserNames();

			mAdapterContacts = new ArrayAdapter<String>(context,
					R.layout.dummy, users);

			String[] tags = dba.getAllTags();

			mAdapterTags = new ArrayAdapter<String>(context, R.layout.dummy,
					tags);

			dba.close();

			this.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (enoughToFilter()) {
						showDropDown();
					}

				}
			});
		} // twitter style searchable tags and contacts
	}

	@Override
	public boolean enoughToFilter() {
		String candidate = getCharacterBeforeCursor();

		// if char is # then offer suggestions
		// if char is @ then offer suggestions
		if (candidate != null && candidate.equals(SHORTCUT_SHARE_TO)) {
			setAdapter(mAdapterContacts);
			setCompletionHint(getResources().getString(R.string.dialog_user_choose));
			return true;
		} else if (candidate != null && candidate.equals(SHORTCUT_TAG_WITH)) {
			setAdapter(mAdapterTags);
			setCompletionHint(getResources().getString(R.string.dialog_tag_add));
			return true;
		} else {
			setAdapter(null);
			setCompletionHint(null);
			return false;
		}
	}

	@Override
	protected void replaceText(CharSequence text) {
		int cursor = this.getSelectionStart();
		if (cursor < 0) {
			return;
		}

		String wholeText = this.getText().toString();

		String candidate = getCharacterBeforeCursor();

		if (SHORTCUT_SHARE_TO.equals(candidate)) {
			wholeText = wholeText.subSequence(0, cursor) + text.toString()
					+ wholeText.subSequence(cursor, wholeText.length());

			if (wholeText != null && wholeText.length() > 0) {
				this.setText(wholeText);
				this.setSelection(cursor + text.toString().length());
			}

		} else if (SHORTCUT_TAG_WITH.equals(candidate)) {
			wholeText = wholeText.subSequence(0, cursor) + text.toString()
					+ wholeText.subSequence(cursor, wholeText.length());

			if (wholeText != null && wholeText.length() > 0) {
				this.setText(wholeText);
				this.setSelection(cursor + text.toString().length());
			}
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {

	}

	private String getCharacterBeforeCursor() {
		String text = getText().toString();
		int cursor = getSelectionStart();
		if (text == null || text.length() == 0) {
			return null;
		}
		if (cursor <= 0) {
			return null;
		}
		return text.substring(cursor - 1, cursor);
	}

	/**
	 * search for #tag_name or @contact_name
	 * 
	 * @return true if a tag was added( and removed from the title )
	 */
	public static boolean replaceTitleTwitterStyle(final Context context, long noteid) {
		if (Config.SWITCH_TWITTER_STYLE == false) {
			return false;
		}

		boolean ret = false;
		DBA dba = new DBA(context);
		dba.openRW();

		String[] existingTags = dba.getAllTags();

		Cursor cursor = dba.fetchNote(noteid);

		cursor.moveToFirst();

		String title = "";
		String description = "";
		String nameShared = "";

		if (!cursor.isAfterLast()) {
			title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));

			description = cursor.getString(cursor
					.getColumnIndexOrThrow("description"));

			// search for existing tags in the title
			if (title != null && title.length() >= 1) {
				int fromIndex = title.indexOf(SHORTCUT_TAG_WITH);

				while (fromIndex >= 0) {
					boolean found = false;
					try {

						for (String tagName : existingTags) {
							// check if a tag name follows
							if (title.length() >= fromIndex + 1
									+ tagName.length()) {

								String tagInTitle = title.substring(
										fromIndex + 1, fromIndex + 1
												+ tagName.length());

								if (tagName.equals(tagInTitle)) {
									// remove the # sign and the tag name
									title = (title.substring(0, fromIndex) + title
											.substring(fromIndex + 1
													+ tagName.length(), title
													.length()));
									ret = true;

									long tagId = dba.getTagIdByName(tagName);
									if (tagId > 0) {
										found = true;
										// add the tag to the note
										dba.addTagToNote(noteid, tagId);

										Toast.makeText(
												context,
												String.format(
														context.getResources()
																.getString(
																		R.string.message_tag_added),
														tagName),
												Toast.LENGTH_SHORT).show();

									}
									break;
								}
							}
						}
					} catch (Throwable e) {
						// ignore
					}

					if (found) {
						// found: search now from old position to handle
						// multiple tags to add
						fromIndex = title.indexOf(SHORTCUT_TAG_WITH, fromIndex);
					} else {
						// not part of known tags: search further
						fromIndex = title.indexOf(SHORTCUT_TAG_WITH,
								fromIndex + 1);
					}
				}
			}

			dba.updateNote(noteid, title, description);

			String[] existingUsers = dba.getAllUserNames();

			// search for users in title and share note:
			if (title != null && title.length() >= 1) {
				int fromIndex = title.indexOf(SHORTCUT_SHARE_TO);

				while (fromIndex >= 0) {
					boolean found = false;

					for (String uName : existingUsers) {
						// check if a user name follows
						if (title.length() >= fromIndex + 1 + uName.length()) {

							String uInTitle = title.substring(fromIndex + 1,
									fromIndex + 1 + uName.length());

							if (uName.equals(uInTitle)) {
								// remove user name from title
								title = title.substring(0, fromIndex)
										+ title.substring(fromIndex + 1
												+ uName.length(), title.length());

								String cloudId = null;
								String userDisplayName = null;

								// get cloud id and display name per user name
								Cursor userCursor = dba.fetchUserByName(uName);

								if (userCursor.getCount() > 1) {
									Log.e("GalmeVel",
											"found multiple users for "
													+ uName);
								}

								userCursor.moveToFirst();

								if (!userCursor.isAfterLast()) {
									cloudId = userCursor
											.getString(userCursor
													.getColumnIndexOrThrow("user"));
									userDisplayName = userCursor
											.getString(userCursor
													.getColumnIndexOrThrow("user_display_name"));
								}
								userCursor.close();

								// fall back to the user name if no display
								// name is set
								if (userDisplayName == null) {
									userDisplayName = uName;
								}

								if (nameShared.length() == 0) {
									nameShared = userDisplayName;
								} else {
									nameShared += " "
											+ context
													.getResources()
													.getString(R.string.and)
											+ " " + userDisplayName;
								}

								if (cloudId != null) {
									// add to shared but do not upload, no sync
									// required here
									DBA dba2 = new DBA(context);
									dba2.openRW();
									dba2.shareNoteWithUser(noteid, cloudId);
									dba2.close();

									// upload share to cloud, request sync
									Queue.add_NOTE_SHARE(context, Cloud
											.getMyNoteCloudIdOrCreate(context,
													noteid), Cloud
											.getMyUserID(context), cloudId);
									found = true;
								}
								break;
							}
						}

					}

					if (found) {
						// found: search now from old position to handle
						// multiple users to share with
						fromIndex = title.indexOf(SHORTCUT_SHARE_TO, fromIndex);
					} else {
						// not part of known users: search further
						fromIndex = title.indexOf(SHORTCUT_SHARE_TO,
								fromIndex + 1);
					}
				}
			}

			// "manually" needed here, due to changes in the title
			dba.updateNote(noteid, title, description);

		} // !cursor.isAfterLast

		cursor.close();
		dba.close();

		if (nameShared != null && nameShared.length() > 0) {
			// reduce title message text length, if length > 20 chars
			String shortenedTitle = title;
			if (shortenedTitle != null && shortenedTitle.length() > 20) {
				shortenedTitle = shortenedTitle.substring(0, 20) + "...";
			}

			final String sharedTo = nameShared;
			final String noteTitle = shortenedTitle;
			UIAsyncSynchronize uisync = new UIAsyncSynchronize(context, false,
					true, false, false, new UIAsyncSynchronize.OnDoneListener() {
						@Override
						public void onDone(Cloud.CloudResult result) {
							if (result == Cloud.CloudResult.SUCCESS) {
								Log.v("GalmeVel", "EditTextTitle.onDone() "
										+ result.toString());
								try {
									String notificationMessage = String
											.format(context
													.getResources()
													.getString(
															R.string.message_note_shared2),
													sharedTo, noteTitle);
									Toast.makeText(context,
											notificationMessage,
											Toast.LENGTH_LONG).show();
								} catch (Throwable e) {
									Log.e("GalmeVel",
											"EditTextTitle.onDone() "
													+ e.toString());
								}
							} else {
								// only log on error
								Log.e("GalmeVel", "EditTextTitle.onDone() "
										+ result.toString());
							}
						}
					}, false);
			// trigger async sync
			uisync.execute();
		} // if note was shared: sync

		return ret;
	}

}
