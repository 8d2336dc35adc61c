/*
 * Shows the user's friends from the local database as a list and lets the user add, remove and
 * block or unblock them, keeping a cloud account service and the local table in step.
 * fillFriendList reads all friends through the read-only mDBA into FriendListCursorAdapter, which
 * also sets each row's icon and shared-note count. Add, remove and block changes first go to the
 * cloud through the User helpers, and adding also searches ParseUser by email. Only when that call
 * succeeds is a separate read-write DBA written, after which the list is refilled. Tapping a row
 * reveals its delete and block buttons and hides those of the row tapped before.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.OnDoneListener;
import net.galmevel.cloud.parse.User;

public class ActivityFriendList extends ListActivity {

	/**
	 * Cursor over all friends behind the current adapter. fillFriendList replaces and closes it,
	 * and onListItemClick reads it by row position.
	 */
	private Cursor mCursorFriends;
	/**
	 * Read-only handle opened in onCreate and used by fillFriendList. Write paths open their own
	 * read-write DBA instead.
	 */
	private DBA mDBA;

	/**
	 * Played when a row's delete and block buttons first appear.
	 */
	Animation mAnimationFadeIn;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_USER_ADD = 1;
	private static final int DIALOG_USER_DELETE = 2;

	/**
	 * Buttons of the row tapped last, kept so a tap on a different row can hide them.
	 */
	ImageButton mLastSelectedDeleteButton;
	ImageButton mLastSelectedBlockButton;

	/**
	 * Created anew by each showProgressDialog. stopProgressDialog and onPause dismiss the most
	 * recent one.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Title-bar spinner that stays visible while a block toggle waits for the cloud.
	 */
	View mProgressBar;
	
	/**
	 * Set by a row's delete button just before the delete dialog is rebuilt. The message uses the
	 * name and the OK handler the id.
	 */
	String mUserToDeleteId;
	String mUserToDeleteName;
	
	/**
	 * Captured in onCreate and reused by onConfigurationChanged to decide whether the summary is
	 * hidden in landscape.
	 */
	private int mScreenDensity=0;

	/**
	 * Text of the latest failure, handed to ErrorDialogHelper.
	 */
	String mErrorMessage=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.adjustLayout(this, R.layout.act_user_list);

		Tools.adjustTitleButton(this, R.id.title_bar_button_save_divider, R.id.title_bar_button_save, R.id.button_done, new OnClickListener(){

			@Override
			public void onClick(View v) {

				finish();
			}
		}, null);

		if (mDBA!=null) {
			if (!mCursorFriends.isClosed()) {
				mCursorFriends.close();
			}
			mDBA.close();
		}

		// This handle must be open before the posted fillFriendList runs, since that method
		// queries it.
		mDBA = new DBA(this);
		mDBA.openReadOnly();

		Button buttonAddUser=(Button) findViewById(R.id.button_add_friend);
		
		buttonAddUser.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_USER_ADD);
			}
		});
		
		mScreenDensity = getResources().getDisplayMetrics().densityDpi;
		// On medium or low density screens the summary text loses its compound drawables.
		if ((mScreenDensity==DisplayMetrics.DENSITY_MEDIUM) || (getResources().getDisplayMetrics().densityDpi==DisplayMetrics.DENSITY_LOW)) {
			TextView textViewUserListSum=(TextView) findViewById(R.id.textViewUserListSummary);
			if (textViewUserListSum!=null) { 
				textViewUserListSum.setCompoundDrawables(null, null, null, null); 
			}
		}
		
		// fill the list once the view has been laid out
		if (buttonAddUser!=null) {
			buttonAddUser.post(new Runnable() {
				@Override
				public void run() {
					fillFriendList();
				}
			});
		}

		mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mProgressBar = findViewById(R.id.titleProgressBarSync);
		

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed here so no progress dialog stays showing over a paused activity.
		if ((mProgressDialog!=null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the read-only handle and the list cursor together at the end of the activity.
		if (mDBA!=null) {
			mDBA.close();
		}
		if (mCursorFriends!=null) {
			mCursorFriends.close();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// In landscape the summary is hidden only up to DENSITY_HIGH, and returning to
			// portrait shows it again.
			if (mScreenDensity<=DisplayMetrics.DENSITY_HIGH) {
				TextView textViewUserListSum=(TextView) findViewById(R.id.textViewUserListSummary);
				if (textViewUserListSum!=null) { textViewUserListSum.setVisibility(View.GONE); }
			}
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			TextView textViewUserListSum=(TextView) findViewById(R.id.textViewUserListSummary);
			if (textViewUserListSum!=null) { 
				if (textViewUserListSum.getVisibility()!=View.VISIBLE) {
					textViewUserListSum.setVisibility(View.VISIBLE); 
				}
			}
		}
	}

	/**
	 * Static so other screens can offer an invite too. fTitleResId is a string resource used as the
	 * title. The address is trimmed before use.
	 */
	public static Dialog createDialogInviteUser(Context fContext, String userId, int fTitleResId) {

		// The trimmed address is used both in the dialog message and as the email recipient.
		String userIdToInvite=userId.trim();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(fContext);

		String fInviteMessage=String.format(fContext.getResources().getString(R.string.dialog_user_invite),userIdToInvite);

		builder.setCancelable(true).setTitle(fTitleResId).setMessage(fInviteMessage).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Tracker.trackViralEvent("new invite");
						
						// First tries an email-typed send intent. If starting it throws, the same
						// intent is retried as plain text, and if that also fails a toast reports
						// it.
						Intent mailActivityIntent = new Intent(Intent.ACTION_SEND);
						
						try {
							mailActivityIntent.setType("message/rfc822");
							mailActivityIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { userIdToInvite });

							mailActivityIntent.putExtra(Intent.EXTRA_SUBJECT,
									fContext.getResources().getString(R.string.message_user_invite_subject));

							// The body is formatted with the sender's own email from
							// Cloud.getMyUserEmail.
							mailActivityIntent.putExtra(Intent.EXTRA_TEXT,
									String.format(fContext.getResources().getString(R.string.message_user_invite),Cloud.getMyUserEmail(fContext)));
							
							fContext.startActivity(mailActivityIntent);
						} catch (Throwable t) {
							Log.v("GalmeVel",t.toString());
							mailActivityIntent.setType("text/plain");
							try {
								fContext.startActivity(mailActivityIntent);
							} catch (Throwable t1) {
								Log.v("GalmeVel",t1.toString());
								Toast.makeText(fContext, "cannot send message", Toast.LENGTH_LONG).show();
							}
						}

					}

		}
		).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {


			}}
		);

		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_USER_DELETE:

			// The themed wrapper gives the dialog the NMDialog style.
			AlertDialog.Builder deleteDialogbuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.NMDialog)); 
			
			// The dialog is cached per id by showDialog, so the delete button removes it first and
			// it is built anew with the tapped friend's name. The OK handler reads mUserToDeleteId
			// only when pressed.
			deleteDialogbuilder.setMessage(String.format(getResources().getString(R.string.dialog_user_delete), mUserToDeleteName)).setCancelable(true).setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The progress dialog covers the cloud removal, and onDone stops it before
					// anything else.
					showProgressDialog();

					User.cloudRemoveFriend(ActivityFriendList.this, mUserToDeleteId, new OnDoneListener() {

						@Override
						public void onDone(Exception e) {
							stopProgressDialog();

							// The local row is deleted only after the cloud removal succeeded. A
							// local SQLException is shown, but the handle is still closed and the
							// list refilled.
							if (e==null) {

								// A separate read-write handle is needed because mDBA is opened
								// read-only.
								DBA dba=new DBA(ActivityFriendList.this);
								dba.openRW();

								try {
									dba.deleteUser(mUserToDeleteId);
								} catch (SQLException e1) {
									mErrorMessage=e1.toString();
									ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
								}
								
								dba.close();
								
								fillFriendList();

							} else {
								mErrorMessage=e.toString();
								ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
							}
							// Runs on both the success and the failure path, so the list always
							// reflects the table after the callback.
							fillFriendList();
						}});

				}
			}
					).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}}
					);

			return deleteDialogbuilder.create();

		case DIALOG_USER_ADD:

			LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.NMDialog));
			
			// Each build inflates a fresh view, so the text field starts empty.
			View v = inflater.inflate(R.layout.dialog_user_choose, null);
			
			final EditText fEditTextUser = (EditText) v.findViewById(R.id.text_user);

			ImageButton shareEmailButton = (ImageButton)v.findViewById(R.id.button_newuser_share);
			shareEmailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// The entered text is read before removeDialog discards the dialog and its
					// view.
					final String fNewUserEntered=fEditTextUser.getText().toString();
					
					// Removing rather than dismissing makes the next showDialog build a new, empty
					// add dialog.
					removeDialog(DIALOG_USER_ADD);
					
					showProgressDialog();
					ParseQuery<ParseUser> query = ParseUser.getQuery();
					// Leading and trailing spaces and upper-case letters are stripped from the
					// entry before it is matched against the email field.
					query.whereEqualTo("email", fNewUserEntered.toLowerCase().trim());
					query.findInBackground(new FindCallback<ParseUser>() {
						public void done(List<ParseUser> results, ParseException e) {
							if (e==null) {

								// With no matching account, the invite dialog, titled with
								// button_add_friend, offers to email the address instead.
								if (results.size()==0) {
									stopProgressDialog();
									// show invite dialog
									createDialogInviteUser(ActivityFriendList.this, fNewUserEntered.trim(), R.string.button_add_friend).show();
									
								} else {

								// Only the first match is used, and its object id is looked up in
								// the local table.
								final ParseObject fNewFriend=results.get(0);
								final boolean verified=results.get(0).getBoolean("emailVerified");

								String fFriendId=results.get(0).getObjectId();

								DBA dba=new DBA(ActivityFriendList.this);
								dba.openReadOnly();
								Cursor c=dba.fetchUser(fFriendId);
								boolean isAlreadyAdded=false;
								// A friend already stored locally skips the cloud call and gets
								// only the message_user_added toast.
								if (c.getCount()>0) {
									isAlreadyAdded=true;
								}
								c.close();
								dba.close();

								if (isAlreadyAdded) {
									stopProgressDialog();

									Toast.makeText(ActivityFriendList.this,
											String.format(getResources().getString(R.string.message_user_added), fNewFriend.getString("displayName") ), Toast.LENGTH_LONG).show();

								} else {
									
									// Only an account with emailVerified set is added. Otherwise
									// the progress dialog just closes with no message.
									if (verified) {
										// add new friend

										User.cloudAddFriend(ActivityFriendList.this, fNewFriend.getObjectId(), new OnDoneListener() {

											@Override
											public void onDone(Exception e) {
												stopProgressDialog();
												if (e==null) {

													DBA dba=new DBA(ActivityFriendList.this);
													dba.openRW();

													try {
														// The local row stores the cloud object id, email
														// and displayName of the new friend.
														dba.createUser(fNewFriend.getObjectId(), fNewFriend.getString("email"), fNewFriend.getString("displayName"));
													} catch (SQLException e1) {
														mErrorMessage=e1.toString();
														ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
													}
													
													dba.close();
													
													Toast.makeText(ActivityFriendList.this,
															String.format(getResources().getString(R.string.message_user_added), fNewFriend.getString("displayName") ), Toast.LENGTH_LONG).show();
												
												} else {
													mErrorMessage=e.toString();
													ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
												}

												// Refilled whether the cloud add succeeded or
												// failed.
												fillFriendList();

											}});

									} else {
										stopProgressDialog();
									}

								}

							}

							} else {
								stopProgressDialog();
								mErrorMessage=e.toString();
								ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
							}
						}
					});
				}
			});

			LinearLayout userList=(LinearLayout)v.findViewById(R.id.user_list);
			// The user_list container is emptied so the dialog opens with no rows in it.
			userList.removeAllViews();
			
			AlertDialog.Builder addDialogbuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.NMDialog)); 
			// The dialog is not cancelable, so only its cancel button closes it, and that button
			// removes it as well.
			addDialogbuilder.setView(v).setTitle(getResources().getString(R.string.dialog_user_choose)).setCancelable(false).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_USER_ADD);
				}}
					);
			return addDialogbuilder.create();

		}
		// Any other id yields no dialog.
		return null;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The adapter is bound to mCursorFriends, so the tapped position is also the cursor row.
		mCursorFriends.moveToPosition(position);

		final String fSelectedFriendId=mCursorFriends.getString(mCursorFriends.getColumnIndex("user"));
		final String fSelectedFriendDisplayName=mCursorFriends.getString(mCursorFriends.getColumnIndex("user_display_name"));

		final ImageButton fButtonDeleteCurrent = (ImageButton)v.findViewById(R.id.button_user_delete);
		final ImageButton fButtonBlockCurrent = (ImageButton)v.findViewById(R.id.button_user_block);
		final ImageView fImageUser = (ImageView)v.findViewById(R.id.image_user);

		// Another row's buttons are hidden before this row's are shown. Tapping the same row again
		// leaves them alone.
		if ((mLastSelectedDeleteButton!=null) && (mLastSelectedDeleteButton!=fButtonDeleteCurrent)) {
			mLastSelectedDeleteButton.setVisibility(View.INVISIBLE);
			mLastSelectedBlockButton.setVisibility(View.INVISIBLE);
		}

		// Listeners are installed only when the buttons are being revealed. On an open row they
		// keep the ones set earlier.
		if (fButtonDeleteCurrent.getVisibility()!=View.VISIBLE) {
			fButtonDeleteCurrent.setVisibility(View.VISIBLE);
			fButtonBlockCurrent.setVisibility(View.VISIBLE);
			fButtonDeleteCurrent.startAnimation(mAnimationFadeIn);
			fButtonBlockCurrent.startAnimation(mAnimationFadeIn);
			fButtonDeleteCurrent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mUserToDeleteId=fSelectedFriendId;
					mUserToDeleteName=fSelectedFriendDisplayName;
					removeDialog(DIALOG_USER_DELETE);
					showDialog(DIALOG_USER_DELETE);

				}});

			fButtonBlockCurrent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mProgressBar!=null) { 
						mProgressBar.setVisibility(View.VISIBLE); 
					}

					// The blocked state is read from the database rather than the list cursor.
					DBA dba=new DBA(ActivityFriendList.this);
					dba.openReadOnly();
					Cursor user=dba.fetchUser(fSelectedFriendId);

					final String userId=user.getString(user.getColumnIndex("user"));
					final String userEmail=user.getString(user.getColumnIndex("user_name"));
					final String userDisplayName=user.getString(user.getColumnIndex("user_display_name"));
					
					// Zero means not blocked, so newBlocked flips the stored value: 0 gives true
					// and 1 gives false.
					final int blocked=user.getInt(user.getColumnIndex("blocked"));
					user.close();
					dba.close();
					
					final boolean newBlocked=blocked==0;

					// The cloud is updated first. The local row and notes change only after onDone
					// reports no error.
					User.cloudUpdateFriend(ActivityFriendList.this, userId, newBlocked, new OnDoneListener() {

						@Override
						public void onDone(Exception e) {
							
							if (mProgressBar!=null) { 
								mProgressBar.setVisibility(View.GONE); 
							}

							if (e==null) {


								DBA dba=new DBA(ActivityFriendList.this);
								dba.openRW();
								dba.updateUser(userId, userEmail, userDisplayName, newBlocked);
								
								// When blocking, inbox notes whose cloud_user_from equals this
								// friend are collected first and deleted after the cursor is
								// closed. A failed deletion is logged and the rest still run.
								if (newBlocked) {
									ArrayList<Long> deleteList=new ArrayList<Long>();

									Cursor notes=dba.fetchNotesInbox(0);
									for(notes.moveToFirst();!notes.isAfterLast();notes.moveToNext())
									{
										if (userId.equals(notes.getString(notes.getColumnIndexOrThrow("cloud_user_from")))) {
											deleteList.add(notes.getLong(notes.getColumnIndexOrThrow("_id")));
										}
									}
									notes.close();

									for (Long rowId: deleteList) {
										try {
											dba.deleteNoteRaw(rowId, getContentResolver());
										} catch 
											(Exception e1) {
												Log.e("GalmeVel", "updateBlock(): " + e1.toString());
											}
									}
								}
								
								dba.close();
								
								// The list is refilled so that rows bound again show the new state.
								fillFriendList();
								if (newBlocked) {
									// The tapped row's icon is also set directly to match the new
									// state.
									fImageUser.setImageResource(R.drawable.ic_menu_blocked_user);
									Toast.makeText(ActivityFriendList.this,
											String.format(getResources().getString(R.string.message_user_blocked), userDisplayName ), Toast.LENGTH_LONG).show();
								} else {
									fImageUser.setImageResource(R.drawable.ic_action_user);
									Toast.makeText(ActivityFriendList.this,
											String.format(getResources().getString(R.string.message_user_unblocked), userDisplayName ), Toast.LENGTH_LONG).show();
								}

							} else {
								mErrorMessage=e.toString();
								ErrorDialogHelper.showErrorDialog(ActivityFriendList.this, mErrorMessage);
							}

						}});
				}});
		}


		// Remembered so the next tap on another row can hide these buttons.
		mLastSelectedDeleteButton=fButtonDeleteCurrent;
		mLastSelectedBlockButton=fButtonBlockCurrent;

	}

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.message_please_wait));
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		// Only a showing dialog is dismissed.
		if ((mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
	}

	private void fillFriendList() {

		// The old cursor is closed before it is replaced so each refill leaves only one open.
		if (mCursorFriends!=null && !mCursorFriends.isClosed()) { mCursorFriends.close(); }
		mCursorFriends = mDBA.fetchAllUsers();
		// Before Honeycomb the activity manages the cursor's lifecycle.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startManagingCursor(mCursorFriends);
		}

		// Columns map by position to views. "blocked" is bound into R.id.blocked, which getView
		// reads to pick the icon.
		String[] from = new String[] { "user", "user_name", "user_display_name", "blocked" };
		int[] to = new int[] { R.id.userId, R.id.userEmail, R.id.userDisplayName, R.id.blocked };

		SimpleCursorAdapter adapter = new FriendListCursorAdapter(ActivityFriendList.this, R.layout.user_list_item, mCursorFriends, from, to);

		setListAdapter(adapter);

	}

	/**
	 * Adds to the plain column binding a blocked or normal icon, hidden action buttons and a
	 * shared-note count per row.
	 */
	public class FriendListCursorAdapter extends SimpleCursorAdapter {

		private Context mContext;

		public FriendListCursorAdapter(Context context, int layout, Cursor c, String[] from,int[] to)
		{
			super(context, layout, c, from, to);
			mContext = context;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			// super binds the columns. The steps below then reset the row, since a recycled view
			// may still show another row's buttons.
			View v = super.getView(pos, inView, parent);


			v.findViewById(R.id.button_user_delete).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.button_user_block).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.button_user_share).setVisibility(View.GONE);
			final ImageView fImageUser = (ImageView)v.findViewById(R.id.image_user);
			
			final TextView fTextViewBlocked = (TextView)v.findViewById(R.id.blocked);
			
			// Empty text or "0" gets the normal user icon. Any other value, such as "1", gets the
			// blocked icon.
			if ((fTextViewBlocked.getText().toString().length()==0) || (fTextViewBlocked.getText().toString().equals("0"))) {
				fImageUser.setImageResource(R.drawable.ic_action_user);
			} else {
				fImageUser.setImageResource(R.drawable.ic_menu_blocked_user);
			}
			
			final TextView fTextViewUserId = (TextView)v.findViewById(R.id.userId);
			
			// A read-only DBA is opened per row bind to count the notes shared with the trimmed
			// user id.
			DBA dba=new DBA(mContext);
			dba.openReadOnly();
			long sharedNotesCount=dba.getUserShareCount(fTextViewUserId.getText().toString().trim());
			dba.close();
			TextView fTextViewUserCount = (TextView)v.findViewById(R.id.userShareCount);
			// The count is passed as a string argument to the dialog_cloud_user_sharecount format.
			fTextViewUserCount.setText(mContext.getResources().getString(R.string.dialog_cloud_user_sharecount,""+sharedNotesCount));

			return v;
		}
	}

}
