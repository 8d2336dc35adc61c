/*
 * Shows one stored note with its text, checklist, photos, comments, tags, rating, reminder and
 * sharing state, and lets the user act on it through menus, buttons and managed dialogs. onCreate
 * reads the intent. An "_id" extra opens an existing note and asks for the password first if the
 * note is encrypted. Shared subject, text or stream extras instead create a new note from them.
 * fillViewData is the central redraw: most actions write through a short-lived DBA connection and
 * then call it to rebuild the views from the database. Dialog inputs travel through fields such as
 * mId, mDialogParam_* and the date and time fields. The decryption password lives in the static
 * MainActivity.sPasswordGiven, which other screens share, and onStop clears it unless the user
 * chose to remember it.
 */
package net.galmevel.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import net.galmevel.AbstractLocAdapter;
import net.galmevel.BitmapManager;
import net.galmevel.Camera;
import net.galmevel.Config;
import net.galmevel.Crypto;
import net.galmevel.DBA;
import net.galmevel.DateTimeFormat;
import net.galmevel.DialogDateTimePicker;
import net.galmevel.Dialogs;
import net.galmevel.EditTextTitle;
import net.galmevel.Feature;
import net.galmevel.FlowLayout;
import net.galmevel.GUID;
import net.galmevel.MainActivity;
import net.galmevel.PasswordHelper;
import net.galmevel.Plan;
import net.galmevel.R;
import net.galmevel.ReminderService;
import net.galmevel.RetentionHelper;
import net.galmevel.SocialWeb;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.checklist.Action;
import net.galmevel.checklist.CheckList;
import net.galmevel.checklist.CheckListItem;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.DeviceSync;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UIAsyncSynchronize;
import net.galmevel.cloud.UnreadNoteComment;
import net.galmevel.cloud.UnreadNoteInbox;
import net.galmevel.cloud.parse.CheckAction;
import net.galmevel.cloud.parse.PushNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDisplayActivity extends AbstractHomeActivity {
	/**
	 * Bundle key under which startActivityEditNote passes the known password to the editor, next
	 * to the title, description and "_id".
	 */
	public static final String PASSWORD_GIVEN = "PASSWORD_GIVEN";
	/**
	 * Intent extra key that the end of onCreate reads into mMode. A missing extra leaves mMode at
	 * 0, which matches neither constant below.
	 */
	public static final String MODE = "MODE";
	public static final int MODE_FROM_REMINDER_SERVICE = 1;
	/**
	 * In this mode onCreate starts the add-password flow at once. onStop also keeps the shared
	 * password, and a successful addPassword or addPasswordWithConfirm opens the editor straight
	 * away.
	 */
	public static final int MODE_CREATE_PASSWORD_NOTE = 2;

	/**
	 * Request codes for startActivityForResult and the permission request. onActivityResult
	 * switches on them, and any code it does not list falls to a plain fillViewData refresh.
	 */
	private static final int REQUEST_ACTIVITY_EDIT = 0;
	private static final int REQUEST_CAMERA_PHOTO = 1;
	private static final int REQUEST_SELECT_PHOTO = 2;
	private static final int REQUEST_EMAIL_SEND = 3;
	private static final int REQUEST_ACTIVITY_SHOW_PHOTO = 4;
	private static final int REQUEST_CONTACT_PICKER = 5;
	/**
	 * Passed to Tools.hasStoragePermission. onRequestPermissionsResult compares against it to
	 * start the camera once the user grants access.
	 */
	private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 6;

	/**
	 * Ids for the managed dialogs of showDialog and onCreateDialog. The framework caches each
	 * built dialog per id. Dialogs whose content depends on the current note are therefore dropped
	 * with removeDialog after use, and the two delete dialogs get a fresh confirm action in
	 * onPrepareDialog every time they are shown.
	 */
	private static final int DIALOG_DELETE_NOTE = 1;
	private static final int DIALOG_DELETE_PHOTO = 2;
	private static final int DIALOG_SET_REMINDER_DATE = 3;
	private static final int DIALOG_SET_REMINDER_TIME = 4;
	private static final int DIALOG_REMINDER_ACTION = 5;
	private static final int DIALOG_REMINDER_POSTPONE = 6;
	private static final int DIALOG_TAGS_ADD = 7;
	private static final int DIALOG_TAGS_REMOVE = 8;
	private static final int DIALOG_PASSWORD_ENTER = 9;
	private static final int DIALOG_PASSWORD_ENTER_FOR_REMOVAL = 10;
	private static final int DIALOG_PASSWORD_CREATE_FIRST = 11;
	private static final int DIALOG_PASSWORD_ADD = 12;
	private static final int DIALOG_PASSWORD_MUST_BE_EQUAL = 13;
	private static final int DIALOG_CHOOSE_USER_TO = 14;
	private static final int DIALOG_CHOOSE_REMINDER_LOC = 15;
	private static final int DIALOG_ALARM = 16;
	private static final int DIALOG_PLAN_LIMIT_REACHED = 17;
	private static final int DIALOG_COMMENT = 18;
	private static final int DIALOG_ERROR = 21;
	private static final int DIALOG_PASSWORD_FOR_PHOTO_NOTE_SET = 22;
	private static final int DIALOG_PASSWORD_FOR_PHOTO_NOTE_TAKEPHOTO = 23;
	private static final int DIALOG_PASSWORD_FOR_PHOTO_NOTE_SELECTPHOTO = 24;
	private static final int DIALOG_SHARED_WEB_LINK = 25;

	/**
	 * Marks the dynamically built button row. Each fillViewData pass removes views carrying this
	 * tag before it adds a new row, so repeated redraws replace the row instead of stacking
	 * copies.
	 */
	private static final String TAG_REMINDERBUTTONS = "TAG_LinearLayoutReminderButtons";

	/**
	 * Extras for opening the screen as an alarm. onCreate shows the alarm pop-up and wakes the
	 * screen only when SHOW_ALARM is true and HOUR or MINUTE is non-zero. For example, hour 0 with
	 * minute 0 shows nothing, while 7:00 shows the pop-up with the TITLE text.
	 */
	public static final String EXTRA_KEY_SHOW_ALARM = "SHOW_ALARM";
	public static final String EXTRA_KEY_HOUR = "HOUR";
	public static final String EXTRA_KEY_MINUTE = "MINUTE";
	public static final String EXTRA_KEY_ALARM_TEXT = "TITLE";

	/**
	 * Progress indicator that the three AsyncTasks show in onPreExecute and hide in onPostExecute.
	 * onPause also hides it.
	 */
	ProgressDialogHelper mBusy;

	/**
	 * Ids captured when a delete is requested. The confirm listeners installed in onPrepareDialog
	 * read them only at click time, so they must be set before showDialog is called.
	 */
	private long mDialogParam_NoteIdToDelete;
	private long mDialogParam_PhotoIdToDelete;
	/**
	 * Row id of the shown note. It is null before onCreate reads the intent, and 0 when the "_id"
	 * extra was absent. onCreate sets it to the new row id when it builds a note from shared
	 * content. Many database calls below pass it without a null check.
	 */
	private Long mId;
	/**
	 * Seed values for the reminder pickers, with the month zero-based as in Calendar.MONTH. They
	 * start at the current time in onCreate. fillViewData overwrites them from a stored reminder,
	 * and the picker listeners overwrite them with the user's choice.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Screen density in dpi. On DENSITY_LOW screens the rating code uses the medium star drawables
	 * instead of the big ones.
	 */
	private int mScreenDensity;
	/**
	 * Collects every bitmap loaded for the photo views through join, so onDestroy can release them
	 * all with freeAll.
	 */
	private BitmapManager mBmMgr = null;
	/**
	 * Photo ids as of the last fillViewData. The context-menu handlers use its length to tell the
	 * single-photo view (length 1) from the grid, and menu_add_password uses it to warn that
	 * photos stay unprotected.
	 */
	private long[] mPhotoIDs;
	private TextView mTextTitle;
	private TextView mTextNoteText;
	private LinearLayout mLLCheckList;
	private ImageButton mPasswordInfoButton;
	/**
	 * Loaded from the "remember_password" preference, default false, and updated from the checkbox
	 * in the password-entry dialog. While it is false, onStop drops the shared password.
	 */
	private boolean mRememberPassword = false;
	/**
	 * Message text of DIALOG_ERROR.
	 */
	private String mErrorText = "Error";
	private SharedPreferences mSharedPrefs;
	/**
	 * Set by updateIsEncrypted from the row's "encrypted" column. When it is true, adding a photo
	 * first shows a warning dialog.
	 */
	private boolean mIsEncrypted = false;
	/**
	 * True when the row has a visible_public_id. It hides the "share by web link" part of the user
	 * chooser and adds the web-link button to the shared list.
	 */
	private boolean mIsPublic = false;
	/**
	 * Set from dba.isInboxNote in fillViewData. It enables the comment dialog, the receiver's
	 * unshare button and the forwarding of checklist changes under mNoteCloudId.
	 */
	private boolean mIsInboxNote = false;
	private String mNoteCloudId = null;
	private double mLatitude;
	private double mLongitude;
	private Button mButtonAddCheckItem;
	private Button mButtonReminderBig;
	private Button mButtonDelete;
	/**
	 * Checklist EditText that last got a click or a focus change. The title-bar done button clears
	 * its focus, and the focus listener then runs finishEditingItem.
	 */
	EditText mLastCheckListItemEditText = null;
	/**
	 * E-mail address that AddUserTask stores when no account matches it. onPostExecute passes it
	 * to the invite dialog.
	 */
	private String mInviteUser;
	/**
	 * Text of the last comment that fillViewData walked through. It prefills the DIALOG_COMMENT
	 * input and is reset to null on every redraw.
	 */
	private String mComment;
	private int mMode;
	/**
	 * Read from dba.isNoteEditable in onCreate. When it is false, onPrepareOptionsMenu hides the
	 * edit, delete, photo and share items, the start methods refuse to run, and checklist text
	 * fields become unfocusable.
	 */
	private boolean mIsEditable = true;

	/**
	 * Guard that lets one date-picker dialog write its reminder at most once, even if onDateSet
	 * arrives twice. It is reset to false when the dialog is created and again each time
	 * onPrepareDialog prepares it.
	 */
	boolean mOnDateSetPressed41bug = false;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (mOnDateSetPressed41bug) {
				Log.i("GalmeVel", "onDateSet() received twice, this is an Android 4.1 bug");
				return;
			}
			mOnDateSetPressed41bug = true;
			mYear = year;
			mMonth = month;
			mDay = day;

			// Replaces rather than adds: the old reminder row is deleted before the new one is
			// written, so the note keeps a single reminder. A date-only choice is stored at 00:00.
			// DIALOG_REMINDER_ACTION later reads 00:00 as "no time set" when it chooses between
			// the date picker and the date-time picker.
			DBA dba = new DBA(NoteDisplayActivity.this);
			dba.openRW();
			dba.deleteReminder(mId);
			String lclTime = DateTimeFormat.formatDbTst(mYear, mMonth, mDay, 0, 0);
			dba.addReminderToNoteNew(mId, lclTime);
			dba.close();

			// Flags local changes for the next device sync. Unlike thereIsUnsyncedData_syncNow,
			// which the web-link share uses, this call does not ask for an immediate sync.
			DeviceSync.thereIsUnsyncedData(NoteDisplayActivity.this);
			String reminderSetText = getResources().getString(R.string.message_reminder_set);
			Toast.makeText(NoteDisplayActivity.this, reminderSetText, Toast.LENGTH_SHORT).show();
			fillViewData();
		}
	};

	/**
	 * Same once-only guard for the date-time picker. DIALOG_SET_REMINDER_TIME creation and
	 * onPrepareDialog reset it.
	 */
	boolean mOnTimeSetPressed41bug = false;
	private DialogDateTimePicker.OnDateTimeSetListener mDateTimeSetListener = new DialogDateTimePicker.OnDateTimeSetListener() {
		@Override
		public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
			if (mOnTimeSetPressed41bug) {
				Log.i("GalmeVel", "onTimeSet() received twice, this is an Android 4.1 bug");
				return;
			}
			mOnTimeSetPressed41bug = true;
			mYear = year;
			mMonth = month;
			mDay = day;
			mHour = hour;
			mMinute = minute;

			// Same replace-then-store sequence as the date listener, but the reminder keeps the
			// chosen hour and minute.
			DBA dba = new DBA(NoteDisplayActivity.this);
			dba.openRW();
			dba.deleteReminder(mId);
			String lclTime = DateTimeFormat.formatDbTst(mYear, mMonth, mDay, mHour, mMinute);
			dba.addReminderToNoteNew(mId, lclTime);
			dba.close();

			DeviceSync.thereIsUnsyncedData(NoteDisplayActivity.this);
			String reminderSetText = getResources().getString(R.string.message_reminder_set);
			Toast.makeText(NoteDisplayActivity.this, reminderSetText, Toast.LENGTH_SHORT).show();
			fillViewData();
		}
	};
	/**
	 * Loaded near the end of onCreate. Fade-in is used for a just-added own comment and for newly
	 * shared buttons, fade-out for delete buttons and unshared user buttons, and scale-in for a
	 * checklist row the user just added.
	 */
	private Animation mAnimationFadeIn;
	private Animation mAnimationFadeOut;
	private Animation mAnimationScaleIn;
	/**
	 * Set by cloudShareNote so the next fillViewData fades in the shared-user buttons.
	 * fillViewData clears it after building them, so the animation plays once.
	 */
	private boolean mPlayButtonAnimation = false;
	/**
	 * Views returned by Tools.adjustTitleButton. The field stays null when the checklist switch is
	 * off, which makes showDoneButton and hideDoneButton do nothing.
	 */
	private ArrayList<View> mDoneButtons = null;
	/**
	 * Set by cloudSendComment so the following redraw fades in the user's own comment once.
	 * fillViewData clears it after starting the animation.
	 */
	private boolean mJustAddedMyComment = false;
	/**
	 * State of the checklist item being edited: its delete button, its EditText and an editing
	 * flag. startEditingItem sets them and finishEditingItem clears the flag, which onBackPressed
	 * checks.
	 */
	ImageButton mCheckListItemCurrentButtonDelete = null;
	EditText mCheckListItemCurrentEditText = null;
	boolean mCurrentlyEditingCheckListItem = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.enableSplitActionBar(this);
		super.onCreate(savedInstanceState);
		
		Tools.adjustLayout(this, R.layout.act_note_display);

		// With checklists switched on, the title bar gets a done button. Its click only clears
		// focus from the last checklist field, and that field's focus listener then saves the text
		// and hides the button again. The button starts hidden.
		if (Config.SWITCH_CHECKLIST) {
			mDoneButtons = Tools.adjustTitleButton(this, R.id.title_bar_button_save_divider,
					R.id.title_bar_button_save,
					R.id.button_save, new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("GalmeVel", "done()");
							if (mLastCheckListItemEditText != null) {
								mLastCheckListItemEditText.clearFocus();
							}
						}
					},
						null
				);
			hideDoneButton();
		}
		
		Tools.adjustNoteBackgroundImage(this, findViewById(R.id.note_display));

		// Fills the thumbnail sizes in Config that fillViewData and ImageAdapter read for the grid
		// column width and the cell size.
		Config.initThumbSizes(this);

		ImageButton buttonSetTag = (ImageButton) findViewById(R.id.set_tag);
		mButtonReminderBig = (Button) findViewById(R.id.button_reminder);
		mButtonAddCheckItem = (Button) findViewById(R.id.button_add_checklist_item);
		mButtonDelete = (Button) findViewById(R.id.button_delete);
		mPasswordInfoButton = (ImageButton) findViewById(R.id.password_protected);
		buttonSetTag.setVisibility(View.VISIBLE);
		mTextTitle = (TextView) findViewById(R.id.noteDisplayTitle);
		mTextNoteText = (TextView) findViewById(R.id.noteDisplayText);
		mLLCheckList = (LinearLayout) findViewById(R.id.llCheckList);

		Tools.adjustTypeface(this, mTextTitle);
		Tools.adjustTypeface(this, mTextNoteText);

		mScreenDensity = getResources().getDisplayMetrics().densityDpi;

		if (mBmMgr == null) {
			mBmMgr = new BitmapManager();
		}

		// Pickers start at the current date and time until fillViewData finds a stored reminder to
		// seed them from.
		final Calendar today = Calendar.getInstance();
		mYear = today.get(Calendar.YEAR);
		mMonth = today.get(Calendar.MONTH);
		mDay = today.get(Calendar.DAY_OF_MONTH);
		mHour = today.get(Calendar.HOUR_OF_DAY);
		mMinute = today.get(Calendar.MINUTE);

		mButtonReminderBig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showReminderDialog();
			}
		});
		
		mPasswordInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Toast.makeText(NoteDisplayActivity.this, R.string.message_password_applied, Toast.LENGTH_LONG).show();
			}
		});

		// From Honeycomb on, the inline tag button is hidden and tags are added through the menu
		// item instead. Older versions keep the button, which opens the same dialog.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			buttonSetTag.setVisibility(View.GONE);
		} else {
			buttonSetTag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showDialog(DIALOG_TAGS_ADD);
				}
			});
		}

		// The star touch listeners only show a pressed look on ACTION_DOWN. On up, cancel or
		// outside they post updateRatingStars to restore the stored rating. They return false, so
		// the click listener set in fillViewData still receives the tap and advances the rating.
		final ImageView rateStar1 = (ImageView) findViewById(R.id.rateStar1);
		final ImageView rateStar2 = (ImageView) findViewById(R.id.rateStar2);
		final int fScreenDensity = mScreenDensity;
		rateStar1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (fScreenDensity == DisplayMetrics.DENSITY_LOW) {
						rateStar1.setImageResource(R.drawable.rate_star_med_half_holo_dark);
						rateStar2.setImageResource(R.drawable.rate_star_med_half_holo_dark);
					} else {
						rateStar1.setImageResource(R.drawable.rate_star_big_off_holo_light);
						rateStar2.setImageResource(R.drawable.rate_star_big_off_holo_light);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					rateStar1.post(new Runnable() {
						public void run() {
							updateRatingStars();
						}
					});
				}
				return false;
			}
		});
		rateStar2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (fScreenDensity == DisplayMetrics.DENSITY_LOW) {
						rateStar1.setImageResource(R.drawable.rate_star_med_half_holo_dark);
						rateStar2.setImageResource(R.drawable.rate_star_med_half_holo_dark);
					} else {
						rateStar1.setImageResource(R.drawable.rate_star_big_off_holo_light);
						rateStar2.setImageResource(R.drawable.rate_star_big_off_holo_light);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					rateStar1.post(new Runnable() {
						public void run() {
							updateRatingStars();
						}
					});
				}
				return false;
			}
		});

		// Tapping the title or the text opens the editor. startActivityEditNote does nothing when
		// mId is null or the note is not editable.
		mTextTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityEditNote();
			}
		});

		mTextNoteText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityEditNote();
			}
		});

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Tools.resizeTextField(this, mTextNoteText);
		Tools.resizeTextField(this, mTextTitle);
		// Remember choice from the last password entry. The default false means the password is
		// forgotten when the screen stops.
		mRememberPassword = mSharedPrefs.getBoolean("remember_password", false);

		Bundle extras = getIntent().getExtras();
		boolean showLocalAlarm = false;
		int hour = 0;
		int minute = 0;
		// getLong returns 0 when "_id" is absent, so mId becomes 0 rather than null, and the check
		// below treats 0 as "no note".
		if (extras != null) {
			mId = extras.getLong("_id");
		}

		// Existing note: reads the editable and encrypted flags. If no row matches the id, it
		// shows an error toast, tells the reminder service to refresh and finishes the activity.
		if (mId != null && mId > 0) {
			boolean isEncrypted = false;
			DBA dba = new DBA(this);
			dba.openReadOnly();
			mIsEditable = dba.isNoteEditable(mId);
			Cursor note = dba.fetchNote(mId);
			note.moveToFirst();
			if (note.isAfterLast()) {
				Toast.makeText(NoteDisplayActivity.this, R.string.error, Toast.LENGTH_LONG)
						.show();
				ReminderService.notifyUpdateAfterChange();
				note.close();
				dba.close();
				finish();
			}
			if (!note.isAfterLast()) {
				if (note.getInt(note.getColumnIndex("encrypted")) > 0) {
					isEncrypted = true;
				}
			}
			note.close();
			dba.close();

			// An encrypted note needs the shared password. If another screen already supplied it,
			// the text is decrypted at once. Otherwise the entry dialog asks for it, and
			// cancelling that dialog finishes the activity.
			if (isEncrypted) {
				if (MainActivity.sPasswordGiven == null) {
					showDialog(DIALOG_PASSWORD_ENTER);
				} else {
					applyPassword(MainActivity.sPasswordGiven);
				}
			}
		}

		if (extras != null) {
			showLocalAlarm = extras.getBoolean(EXTRA_KEY_SHOW_ALARM);
			hour = extras.getInt(EXTRA_KEY_HOUR);
			minute = extras.getInt(EXTRA_KEY_MINUTE);
			if (showLocalAlarm && (hour != 0 || minute != 0)) {
				Dialogs.showAlarmPopUpDialog(this, extras
						.getString(EXTRA_KEY_ALARM_TEXT), mId);
				// These window flags let the alarm show over the lock screen, turn the display on
				// and keep it on while the screen is visible.
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}

			String subject = extras.getString(Intent.EXTRA_SUBJECT);
			String title = extras.getString(Intent.EXTRA_TEXT);
			Object stream = extras.get(Intent.EXTRA_STREAM);
			String locationAlert = extras
					.getString("LocationAlert");

			// If none of subject, text or stream is present, the intent only displays the note,
			// with the alarm dialog added for a location alert. Any of the three instead creates a
			// new note from the shared content.
			if (subject == null && title == null && stream == null) {
				if (locationAlert != null) {
					fillViewData();
					showDialog(DIALOG_ALARM);
				} else {
					fillViewData();
				}
			} else {
				DBA dba = new DBA(this);
				dba.openRW();
				// A missing subject becomes the default reminder title and a missing text becomes
				// empty, so the new note always has both fields.
				if (subject == null) {
					subject = getResources().getString(R.string.default_title_note_reminder);
				}
				if (title == null) {
					title = "";
				}

				// The note is stored first so replaceTitleTwitterStyle can work on an existing row
				// id.
				long newNoteId = dba.createNote(subject, title, true);
				EditTextTitle.replaceTitleTwitterStyle(this, newNoteId);
				dba.close();
				// The stream is treated as a media-store URI. The file name resolved from it is
				// attached as a photo, and any failure is only logged, which leaves the note
				// without a photo.
				if (stream != null) {
					try {
						Uri uri = Uri.parse(stream.toString());
						if (uri != null) {
							Toast.makeText(this,
									getResources().getString(R.string.received_picture),
									Toast.LENGTH_LONG
									).show();
						}
						String fileName = Tools.getFileNameFromMediaStoreURI(
								getContentResolver(), uri);

						dba = new DBA(this);
						dba.openRW();
						dba.addPhotoToNote(newNoteId, fileName, false);
						dba.close();

					} catch (Exception e) {
						Log.e("GalmeVel", "cannot parse URI " + stream.toString()
								+ ": "
								+ e.toString());

					}
				}
				// the intent now names the new note, so a re-created screen shows it and makes no other
				getIntent().replaceExtras(new Bundle()).putExtra("_id", newNoteId);
				// Both values are non-null by this point, so the views get the shared subject and
				// text before fillViewData reloads them from the row.
				if (subject != null) {
					mTextTitle.setText(subject);
				}
				if (title != null) {
					mTextNoteText.setText(title);
				}
				mId = newNoteId;
				fillViewData(); // shows the new note as stored: its photo, tags and title

				// Opens the reminder dialog for the new note. For a note with no reminder, this is
				// the date picker.
				showReminderDialog();
			}
		}

		// Loaded only after the fillViewData calls above. Those early redraws use the animations
		// only when mPlayButtonAnimation or mJustAddedMyComment is true, and both are still false
		// during creation.
		mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mAnimationScaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_in);

		// Created here, so onPause and the AsyncTasks can use it once onCreate has finished.
		mBusy = new ProgressDialogHelper(this);

		
		// Posted so it runs on the UI thread after onCreate returns. It clears this note's unread
		// markers for inbox and comments. On accounts with several devices, it also pushes a
		// "read" notification carrying the note's cloud id; a missing cloud id skips the push.
		// Every error is only logged.
		mTextTitle.post(new Runnable() {
			public void run() {
				if (mId == null || mId == 0) {
					return;
				}
				try {
					// clear inbox notifications if any
					if (UnreadNoteInbox.get().contains(NoteDisplayActivity.this, mId)) {
						UnreadNoteInbox.get().remove(NoteDisplayActivity.this, mId);
						if (Config.hasMultipleDevices(NoteDisplayActivity.this)) {
							// send push notification: inbox note read
							DBA dba = new DBA(NoteDisplayActivity.this);
							dba.openReadOnly();
							String cloudId = null;
							try {
								cloudId = dba.getNoteCloudIdfromNoteId_Inbox(mId);
							} catch (Exception e) {
								Log.e("GalmeVel", "NoteDisplay.onCreate(): getNoteCloudIdfromNoteId_Inbox " +
										e.toString());
							}
							dba.close();
							if (cloudId != null) {
								PushNotification.sendInboxNoteRead(NoteDisplayActivity.this,
										cloudId,
										Cloud.getMyUserID(NoteDisplayActivity.this),
										Cloud.getDeviceId(NoteDisplayActivity.this)
										);
							}
						}
					}
					
					// clear comment notifications if any
					if (UnreadNoteComment.get().contains(NoteDisplayActivity.this, mId)) {
						UnreadNoteComment.get().remove(NoteDisplayActivity.this, mId);
						if (Config.hasMultipleDevices(NoteDisplayActivity.this)) {
							// send push notification: comment read
							DBA dba = new DBA(NoteDisplayActivity.this);
							dba.openReadOnly();
							String cloudId = null;
							try {
								cloudId = dba.getNoteCloudIdfromNoteId_MyNotes(mId);
							} catch (Exception e) {
								Log.e("GalmeVel", "NoteDisplay.onCreate(): getNoteCloudIdfromNoteId_MyNotes " +
										e.toString());
							}
							dba.close();
							if (cloudId != null) {
								PushNotification.sendCommentRead(NoteDisplayActivity.this,
										cloudId,
										Cloud.getMyUserID(NoteDisplayActivity.this),
										Cloud.getDeviceId(NoteDisplayActivity.this)
										);
							}
						}
					}
				} catch (Exception e) {
					Log.e("GalmeVel", "NoteDisplay.onCreate(): " + e.toString());
				}
			}
		});
		
		// mMode stays 0 when there are no extras. Only MODE_CREATE_PASSWORD_NOTE triggers anything
		// here.
		if (extras != null) {
			mMode = extras.getInt(MODE);
		}
		if (mMode == MODE_CREATE_PASSWORD_NOTE) {
			menuAddPassword(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the progress indicator when the activity leaves the foreground, even if a task is
		// still running.
		mBusy.hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_note_display, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display and reads the stored row. The encrypted flag chooses
		// between add and remove password. Remove stays offered even when encryption is disabled,
		// so an encrypted note can still be unlocked. A location counts only when both coordinates
		// are non-zero.
		boolean hasLocation = false;
		boolean encrypted = false;
		DBA dba = null;
		Cursor note = null;
		
		dba = new DBA(this);
		dba.openReadOnly();
		if (mId == null) {
			return false;
		}
		note = dba.fetchNote(mId);
		if (note.getInt(note.getColumnIndex("encrypted")) > 0) {
			encrypted = true;
		} else {
			encrypted = false;
		}
		// Example: latitude 0.0 with longitude 8.5 counts as "no location", because both values
		// must differ from 0.
		if (note.getDouble(note.getColumnIndex("loc_longitude")) != 0
				&& note.getDouble(note.getColumnIndex("loc_latitude")) != 0) {
			hasLocation = true;
		} else {
			hasLocation = false;
		}
		note.close();
		dba.close();

		if (Feature.encryptionEnabled(this)) {
			if (encrypted) {
				menu.findItem(R.id.menu_add_password).setVisible(false);
				menu.findItem(R.id.menu_remove_password).setVisible(true);
			} else {
				menu.findItem(R.id.menu_add_password).setVisible(true);
				menu.findItem(R.id.menu_remove_password).setVisible(false);
			}
		} else {
			if (encrypted) {
				menu.findItem(R.id.menu_add_password).setVisible(false);
				menu.findItem(R.id.menu_remove_password).setVisible(true);
			} else {
				menu.findItem(R.id.menu_add_password).setVisible(false);
				menu.findItem(R.id.menu_remove_password).setVisible(false);
			}
		}

		// Editable notes get the full edit set, with the camera item only when a camera intent can
		// be handled. Read-only notes lose every editing, reminder, password and tag item and
		// offer copy instead.
		if (mIsEditable) {
			menu.findItem(R.id.menu_edit_note).setVisible(true);
			menu.findItem(R.id.menu_delete_note).setVisible(true);
			menu.findItem(R.id.menu_add_photo_menu).setVisible(true);
			if (Feature.canHandleCameraIntent(this))
				menu.findItem(R.id.menu_add_photo_camera).setVisible(true);
			else
				menu.findItem(R.id.menu_add_photo_camera).setVisible(false);
			menu.findItem(R.id.menu_add_photo_select).setVisible(true);
			menu.findItem(R.id.menu_share_note).setVisible(true);
			menu.findItem(R.id.menu_copy_note).setVisible(false);
		} else {
			menu.findItem(R.id.menu_edit_note).setVisible(false);
			menu.findItem(R.id.menu_delete_note).setVisible(false);
			menu.findItem(R.id.menu_add_photo_menu).setVisible(false);
			menu.findItem(R.id.menu_add_photo_camera).setVisible(false);
			menu.findItem(R.id.menu_add_photo_select).setVisible(false);
			menu.findItem(R.id.menu_share_note).setVisible(false);
			menu.findItem(R.id.menu_change_reminder).setVisible(false);
			menu.findItem(R.id.menu_change_reminder_with_time).setVisible(false);
			menu.findItem(R.id.menu_add_password).setVisible(false);
			menu.findItem(R.id.menu_remove_password).setVisible(false);
			menu.findItem(R.id.menu_note_tag).setVisible(false);
			menu.findItem(R.id.menu_copy_note).setVisible(true);
		}
		// Test mode always offers copy, even for editable notes.
		if (Config.TESTMODE) {
			menu.findItem(R.id.menu_copy_note).setVisible(true);
		} 
		if (Config.SWITCH_SOCIAL_INTEGRATION) {
			menu.findItem(R.id.menu_send_note_linkedin).setVisible(true);
		} else {
			menu.findItem(R.id.menu_send_note_linkedin).setVisible(false);
		}
		// Map and location-reminder items need the location switch and a stored location.
		if (Config.SWITCH_LOCATIONS_LEAN && hasLocation) {
			menu.findItem(R.id.menu_note_show_on_map).setVisible(true);
			menu.findItem(R.id.menu_note_reminder_loc).setVisible(true);
		} else {
			menu.findItem(R.id.menu_note_show_on_map).setVisible(false);
			menu.findItem(R.id.menu_note_reminder_loc).setVisible(false);
		}

		Tools.fixMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_photo_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each case maps the long-pressed view to a photo id. With one photo, the single view is
		// used and the id is mPhotoIDs[0]. Otherwise the menu info id is taken as the grid
		// position, which works because ImageAdapter.getItemId returns the position itself.
		switch (item.getItemId()) {

		case R.id.menu_put_photo_gallery:
			AdapterView.AdapterContextMenuInfo infoPhotoExport = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				long photoId = 0;
				if (mPhotoIDs.length == 1) {
					photoId = mPhotoIDs[0];
				} else {
					GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
					photoId = ((ImageAdapter) photoGrid.getAdapter())
							.getPhotoID((int) infoPhotoExport.id);
				}

				// Export runs on a background task that shows mBusy and reports the outcome in
				// onPostExecute.
				new PhotoExportTask().execute(new Long[] { photoId });	// AsyncTask

			} catch (SQLException e) {
				Log.e("GalmeVel", "trying to show photo: " + e.toString());
			}
			return true;
			
		case R.id.menu_show_photo:
			AdapterView.AdapterContextMenuInfo infoP = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				long photoId = 0;
				if (mPhotoIDs.length == 1) {
					photoId = mPhotoIDs[0];
				} else {
					GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
					photoId = ((ImageAdapter) photoGrid.getAdapter())
							.getPhotoID((int) infoP.id);
				}

				startActivityShowPhoto(photoId);

			} catch (SQLException e) {
				Log.e("GalmeVel", "trying to show photo: " + e.toString());
			}
			return true;
		case R.id.menu_send_photo:
			AdapterView.AdapterContextMenuInfo infoS = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				long photoId = 0;
				if (mPhotoIDs.length == 1) {
					photoId = mPhotoIDs[0];
				} else {
					GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
					photoId = ((ImageAdapter) photoGrid.getAdapter())
							.getPhotoID((int) infoS.id);
				}

				startActivitySendPhoto(photoId);

			} catch (SQLException e) {
				Log.e("GalmeVel", "trying to show photo: " + e.toString());
			}
			return true;
		case R.id.menu_delete_photo:
			AdapterView.AdapterContextMenuInfo infoD = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				if (mPhotoIDs.length == 1) {
					mDialogParam_PhotoIdToDelete = mPhotoIDs[0];
				} else {
					GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
					mDialogParam_PhotoIdToDelete = ((ImageAdapter) photoGrid
							.getAdapter()).getPhotoID((int) infoD.id);
				}

				// Only records the id and asks. The listener that onPrepareDialog installs does
				// the deletion after the user confirms.
				showDialog(DIALOG_DELETE_PHOTO);
			} catch (SQLException e) {
				Log.e("GalmeVel", "trying to delete photo: " + e.toString());
			}
			fillViewData();
			return true;
		case R.id.menu_rotate_photo:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				long photoId = 0;
				if (mPhotoIDs.length == 1) {
					photoId = mPhotoIDs[0];
				} else {
					GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
					photoId = ((ImageAdapter) photoGrid.getAdapter())
							.getPhotoID((int) info.id);
				}
				// The connection stays open until rotatePhoto reports through the Handler. The
				// Handler is created on the UI thread, so its handleMessage closes the connection
				// and redraws there, and the rotated image appears only then.
				final DBA lDBA = new DBA(this);
				lDBA.openRW();
				lDBA.rotatePhoto(photoId, 
						new Handler() {
							public void handleMessage(Message msg) {
								lDBA.close();
								fillViewData();
							}
						}
				);
			} catch (SQLException e) {
				Log.e("GalmeVel", "cannot rotate photo: " + e.toString());
			}
			return true;
		default:
			return super.onContextItemSelected(item);

		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem mi) {
		switch (mi.getItemId()) {
		// Photos of an encrypted note are not protected by its password. In that case a warning
		// dialog runs first, and its "yes" button starts the camera or the picker.
		case R.id.menu_add_photo_camera:
			if (mIsEncrypted) {
				// dialog "remove note password"?
				showDialog(DIALOG_PASSWORD_FOR_PHOTO_NOTE_TAKEPHOTO);
			} else {
				startActivityTakePhoto();
			}
			return true;
		case R.id.menu_add_photo_select:
			if (mIsEncrypted) {
				// dialog "remove note password"?
				showDialog(DIALOG_PASSWORD_FOR_PHOTO_NOTE_SELECTPHOTO);
			} else {
				startActivitySelectPhoto();
			}
			return true;
		case R.id.menu_change_reminder:
			showReminderDialog();
			return true;
		case R.id.menu_change_reminder_with_time:
			showDialog(DIALOG_SET_REMINDER_TIME);
			return true;
		case R.id.menu_send_note_googleplus:
			startActivitySendNoteSocialWeb(SocialWeb.GOOGLEPLUS);
			return true;
		case R.id.menu_send_note_linkedin:
			startActivitySendNoteSocialWeb(SocialWeb.LINKEDIN);
			return true;
		case R.id.menu_add_password:
			// With photos attached, the user first sees that photos stay unprotected. Confirming
			// leads into menuAddPassword.
			if (mPhotoIDs != null && mPhotoIDs.length > 0) {
				showDialog(DIALOG_PASSWORD_FOR_PHOTO_NOTE_SET);
			} else {
				menuAddPassword(this);
			}
			return true;
		case R.id.menu_remove_password:
			// If the password is already known this session, it is removed directly; otherwise it
			// is asked for first.
			if (MainActivity.sPasswordGiven != null) {
				removePassword(MainActivity.sPasswordGiven);
			} else {
				showDialog(DIALOG_PASSWORD_ENTER_FOR_REMOVAL);
			}
			return true;
		case R.id.menu_delete_note:
			deleteNote();
			return true;
		case R.id.menu_edit_note:
			startActivityEditNote();
			return true;
		case R.id.menu_note_tag:
			showDialog(DIALOG_TAGS_ADD);
			return true;
		case R.id.menu_note_show_on_map:
			startActivityShowMap();
			return true;
		case R.id.menu_note_reminder_loc:
			showLocationReminderDialog();
			return true;
		case R.id.menu_copy_note:
			copyNote();
			return true;
		case R.id.menu_send_note:
			startActivitySendNote("text/plain");
			return true;
		case R.id.menu_send_note_twitter:
			startActivitySendNoteSocialWeb(SocialWeb.TWITTER);
			return true;
		case R.id.menu_send_note_email:
			startActivitySendNote("message/rfc822");
			return true;
		case R.id.menu_share_note:
			// Sharing needs a working cloud setup. checkSetup returning false leaves the chooser
			// closed.
			if (Cloud.checkSetup(this, true, false)) {
				showDialog(DIALOG_CHOOSE_USER_TO);
			}
			return true;
		default:
			return super.onMenuItemSelected(featureId, mi);
		}
	}

	/**
	 * The first encrypted note gets the create dialog with a confirmation field. Later notes go
	 * through the single-field add dialog, whose password addPassword checks against the existing
	 * ones.
	 */
	private void menuAddPassword(Context context) {
		if (Tools.encryptedNoteExists(this)) {
			showDialog(DIALOG_PASSWORD_ADD);
		} else {
			showDialog(DIALOG_PASSWORD_CREATE_FIRST);
		}
	}

	/**
	 * Reads the encrypted flag and shows or hides the lock icon. If no row matches, the error is
	 * logged, mIsEncrypted keeps its previous value and the icon follows that value.
	 */
	private void updateIsEncrypted() {
		DBA dba = new DBA(this);
		dba.openReadOnly();
		Cursor note = dba.fetchNote(mId);
		if (!note.isAfterLast()) {
			mIsEncrypted = (note.getInt(note.getColumnIndex("encrypted")) > 0);
		} else {
			Log.e("GalmeVel", "NoteDisplayActivity cannot find note "
					+ mId);
		}
		note.close();
		dba.close();
		if (mIsEncrypted) {
			mPasswordInfoButton.setVisibility(View.VISIBLE);
		} else {
			mPasswordInfoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * All result handling runs inside a catch-all that reports to Tracker, so an exception from a
	 * helper or a redraw ends here instead of escaping the callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			Cursor cur = null;
	
			switch (requestCode) {
			case REQUEST_ACTIVITY_EDIT:
				fillViewData();
				break;
			// Camera and gallery results go to the Camera helpers, which attach the photo to mId.
			// The following redraw shows it.
			case REQUEST_CAMERA_PHOTO:
				Camera.handleActivityResult_addPhotoToNote_fromCamera(this,
						resultCode, data, mId);
				fillViewData();
				break;
			case REQUEST_SELECT_PHOTO:
				Camera.handleActivityResult_addPhotoToNote_fromDevice(this,
						data, mId);
				fillViewData();
				break;
			case REQUEST_EMAIL_SEND: // fall through
			case REQUEST_ACTIVITY_SHOW_PHOTO:
				break;
	
			// Contact picker: the last path segment of the returned URI is used as the contact id
			// to query its e-mail rows, and the first row wins. The address goes into the share
			// dialog's text_user field. An empty result also shows the "no e-mail found" toast.
			case REQUEST_CONTACT_PICKER:
				String email_address = "";
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						try {
							Uri uri = data.getData();
							String contactId = uri.getLastPathSegment();
							cur = getContentResolver()
									.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
											new String[] { contactId },
											null);
							int emailIdx = cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
	
							if (cur.moveToFirst()) {
								email_address = cur.getString(emailIdx);
							}
						} catch (Exception e) {
							Log.e("GalmeVel", "Failed to get email from contact ",
									e);
						} finally {
							// Runs even after a failed lookup: the cursor is closed and the field
							// is set, to the empty string if nothing was found.
							if (cur != null)
								cur.close();
							((EditText) (findViewById(R.id.text_user)))
									.setText(email_address);
							if (email_address.length() == 0) {
								Toast.makeText(this,
										R.string.message_no_email_found,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			default:
				fillViewData();
				break;
			}
		} catch (Throwable e) {
			Tracker.trackError("NoteDisplayAct.onActivityResult(): " + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// While a checklist item is being edited, Back ends the edit and saves its text instead of
		// leaving the screen.
		if (mCurrentlyEditingCheckListItem) {
			finishEditingItem();
			if (mCheckListItemCurrentEditText != null) {
				mLastCheckListItemEditText.clearFocus();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		final AlertDialog dialog;

		View layout;
		LayoutInflater inflater;
		switch (id) {
		// The "yes" listener here is empty. onPrepareDialog replaces it on every show with one
		// that deletes the note in mDialogParam_NoteIdToDelete, and also sets the title and
		// message.
		case DIALOG_DELETE_NOTE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_note_delete)
					.setMessage(R.string.dialog_note_delete)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			return dialog;
		// Same pattern as the note dialog: onPrepareDialog installs the real deletion for
		// mDialogParam_PhotoIdToDelete before each show.
		case DIALOG_DELETE_PHOTO:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_note_photo).setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			return dialog;
		// Location reminder: the checked radio button picks the radius passed to
		// addProximityAlert. The default label sits on the loc_nearby1 case, so loc_nearby1 or any
		// other id gives 1000, and loc_nearby2 gives 3000.
		case DIALOG_CHOOSE_REMINDER_LOC:
			layout = View.inflate(
					new ContextThemeWrapper(this, R.style.NMDialog),
					R.layout.dialog_loc_reminder,
					null);
			final RadioGroup fRadioGroup = (RadioGroup) layout.findViewById(R.id.loc_reminder);
			builder = new AlertDialog.Builder(this);
			builder.setView(layout)
					.setTitle(R.string.dialog_location_reminder).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									float ranges = 1000;
									switch (fRadioGroup.getCheckedRadioButtonId()) {
									default:
									case R.id.loc_nearby1:
										ranges = 1000;
										break;
									case R.id.loc_nearby2:
										ranges = 3000;
										break;
									}
									DBA dba = new DBA(NoteDisplayActivity.this);
									dba.openReadOnly();
									double longitude = 0.0;
									double latitude = 0.0;
									// Coordinates are read again from the row at click time. If no
									// row matches, 0.0 and 0.0 are passed.
									Cursor note = dba.fetchNote(mId);
									note.moveToFirst();
									if (!note.isAfterLast()) {
										latitude = note.getDouble(note.getColumnIndex("loc_latitude"));
										longitude = note.getDouble(note.getColumnIndex("loc_longitude"));
									}
									note.close();
									dba.close();
									AbstractLocAdapter a = Tools.getLocAdapterInstance();
									a.addProximityAlert(NoteDisplayActivity.this, mId, latitude, longitude, ranges);
									Toast.makeText(
												NoteDisplayActivity.this,
												R.string.message_reminder_set,
												Toast.LENGTH_LONG)
												.show();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();

		// These three dialogs share the "photos stay unprotected" message. Each "yes" button
		// continues with its own action: adding a password, taking a photo or selecting one.
		case DIALOG_PASSWORD_FOR_PHOTO_NOTE_SET:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_password)
					.setMessage(R.string.message_photo_no_password_protection).setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									menuAddPassword(NoteDisplayActivity.this);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
					;
			dialog = builder.create();
			return dialog;
		case DIALOG_PASSWORD_FOR_PHOTO_NOTE_TAKEPHOTO:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_password)
					.setMessage(R.string.message_photo_no_password_protection).setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivityTakePhoto();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
					;
			dialog = builder.create();
			return dialog;
		case DIALOG_PASSWORD_FOR_PHOTO_NOTE_SELECTPHOTO:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_password)
					.setMessage(R.string.message_photo_no_password_protection).setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivitySelectPhoto();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
					;
			dialog = builder.create();
			return dialog;
		// The comment input suggests entries from the comments array after one typed character and
		// is prefilled with mComment. Both buttons call removeDialog, so the next show rebuilds it
		// with the current mComment.
		case DIALOG_COMMENT:
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.dialog_comment,
					(ViewGroup) findViewById(R.id.dialog_comment));
			final AutoCompleteTextView fEditTextComment = (AutoCompleteTextView) layout
					.findViewById(R.id.text_comment);
			String[] commentSuggestions = getResources().getStringArray(R.array.comments_array);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, commentSuggestions);
			fEditTextComment.setAdapter(adapter);
			fEditTextComment.setThreshold(1);	// character
			builder = new AlertDialog.Builder(this);
			builder.setView(layout).setTitle(R.string.button_note_comment)
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(DIALOG_COMMENT);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String comment = fEditTextComment.getText().toString();
									cloudSendComment(comment);
									removeDialog(DIALOG_COMMENT);
								}
							})
					;
			dialog = builder.create();
			if (mComment != null && mComment.length() > 0) {
				fEditTextComment.setText(mComment);
			} else {
				fEditTextComment.setText("");
			}
			return dialog;
		// Built again on every show, because each exit path calls removeDialog. The ids already
		// shared with are collected first, and each known user gets a row only if its "user" id is
		// not among them.
		case DIALOG_CHOOSE_USER_TO:
			DBA dbaPara = new DBA(this);
			dbaPara.openReadOnly();

			Cursor cAlreadySharedTo = dbaPara.fetchUsersSharedToByNoteId(mId);
			ArrayList<String> listAlreadySharedTo = new ArrayList<String>();
			cAlreadySharedTo.moveToFirst();
			while (!cAlreadySharedTo.isAfterLast()) {
				String fUserId = cAlreadySharedTo.getString(cAlreadySharedTo
						.getColumnIndexOrThrow("user"));
				listAlreadySharedTo.add(fUserId);
				cAlreadySharedTo.moveToNext();
			}
			cAlreadySharedTo.close();

			Cursor cFriends = dbaPara.fetchAllUsers();
			cFriends.moveToFirst();
			ArrayList<String> listFriends = new ArrayList<String>();
			while (!cFriends.isAfterLast()) {
				listFriends.add(cFriends.getString(cFriends.getColumnIndex("user")));
				cFriends.moveToNext();
			}
			cFriends.moveToFirst();

			layout = View.inflate(
					new ContextThemeWrapper(this, R.style.NMDialog),
					R.layout.dialog_user_choose,
					null);

			final EditText fEditTextUser = (EditText) layout.findViewById(R.id.text_user);
			LinearLayout llWeblink = (LinearLayout) layout.findViewById(R.id.llWeblink);

			// The web-link option is offered only while the note is not public.
			if (mIsPublic) {
				llWeblink.setVisibility(View.GONE);
			} else {
				llWeblink.setVisibility(View.VISIBLE);

				TextView tvWeblink = (TextView) layout.findViewById(R.id.webLinkText);
				if (tvWeblink != null) {
					tvWeblink.setText("http://web.notes.example/note".replace("http://", ""));
				}

				ImageButton buttonWebShare = (ImageButton) layout.findViewById(R.id.button_user_share_weblink);
				buttonWebShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						removeDialog(DIALOG_CHOOSE_USER_TO);
						
						// create guid for public catalog
						DBA dba = new DBA(NoteDisplayActivity.this);
						dba.openRW();
						// Making the note public stores GUID.create(5) as its public id, copies
						// the note's web link to the clipboard and asks for an immediate sync
						// instead of a deferred one.
						String fPublicId = GUID.create(5);
						dba.updateNoteSetPublic(mId, fPublicId);
						dba.close();
						
						String weblink = Cloud.getWebLink(NoteDisplayActivity.this, mId);
						Tools.sendTextToClipboard(NoteDisplayActivity.this, weblink);

						DeviceSync.thereIsUnsyncedData_syncNow(NoteDisplayActivity.this);
						fillViewData();
					}
				});
			}

			// A typed address is trimmed and handed to AddUserTask. The task looks up the account
			// off the UI thread and shares the note if it finds one.
			ImageButton buttonAdd = (ImageButton) layout.findViewById(R.id.button_newuser_share);
			buttonAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String email = fEditTextUser.getText().toString();

					removeDialog(DIALOG_CHOOSE_USER_TO);
					
					new AddUserTask().execute(new String[] { email.trim() });	// AsyncTask
				}
			});

			LinearLayout userList = (LinearLayout) layout.findViewById(R.id.user_list);
			userList.removeAllViews();
			cFriends.moveToFirst();
			while (!cFriends.isAfterLast()) {

				// Each row shows the display name and e-mail, plus the user id in a TextView. The
				// share button reads the id back from that TextView.
				View row = View.inflate(						
						new ContextThemeWrapper(this, R.style.NMDialog),
						R.layout.user_list_item, null);
				final TextView fUserDisplayName = (TextView) row.findViewById(R.id.userDisplayName);
				final TextView fUserEmail = (TextView) row.findViewById(R.id.userEmail);
				final TextView fUserId = (TextView) row.findViewById(R.id.userId);
				TextView fUserShareCount = (TextView) row.findViewById(R.id.userShareCount);
				LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(lpX);
				fUserDisplayName.setText(cFriends.getString(cFriends.getColumnIndex("user_display_name")));
				fUserEmail.setText(cFriends.getString(cFriends.getColumnIndex("user_name")));
				fUserId.setText(cFriends.getString(cFriends.getColumnIndex("user")));
				fUserShareCount.setVisibility(View.GONE);
				ImageButton fUserDeleteButton = (ImageButton) row
						.findViewById(R.id.button_user_delete);
				fUserDeleteButton.setVisibility(View.GONE);
				((ImageView) row.findViewById(R.id.image_user)).setVisibility(View.GONE);
				((ImageButton) row.findViewById(R.id.button_user_block))
						.setVisibility(View.GONE);
				ImageButton btnUserShare = (ImageButton) row
						.findViewById(R.id.button_user_share);

				btnUserShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String userId = fUserId.getText().toString()
								.trim();
						String userDisplayName = fUserDisplayName.getText().toString().trim();
						String noteTitle = mTextTitle.getText().toString();
						cloudShareNote(userId, userDisplayName, noteTitle);
						removeDialog(DIALOG_CHOOSE_USER_TO);
					}
				});
				if (!listAlreadySharedTo.contains(cFriends
						.getString(cFriends.getColumnIndex("user")))) {
					userList.addView(row);
				}
				cFriends.moveToNext();
			}
			cFriends.close();
			dbaPara.close();

			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.NMDialog));
			builder.setView(layout)
					.setTitle(getResources().getString(R.string.dialog_user_choose))
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(DIALOG_CHOOSE_USER_TO);
								}
							});
			dialog = builder.create();
			return dialog;

		// Shown by addPassword when the entered password does not match the one PasswordHelper
		// expects.
		case DIALOG_PASSWORD_MUST_BE_EQUAL:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(
					false)
					.setTitle(
							getResources().getString(R.string.message_password_wrong))
					.setMessage(R.string.dialog_password_not_equal)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			dialog = builder.create();
			return dialog;
		// Add-password dialog: the remember checkbox is hidden, and addPassword does the check and
		// the encryption.
		case DIALOG_PASSWORD_ADD:
			layout = View.inflate(
					new ContextThemeWrapper(this, R.style.NMDialog),
					R.layout.dialog_password_enter,
					null);

			final EditText fEditTextPWadd = (EditText) layout.findViewById(R.id.text_password);
			LinearLayout fLinearLayoutRemPW = (LinearLayout) layout
					.findViewById(R.id.dialog_password_remember_ll);
			fLinearLayoutRemPW.setVisibility(View.GONE);
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.NMDialog));
			builder.setView(layout)
					.setTitle(R.string.menu_add_password).setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removeDialog(DIALOG_PASSWORD_ADD);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									String pw = fEditTextPWadd.getText().toString();
									addPassword(pw);
									removeDialog(DIALOG_PASSWORD_ADD);
								}
							});
			dialog = builder.create();
			return dialog;
		// Unlock dialog: cancel finishes the activity because the text cannot be shown. OK stores
		// the remember choice in preferences whatever the outcome. A wrong password makes
		// applyPassword finish the activity.
		case DIALOG_PASSWORD_ENTER:
			layout = View.inflate(
					new ContextThemeWrapper(this, R.style.NMDialog),
					R.layout.dialog_password_enter,
					null);

			final EditText fEditTextPWenter = (EditText) layout.findViewById(R.id.text_password);
			LinearLayout fLinearLayoutRemPW1 = (LinearLayout) layout
					.findViewById(R.id.dialog_password_remember_ll);
			fLinearLayoutRemPW1.setVisibility(View.VISIBLE);
			final CheckBox fCheckBoxPWremember = (CheckBox) layout.findViewById(R.id.checkBoxRememberPassword);
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.NMDialog));
			builder.setView(layout)
					.setTitle(R.string.menu_show_note).setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									NoteDisplayActivity.this.finish();
									removeDialog(DIALOG_PASSWORD_ENTER);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String pw = fEditTextPWenter.getText().toString();
									mRememberPassword = fCheckBoxPWremember.isChecked();
									applyPassword(pw);
									SharedPreferences.Editor editor = mSharedPrefs.edit();
									editor.putBoolean("remember_password", mRememberPassword);
									editor.commit();
									removeDialog(DIALOG_PASSWORD_ENTER);
								}
							});
			dialog = builder.create();
			// Clears the field and restores the checkbox from mRememberPassword after the dialog
			// is built.
			fEditTextPWenter.setText("");
			fCheckBoxPWremember.setChecked(mRememberPassword);
			return dialog;
		// Removal dialog: cancel also finishes the activity, and OK hands the typed password to
		// removePassword.
		case DIALOG_PASSWORD_ENTER_FOR_REMOVAL:
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.dialog_password_enter,
					(ViewGroup) findViewById(R.id.dialog_password_enter));
			final EditText fEditTextPWenterRemoval = (EditText) layout
					.findViewById(R.id.text_password);
			builder = new AlertDialog.Builder(this);
			builder.setView(layout).setTitle(R.string.menu_remove_password)
					.setMessage(R.string.dialog_password_enter).setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									NoteDisplayActivity.this.finish();
									removeDialog(DIALOG_PASSWORD_ENTER_FOR_REMOVAL);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String pw = fEditTextPWenterRemoval.getText().toString();
									removePassword(pw);
									removeDialog(DIALOG_PASSWORD_ENTER_FOR_REMOVAL);
								}
							});
			dialog = builder.create();
			fEditTextPWenterRemoval.setText("");
			return dialog;
		// First-password dialog: addPasswordWithConfirm compares the two fields before anything is
		// encrypted.
		case DIALOG_PASSWORD_CREATE_FIRST:
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.dialog_password_create,
					(ViewGroup) findViewById(R.id.dialog_password_enter));
			final EditText fEditTextPWcreate1 = (EditText) layout
					.findViewById(R.id.text_password);
			final EditText fEditTextPWcreate2 = (EditText) layout
					.findViewById(R.id.text_password_confirm);
			builder = new AlertDialog.Builder(this);
			builder.setView(layout).setTitle(R.string.menu_add_password)
					.setMessage(R.string.dialog_password_enter).setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(DIALOG_PASSWORD_CREATE_FIRST);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String pw1 = fEditTextPWcreate1.getText().toString();
									String pw2 = fEditTextPWcreate2.getText().toString();
									addPasswordWithConfirm(pw1, pw2);
									removeDialog(DIALOG_PASSWORD_CREATE_FIRST);
								}
							});
			dialog = builder.create();
			return dialog;
		// The chosen action is matched by its label text, not by its index. "Change" looks at the
		// stored reminder: a reminder at 00:00 or no reminder opens the date picker, while one at
		// 14:30 opens the date-time picker.
		case DIALOG_REMINDER_ACTION:
			final CharSequence actions[] = new CharSequence[] {
					getResources().getString(R.string.dialog_reminder_delete),
					getResources().getString(R.string.dialog_reminder_postpone),
					getResources().getString(R.string.dialog_reminder_change) };
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.dialog_reminder));
			builder.setItems(actions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (actions[which].equals(getResources().getString(
									R.string.dialog_reminder_delete))) {
						removeReminder();
					} else if (actions[which].equals(getResources()
							.getString(R.string.dialog_reminder_postpone))) {
						showDialog(DIALOG_REMINDER_POSTPONE);
					} else if (actions[which].equals(getResources()
							.getString(R.string.dialog_reminder_change))) {
						Date alarm = DBA.getReminderByNoteId(NoteDisplayActivity.this, mId);
						if (alarm != null) {
							if (alarm.getHours() == 0 && alarm.getMinutes() == 0) {
								showDialog(DIALOG_SET_REMINDER_DATE);
							} else {
								showDialog(DIALOG_SET_REMINDER_TIME);
							}
						} else {
							showDialog(DIALOG_SET_REMINDER_DATE);
						}
					}
				}
			});
			dialog = builder.create();
			return dialog;
		// Resets the once-only guard whenever the picker is created.
		case DIALOG_SET_REMINDER_TIME:
			mOnTimeSetPressed41bug = false;
			return new DialogDateTimePicker(this, mDateTimeSetListener,
					mYear, mMonth, mDay, mHour, mMinute);
		case DIALOG_SET_REMINDER_DATE:
			mOnDateSetPressed41bug = false;
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		// Postpone options count from the stored reminder, not from now. The exception is
		// "tomorrow", which moves the day to today plus one and keeps the stored time. Example: a
		// 09:00 reminder from three days ago becomes two days ago at 09:00 with "one day", but
		// tomorrow at 09:00 with "tomorrow".
		case DIALOG_REMINDER_POSTPONE:
			final CharSequence items[] = new CharSequence[] {
					getResources().getString(R.string.dialog_postpone_tomorrow),
					getResources().getString(
							R.string.dialog_postpone_next_monday),
					getResources().getString(R.string.dialog_postpone_one_day),
					getResources().getString(
							R.string.dialog_postpone_one_week),
					getResources().getString(
							R.string.dialog_postpone_two_weeks),
					getResources().getString(
							R.string.dialog_postpone_one_month) };
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.dialog_reminder_postpone));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DBA dba = new DBA(NoteDisplayActivity.this);
					dba.openRW();
					Cursor note = dba.fetchNote(mId);
					note.moveToFirst();
					String lclTimeReminder = note.getString(note
							.getColumnIndex("reminder_lcl"));
					note.close();

					// Only a stored reminder is moved. Without one, the database stays unchanged
					// and only the "postponed" toast appears.
					if (lclTimeReminder != null && lclTimeReminder.length() > 0) {
						Date dateRem = DateTimeFormat
								.parseDbTst(lclTimeReminder);
						Calendar cal = new GregorianCalendar();
						cal.setTime(dateRem);

						String detail = items[which].toString();
						if (detail.equals(getResources().getString(
										R.string.dialog_postpone_one_day))) {
							cal.add(Calendar.DAY_OF_MONTH, 1);
						} else if (detail.equals(getResources()
								.getString(
										R.string.dialog_postpone_tomorrow))) {
							// Setting the year after the day of year keeps the day index from the
							// current year. Example: a reminder stored last year moves to today of
							// this year, then one day is added.
							Calendar now = new GregorianCalendar();
							now.setTimeInMillis(System.currentTimeMillis());
							int nowDay = now.get(Calendar.DAY_OF_YEAR);
							int nowYear = now.get(Calendar.YEAR);
							cal.set(Calendar.DAY_OF_YEAR, nowDay);
							cal.set(Calendar.YEAR, nowYear);
							cal.add(Calendar.DAY_OF_MONTH, 1);
						} else if (detail.equals(getResources()
								.getString(
										R.string.dialog_postpone_next_monday))) {
							Calendar cNow = new GregorianCalendar();
							cNow.setTimeInMillis(System.currentTimeMillis());
							// Starts one day after the stored reminder. cNow marks the last second
							// of today as the bound the result has to pass.
							cal.add(Calendar.DAY_OF_MONTH, 1);
							cNow.set(Calendar.HOUR_OF_DAY, 23);
							cNow.set(Calendar.MINUTE, 59);
							cNow.set(Calendar.SECOND, 59);
							// The loop keeps the reminder's time
							// of day and advances until it hits a Monday after the end of today.
							// Example: the reminder is Wed 09:00 and today is that Wednesday, so
							// the result is next Mon 09:00. An older reminder is advanced day by
							// day until it passes today.
							while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY
									|| cal.getTimeInMillis() <= cNow
											.getTimeInMillis()) {
								cal.add(Calendar.DAY_OF_MONTH, 1);
							}
						} else if (detail.equals(getResources()
								.getString(
										R.string.dialog_postpone_one_week))) {
							cal.add(Calendar.WEEK_OF_YEAR, 1);
						} else if (detail.equals(getResources()
								.getString(
										R.string.dialog_postpone_two_weeks))) {
							cal.add(Calendar.WEEK_OF_YEAR, 2);
						} else if (detail.equals(getResources()
								.getString(
										R.string.dialog_postpone_one_month))) {
							cal.add(Calendar.MONTH, 1);
						}
						// The old reminder is replaced, with seconds and milliseconds zeroed, so
						// the stored value stays at minute precision like the picker results.
						dba.deleteReminder(mId);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						dba.addReminderToNoteNew(mId,
								DateTimeFormat.formatDbTst(cal.getTime()));
						dba.close();

						DeviceSync.thereIsUnsyncedData(NoteDisplayActivity.this);
						fillViewData();
					}
					String postponed_text = getResources().getString(
							R.string.message_postponed);
					Toast.makeText(NoteDisplayActivity.this, postponed_text, Toast.LENGTH_SHORT).show();
				}
			});
			dialog = builder.create();
			return dialog;
		// Offers only tags not yet on the note. Their names are sorted alphabetically, and the
		// click maps the chosen name back to a tag id by scanning the map.
		case DIALOG_TAGS_ADD:
			DBA dba = new DBA(this);
			dba.openReadOnly();
			Cursor cSet = dba.fetchTagsByNoteId(mId);
			// Filled by cursor position, so the array holds exactly the ids of the tags already
			// assigned.
			final long[] currentAll = new long[cSet.getCount()];
			cSet.moveToFirst();
			while (!cSet.isAfterLast()) {
				Long fRowId = cSet.getLong(cSet.getColumnIndex("_id"));
				currentAll[cSet.getPosition()] = fRowId;
				cSet.moveToNext();
			}
			cSet.close();
			Cursor cAllTags = dba.fetchAllTags();
			final HashMap<Long, String> fAvailableTags = new HashMap<Long, String>();
			cAllTags.moveToFirst();
			while (!cAllTags.isAfterLast()) {
				Long rowId = cAllTags.getLong(cAllTags.getColumnIndex("_id"));
				boolean isUnassigned = true;
				for (long assigned : currentAll) {
					if (rowId == assigned) {
						isUnassigned = false;
					}
				}
				if (isUnassigned) {
					fAvailableTags.put(rowId, cAllTags.getString(cAllTags.getColumnIndex("tag")));
				}
				cAllTags.moveToNext();
			}
			cAllTags.close();
			dba.close();

			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true).setTitle(
					getResources().getString(R.string.dialog_tag_add));
			// Names are copied out of the map and sorted. The list position no longer matches any
			// id, hence the lookup by text in the click handler.
			final CharSequence[] tagNames = fAvailableTags.values().toArray(
					new CharSequence[fAvailableTags.keySet().size()]);
			Arrays.sort(tagNames);
			builder.setItems(tagNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					for (Long id : fAvailableTags.keySet()) {
						if (tagNames[which].toString().equals(fAvailableTags.get(id).toString())) {
							NoteDisplayActivity.this.onClickTagAdd(id);
						}
					}
				}
			});
			dialog = builder.create();
			return dialog;
		// Lists the note's current tags, sorted by name. The choice is again mapped back to an id
		// by comparing text.
		case DIALOG_TAGS_REMOVE:
			dba = new DBA(this);
			dba.openReadOnly();
			Cursor cSet2 = dba.fetchTagsByNoteId(mId);
			final HashMap<Long, String> fCurrentTags = new HashMap<Long, String>();
			cSet2.moveToFirst();
			while (!cSet2.isAfterLast()) {
				Long rowId2 = cSet2.getLong(cSet2
						.getColumnIndex("_id"));
				fCurrentTags.put(rowId2, cSet2.getString(cSet2
								.getColumnIndex("tag")));
				cSet2.moveToNext();
			}
			cSet2.close();
			dba.close();

			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true).setTitle(
					getResources().getString(R.string.dialog_tag_remove));
			final CharSequence[] currentTagTextArray = fCurrentTags.values()
					.toArray(
							new CharSequence[fCurrentTags.keySet().size()]);
			Arrays.sort(currentTagTextArray);
			builder.setItems(currentTagTextArray,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							for (Long tagId : fCurrentTags.keySet()) {
								if (currentTagTextArray[which].toString()
										.equals(
												fCurrentTags.get(tagId).toString())
										) {
									NoteDisplayActivity.this.onClickTagRemove(tagId);
								}
							}
						}
					});
			dialog = builder.create();
			return dialog;
		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(mErrorText).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			dialog = builder.create();
			return dialog;
		// Memory used is the sum of the two stored usage counters. Below 256000 it is formatted
		// with Tools.toKb, otherwise with Tools.toMb: 100000 goes through toKb, 3000000 through
		// toMb. "Yes" opens the premium screen.
		case DIALOG_PLAN_LIMIT_REACHED:
			builder = new AlertDialog.Builder(this);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Both preferences default to 0, so a missing counter adds nothing.
			long memoryUsed = prefs.getLong("cloud_used_s3_mem", 0) + prefs.getLong("cloud_used_aws_mem", 0);
			String memoryUsedFmt;
			if (memoryUsed < 256000L) {
				memoryUsedFmt = Tools.toKb(memoryUsed);
			} else {
				memoryUsedFmt = Tools.toMb(memoryUsed);
			}
			String baseMsg = getResources().getString(R.string.dialog_cloud_memory_usage_upgrade);
			String message = String.format(baseMsg,
					memoryUsedFmt,
					Tools.toMb(Feature.allowedMemoryUsage(this)));

			builder.setTitle(R.string.dialog_cloud_plan_limit_reached)
					.setMessage(message)
					.setCancelable(true)
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(NoteDisplayActivity.this,
											ActivityPremiumAbout.class);
									startActivity(intent);
								}
							});
			dialog = builder.create();
			return dialog;
		// Web-link dialog. Copy and send read visible_public_id from the row again at click time
		// and report an error if it is empty. "Stop sharing" clears the id, flags a deferred sync
		// and redraws, which removes the web-link button.
		case DIALOG_SHARED_WEB_LINK:
			builder = new AlertDialog.Builder(this);

			String weblink = Cloud.getWebLink(this, mId);
			String fViralMessage = String.format(getResources().getString(
					R.string.dialog_shared_weblink_text),
					weblink);

			builder.setTitle(R.string.shared_weblink)
					.setMessage(fViralMessage)
					.setCancelable(true)
					.setPositiveButton(R.string.copy_link,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									boolean isPublic = false;
									String visiblePublicId = null;
									DBA dba = new DBA(NoteDisplayActivity.this);
									dba.openReadOnly();
									Cursor cursor = dba.fetchNote(mId);
									cursor.moveToFirst();
									if (!cursor.isAfterLast()) {
										visiblePublicId = cursor.getString(cursor.
												getColumnIndexOrThrow("visible_public_id"));
									}
									cursor.close();
									dba.close();
									// Only a non-empty public id counts as public here.
									isPublic = visiblePublicId != null && visiblePublicId.length() > 0;
									if (!isPublic) {
										ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this, "cannot copy link");
									} else {
										String weblink = Cloud.getWebLink(NoteDisplayActivity.this, mId);
										Tools.sendTextToClipboard(NoteDisplayActivity.this, weblink);
										
										Tracker.trackViralEvent("share via weblink, copied");
									}
								}
							})
					.setNeutralButton(R.string.send_link,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									boolean isPublic = false;
									String visiblePublicId = null;
									String title = null;
									DBA dba = new DBA(NoteDisplayActivity.this);
									dba.openReadOnly();
									Cursor cursor = dba.fetchNote(mId);
									cursor.moveToFirst();
									if (!cursor.isAfterLast()) {
										visiblePublicId = cursor.getString(cursor.
												getColumnIndexOrThrow("visible_public_id"));
										title = cursor.getString(cursor.
												getColumnIndexOrThrow("title"));
									}
									cursor.close();
									dba.close();
									isPublic = visiblePublicId != null && visiblePublicId.length() > 0;
									if (!isPublic) {
										ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this, "cannot send link");
									} else {
										String weblink = Cloud.getWebLink(NoteDisplayActivity.this, mId);
										
										// just text:
										Intent sendIntent = new Intent(Intent.ACTION_SEND);
									    sendIntent.setType("text/plain");
									    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
									    sendIntent.putExtra(Intent.EXTRA_TEXT, weblink);
									    startActivity(sendIntent);
										
										Tracker.trackViralEvent("share via weblink");
									}
								}
							})
					.setNegativeButton(R.string.stop_sharing,
							new DialogInterface.OnClickListener() {
								// Clearing the public id ends web sharing locally, and the change
								// reaches the cloud with the next sync.
								public void onClick(DialogInterface dialog, int id) {
									// remove weblink id = stop sharing
									DBA dba = new DBA(NoteDisplayActivity.this);
									dba.openRW();
									dba.updateNoteSetPublic(mId, null);
									dba.close();
									
									DeviceSync.thereIsUnsyncedData(NoteDisplayActivity.this);
									
									dialog.cancel();
									NoteDisplayActivity.this.fillViewData();
								}
							});
			dialog = builder.create();
			return dialog;
		}
		return null;
	}

	/**
	 * Always returns RESULT_OK with the note id, if known, so the caller can find the shown or
	 * newly created note.
	 */
	public void finish() {
		Bundle bundle = new Bundle();

		if (mId != null) {
			bundle.putLong("_id", mId);
		}

		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	/**
	 * Same result bundle but with RESULT_CANCELED. It is used after the note was deleted.
	 */
	public void finishResultNotOk() {
		Bundle bundle = new Bundle();

		if (mId != null) {
			bundle.putLong("_id", mId);
		}

		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_CANCELED, intent);
		super.finish();
	}

	/**
	 * Runs on every show of a managed dialog, including cached ones. It resets the picker guards
	 * and installs fresh confirm listeners that read the id fields when clicked.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SET_REMINDER_DATE:
			mOnDateSetPressed41bug = false;
			break;
		case DIALOG_SET_REMINDER_TIME:
			mOnTimeSetPressed41bug = false;
			break;
		case DIALOG_DELETE_PHOTO:
			DialogInterface.OnClickListener listenerPhoto = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DBA dbaPhoto = new DBA(NoteDisplayActivity.this);
					dbaPhoto.openRW();
					dbaPhoto.deletePhoto(mDialogParam_PhotoIdToDelete,
							getContentResolver()
							);
					dbaPhoto.close();
					fillViewData();
				}
			};
			((AlertDialog) dialog).setButton(getResources().getString(android.R.string.yes),
					listenerPhoto
					);
			break;
		case DIALOG_DELETE_NOTE:
			DialogInterface.OnClickListener listenerNote = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DBA dba = new DBA(NoteDisplayActivity.this);
					dba.openRW();

					// The reminder check runs while the row still exists, before deleteNote
					// removes it.
					if (RetentionHelper.isReminderNote(
							NoteDisplayActivity.this, mDialogParam_NoteIdToDelete)
							) {
						RetentionHelper.showToastDone(NoteDisplayActivity.this);
					}

					dba.deleteNote(mDialogParam_NoteIdToDelete,
							getContentResolver());
					dba.close();

					DeviceSync.thereIsUnsyncedData(NoteDisplayActivity.this);
					// Leaves with RESULT_CANCELED because the note no longer exists.
					finishResultNotOk();
				}
			};

			// The dialog title depends on whether the note has photos, and the message is the
			// note's title when the row is found.
			DBA dba = new DBA(this);
			dba.openReadOnly();
			long photos[] = dba.getPhotoIDsByNote(mDialogParam_NoteIdToDelete);
			String fTitle = photos.length == 0
					? getResources().getString(R.string.dialog_note_delete)
					: getResources().getString(R.string.dialog_photo_note_delete);
			AlertDialog deleteDialog = (AlertDialog) dialog;
			deleteDialog.setButton(getResources().getString(android.R.string.yes), listenerNote);
			deleteDialog.setTitle(fTitle);
			Cursor cNoteDetails = dba.fetchNote(mDialogParam_NoteIdToDelete);
			if (cNoteDetails.moveToFirst()) {
				deleteDialog.setMessage(cNoteDetails.getString(cNoteDetails
						.getColumnIndexOrThrow("title")));
			}
			cNoteDetails.close();
			dba.close();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases all bitmaps registered by the single view and the grid adapter.
		mBmMgr.freeAll();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The shared password is dropped when the screen stops, unless the user chose to remember
		// it or the note is being created with a password.
		if (!mRememberPassword && mMode != MODE_CREATE_PASSWORD_NOTE) {
			MainActivity.sPasswordGiven = null;
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Empty and without a call to super, so the default restore of view state does not run. The
	 * content shown comes from fillViewData.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Uses the coordinates that the last fillViewData read. NoLocationException from the helper
	 * becomes a "location unknown" toast.
	 */
	private void startActivityShowMap() {
		try {
			AbstractLocAdapter.openGoogleMaps(this,
					mLatitude, mLongitude, 
					mTextTitle.getText().toString().trim());
		} catch (AbstractLocAdapter.NoLocationException e) {
			Toast.makeText(
					NoteDisplayActivity.this, 
					R.string.message_location_unknown, 
					Toast.LENGTH_LONG
					).show();
		}
	}

	/**
	 * Does nothing while mId is null.
	 */
	public void startActivityEditNote() {
		if (mId != null) {
			startActivityEditNote(mId);
		}
	}

	void startActivityLogIn() {
		Intent i = new Intent(this, UserMyDataActivity.class);
		startActivity(i);
	}

	void startActivityFacebookLink() {
		Intent i = new Intent(this, UserMyDataActivity.class);
		Bundle b = new Bundle();
		b.putInt("ACTION", UserMyDataActivity.ACTION_LINK_WITH_FACEBOOK);
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * The editor receives the texts as shown, which for an encrypted note is the decrypted text,
	 * plus the password when known. The result comes back under REQUEST_ACTIVITY_EDIT and triggers
	 * a redraw.
	 */
	public void startActivityEditNote(long noteId) {
		if (!mIsEditable) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("title", mTextTitle.getText().toString());
		bundle.putString("description", mTextNoteText.getText().toString());
		if (MainActivity.sPasswordGiven != null) {
			bundle.putString(PASSWORD_GIVEN, MainActivity.sPasswordGiven);
		}
		bundle.putLong("_id", noteId);

		Intent intent = new Intent(this, NoteEditActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_ACTIVITY_EDIT);
	}

	/**
	 * Copying runs on NoteCopyTask, which opens the copy in the editor when it succeeds.
	 */
	void copyNote() {
		new NoteCopyTask().execute(new Long[] {mId});
	}

	/**
	 * Read-only notes get a toast instead of the confirmation dialog.
	 */
	private void deleteNote() {
		if (!mIsEditable) {
			Toast.makeText(this, R.string.message_inbox_note_not_editable, Toast.LENGTH_LONG).show();
			return;
		}
		mDialogParam_NoteIdToDelete = mId;
		showDialog(DIALOG_DELETE_NOTE);
	}

	/**
	 * Clears the shared password first, so it ends up set only if decryption succeeds. With a
	 * wrong key it shows a toast and finishes the activity. On success the plain text replaces the
	 * view text and the password becomes the shared one.
	 */
	private void applyPassword(String pw) {
		MainActivity.sPasswordGiven = null;
		DBA dba = new DBA(NoteDisplayActivity.this);
		dba.openReadOnly();
		Cursor note = dba.fetchNote(mId);
		note.moveToFirst();
		String encryptedText = null;
		if (!note.isAfterLast()) {
			encryptedText = note.getString(note
					.getColumnIndex("description"));
		}
		note.close();
		dba.close();

		String plainText = null;
		if (encryptedText != null) {
			try {
				plainText = Crypto.cipherText(encryptedText, pw,
						Cipher.DECRYPT_MODE);
			} catch (Crypto.WrongKeyException e) {
				Toast.makeText(NoteDisplayActivity.this,
						R.string.message_password_wrong,
						Toast.LENGTH_LONG
						).show();
				finish();
			}
		}
		if (plainText != null) {
			mTextNoteText.setText(plainText);
			MainActivity.sPasswordGiven = pw;
		}
	}

	/**
	 * Creates the first password. Both entries must be equal and longer than 3 characters, so
	 * "abcd" passes and "abc" is refused. The displayed text is encrypted, stored with the title
	 * and flagged as encrypted.
	 */
	private void addPasswordWithConfirm(String pw1, String pw2) {
		if (pw1 == null || pw2 == null) {
			Log.e("GalmeVel", "password is null");
			Toast.makeText(NoteDisplayActivity.this,
					R.string.message_password_wrong, Toast.LENGTH_LONG
					).show();
		}
		if (!pw1.equals(pw2)) {
			Toast.makeText(NoteDisplayActivity.this,
					R.string.message_password_do_not_match, Toast.LENGTH_LONG
					).show();
		} else {
			// Example: a 4-character password passes this check, a 3-character one gets the "too
			// short" toast.
			if (pw1.length() > 3) { // min length
				String plainText = mTextNoteText.getText().toString();
				String encryptedText = null;
				try {
					encryptedText = Crypto.cipherText(
							plainText, pw1, Cipher.ENCRYPT_MODE);
				} catch (Crypto.WrongKeyException e) {
					Toast.makeText(NoteDisplayActivity.this,
							R.string.message_password_wrong, Toast.LENGTH_LONG
							).show();
				}
				if (encryptedText != null) {
					DBA dba = new DBA(this);
					dba.openRW();
					dba.updateNote(mId, mTextTitle.getText()
							.toString(), encryptedText);
					dba.updateNoteSetEncrypted(mId, true);
					dba.close();

					fillViewData();
					// fillViewData runs before the new password is stored in sPasswordGiven, so it
					// may show the ciphertext. Putting the plain text back restores the readable
					// view.
					if (plainText != null) {
						mTextNoteText.setText(plainText);
					}
					Toast.makeText(NoteDisplayActivity.this,
							R.string.message_password_is_set, Toast.LENGTH_LONG
							).show();
					MainActivity.sPasswordGiven = pw1;
					if (mMode == MODE_CREATE_PASSWORD_NOTE) {
						startActivityEditNote();
					}
				} else {
					Log.e("GalmeVel",
							"error writing note data: encrypted value is null");
					throw new Error("encrypted value is null");
				}
			} else {
				Toast.makeText(NoteDisplayActivity.this,
						R.string.message_password_too_short, Toast.LENGTH_LONG
						).show();
			}
		}
	}

	/**
	 * Adds a password to another note. It must match the password PasswordHelper knows from
	 * existing encrypted notes, otherwise the "must be equal" dialog appears. The rest follows the
	 * same encrypt-store-redraw steps as addPasswordWithConfirm.
	 */
	private void addPassword(String pw) {
		if (pw == null) {
			Log.e("GalmeVel", "password is null");
			Toast.makeText(NoteDisplayActivity.this,
					R.string.message_password_wrong, Toast.LENGTH_LONG).show();
			return;
		}

		// A different password is refused before anything is encrypted.
		if (!PasswordHelper.isPasswordEqualToExistingPasswords(this, pw)) {
			showDialog(DIALOG_PASSWORD_MUST_BE_EQUAL);
		} else {
			String plainText = mTextNoteText.getText().toString();
			String encryptedText = null;
			try {
				encryptedText = Crypto.cipherText(
						plainText, pw, Cipher.ENCRYPT_MODE
						);
			} catch (Crypto.WrongKeyException e) {
				Toast.makeText(NoteDisplayActivity.this,
						R.string.message_password_wrong, Toast.LENGTH_LONG)
						.show();
			}
			if (encryptedText != null) {
				DBA dba = new DBA(this);
				dba.openRW();
				dba.updateNote(mId, mTextTitle.getText()
						.toString(), encryptedText);
				dba.updateNoteSetEncrypted(mId, true);
				dba.close();

				fillViewData();
				if (plainText != null) {
					mTextNoteText.setText(plainText);
				}
				Toast.makeText(NoteDisplayActivity.this,
						R.string.message_password_is_set, Toast.LENGTH_LONG)
						.show();
				MainActivity.sPasswordGiven = pw;
				if (mMode == MODE_CREATE_PASSWORD_NOTE) {
					startActivityEditNote();
				}
			} else {
				Log.e("GalmeVel",
						"error writing note data: encrypted value is null");
				throw new Error("encrypted value is null");
			}
		}
	}

	/**
	 * Decrypts the stored description with the given password. A wrong key shows a toast and
	 * leaves the note encrypted. On success the plain text is written back, the flag is cleared
	 * and the view is redrawn.
	 */
	private void removePassword(String pw) {
		DBA dba = new DBA(this);
		dba.openReadOnly();
		Cursor note = dba.fetchNote(mId);
		String encryptedText = note.getString(note
				.getColumnIndex("description")
				);
		note.close();
		dba.close();

		String plainText = null;
		try {
			plainText = Crypto.cipherText(
					encryptedText, pw, Cipher.DECRYPT_MODE);
		} catch (Crypto.WrongKeyException e) {
			Toast.makeText(NoteDisplayActivity.this,
					R.string.message_password_wrong, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (plainText != null) {
			dba = new DBA(this);
			dba.openRW();
			dba.updateNote(mId, mTextTitle.getText()
					.toString(), plainText);
			dba.updateNoteSetEncrypted(mId, false);
			dba.close();

			fillViewData();
			Toast.makeText(NoteDisplayActivity.this,
					R.string.message_password_is_removed, Toast.LENGTH_LONG)
					.show();
		} else {
			Log.e("GalmeVel", "password not removed");
			fillViewData();
			Toast.makeText(NoteDisplayActivity.this, R.string.error,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An existing reminder opens the action list (delete, postpone, change); a note without one
	 * goes straight to the date picker.
	 */
	private void showReminderDialog() {
		if (mId == null) {
			return;
		}

		Date alarm = DBA.getReminderByNoteId(this, mId);
		if (alarm != null) {
			showDialog(DIALOG_REMINDER_ACTION);
		} else {
			showDialog(DIALOG_SET_REMINDER_DATE);
		}
	}

	/**
	 * Opens the radius choice for a proximity alert at the note's stored location.
	 */
	private void showLocationReminderDialog() {
		showDialog(DIALOG_CHOOSE_REMINDER_LOC);
	}

	/**
	 * Picks a contact; onActivityResult fills the share dialog's address field with its first
	 * e-mail.
	 */
	private void startActivityContactPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI
				);
		startActivityForResult(intent, REQUEST_CONTACT_PICKER);
	}

	/**
	 * Assigns the tag and drops the cached dialog, so the next tag list is rebuilt without that
	 * tag.
	 */
	private void onClickTagAdd(long tagId) {
		DBA dba = new DBA(this);
		dba.openRW();
		dba.addTagToNote(mId, tagId);
		dba.close();
		removeDialog(DIALOG_TAGS_ADD);
		fillViewData();
	}

	private void showDialogTagRemove() {
		showDialog(DIALOG_TAGS_REMOVE);
	}

	/**
	 * Same as onClickTagAdd in the other direction: unlink, drop the cached list and redraw.
	 */
	private void onClickTagRemove(long tagId) {
		DBA dba = new DBA(this);
		dba.openRW();
		dba.removeTagFromNote(mId, tagId);
		dba.close();
		removeDialog(DIALOG_TAGS_REMOVE);
		fillViewData();
	}

	/**
	 * Deletes the reminder, then the redraw hides the reminder row and the big button.
	 */
	private void removeReminder() {
		DBA dba = new DBA(this);
		dba.openRW();
		dba.deleteReminder(mId);
		dba.close();

		String removeMessage = getResources().getString(R.string.message_reminder_removed);
		Toast.makeText(this, removeMessage, Toast.LENGTH_SHORT).show();
		fillViewData();
	}

	/**
	 * Cycles the rating 0 to 1 to 2 and back to 0. Example: a stored 2 becomes 3 after the
	 * increment, which exceeds 2 and wraps to 0.
	 */
	private void ratingStarClicked() {
		DBA dba = new DBA(this);
		dba.openRW();
		Cursor note = dba.fetchNote(mId);
		int rating = note.getInt(note.getColumnIndex("rating"));
		note.close();
		if (++rating > 2) {
			rating = 0;
		}
		dba.updateNoteSetRating(mId, rating);
		dba.close();
		fillViewData();
	}

	/**
	 * Needs cloud setup and the comment switch. The comment is pushed and stored locally only when
	 * the note has an inbox cloud id, and both use the same timestamp. The redraw then fades the
	 * new comment in.
	 */
	private void cloudSendComment(String cmnt) {
		if (!Cloud.checkSetup(this, false, false)) {
			return;
		}
		if (!Config.SWITCH_CLOUD_COMMENT) {
			return;
		}

		long fTimeStamp = System.currentTimeMillis();

		DBA dba = new DBA(this);
		dba.openRW();
		String cloudId = dba.getNoteCloudIdfromNoteId_Inbox(mId);
		// Without an inbox cloud id, neither the push nor the local row is written, but the redraw
		// still runs.
		if (cloudId != null) {
			PushNotification.sendComment(this, cloudId, Cloud.getDeviceId(this),
					cmnt, Cloud.getMyUserID(this),
					fTimeStamp
					);
			dba.addCommentToNote(mId, cmnt, Cloud.getMyUserID(this), fTimeStamp);
		}
		dba.close();

		mJustAddedMyComment = true;
		fillViewData();
	}

	/**
	 * Receiver leaves a shared note: removes the local copy, queues an unshare message naming the
	 * sender and this user, starts a sync without notification and closes the screen.
	 */
	public void cloudUnshareNoteByReceiver(String senderId, String user) {	// user = me
		if (!Cloud.checkSetup(this, true, false)) {
			return;
		}

		DBA dba = new DBA(this);
		dba.openRW();
		// The cloud id is read before the row is deleted, because it is needed for the queued
		// message.
		String cloudId = dba.getNoteCloudIdfromNoteId_Inbox(mId);
		try {
			dba.deleteNoteRaw(mId, getContentResolver());
		} catch (Exception e) {
			ErrorDialogHelper.showErrorDialog(this, e.getMessage());
			dba.close();
			return;
		}
		dba.close();
		Queue.add_NOTE_UNSHARE_BY_RECEIVER(this, cloudId, senderId, user);
		
		boolean doNotification = false;
		new UIAsyncSynchronize(this, false, true, false, false,
				null,	// no OnDoneListener
				doNotification
				).execute();

		finish();
	}

	/**
	 * Shares with a known user. Free plans over their memory limit get the plan dialog instead.
	 * Otherwise it stores the share locally, queues it under the note's cloud id (created if
	 * missing), redraws with fade-in buttons and syncs, and a success result shows a toast.
	 */
	public void cloudShareNote(final String friendsUserId,
			final String friendsUserName, final String notetitle) {

		if (!Cloud.checkSetup(this, true, false)) {
			return;
		}
		// Only the free plan is limited here; other plans skip the memory check.
		if (Config.getMyPlan(this) == Plan.FREE && !Feature.memoryUsageOkInPlan(this)) {
			showDialog(DIALOG_PLAN_LIMIT_REACHED);
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String myUserId = prefs.getString("my_user_id", null);	// "me"
		String shortTitle = notetitle;
		// Shortens the title for the toast. Example: a 25-character title becomes its first 20
		// characters followed by "...".
		if (shortTitle != null && shortTitle.length() > 20) {
			shortTitle = shortTitle.substring(0, 20) + "...";
		}

		DBA dba = new DBA(this);
		dba.openRW();
		dba.shareNoteWithUser(mId, friendsUserId.trim());
		dba.close();
		Queue.add_NOTE_SHARE(this, Cloud.getMyNoteCloudIdOrCreate(this, mId),
				myUserId.trim(),
				friendsUserId.trim()
				);
		mPlayButtonAnimation = true;
		fillViewData();

		final String fTitle = shortTitle;
		new UIAsyncSynchronize(this, false, true, false, false,
				new UIAsyncSynchronize.OnDoneListener() {
					@Override
					public void onDone(Cloud.CloudResult result) {
						if (result == Cloud.CloudResult.SUCCESS) {
							Log.v("GalmeVel", "UIAsyncSynchronize.onDone() " + result.toString());

							try {
								String fToasterText = String.format(
										getResources().getString(R.string.message_note_shared2),
										friendsUserName,
										fTitle);
								Toast.makeText(
										NoteDisplayActivity.this,
										fToasterText,
										Toast.LENGTH_LONG
										).show();
							} catch (Throwable t) {
								Log.e("GalmeVel", "UIAsyncSynchronize.onDone().fillViewData() " + t.toString());
							}
						} else {
							Log.e("GalmeVel", "UIAsyncSynchronize.onDone() " + result.toString());
						}
					}
				}, false).execute();
	}

	/**
	 * Removes a user from the share: it updates the local table, queues the unshare, fades out
	 * that user's button and syncs, and success shows a toast.
	 */
	public void cloudUnshareNote(final String userId, final String userName) {
		if (!Cloud.checkSetup(this, true, false)) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userIdFrom = prefs.getString("my_user_id", null);	// its ME
		String noteCloudId = Cloud.getMyNoteCloudIdOrCreate(this, mId);
		DBA dba = new DBA(this);
		dba.openRW();
		dba.unshareNoteWithUser(mId, userId);
		dba.close();
		Queue.add_NOTE_UNSHARE(this, noteCloudId, userIdFrom,
				userId);

		// fillViewData tags each shared-user button with the user id, which is how the button to
		// fade is found.
		FlowLayout flowShared = (FlowLayout) findViewById(R.id.flowLayoutSharedButtons);
		for (int i = 0; i < flowShared.getChildCount(); i++) {
			View v = flowShared.getChildAt(i);
			if (v.getTag() != null && v.getTag().equals(userId.toString()))
			{
				v.startAnimation(mAnimationFadeOut);
				v.setVisibility(View.INVISIBLE);
			}
		}

		new UIAsyncSynchronize(this, false, true, false, false,
				new UIAsyncSynchronize.OnDoneListener() {
					@Override
					public void onDone(Cloud.CloudResult result) {
						if (result == Cloud.CloudResult.SUCCESS) {
							Log.v("GalmeVel", "UIAsyncSynchronize.onDone() " + result.toString());

							try {
								String fToasterText = String.format(
										getResources().getString(R.string.message_note_unshared),
										userName);
								Toast.makeText(
										NoteDisplayActivity.this,
										fToasterText,
										Toast.LENGTH_LONG
										).show();
							} catch (Throwable t) {
								Log.e("GalmeVel", "UIAsyncSynchronize.onDone().fillViewData() " + t.toString());
							}
						} else {
							Log.e("GalmeVel", "UIAsyncSynchronize.onDone() " + result.toString());
						}
					}
				}, false).execute();
	}

	/**
	 * With photos, the image files are sent and the mimeType argument is not used. Exactly one
	 * photo with a resolved file goes out as ACTION_SEND, anything else as ACTION_SEND_MULTIPLE.
	 * Example: two photos where one lookup fails give SEND_MULTIPLE with a single URI.
	 */
	public void startActivitySendNote(String mimeType) {
		DBA dba = new DBA(this);
		dba.openReadOnly();
		long photoIDs[] = dba.getPhotoIDsByNote(mId);
		Intent sendIntent;
		if (photoIDs.length >= 1) {
			ArrayList<Uri> uriData = new ArrayList<Uri>();
			for (long photoId : photoIDs) {
				try {
					uriData.add(Uri.fromFile(new File(Tools.getPhotoFileName(photoId))));
				} catch (Exception ex) {
					Log.e("GalmeVel", "error while sending note, photo not found: " +
							Tools.getPhotoFileName(photoId) + ", " + ex.toString());
				}
			}
			// Both counts must be 1. One photo whose file lookup failed leaves an empty list and
			// still takes the multiple branch.
			if (photoIDs.length == 1 && uriData.size() == 1) {
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/jpeg");
				sendIntent.putExtra(Intent.EXTRA_STREAM, uriData.get(0));
			} else {
				sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("image/jpeg");
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriData);
			}
		} else {
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType(mimeType);
		}
		dba.close();

		String title = mTextTitle.getText().toString().trim();
		String description = mTextNoteText.getText().toString().trim();
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, description);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(sendIntent, REQUEST_EMAIL_SEND);
	}

	/**
	 * Posts the displayed title and text, so an encrypted note is posted as currently shown. Null
	 * is passed as originalNoteTitleIfNull.
	 */
	public void startActivitySendNoteSocialWeb(int shareNetwork) {
		DBA dba = new DBA(this);
		dba.openReadOnly();
		long photoIDs[] = dba.getPhotoIDsByNote(mId);
		dba.close();

		String title = mTextTitle.getText().toString().trim();
		String description = mTextNoteText.getText().toString().trim();
		String originalNoteTitleIfNull = null;
		SocialWeb.postTo(this, shareNetwork, title, description, originalNoteTitleIfNull);
	}

	/**
	 * Sends one photo file, with the note title as both subject and text.
	 */
	public void startActivitySendPhoto(long photoId) {

		DBA dba = new DBA(this);
		dba.openReadOnly();

		Intent intent_SendPhoto = new Intent(Intent.ACTION_SEND);
		intent_SendPhoto.setType("image/jpeg");
		intent_SendPhoto.putExtra(Intent.EXTRA_SUBJECT, mTextTitle.getText());
		intent_SendPhoto.putExtra(Intent.EXTRA_TEXT, mTextTitle.getText());
		intent_SendPhoto.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Tools
				.getPhotoFileName(photoId))));

		dba.close();

		startActivity(intent_SendPhoto);
	}

	/**
	 * Needs an editable note. When storage permission is missing, the camera is started from
	 * onRequestPermissionsResult once the user grants it.
	 */
	public void startActivityTakePhoto() {
		if (!mIsEditable) {
			Toast.makeText(this, R.string.message_inbox_note_not_editable, Toast.LENGTH_LONG).show();
			return;
		}

		Log.e("GalmeVel", "startActivityTakePhoto()");
		if (Tools.hasStoragePermission(this, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE)) {
			Camera.startActivityTakePhoto(this, REQUEST_CAMERA_PHOTO);
		}
	}

	/**
	 * Only the first grant result is checked, and only the storage request code starts the camera.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
				Camera.startActivityTakePhoto(this, REQUEST_CAMERA_PHOTO);
			}
		}
	}

	/**
	 * Read-only notes get a toast; otherwise the device picker opens and the result is handled
	 * under REQUEST_SELECT_PHOTO.
	 */
	public void startActivitySelectPhoto() {
		if (!mIsEditable) {
			Toast.makeText(this, R.string.message_inbox_note_not_editable, Toast.LENGTH_LONG).show();
			return;
		}
		Camera.selectPhotoOnDevice(this, REQUEST_SELECT_PHOTO);
	}

	/**
	 * Opens the photo file in any viewer for image/jpeg. Failures, such as no matching app, are
	 * only logged.
	 */
	public void startActivityShowPhoto(long photoId) {
		Intent intentShowPhoto = new Intent(Intent.ACTION_VIEW);
		try {
			String apath = Tools.getPhotoFileName(photoId);
			intentShowPhoto.setDataAndType(Uri.fromFile(new File(apath)), "image/jpeg");
			startActivity(intentShowPhoto);
		} catch (Exception e) {
			Log.e("GalmeVel", "cannot show photo: " + e.toString());
		}
	}

	/**
	 * Sends the photo to a fixed uploader component. Any failure, including the component being
	 * absent, is only logged.
	 */
	public void startActivityPhotoPicasaExport(long photoId) {
		try {
			Intent intentPicasa = new Intent(Intent.ACTION_SEND);
			intentPicasa.setType("image/jpeg");
			intentPicasa.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String apath = Tools.getPhotoFileName(photoId);
			intentPicasa.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apath)));
			intentPicasa.setComponent(new ComponentName(
					"com.google.android.apps.uploader",
					"com.google.android.apps.uploader.picasa.PicasaUploadActivity"));
			startActivity(intentPicasa);
		} catch (Exception e) {
			Log.e("GalmeVel", "cannot export photo to Picasa: " + e.toString());
		}
	}
	
	/**
	 * Shows or hides every title-bar done view. Both calls do nothing when mDoneButtons is null.
	 */
	private void showDoneButton() {
		if (mDoneButtons != null) {
			for (View b : mDoneButtons) {
				b.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideDoneButton() {
		if (mDoneButtons != null) {
			for (View b : mDoneButtons) {
				b.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starting from a view inside a checklist row, climbs two levels to the checklist container
	 * and returns the first direct child tagged with the GUID. Rows themselves carry no GUID tag,
	 * so the match is the "checked by" TextView added after the row; the result is null if there
	 * is none.
	 */
	private TextView searchTextViewViaGrandParent(View view, String guid) {
		LinearLayout llCheckList = (LinearLayout) view.getParent().getParent();
		for (int c = 0; c < llCheckList.getChildCount(); c++) {
			Object currentTag = llCheckList.getChildAt(c).getTag(R.id.TAG_GUID_ITEM);
			if (guid.equals(currentTag)) {
				return (TextView) llCheckList.getChildAt(c);
			}
		}
		return null;
	}
	
	/**
	 * Enters edit mode for one item: it records the views for finishEditingItem and onBackPressed,
	 * shows the keyboard and the done button, and fades the item's delete button in.
	 */
	private void startEditingItem(ImageButton fButtonDelete, EditText fEditText) {
		mCurrentlyEditingCheckListItem = true;
		mCheckListItemCurrentButtonDelete = fButtonDelete;
		mCheckListItemCurrentEditText = fEditText;
		InputMethodManager inputMethodManager = 
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(
				fEditText,
				5
				);
		showDoneButton();
		if (fButtonDelete != null) {
			fButtonDelete.setVisibility(View.VISIBLE);
			fButtonDelete.startAnimation(mAnimationFadeIn);
		}
	}
	
	/**
	 * Leaves edit mode: it hides the keyboard, the done button and the delete button, then saves
	 * the trimmed text under the item's GUID.
	 */
	private void finishEditingItem() {
		mCurrentlyEditingCheckListItem = false;
		InputMethodManager imm = 
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				mCheckListItemCurrentEditText.getWindowToken(), 
				0
				);
		hideDoneButton();
		if (mCheckListItemCurrentButtonDelete != null) {
			mCheckListItemCurrentButtonDelete.setVisibility(View.INVISIBLE);
			mCheckListItemCurrentButtonDelete.startAnimation(mAnimationFadeOut);
		}
		if (mCheckListItemCurrentEditText != null) {
			CheckList.updateItemText(
					this,
					mId,
					mCheckListItemCurrentEditText.getTag(R.id.TAG_GUID_ITEM).toString(), 
					mCheckListItemCurrentEditText.getText().toString().trim()
					);
		}
	}
	
	/**
	 * Builds one checklist row and wires its delete button, checkbox and text field by the item's
	 * GUID. It then moves the inflated children into a new LinearLayout that is added to
	 * mLLCheckList. When logged in, a "checked by" line can follow the row.
	 */
	private void addItemToChecklistLayout(CheckListItem itm, boolean animate) {
		LinearLayout llCheckListRow = (LinearLayout) getLayoutInflater().inflate(
				R.layout.inc_checklist_row,
				mLLCheckList,
				false
				);
		llCheckListRow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The delete button stays invisible until the item's text field gains focus.
		ImageButton fButtonDelete = (ImageButton) llCheckListRow.findViewById(R.id.button_check_item_delete);
		fButtonDelete.setTag(R.id.TAG_GUID_ITEM, itm.guid);
		fButtonDelete.setVisibility(View.INVISIBLE);
		// The item is deleted from storage at once. The row and its "checked by" line only scale
		// out and become GONE when their animations end.
		fButtonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				CheckList.deleteItem(NoteDisplayActivity.this, mId, v.getTag(R.id.TAG_GUID_ITEM).toString());
				Animation anim = AnimationUtils.loadAnimation(NoteDisplayActivity.this, R.anim.scale_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						((View) v.getParent()).setVisibility(View.GONE);
					}
				});
				((View) v.getParent()).startAnimation(anim);
				
				Animation anim2 = AnimationUtils.loadAnimation(NoteDisplayActivity.this, R.anim.scale_out);
				// hide the line telling who checked the deleted item
				View view = NoteDisplayActivity.this.searchTextViewViaGrandParent(v, 
						v.getTag(R.id.TAG_GUID_ITEM).toString()
						);
				if (view != null) {
					final View fView = view;
					anim2.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}
						public void onAnimationRepeat(Animation animation) {
						}
						public void onAnimationEnd(Animation animation) {
							fView.setVisibility(View.GONE);
						}
					});
					fView.startAnimation(anim2);
				}
			}
		});
		
		CheckBox cb = (CheckBox) llCheckListRow.findViewById(R.id.check_box);
		// Restores the stored checked state. A null value leaves the checkbox unchecked.
		String actions = CheckList.readActions(NoteDisplayActivity.this, mId);
		Boolean val = CheckList.getItemValue(this, actions, itm.guid);
		if (val != null) {
			cb.setChecked(val);
		}
		cb.setTag(R.id.TAG_GUID_ITEM, itm.guid);
		final String fItemGuid = itm.guid;
		// The listener is attached after setChecked, so restoring the stored state is not recorded
		// as a user change.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e("GalmeVel", "onCheckedChanged() " + 
						buttonView.getTag(R.id.TAG_GUID_ITEM) + " " +
						isChecked + " it-tag=" + buttonView.getTag(R.id.TAG_GUID_ITEM)
						);
				Action action = CheckList.updateItemChecked(
						NoteDisplayActivity.this, 
						mId, 
						buttonView.getTag(R.id.TAG_GUID_ITEM).toString(), 
						isChecked);
				if (mIsInboxNote) {
					// pass the change on to the shared note
					CheckAction.createForInboxNote(mNoteCloudId, action);
				}
				
				// Updates the "checked by" line if one exists: checking shows who set the value,
				// unchecking empties the text.
				TextView view = searchTextViewViaGrandParent(
						buttonView, fItemGuid);
				if (view != null) {
					if (isChecked) {
						view.setText(CheckList.getMessageUsersWhoSetThisValue(
								NoteDisplayActivity.this, mId, fItemGuid, true
								));
					} else {
						view.setText("");
					}
				}
			}
		});
		
		EditText etCheckboxText = (EditText) llCheckListRow.findViewById(R.id.check_box_edit_text);
		etCheckboxText.setText(itm.text);
		etCheckboxText.setTag(R.id.TAG_GUID_ITEM, itm.guid);
		// On editable notes, a click focuses the field, and focus changes start or finish editing,
		// which is where the text gets saved.
		if (mIsEditable) {
			etCheckboxText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText et = (EditText) v;
					mLastCheckListItemEditText = et;
					Log.e("GalmeVel", "onClick() " 
							+ et.getText().toString());
					et.requestFocus();
				}
			});
			etCheckboxText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v;
					ImageButton ivDelete = (ImageButton) ((ViewGroup) v.getParent()).findViewById(R.id.button_check_item_delete);
					mLastCheckListItemEditText = et;
					Log.e("GalmeVel", "onFocusChange() " + 
							et.getText().toString() +
							" hasFocus=" + hasFocus + " id-tag=" + v.getTag(R.id.TAG_GUID_ITEM));
					if (hasFocus) {
						startEditingItem(ivDelete, et);
					} else {
						finishEditingItem();
					}
				}
			});
		} else {
			etCheckboxText.setFocusable(false);
		}
		
		// move the inflated row's children into a new row layout
		LinearLayout ll = new LinearLayout(NoteDisplayActivity.this);
		// The new row copies orientation and baseline settings from the inflated one.
		ll.setOrientation(llCheckListRow.getOrientation());
		ll.setBaselineAligned(llCheckListRow.isBaselineAligned());
		int baselineChildIndex = llCheckListRow.getBaselineAlignedChildIndex();
		int childCount = llCheckListRow.getChildCount();
		// Always takes child 0, because each removal shifts the rest down. childCount was read
		// first. Example: three children mean three moves of index 0, keeping their order.
		for (int i = 0; i < childCount; i++) {
			View child = llCheckListRow.getChildAt(0);
			llCheckListRow.removeView(child);
			ll.addView(child);
		}
		ll.setBackgroundDrawable(llCheckListRow.getBackground());
		// Reuses the layout params object of the inflated row, with a top margin of 10.
		LinearLayout.LayoutParams lpX = (LinearLayout.LayoutParams) llCheckListRow.getLayoutParams();
		lpX.setMargins(
				0, 
				10,
				0, 
				0
				);
		ll.setLayoutParams(lpX);
		ll.setBaselineAlignedChildIndex(baselineChildIndex);
		mLLCheckList.addView(ll);
		
		// A newly added item scales in. When the animation ends, the listener detaches itself,
		// selects all text and performs a click, and the click focuses the field and starts
		// editing.
		if (animate) {
			final EditText fEditText = etCheckboxText;
			mAnimationScaleIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation paramAnimation) {}
				public void onAnimationRepeat(Animation paramAnimation) {}
				public void onAnimationEnd(Animation paramAnimation) {
					mAnimationScaleIn.setAnimationListener(null);
					fEditText.selectAll();
					fEditText.performClick();
				}
			});
			ll.startAnimation(mAnimationScaleIn);
		}
		
		// users who checked this item
		if (Cloud.isLoggedIn(this)) {
			// A "checked by" line is added right after the row only when logged in, the item is
			// checked and the message is not blank. Items without one get nothing to update in the
			// checkbox listener until the next redraw.
			TextView tv = new TextView(this);
			tv.setTag(R.id.TAG_GUID_ITEM, itm.guid);
			tv.setTextAppearance(this, R.style.FontTextSmallItalic);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(20, 0, 20, 0);
			tv.setLayoutParams(lp);
			tv.setPadding(10, 0, 10, 0);
			tv.setGravity(Gravity.RIGHT);
			if (val != null && val.equals(true)) {
				String messageUsersWhoSetThisValue = 
						CheckList.getMessageUsersWhoSetThisValue(
								NoteDisplayActivity.this, mId, itm.guid, val
								);
				if (messageUsersWhoSetThisValue != null && messageUsersWhoSetThisValue.trim().length() > 0) {
					mLLCheckList.addView(tv);	// parent=<checklist>
					tv.setText("");
					tv.setVisibility(View.VISIBLE);
					tv.setText(messageUsersWhoSetThisValue);
				}
			}
		}
	}

	/**
	 * Rebuilds every part of the screen for mId from the database: title and text with links,
	 * checklist, public and inbox state, comments, photos, size and dates, rating, tags, shared
	 * users, sender, reminder and the button row. Each call first clears the dynamic parts, so it
	 * can run after any change.
	 */
	private void fillViewData() {
		Bundle extras = getIntent().getExtras();
		mLatitude = 0;
		mLongitude = 0;
		Long noteChanged = null;
		Long noteCreated = null;
		LinearLayout llComments = null;
		LinearLayout llCommentLocal = null;
		boolean commentBelongingToLocalUserExists = false;

		// Falls back to the intent's "_id" extra when mId is missing or 0.
		if (mId == null || mId == 0) {
			mId = extras.getLong("_id");
		}

		if (mId != null) {
			DBA dba = new DBA(this);
			dba.openReadOnly();
			Cursor note = dba.fetchNote(mId);
			note.moveToFirst();
			// No matching row: shows an error, tells the reminder service to refresh and finishes.
			if (note.getCount() == 0) {
				ReminderService.notifyUpdateAfterChange();
				Toast.makeText(NoteDisplayActivity.this, R.string.error, Toast.LENGTH_LONG)
						.show();
				note.close();
				dba.close();
				Log.e("GalmeVel", "noteId unknown, finish()");
				finish();
			}

			mIsInboxNote = false;
			String reminderLclTime = null;
			
			mComment = null;
			
			String fUserFrom = null;	// cloud-user-from
			// Any failure while reading the row logs it, closes the cursor and connection,
			// finishes the activity and returns before the rest of the screen is touched.
			try {
				String title = note.getString(note.getColumnIndexOrThrow("title"));
				String description = note.getString(note.getColumnIndexOrThrow("description"));
				String checkList = CheckList.fetchItems(this, mId);
				
				mLatitude = note.getDouble(note.getColumnIndex("loc_latitude"));
				mLongitude = note.getDouble(note.getColumnIndex("loc_longitude"));
				// Links are always made for e-mail and web addresses; phone numbers follow the
				// "linkify_phone_numbers" preference, which defaults to on.
				boolean isLinkifyPhoneNumbers = mSharedPrefs.getBoolean(
						"linkify_phone_numbers", true);

				if (title != null) {
					this.mTextTitle.setText(title);
					int linkifyFlags = 0;
					if (isLinkifyPhoneNumbers) {
						linkifyFlags = Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS;
					} else {
						linkifyFlags = Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS;
					}
					Linkify.addLinks(this.mTextTitle, linkifyFlags);
				}

				// The text is decrypted only when a password is known. Otherwise, or with a wrong
				// key, the stored encrypted text is what the view shows.
				updateIsEncrypted();
				if (mIsEncrypted) {
					if (MainActivity.sPasswordGiven != null) {
						try {
							description = Crypto.cipherText(
									description, MainActivity.sPasswordGiven, Cipher.DECRYPT_MODE);
						} catch (Crypto.WrongKeyException e) {
							Log.e("GalmeVel", "Error in encryption at NoteDisplayActivity.fillViewData()");
						}
					}
				}

				if (description != null) {
					this.mTextNoteText.setText(description);
					int linkifyFlags = 0;
					if (isLinkifyPhoneNumbers) {
						linkifyFlags = Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS;
					} else {
						linkifyFlags = Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS;
					}
					Linkify.addLinks(this.mTextNoteText, linkifyFlags);
				}
				
				// The checklist views are cleared on every redraw. The add button shows whenever
				// the note has a checklist, and items marked deleted are skipped.
				mLLCheckList.removeAllViews();
				if (checkList != null) {
					mButtonAddCheckItem.setVisibility(View.VISIBLE);
				} else {
					mButtonAddCheckItem.setVisibility(View.GONE);
				}
				if (Config.SWITCH_CHECKLIST && checkList != null) {
					ArrayList<CheckListItem> itms = CheckListItem.parseString(checkList);
					for (CheckListItem itm : itms) {
						if (!itm.deleted) {
							addItemToChecklistLayout(itm, false);
						}
					}
					// A new item gets an 8-character GUID, the placeholder text, the current date
					// and unchecked state. It is stored first and then added with the scale-in
					// animation.
					mButtonAddCheckItem.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CheckListItem itm = new CheckListItem(
									GUID.create8(), 
									getString(R.string.new_item_text), 
									new Date(), 
									false
									);
							CheckList.addItem(NoteDisplayActivity.this, mId, itm);
							addItemToChecklistLayout(itm, true);
						}
					});
				}

				String publicId = note.getString(note.getColumnIndex("visible_public_id"));
				// Only a null public id counts as private here.
				mIsPublic = publicId != null;
				
				mIsInboxNote = dba.isInboxNote(mId);
				String noteFromTmp = note.getString(note.getColumnIndex("cloud_user_from"));
				
				mNoteCloudId = note.getString(note.getColumnIndex("cloud_id"));
				// The sending user comes from the cloud id when there is one, otherwise from the
				// cloud_user_from column.
				if (mNoteCloudId != null && mNoteCloudId.trim().length() > 0) {
					fUserFrom = Cloud.getUserFrom_fromCloudId(mNoteCloudId);
				} else {
					fUserFrom = noteFromTmp;
				}
				
				reminderLclTime = note.getString(note.getColumnIndex("reminder_lcl"));
				noteChanged = note.getLong(note.getColumnIndexOrThrow("changed"));
				noteCreated = note.getLong(note.getColumnIndexOrThrow("created"));
			} catch (Exception e) {
				e.printStackTrace();

				Log.e("GalmeVel", "NoteDisplayActivity.fillViewData: noteID "
						+ mId.longValue() + " not known, " + e.toString()
						);
				note.close();
				dba.close();
				finish();
				return;
			}

			note.close();

			// show note comments
			LinearLayout.LayoutParams lpComment = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lpComment.gravity = Gravity.FILL_HORIZONTAL;
			lpComment.weight = 1.0f;
			
			llComments = (LinearLayout) findViewById(R.id.llNoteComments);
			llComments.removeAllViews();
			
			// Comments are read from the connection that is still open. A display name falls back
			// to the user name and then to the raw user id. Inbox notes show only the user's own
			// comments and make the list open the comment dialog; other notes show all of them.
			JSONArray json = dba.getCommentsJSON(mId);

			if (json != null && json.length() > 0) {
				llComments.setVisibility(View.VISIBLE);
				for (int i = 0; i < json.length(); i++) {
					llCommentLocal = (LinearLayout) getLayoutInflater().inflate(
							R.layout.inc_note_comment_line,
							null);
					TextView commentingUser = (TextView) llCommentLocal.findViewById(
							R.id.commentingUser);
					TextView comment = (TextView) llCommentLocal.findViewById(
							R.id.comment);
					TextView commentTime = (TextView) llCommentLocal.findViewById(
							R.id.commentTime);
					try {
						JSONObject commentObj = json.getJSONObject(i);
						
						String userName = null;
						String commentTxt = null;
						String displayTime = null;
						boolean setMyself = false;
						
						Cursor cUserFrom = dba.fetchUser(commentObj.getString("userId"));
						cUserFrom.moveToFirst();
						userName = commentObj.getString("userId");
						if (!cUserFrom.isAfterLast()) {
							userName = cUserFrom.getString(cUserFrom.getColumnIndexOrThrow("user_display_name"));
							if (userName == null || userName.trim().length() == 0) {
								userName = cUserFrom.getString(cUserFrom.getColumnIndexOrThrow("user_name"));
							}
						}
						cUserFrom.close();
						commentTxt = commentObj.getString("comment");
						// A stored time of 0 hides the time view instead of formatting it.
						if (commentObj.getLong("time") != 0) {
							displayTime = DateTimeFormat.formatOnDate(
									this, 
									commentObj.getLong("time")
									);
						}
						if (Cloud.getMyUserID(this) != null
								&& Cloud.getMyUserID(this).equals(userName)
								) {
							setMyself = true;
							userName = NoteDisplayActivity.this.getString(R.string.myself);
							commentBelongingToLocalUserExists = true;
						}

						mComment = commentTxt;	// remember comment at view
						
						commentingUser.setText(userName);
						comment.setText(commentTxt);
						if (displayTime != null) {
							commentTime.setText(displayTime);
						} else {
							commentTime.setVisibility(View.GONE);
						}
						llCommentLocal.setLayoutParams(lpComment);
						
						if (mIsInboxNote) {
							if (setMyself) {

								llComments.addView(llCommentLocal);

								// fade-in added comment
								if (mJustAddedMyComment) {
									llCommentLocal.startAnimation(mAnimationFadeIn);
									mJustAddedMyComment = false;
								}

								// tapping the comments opens the comment dialog
								llComments.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										showDialog(DIALOG_COMMENT);
									}
								});
							}
						} else {
							llComments.addView(llCommentLocal);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// photos
			this.mPhotoIDs = dba.getPhotoIDsByNote(mId);

			// No photos hides both views. One photo uses the framed single view. More photos use
			// the grid, with column width 0.75 × THUMB_HEIGHT_S: a height of 200 gives columns 150
			// wide.
			GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
			ImageView photo_single = (ImageView) findViewById(R.id.single_photo_view);
			if (mPhotoIDs.length == 0) {
				photoGrid.setVisibility(View.GONE);
				photoGrid.setVerticalSpacing(0);
				photoGrid.setHorizontalSpacing(0);

				photo_single.setVisibility(View.GONE);
			} else if (mPhotoIDs.length == 1) {
				photoGrid.setVisibility(View.GONE);
				photoGrid.setVerticalSpacing(0);
				photoGrid.setHorizontalSpacing(0);

				photo_single.setVisibility(View.VISIBLE);
				Bitmap b = dba.getPhotoBitmapS(mPhotoIDs[0]);
				photo_single.setImageBitmap(b);
				photo_single
						.setBackgroundResource(R.drawable.picture_frame);
				// Registers the bitmap so onDestroy can free it.
				mBmMgr.join(b);

				photo_single
						.setOnClickListener(new View.OnClickListener() {
							// Reads the ids again at click time, so the tap opens the note's
							// current first photo.
							public void onClick(View v) {
								DBA dba = new DBA(NoteDisplayActivity.this);
								dba.openReadOnly();
								long idList[] = dba.getPhotoIDsByNote(mId);
								dba.close();

								if (idList.length > 0) {
									startActivityShowPhoto(idList[0]);
								}
							}
						});
			} else {
				photo_single.setVisibility(View.GONE);

				photoGrid.setVisibility(View.VISIBLE);
				photoGrid.setVerticalSpacing(10);
				photoGrid.setHorizontalSpacing(10);
				photoGrid.setColumnWidth((int) (Config.THUMB_HEIGHT_S * .75));
				// The adapter gets its own DBA, which it opens and closes per cell, because cells
				// are built after this method has closed its connection.
				photoGrid.setAdapter(new ImageAdapter(this, this.mPhotoIDs,
						new DBA(this)
						));

				photoGrid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								GridView photoGrid = (GridView) findViewById(R.id.photo_gridview);
								ImageAdapter ia = (ImageAdapter) photoGrid
										.getAdapter();
								startActivityShowPhoto(ia.getPhotoID(position));
							}
						});
			}

			// Both photo views are registered every time, so a long-press on either opens the
			// photo context menu.
			registerForContextMenu(photoGrid);
			registerForContextMenu(photo_single);

			// Content size is the title and text lengths in characters plus the byte sizes of the
			// photo files. It is shown only when logged in and above 100. Example: a 40-character
			// title and 60-character text with no photos give 100, which is not shown.
			long contentLen = 0;
			if (this.mTextTitle.getText() != null)
				contentLen += this.mTextTitle.getText().length();
			if (this.mTextNoteText.getText() != null)
				contentLen += this.mTextNoteText.getText().length();
			for (long photoId : this.mPhotoIDs) {
				File f = new File(Tools.getPhotoFileName(photoId));
				if (f.exists())
					contentLen += f.length();
			}
			TextView textChangedAt = (TextView) findViewById(R.id.noteChangedAt);
			String sizeText = Cloud.isLoggedIn(this) && contentLen > 100
					? "\n" + Tools.formatBytesSizeForDisplay(contentLen)
					: "";
			// If creation and change fall on the same formatted day, one "from" date is shown;
			// otherwise the created-and-changed text is used.
			if (noteChanged != null && noteCreated != null) {
				if (DateTimeFormat.formatOnDate(this, noteCreated).equals(DateTimeFormat.formatOnDate(this, noteChanged))) {
					textChangedAt.setText(DateTimeFormat.formatFromDate(this, noteChanged.longValue()) + sizeText);
				} else {
					textChangedAt.setText(
							getResources().getString(R.string.created_changed,
							DateTimeFormat.formatFromDate(this, noteCreated.longValue()),
							DateTimeFormat.formatOnDate(this, noteChanged.longValue())) + sizeText
							);
				}
			} else {
				textChangedAt.setText("");
			}

			ImageButton imageButtonReminder = (ImageButton) findViewById(R.id.reminder_icon);
			TextView textReminder = (TextView) findViewById(R.id.reminder_text);
			LinearLayout llReminder = (LinearLayout) findViewById(R.id.reminder);
			TextView textViewTags = (TextView) findViewById(R.id.tags);
			FlowLayout flowLayoutSharedUserList = (FlowLayout) findViewById(R.id.flowLayoutSharedButtons);
			LinearLayout llSharedInfo = (LinearLayout) findViewById(R.id.llSharedInfo);
			ImageView rateStar1 = (ImageView) findViewById(R.id.rateStar1);
			ImageView rateStar2 = (ImageView) findViewById(R.id.rateStar2);

			// The click listeners are set again on each redraw; the touch listeners from onCreate
			// only handle the pressed look.
			rateStar1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ratingStarClicked();
				}
			});
			rateStar2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ratingStarClicked();
				}
			});

			updateRatingStars();

			// Tags are joined with ", " and the trailing separator is cut. Example: "home" and
			// "work" become "home, work". Tapping the underlined text opens the remove dialog.
			String tags[] = dba.getTagsByNoteId(mId);
			if (tags.length == 0) {
				textViewTags.setVisibility(View.GONE);
			} else {
				textViewTags.setVisibility(View.VISIBLE);
				String viewText = "";
				for (String tag : tags) {
					viewText += tag + ", ";
				}
				if (viewText.endsWith(", ")) {
					viewText = viewText.substring(0, viewText.length() - 2);
				}

				SpannableString s = new SpannableString(viewText);
				s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
				textViewTags.setText(s, TextView.BufferType.SPANNABLE);
				textViewTags.setBackgroundResource(R.drawable.nm_button);
				textViewTags.setTypeface(Typeface.SANS_SERIF);

				textViewTags
						.setOnClickListener(new TextView.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDialogTagRemove();
							}
						});
			}
			
			// shared: fetch list, even if not sharing
			Cursor cSharedTo = dba.fetchUsersSharedToByNoteId(mId);
			boolean bIsSharedToSomebody = false;
			// Counts as shared when any user rows exist or the note is public.
			if (cSharedTo.getCount() > 0 || mIsPublic) {
				bIsSharedToSomebody = true;
			}
			
			String fSharedByName = null;
			// The sender's name falls back from display name to user name, and then to the raw id
			// when the user is unknown locally.
			if (fUserFrom != null && fUserFrom.trim().length() > 0) {
				Cursor cUserFrom = dba.fetchUser(fUserFrom);
				cUserFrom.moveToFirst();
				if (!cUserFrom.isAfterLast()) {
					fSharedByName = cUserFrom.getString(cUserFrom.getColumnIndex("user_display_name"));
					if (fSharedByName == null || fSharedByName.trim().length() == 0) {
						fSharedByName = cUserFrom.getString(cUserFrom.getColumnIndex("user_name"));
					}
				} else {
					fSharedByName = fUserFrom.trim(); 
				}
				cUserFrom.close();
			}
			
			ImageView imageSharedIcon = (ImageView) findViewById(R.id.shared_icon);
			if (bIsSharedToSomebody) {
				imageSharedIcon.setVisibility(View.VISIBLE);
			} else {
				imageSharedIcon.setVisibility(View.GONE);
			}
			
			ImageView imageInboxIcon = (ImageView) findViewById(R.id.inbox_icon);
			if (mIsInboxNote) {
				imageInboxIcon.setVisibility(View.VISIBLE);
			} else {
				imageInboxIcon.setVisibility(View.GONE);
			}
			
			// Rebuilt on each redraw. The web-link button comes first when the note is public,
			// then one button per user tagged with the user id. Tapping a user button unshares the
			// note with that user.
			flowLayoutSharedUserList.removeAllViews();
			if (!bIsSharedToSomebody && !mIsInboxNote) {
				llSharedInfo.setVisibility(View.GONE);
			} else {
				llSharedInfo.setVisibility(View.VISIBLE);
			}
			if (bIsSharedToSomebody) {
				if (mIsPublic) {
					Button btn = new Button(this, null, android.R.attr.buttonStyleSmall);
					btn.setTag("web_link");
					btn.setText(R.string.shared_weblink);
					btn.setCompoundDrawablePadding(5);
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showDialog(DIALOG_SHARED_WEB_LINK);
						}
					});
					if (mPlayButtonAnimation) {
						btn.startAnimation(mAnimationFadeIn);
					}
					flowLayoutSharedUserList.addView(btn);
				}

				cSharedTo.moveToFirst();
				while (!cSharedTo.isAfterLast()) {
					final String fUserDisplayName = cSharedTo.getString(cSharedTo
							.getColumnIndex("user_display_name"));
					final String fUserId = cSharedTo.getString(cSharedTo
							.getColumnIndex("user"));
					
					Button btn = new Button(this, null, android.R.attr.buttonStyleSmall);
					btn.setTag(fUserId.toString());
					btn.setText(fUserDisplayName);
					btn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_suggestions_delete, 0, 0, 0);
					btn.setCompoundDrawablePadding(5);

					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							cloudUnshareNote(fUserId, fUserDisplayName);
						}
					});
					
					if (mPlayButtonAnimation) {
						btn.startAnimation(mAnimationFadeIn);
					}
					
					flowLayoutSharedUserList.addView(btn);
					cSharedTo.moveToNext();
				}
			}
			// Clears the flag so the fade-in plays only on the redraw right after sharing.
			mPlayButtonAnimation = false;
			cSharedTo.close();
			
			TextView tvFromUser = (TextView) findViewById(R.id.fromUser);
			if (mIsInboxNote) {
				tvFromUser.setVisibility(View.VISIBLE);
				tvFromUser.setText(String.format(
						getResources().getString(R.string.friend_from),
						fSharedByName));
			} else {
				tvFromUser.setVisibility(View.GONE);
			}

			// With a reminder: shows the row, icon, text and big button, and seeds the picker
			// fields from the stored time. Without one: collapses the icon to 0×0 and hides the
			// rest. Before Honeycomb the icon takes the tag button's size.
			if (reminderLclTime != null && reminderLclTime.length() != 0) {
				llReminder.setVisibility(View.VISIBLE);
				llReminder
						.setOnClickListener(new LinearLayout.OnClickListener() {
							public void onClick(View view) {
								showReminderDialog();
							}
						});

				imageButtonReminder.setVisibility(View.VISIBLE);

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					ImageButton btnSetTag = (ImageButton) findViewById(R.id.set_tag);
					LinearLayout.LayoutParams lp2a = new LinearLayout.LayoutParams(
							btnSetTag.getLayoutParams().width,
							btnSetTag.getLayoutParams().height);
					imageButtonReminder.setLayoutParams(lp2a);
				}
				imageButtonReminder.setPadding(0, 0, 5, 0);
				textReminder.setText(DateTimeFormat.formatReminderDate(this, 
						DateTimeFormat.parseDbTst(reminderLclTime).getTime()));
				textReminder.setVisibility(View.VISIBLE);
				mButtonReminderBig.setVisibility(View.VISIBLE);

				Calendar lCal = Calendar.getInstance();
				lCal.setTime(DateTimeFormat.parseDbTst(reminderLclTime));
				mYear = lCal.get(Calendar.YEAR);
				mMonth = lCal.get(Calendar.MONTH);
				mDay = lCal.get(Calendar.DAY_OF_MONTH);
				mHour = lCal.get(Calendar.HOUR_OF_DAY);
				mMinute = lCal.get(Calendar.MINUTE);
			} else {
				llReminder.setVisibility(View.INVISIBLE);
				llReminder.setOnClickListener(null);

				imageButtonReminder.setVisibility(View.INVISIBLE);
				LinearLayout.LayoutParams lp2a = new LinearLayout.LayoutParams(0, 0);
				imageButtonReminder.setLayoutParams(lp2a);
				imageButtonReminder.setPadding(0, 0, 0, 0);
				textReminder.setText(null);
				textReminder.setVisibility(View.GONE);
				mButtonReminderBig.setVisibility(View.GONE);
			}
			// Closed only here, after the last query that uses this connection.
			dba.close();
		
			// remove all buttons, created dynamically
			LinearLayout llMainContent = (LinearLayout) findViewById(
					R.id.linearLayoutNoteContent);
			LinearLayout ll;
			// Removes the button row left by the previous redraw before a new one is built.
			for (int i = 0; i < llMainContent.getChildCount(); i++) {
				View v = llMainContent.getChildAt(i);
				if (v.getTag() != null && v.getTag().equals(TAG_REMINDERBUTTONS)) {
					llMainContent.removeView(v);
				}
			}
			// button row
			ll = new LinearLayout(this);
			ll.setTag(TAG_REMINDERBUTTONS);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.FILL_HORIZONTAL;
			lp.weight = 1.0f;
			ll.setLayoutParams(lp);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5, 10, 5, 5);
			// spacer
			lp = new LinearLayout.LayoutParams(
					10,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.FILL_HORIZONTAL;
			lp.weight = 0;
			View spacer = new View(this);
			spacer.setLayoutParams(lp);
			ll.addView(spacer);
			// stretched right spacer
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.FILL_HORIZONTAL;
			lp.weight = 1.0f;
			spacer = new View(this);
			spacer.setLayoutParams(lp);
			ll.addView(spacer);
			// comment button
			Button btn = new Button(this);
			// The comment button gets its click action only for inbox notes. It is placed only in
			// the comment row built below for read-only inbox notes, and only while the user has
			// no own comment.
			btn.setText(getResources().getString(R.string.button_note_comment));
			btn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_menu_start_conversation, 0, 0, 0);
			btn.setCompoundDrawablePadding(0);
			if (mIsInboxNote) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDialog(DIALOG_COMMENT);
					}
				});
			}
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);	
			lp.gravity = Gravity.LEFT;
			lp.weight = 0;
			btn.setLayoutParams(lp);
			// unshare button
			Button buttonUnshare = (Button) findViewById(R.id.button_unshare_by_receiver);
			// The receiver's unshare button carries the sender's id, captured for the click.
			if (mIsInboxNote) {
				buttonUnshare.setVisibility(View.VISIBLE);
				final String fUserFromId = fUserFrom;	// from where shared (friend), NOT me!
				buttonUnshare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cloudUnshareNoteByReceiver(fUserFromId, Cloud.getMyUserID(NoteDisplayActivity.this));
					}
				});
			} else {
				buttonUnshare.setVisibility(View.GONE);
			}
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);	
			lp.gravity = Gravity.RIGHT;
			lp.weight = 0;
			mButtonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteNote();
				}
			});
			// Delete is visible only for editable notes and always opens the confirmation via
			// deleteNote.
			if (!mIsEditable) {
				mButtonDelete.setVisibility(View.GONE);
			}
			// Read-only inbox notes with comments switched on get a comment row appended to the
			// comments area.
			if (mIsEditable) {
				mButtonDelete.setVisibility(View.VISIBLE);
			} else if (mIsInboxNote && Config.SWITCH_CLOUD_COMMENT) {
				// comment
				LinearLayout llComment = new LinearLayout(this);
				llComment.setLayoutParams(lp);
				llComment.setOrientation(LinearLayout.HORIZONTAL);
				llComment.setPadding(5, 5, 5, 5);
				// only for inbox notes
				if (!commentBelongingToLocalUserExists) {
					llComment.addView(btn);	// = add comment btn
				}
				llComments.addView(llComment);
			}
			// spacer 2
			lp = new LinearLayout.LayoutParams(
					10,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.FILL_HORIZONTAL;
			lp.weight = 0;
			spacer = new View(this);
			spacer.setLayoutParams(lp);
			ll.addView(spacer);

			// Adds the new row. As built it holds only the three spacers, because the comment
			// button goes into the comment row instead.
			llMainContent.addView(ll);
		} else {
			// Without an id, both texts are cleared and nothing else is drawn.
			this.mTextTitle.setText("");
			this.mTextNoteText.setText("");
			Log.e("GalmeVel", "mId is null");
		}
	}

	/**
	 * Draws the stored rating: 1 lights the first star, 2 lights both, and any other value shows
	 * both off. Low-density screens use the medium drawables.
	 */
	private void updateRatingStars() {
		DBA dba = new DBA(NoteDisplayActivity.this);
		dba.openReadOnly();
		Cursor note = dba.fetchNote(mId);
		int rating = note.getInt(note.getColumnIndex("rating"));
		note.close();
		dba.close();

		ImageView rateStar1 = (ImageView) findViewById(R.id.rateStar1);
		ImageView rateStar2 = (ImageView) findViewById(R.id.rateStar2);

		if (rating == 1) {
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				rateStar1.setImageResource(R.drawable.rate_star_med_on_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_med_off_holo_dark);
			} else {
				rateStar1.setImageResource(R.drawable.rate_star_big_on_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_big_off_holo_dark);
			}
		} else if (rating == 2) {
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				rateStar1.setImageResource(R.drawable.rate_star_med_on_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_med_on_holo_dark);
			} else {
				rateStar1.setImageResource(R.drawable.rate_star_big_on_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_big_on_holo_dark);
			}
		} else {
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				rateStar1.setImageResource(R.drawable.rate_star_med_off_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_med_off_holo_dark);
			} else {
				rateStar1.setImageResource(R.drawable.rate_star_big_off_holo_dark);
				rateStar2.setImageResource(R.drawable.rate_star_big_off_holo_dark);
			}
		}
	}

	/**
	 * Grid adapter over a fixed array of photo ids. getItemId returns the position, which the
	 * context-menu code relies on to map a long-press back to a photo.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private long[] mPhotoIDs = new long[0];
		private DBA mDBANote;
		final String TAG_IMAGEVIEW = "TAG_IMAGEVIEW";

		public ImageAdapter(Context c, long[] photoIDs, DBA dba) {
			mContext = c;
			mPhotoIDs = photoIDs;
			mDBANote = dba;
		}

		public int getCount() {
			return mPhotoIDs.length;
		}

		public Object getItem(int position) {
			return buildView(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps a grid position to its photo id. The position must be within the id array.
		 */
		public long getPhotoID(int position) {
			return mPhotoIDs[position];
		}

		/**
		 * Opens the adapter's connection, loads the small bitmap, registers it for freeing and
		 * closes the connection again. A failure leaves the bitmap null, so the cell shows an
		 * empty frame. Cells are squares of 2 × THUMB_HEIGHT_XS.
		 */
		public View buildView(int position) {
			Bitmap b = null;
			try {
				// The cells are built during layout, after fillViewData has returned, so the
				// adapter opens its own connection for each one.
				mDBANote.openReadOnly();
				b = mDBANote.getPhotoBitmapS(getPhotoID(position));
				mBmMgr.join(b);
			} catch (Exception e) {
				Log.e("GalmeVel", "ImageAdapter.buildView "
						+ e.getMessage());
			}
			mDBANote.close();

			ImageView i = new ImageView(mContext);
			i.setImageBitmap(b);
			i.setScaleType(ImageView.ScaleType.CENTER_CROP);

			FrameLayout fl = new FrameLayout(mContext);
			fl.addView(i);

			fl.setBackgroundResource(R.drawable.picture_frame);
			fl.setLayoutParams(new GridView.LayoutParams(
					Config.THUMB_HEIGHT_XS * 2, Config.THUMB_HEIGHT_XS * 2));

			return fl;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				return buildView(position);
			}
			return convertView;
		}
	}

	/**
	 * Copies one photo file into the gallery export directory as "<photoId>.jpg" (photo 42 becomes
	 * "42.jpg"), inserts it into the media store with the note title as description, and
	 * broadcasts a media scan for it. doInBackground returns null on success or an error string,
	 * and onPostExecute shows either a toast or an error dialog.
	 */
	private class PhotoExportTask extends AsyncTask<Long, Void, String> {
		@Override
		protected void onPreExecute() {
			mBusy.show();
		}

		@Override
		protected String doInBackground(Long... params) {
			if (params.length != 1) {
				return "PhotoExportTask: photoId not provided";
			}
			long photoId = params[0];
			
			DBA dba = new DBA(NoteDisplayActivity.this);
			dba.openReadOnly();
			String sourceFileName = Tools.getPhotoFileName(photoId);
			dba.close();
			try {
				// The destination name is the export directory followed by the photo id and
				// ".jpg".
				String destFileName = Tools.getPhotoGalleryExportDir()
						+ String.valueOf(photoId) + ".jpg";
				Tools.copyFile(sourceFileName, destFileName);
				MediaStore.Images.Media.insertImage(
						getContentResolver(), 
						destFileName, 
						getString(R.string.note_monger), 
						mTextTitle.getText().toString());
				
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(new File(destFileName)); 
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			} catch (Throwable t) {
				return t.toString();
			}
			return null;
		}

		/**
		 * Runs on the UI thread: it hides the progress indicator, then shows an error dialog for a
		 * non-empty result or a success toast for null.
		 */
		@Override
		protected void onPostExecute(String result) {
			mBusy.hide();
			if (result != null && result.length() != 0) {
				ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this, result);
			} else {
				Toast.makeText(
						NoteDisplayActivity.this, 
						R.string.photo_exported_to_gallery, 
						Toast.LENGTH_LONG
						).show();
			}
		}
	}

	/**
	 * Looks up an account through Parse by e-mail, which is lower-cased and trimmed, and takes the
	 * first match. The task fetches it, stores it as a local user and shares the note on the UI
	 * thread. No match returns ERROR_USER_UNKNOWN, and onPostExecute then opens the invite dialog
	 * with mInviteUser.
	 */
	private class AddUserTask extends AsyncTask<String, Void, String> {
		final static String ERROR_USER_UNKNOWN = "USER NOT KNOWN";

		@Override
		protected void onPreExecute() {
			mBusy.show();
		}

		@Override
		protected String doInBackground(String... params) {
			if (params.length < 1) {
				return "AddUserTask: no user provided";
			}
			String user = params[0];

			// query for all users with this email
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			// Matching uses the lower-cased, trimmed address, so mixed-case input with spaces
			// still finds the account.
			query.whereEqualTo("email", user.toLowerCase().trim());
			List<ParseUser> users;
			try {
				users = query.find();
			} catch (ParseException e) {
				return "AddUserTask.find(): " + e.toString();
			}
			// Records the address for the invite dialog, which onPostExecute shows on the UI
			// thread.
			if (users.size() <= 0) {
				mInviteUser = user.trim();
				return ERROR_USER_UNKNOWN;
			}
			final ParseUser foundUser = users.get(0);
			try {
				foundUser.fetch();
				DBA dba = new DBA(NoteDisplayActivity.this);
				dba.openRW();
				dba.createUser(
						foundUser.getObjectId(), 
						foundUser.getString("email"), 
						foundUser.getString("displayName")
					);
				dba.close();
				Log.v("GalmeVel", "added " +
						foundUser.getString("email") +
						" to contacts");
				// sharing updates the views, so it has to run on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							cloudShareNote(foundUser.getObjectId(),
									foundUser.getUsername(),
									mTextTitle.getText().toString());
						} catch (Throwable e) {
							ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this,
									"share with new user: " + e.toString());
						}
					}
				});

			} catch (Throwable e) {
				return "share with new user: " + e.toString();
			}
			return null;
		}

		/**
		 * null means the share was handed to the UI thread. The unknown-user marker opens the
		 * invite dialog, and any other text is shown as an error.
		 */
		@Override
		protected void onPostExecute(String result) {
			mBusy.hide();
			if (result != null) {
				if (result.equals(ERROR_USER_UNKNOWN)) {
					Dialog d = ActivityFriendList.createDialogInviteUser(
							NoteDisplayActivity.this,
							mInviteUser,
							R.string.menu_share_note	// toaster text mode
							);
					d.show();
				} else {
					ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this, result);
				}
			}
		}
	}

	/**
	 * Copies the note with the copy prefix on a background thread. The result string carries
	 * either "NOTEID=" plus the new id or an error message, and onPostExecute tells them apart by
	 * that prefix.
	 */
	private class NoteCopyTask extends AsyncTask<Long, Void, String> {
		@Override
		protected void onPreExecute() {
			mBusy.show();
		}

		@Override
		protected String doInBackground(Long... params) {
			if (params.length < 1) {
				return "NoteCopyTask: noteId not provided";
			}
			long noteId = params[0];

			try {
				DBA dba = new DBA(NoteDisplayActivity.this);
				dba.openRW();
				long copyId = dba.createNote(
						noteId,
						getResources().getString(R.string.copy_prefix)
						);
				dba.close();
				return "NOTEID=" + copyId;
			} catch (Exception e) {
				return "NoteCopyTask: cannot copy note, " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mBusy.hide();
			// Any result without the "NOTEID=" prefix is an error text and is shown in the error
			// dialog.
			if (result != null && !result.startsWith("NOTEID=")) {
				ErrorDialogHelper.showErrorDialog(NoteDisplayActivity.this, result);
			} else if (result != null && result.startsWith("NOTEID=")) {
				Toast.makeText(NoteDisplayActivity.this, R.string.menu_copy_done, Toast.LENGTH_LONG)
						.show();
				// "NOTEID=" has 7 characters, so substring(7) leaves the id: "NOTEID=57" gives 57.
				long noteId = Long.parseLong(result.substring(7));
				// the copy is the user's own note: it opens in the editor with its own title and text
				startActivityForResult(new Intent(NoteDisplayActivity.this, NoteEditActivity.class)
						.putExtra("_id", noteId), REQUEST_ACTIVITY_EDIT);
			}
		}
	}
}
