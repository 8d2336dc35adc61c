/*
 * Drives the app's home screen. It shows the notes of the filter chosen in a spinner (all,
 * reminders, tags, untagged, encrypted, shared, inbox, recycle bin) either as a horizontal gallery
 * or as a list, and it launches the screens for creating, displaying, editing, searching and
 * settings. Every refresh goes through fillViewData, which rebuilds the shared cursor mCursor from
 * the spinner label and the sort order via updateCursorToMatchSpinnerSelection, then binds it to
 * whichever layout is current. mNoteIdToShow and mLastListShownPosition carry the note to bring
 * into view and the scroll row across filter changes, child activities and resumes. onCreate does
 * one-time start-up work, while onResume refills the spinner and the view and starts a background
 * check that may launch a cloud sync.
 */
package net.galmevel;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galmevel.act.AbstractHomeActivity;
import net.galmevel.act.ActivityPremiumAbout;
import net.galmevel.act.FileListActivity;
import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;
import net.galmevel.act.NoteListActivity;
import net.galmevel.act.SettingsActivity;
import net.galmevel.act.TagListActivity;
import net.galmevel.act.UserLoginActivity;
import net.galmevel.act.UserMyDataActivity;
import net.galmevel.checklist.CheckList;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.DeviceSync;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UIAsyncSynchronize;
import net.galmevel.cloud.UnreadNoteInbox;
import net.galmevel.cloud.parse.User;
import net.galmevel.iab.IABTools;

/**
 * The activity keeps one read-only database handle, one view cursor and one bitmap manager for its
 * whole lifetime. The fields below hold the current layout and sorting, the note to bring into
 * view, scroll and long-click state, and scratch values for the reminder pickers and the delete
 * dialog.
 */
public class MainActivity extends AbstractHomeActivity {

	// Talk between activities
	public final static String ACTION = "ACTION";
	/**
	 * Values of the ACTION int extra, checked in onCreate. Each one makes onCreate save the
	 * spinner position of inbox, my shared notes or due reminders under last_spinner_selected_pos.
	 * The selection takes effect when onResume calls fillSpinner, which restores that saved
	 * position.
	 */
	public final static int ACTION_SHOW_NEW_INBOX_NOTES = 1;
	public final static int ACTION_SHOW_NEW_COMMENT_NOTES = 2;
	public final static int ACTION_SHOW_DUE_REMINDERS = 3;

	/**
	 * Menu handed to onCreateOptionsMenu. The pre-Honeycomb title bar button uses it to open
	 * submenu_new, so it stays null until the options menu has been created.
	 */
	private Menu mOptionsMenu;

	/**
	 * Handle opened read-only in onCreate and kept for the activity's lifetime. It feeds the view
	 * cursor, tag names, editability checks and gallery details, and onDestroy closes it on a
	 * worker thread. Writes elsewhere use short-lived DBA instances opened with openRW.
	 */
	private DBA mDBANote;

	/**
	 * Collects the bitmaps decoded for gallery items and the welcome note, so that onDestroy can
	 * release them together with freeAll.
	 */
	private BitmapManager mBmMgr = null;

	/**
	 * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
	 * reuses it, onPrepareDialog runs before every showing, and removeDialog forces a rebuild.
	 */
	private static final int DIALOG_DELETE_NOTE = 0;
	private static final int DIALOG_VOICE_RECOGNITION_RESULTS = 1;
	private static final int DIALOG_CHOOSE_REMINDER_DATE = 2;
	private static final int DIALOG_CHOOSE_REMINDER_DATE_TIME = 3;
	private static final int DIALOG_LOCAL_STORAGE_NO_READ_ACCESS = 4;
	private static final int DIALOG_LOCAL_STORAGE_NO_WRITE_ACCESS = 5;
	private static final int DIALOG_CLOUD_SYNC = 6;

	/**
	 * Date and time that seed the reminder pickers. onCreate sets them to now and the picker
	 * listeners overwrite them with the chosen values. Month is zero-based, as delivered by
	 * Calendar and the pickers.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	/**
	 * When true, a spinner change clears mNoteIdToShow. setSpinnerSelectionKeepNoteIdToShow sets
	 * it to false so that the note being focused survives a jump to another filter.
	 * NotePickerListener sets it back to true after handling each selection.
	 */
	boolean mResetNoteIdToShow = true;

	/**
	 * Cursor over the notes of the current spinner filter and sort order.
	 * updateCursorToMatchSpinnerSelection closes and replaces it on every fillViewData. The
	 * gallery adapter, the list adapter, SpinnerAdapter's count and the position lookups all read
	 * this same object.
	 */
	private Cursor mCursor;

	/**
	 * Map keys for the spinner rows built in fillSpinner and read back by SpinnerAdapter,
	 * getSpinnerValue and the goTo methods.
	 */
	private static final String ICON = "Icon";
	private static final String TEXT = "Text";

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 * ACTIVITY_FILE_PERMISSIONS also serves as the permission request code that
	 * onRequestPermissionsResult checks.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_DISPLAY = 2;
	private static final int ACTIVITY_NOTE_LIST = 3;
	private static final int ACTIVITY_CAMERA_PHOTO_REQUEST = 4; // need unique
																// ID
	private static final int ACTIVITY_VOICE_RECOGNITION_REQUEST = 5; // need
																		// unique
																		// ID
	private static final int ACTIVITY_MAP = 6;
	private static final int ACTIVITY_GESTURE_SEARCH = 7;
	private static final int ACTIVITY_ABOUT_PREMIUM = 9;
	private static final int ACTIVITY_TAG_MANAGE = 10;
	private static final int ACTIVITY_LOGIN = 11;
	private static final int ACTIVITY_FILE_PERMISSIONS = 12;

	/**
	 * Stored under layout_main_notes and switched from the options menu; fillViewData shows the
	 * gallery or the list accordingly.
	 */
	private static final int LAYOUT_LIST = 1; // List.
	private static final int LAYOUT_GALLERY = 2; // Slide Gallery.
	/**
	 * Value of mNoteIdToShow meaning there is no note to bring into view. onActivityResult resets
	 * to it before reading each result.
	 */
	private static final int NO_NOTE_SELECTED = -1;
	/**
	 * Note to select in the gallery, or to scroll to and highlight in the list. The gallery branch
	 * of fillViewData acts on any id of 0 or more, the list branch only on ids greater than 0.
	 */
	private long mNoteIdToShow = NO_NOTE_SELECTED;
	/**
	 * Share of the gallery's width given to each item's text. onCreate derives it from the
	 * gallery_item_ratio_percent integer; for example, 80 becomes 0.8.
	 */
	private float cGalleryItemRatio = 1; // default
	/**
	 * onCreate overwrites this with the stored layout, falling back to LAYOUT_LIST, so this
	 * default only holds until onCreate runs.
	 */
	private int mCurrentLayout = LAYOUT_GALLERY; // default
	/**
	 * Sort method passed to every DBA fetch that takes one. It is stored under sort_notes_by and
	 * restored in onCreate.
	 */
	private int mCurrentSorting = DBA.SORT_BY_PRIO_DATE; // default

	/**
	 * Screen density in dpi. A value equal to DENSITY_LOW makes the title and spinner views
	 * shorten a long label and change the icon.
	 */
	private int mScreenDensity = 0;

	/**
	 * Candidate texts from the last speech recognition result, used as the item list of
	 * DIALOG_VOICE_RECOGNITION_RESULTS.
	 */
	private String[] mVRResults = null;

	/**
	 * List row to fall back to when the note to show cannot be placed. It is saved as the first
	 * visible row in onPause, or as the row of a note being opened or deleted. A spinner change
	 * resets it to POSITION_UNDEFINED.
	 */
	private int mLastListShownPosition = POSITION_UNDEFINED;

	// note id of the list entry that was long clicked
	private long mNoteIdLongClicked = -1;

	// list entry hidden while the delete dialog is shown
	private View mHiddenView;

	// Settings <-> this little activity
	SharedPreferences mSharedPrefs;

	// position in Cursor
	private static final int POSITION_UNDEFINED = -1;
	// tag for advertize View
	private static final String TAG_ADVIEW = "TAG_AdView";
	//
	private String mStoragePath = "";

	/**
	 * Non-null once a password has been given in this process; gallery items then show encrypted
	 * notes with the unlocked icon. onDestroy clears it.
	 */
	public static String sPasswordGiven;

	/**
	 * Guard against a second onDateSet for one showing of the date picker. It is set on the first
	 * call and cleared whenever DIALOG_CHOOSE_REMINDER_DATE is created or prepared, so a repeated
	 * callback cannot create a second reminder note.
	 */
	boolean mOnDateSetPressed41bug = false;

	/**
	 * Reports only whether a password has been given, not whether it is correct.
	 */
	public static boolean knowPassword() {
		return (sPasswordGiven != null);
	}

	/**
	 * Creates a note with the default reminder title and an empty body, then attaches a reminder
	 * at the picked day at 00:00. It flags unsynced data and opens the editor on the new note.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
				int dayOfMonth) {
			if (mOnDateSetPressed41bug) {
				Log.i("GalmeVel", "onDateSet() received twice, this is an Android 4.1 bug");
				return;
			}
			// Set before any database work, so a duplicate call returns early without creating a
			// note.
			mOnDateSetPressed41bug=true;
			
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			long noteId;
			// A separate read-write handle is needed because mDBANote is read-only; it is closed
			// before the editor starts.
			DBA dba = new DBA(MainActivity.this);
			dba.openRW();
			noteId = dba.createNote(
					getResources().getString(
							R.string.default_title_note_reminder), "", true);
			dba.addReminderToNoteNew(noteId,
					DateTimeFormat.formatDbTst(mYear, mMonth, mDay, 0, 0));
			dba.close();

			// mark unsynced data
			DeviceSync.thereIsUnsyncedData(MainActivity.this);

			startActivityEditNote(noteId);
		}
	};

	/**
	 * Same flow as mDateSetListener, but the reminder timestamp includes the picked hour and
	 * minute. This listener has no duplicate-call guard.
	 */
	private DialogDateTimePicker.OnDateTimeSetListener mDateTimeSetListener = new DialogDateTimePicker.OnDateTimeSetListener() {
		public void onDateTimeSet(int year, int month, int day, int hour,
				int minute) {
			mYear = year;
			mMonth = month;
			mDay = day;
			mHour = hour;
			mMinute = minute;
			long noteId;
			DBA dba = new DBA(MainActivity.this);
			dba.openRW();
			noteId = dba.createNote(
					getResources().getString(
							R.string.default_title_note_reminder), "", true);
			dba.addReminderToNoteNew(noteId,
					DateTimeFormat.formatDbTst(mYear, mMonth, mDay, mHour,
							mMinute));
			dba.close();

			// mark unsynced data
			DeviceSync.thereIsUnsyncedData(MainActivity.this);

			startActivityEditNote(noteId);
		}
	};

	/**
	 * On Honeycomb and later the filter spinner lives in the action bar. Older versions use the
	 * pick_tag spinner in the layout, which onCreate hides on newer versions.
	 */
	Spinner getSpinner() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (Spinner) findViewById(R.id.spinner_actionbar);
		} else {
			return (Spinner) findViewById(R.id.pick_tag);
		}
	}

	/**
	 * Changes the filter while keeping mNoteIdToShow, which lets fillViewData switch to the first
	 * entry and still find the note there. If setSelection throws, the spinner falls back to
	 * position 0.
	 */
	void setSpinnerSelectionKeepNoteIdToShow(int position) {
		mResetNoteIdToShow = false;
		try {
			getSpinner().setSelection(position, true);
		} catch (Throwable e) {
			Log.e("GalmeVel", "setSpinnerSelectionKeepNoteIdToShow: " + e.toString());
			getSpinner().setSelection(0, true);
		}
	}

	/**
	 * Like setSpinnerSelectionKeepNoteIdToShow, but here the selection may clear mNoteIdToShow;
	 * the flag is set to true again afterwards as well.
	 */
	void setSpinnerSelectionAndNoteIdToShow(int position) {
		mResetNoteIdToShow = true;
		try {
			getSpinner().setSelection(position, true);
		} catch (Throwable e) {
			Log.e("GalmeVel", "setSpinnerSelectionAndNoteIdToShow: " + e.toString());
			getSpinner().setSelection(0, true);
		}
		mResetNoteIdToShow = true;
	}

	/**
	 * Runs after the storage permission request returns, through either onRequestPermissionsResult
	 * or onActivityResult. When the app directory path is known but the directory is missing, it
	 * shows the read-access dialog. When the directory exists but is not writable, it shows the
	 * write-access dialog. Both dialogs finish the activity on OK, and a null path does nothing.
	 */
	private void handlePermissionsCallback() {
		Log.i("GalmeVel", "handlePermissionsCallback()");
		if (Tools.getGalmeVelDir() != null) {
			// Stored before showDialog because onCreateDialog formats this path into the dialog
			// message.
			mStoragePath = Tools.getGalmeVelDir();
			File file = new File(Tools.getGalmeVelDir());
			if (!file.exists()) {
				showDialog(DIALOG_LOCAL_STORAGE_NO_READ_ACCESS);
			} else if (!file.canWrite()) {
				showDialog(DIALOG_LOCAL_STORAGE_NO_WRITE_ACCESS);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes are ignored.
		if (requestCode == ACTIVITY_FILE_PERMISSIONS) {
			handlePermissionsCallback();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and before the layout is set.
		Tools.enableSplitActionBar(this);

		super.onCreate(savedInstanceState);

		Tools.adjustLayout(this, R.layout.main);

		// Get last state of display
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the layout and sort order last chosen from the options menu.
		mCurrentLayout = mSharedPrefs.getInt("layout_main_notes",
				LAYOUT_LIST);
		mCurrentSorting = mSharedPrefs.getInt("sort_notes_by", DBA.SORT_BY_PRIO_DATE);

		mScreenDensity = getResources().getDisplayMetrics().densityDpi;

		// If activity is restored after app's process was removed from memory,
		// do not let it "reinitialise" the BitmapManager.
		if (mBmMgr == null) {
			mBmMgr = new BitmapManager();
		}

		Welcome.checkAndShow(this, mSharedPrefs);

		Config.initThumbSizes(this);

		Tools.checkAndFixDB(this, mSharedPrefs);

		// Installs a VM policy built with no detections, replacing any VM policy set before it, so
		// nothing is reported under it from here on.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		// are we granted permissions?
		Tools.hasStoragePermission(this, ACTIVITY_FILE_PERMISSIONS);

		// Handles a stored please_login_again request. A logged-in user keeps the current email as
		// previous_email, is logged out locally and is sent to the login screen in login-again
		// mode. The flag is removed in either case, so the request is handled at most once.
		if (mSharedPrefs.getBoolean("please_login_again", false) == true) {
			// show login screen, use previous email
			if (Cloud.isLoggedIn(this)) {
				// logout locally
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString("previous_email",
						mSharedPrefs.getString("my_user_email", null));
				editor.commit();

				UserMyDataActivity.logoutCloud(mSharedPrefs, this);

				startActivityLogin();
			}
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.remove("please_login_again");
			editor.commit();
		}

		// The integer is cast to float before dividing by 100, so for example 85 yields 0.85
		// rather than 0.
		cGalleryItemRatio = (float) (getResources().getInteger(
				R.integer.gallery_item_ratio_percent)) / 100;

		// database handle for notes
		mDBANote = new DBA(this);
		// Kept open read-only until onDestroy; fillSpinner and fillViewData rely on it being open.
		mDBANote.openReadOnly();

		// create data delivery/support-"welcome note"
		if (this.mSharedPrefs.getLong("first_run_time", -1) <= 0) {
			// a "LAST_RUN_TIME" stored in the DB is taken over as
			// "first_run_time" in Preferences
			Long preUpgradeInstallTimeMs = mDBANote
					.getSettingLong("LAST_RUN_TIME");
			// Tells a real first install from an upgrade. With no LAST_RUN_TIME in the database,
			// the current time is written to both stores and the welcome note, example tags and
			// recovery point handling run. Otherwise the database value is copied to
			// first_run_time. With a positive time stored, this block is skipped on later starts.
			if (preUpgradeInstallTimeMs == null) {
				// user installes app for real for the first time

				DBA dba = new DBA(MainActivity.this);
				dba.openRW();
				dba.setSetting("LAST_RUN_TIME",
						System.currentTimeMillis());
				dba.close();

				SharedPreferences.Editor editor = this.mSharedPrefs.edit();
				editor.putLong("first_run_time", System.currentTimeMillis());
				editor.commit();

				createWelcomeNoteAndDeliveryCustomizing();

				Tools.handleExistingRecoveryPoint(this);

			} else {
				SharedPreferences.Editor editor = this.mSharedPrefs.edit();
				editor.putLong("first_run_time", preUpgradeInstallTimeMs);
				editor.commit();
			}
		}

		// one-time full reset of cloud sync timestamps
		if (this.mSharedPrefs.getLong("last_cloud_sync_full_reset", -1) <= 0) {
			// One-time reset of the cloud sync timestamps. The marker is written even for users
			// who are not logged in, so the reset happens once per install. If a Cloud call
			// throws, the marker is not written and the reset is retried on the next onCreate. The
			// reset_all_sync_timestamps menu entry removes the marker to re-arm it.
			try {
				if (Cloud.isLoggedIn(this)) {
					Cloud.resetSyncTimestampsAfterPlanChange(this);
					Cloud.resetAllNoteSyncTimestamps(this);
				}
				SharedPreferences.Editor editor = this.mSharedPrefs.edit();
				editor.putLong("last_cloud_sync_full_reset",
						System.currentTimeMillis());
				editor.commit();

			} catch (Throwable e) {
				Tracker.trackError("cloudSyncFullReset:" + e.toString());
			}
		}

		// Newer versions use the action bar spinner, so the in-layout pick_tag spinner is hidden
		// and the button row gets bottom padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.pick_tag).setVisibility(View.GONE);
			findViewById(R.id.llButtonsMain).setPadding(0, 0, 0, 15);
		}

		// show spinner, will be filled by fillSpinner()
		if (getSpinner() != null) {
			getSpinner().setVisibility(View.VISIBLE);
		}
		// filling note pick list
		fillSpinner(); // first time invocation

		// Allow note list to open a note from Inbox
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getInt(ACTION, -1) == ACTION_SHOW_NEW_INBOX_NOTES) {
			// goToInbox scans the spinner adapter, so it depends on fillSpinner having run just
			// above. It only saves the position, which onResume's fillSpinner then applies.
			goToInbox();
		}

		// Allow note list to open a note from My Shared Notes
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getInt(ACTION, -1) == ACTION_SHOW_NEW_COMMENT_NOTES) {
			goToSharedNotes();
		}

		// Allow note list to open the due reminders
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getInt(ACTION, -1) == ACTION_SHOW_DUE_REMINDERS) {
			goToDueReminders();
		}

		Tools.initLocAdapter(this);

		Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
		gallery.post(new Runnable() {
			public void run() {
				// Post the first display of notes as a runnable into a queue,
				// so that all runnables queued before are executed first.
				fillViewData();
			}
		});

		// Adjustments for title bar
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Pre-Honeycomb devices get a title bar button that opens the options menu and then
			// its new-note submenu through mOptionsMenu.
			Button titleButton = (Button) findViewById(R.id.title_bar_button_new);
			if (titleButton != null) {
				titleButton.setVisibility(View.VISIBLE);
				titleButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openOptionsMenu();
						mOptionsMenu.performIdentifierAction(R.id.submenu_new,
								0);
					}
				});
			}
		}
		Button titleButton = (Button) findViewById(R.id.title_bar_button_search);
		if (titleButton != null) {
			titleButton.setVisibility(View.VISIBLE);
			titleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startSearch();
				}
			});
		}
		// Shows DIALOG_CLOUD_SYNC, whose sync button starts an incremental sync with duplicate
		// recovery and user feedback.
		titleButton = (Button) findViewById(R.id.titleButtonRefreshSync);
		if (titleButton != null) {
			titleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_CLOUD_SYNC);
				}
			});
		}

		// Create Note
		Button newNoteBtn = (Button) findViewById(R.id.button_main_note_new);
		newNoteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityCreateNote();
				Tracker.trackUserActivity("Button", "NewNote");
			}
		});

		// Create Reminder Note
		newNoteBtn = (Button) findViewById(R.id.button_main_note_new_reminder);
		newNoteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityCreateReminderNote();
				Tracker.trackUserActivity("Button", "NewReminder");
			}
		});

		// Create Photo Note
		newNoteBtn = (Button) findViewById(R.id.button_main_note_new_photo);
		newNoteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityCreatePhotoNote();
				Tracker.trackUserActivity("Button", "NewPhoto");
			}
		});
		// Hidden when no activity can handle the camera intent, so a photo note cannot be started
		// from this button.
		if (!Feature.canHandleCameraIntent(this)) {
			newNoteBtn.setVisibility(View.GONE);
		}

		// Create Text Voice Note
		newNoteBtn = (Button) findViewById(R.id.button_main_note_new_text_voice);
		newNoteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityCreateVoiceNote();
				Tracker.trackUserActivity("Button", "NewVoice");
			}
		});

		// hide buttons at bottom of Notes List
		findViewById(R.id.llButtonsMain).setVisibility(View.GONE);
		// Plays show_blink on the filter spinner once the screen is set up.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.show_blink);
		getSpinner().startAnimation(anim);

		// Search request?
		Intent intent = getIntent();
		// A search intent at start: a URI with the net.galmevel.note authority carries the query
		// as its last path segment, and anything else is read from the query extra. In both cases
		// the query goes into the search history and NoteListActivity opens with it.
		// ReminderService is started only on non-search starts, and only when alarms are switched
		// off and the service is not already running.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null && uri.getAuthority() != null
					&& "net.galmevel.note".equals(uri.getAuthority())) {
				// search text is in last path segment
				String query = uri.getLastPathSegment();

				SearchHistory.add(this, query);

				startActivityList(null, query);

			} else {
				Log.w("GalmeVel", "unknown intent " + uri);

				String query = intent.getStringExtra("query");
				SearchHistory.add(this, query);

				startActivityList(null, query);
			}
		} else {
			// start reminder service if not running yet
			if (!Config.SWITCH_USE_ALARM && !ReminderService.isRunning()) {
				startService(new Intent(this, ReminderService.class));
			}
		}

		// init date values
		Calendar c = Calendar.getInstance();
		// Seeds the reminder pickers with the current date and time.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// A VIEW link to a note opens NoteDisplayActivity and finishes this activity inside
		// handleIntent.
		handleIntent(getIntent());

		
		// Ads
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_AD_UNIT_ID");
		// loadAd adds or removes the banner depending on Feature.showAds; onResume calls it again.
		loadAd();
		
		// Analytics
		Tracker.initialize(this);

		// AB Testing
		ABTesting.declareABTest("Intro", new String[] { "simple", "suggest_first_notes" });
		// Both A/B tests are declared with their variants before ABTesting.initialize runs.
		ABTesting.declareABTest("Ads", new String[] { "always", "not_in_first_fortnight" });

		ABTesting.initialize(this, Tracker.getGATracker());

		// Trace life cycle and usage
		if (mSharedPrefs != null) {
			Tracker.asyncTrackLifeCycle_Usage(this, mSharedPrefs);
		}

		// init Parse for logged in users
		if (Cloud.isLoggedIn(this)) {
			User.initParse(this);
		}

		// user change plan?
		checkNewsMessages();

		// refresh alarms when restoring backup
		Alarm.updateAllDueReminderNotifications(this);

		// IAB refresh needed (e.g. when user changed device)
		if (mSharedPrefs.getBoolean("need_googleiab_sync", false) == true
				&& Cloud.checkSetup(this, false, true)) {
			// The purchase restore runs only when the flag is set and the cloud setup check
			// passes. The flag is removed after one attempt, even if the restore threw. If the
			// setup check fails, the flag stays and the restore is tried on a later onCreate.
			if (Config.BETA) {
				Toast.makeText(this, "refreshing IAB/IAP data", Toast.LENGTH_LONG)
						.show();
			}
			try {
				IABTools.restoreDbGooglePlayOrAmazonPurchases(this);
			} catch (Throwable e) {
				Tracker.trackError("Main: IAB refresh, " + e.toString());
			}
			mSharedPrefs.edit().remove("need_googleiab_sync").commit();
			Tracker.trackError("IAB refresh needed");
		}

		// app updates
		new UpdateCheckTask(this).execute();
	}

	/**
	 * Compares the string form of the current plan with previous_plan and stores the new value
	 * when they differ. The news dialog appears only when a previous value existed, so the first
	 * run records the plan silently. For example, a stored FREE followed by PRO shows the
	 * you_use_plan_pro message.
	 */
	void checkNewsMessages() {
		// show plan description when plan changed
		Plan plan = Config.getMyPlan(this);
		String planTrace = plan.toString();
		String previousPlan = mSharedPrefs.getString("previous_plan", "");
		if (!planTrace.equals(previousPlan)) {
			// remember this plan status
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("previous_plan", planTrace);
			editor.commit();

			// The free-plan text is also the fallback when the plan matches none of the cases.
			int message = R.string.you_use_plan_free;
			switch (plan) {
			case FREE:
				message = R.string.you_use_plan_free;
				break;
			case PRO:
				message = R.string.you_use_plan_pro;
				break;
			case PREMIUM:
				message = R.string.you_use_plan_premium;
				break;
			default:
				Log.e("GalmeVel", "checkNewsMessages(): unknown plan");
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.news).setMessage(message)
					.setIcon(R.drawable.galmevel_icon).setCancelable(true);
			final AlertDialog dialog = builder.create();
			dialog.setButton(
					getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			// The second button opens the pricing page in a browser. If no activity can open it,
			// the exception is logged and the dialog just closes.
			dialog.setButton2(
					getResources().getString(R.string.learn_more),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								Intent i = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.notes-app.example/pricing.html"));
								startActivity(i);
							} catch (Exception ex) {
								Log.e("GalmeVel", "Cannot open URL: " + ex.toString());
							}
						}
					});
			// not on first run
			if (previousPlan.length() > 0) {
				dialog.show();
			}
		}
	}


	/**
	 * Adds a banner when ads are enabled and none is present yet. The banner is tagged with
	 * TAG_ADVIEW so that later calls from onResume find it and do not add another. When ads are
	 * disabled, an existing banner is removed. Errors from the ad library are logged instead of
	 * thrown.
	 */
	private void loadAd() {
		if (Feature.showAds(this)) {
			try {
				AdView adView = getAdView();

				if (adView == null) {
					// decide which size to use
					AdSize adSize = (getWindowManager().getDefaultDisplay()
							.getWidth() > 728) ? AdSize.LEADERBOARD
							: AdSize.BANNER;
					// Banner size follows the display width in pixels: wider than 728 takes
					// LEADERBOARD, anything else BANNER. For example, 800 px gives LEADERBOARD and
					// 720 px gives BANNER.
					adView = new AdView(this);
					adView.setAdSize(adSize);
					adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");

					AdRequest adRequest;
					adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);

					adView.setTag(TAG_ADVIEW);

					RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAd);
					relativeLayout.addView(adView);
				}
			} catch (Throwable e) {
				Log.e("GalmeVel", "loadAd() " + e.toString());
			}
		} else {
			try {
				AdView adView = getAdView();
				if (adView != null) {
					RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAd);
					if (relativeLayout != null) {
						relativeLayout.removeView(adView);
					}
				}
			} catch (Throwable e) {
				Log.e("GalmeVel", "loadAd() " + e.toString());
			}
		}
	}

	/**
	 * Called from onPause; errors from the ad view are logged.
	 */
	private void pauseAdView() {
		AdView adView = getAdView();
		if (adView != null) {
			try {
				adView.pause();
			} catch (Throwable t) {
				Log.e("GalmeVel", "pauseAdView(): " + t.toString());
			}
		}
	}

	/**
	 * Called first in onDestroy; errors from the ad view are logged.
	 */
	private void destroyAdView() {
		AdView adView = getAdView();
		if (adView != null) {
			try {
				adView.destroy();
			} catch (Throwable t) {
				Log.e("GalmeVel", "destroyAdView(): " + t.toString());
			}
		}
	}

	/**
	 * Finds banners by their TAG_ADVIEW tag among the children of relativeLayoutAd. It returns the
	 * first one or null, and logs when more than one exists.
	 */
	private AdView getAdView() {
		ArrayList<AdView> adViews = new ArrayList<AdView>();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAd);
		for (int i = 0; i < relativeLayout.getChildCount(); i++) {
			View view = relativeLayout.getChildAt(i);
			if (view.getTag() != null && view.getTag().equals(TAG_ADVIEW)) {
				adViews.add((AdView) view);
			}
		}
		if (adViews.size() > 0) {
			if (adViews.size() > 1) {
				Log.e("GalmeVel", "getAdView() found multiple AdViews");
			}
			return adViews.get(0);
		}
		return null;
	}

	@Override
	protected void onPause() {
		pauseAdView();

		// Saves the first visible list row so that fillViewData can scroll back to it on return.
		if (mCurrentLayout == LAYOUT_LIST) {
			mLastListShownPosition = ((ListView) findViewById(R.id.note_list))
					.getFirstVisiblePosition();
		} 

		// With SWITCH_CURSOR on, the cursor is deactivated here and requeried in onResume.
		if (Config.SWITCH_CURSOR) {
			mCursor.deactivate();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// On each resume the spinner is rebuilt from the current tags and login state, and the
		// saved filter is restored. The view is refilled from a fresh cursor, and a background
		// check decides whether to sync with the cloud.
		super.onResume();

		if (Config.SWITCH_CURSOR) {
			if (mCursor != null) {
				mCursor.requery();
			}
		}

		loadAd();
		
		Tracker.asyncTrackLifeCycle_Usage(this, mSharedPrefs);

		fillSpinner();
		fillViewData();

		// refresh data from other devices
		new CloudUpdateCheckTask(this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu is kept for the title bar button's performIdentifierAction.
		getMenuInflater().inflate(R.menu.menu_activity_home, menu);
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Developer entries are visible only in TESTMODE.
		if (!Config.TESTMODE) {
			// adjust menu visibility
			menu.findItem(R.id.submenu_analyze).setVisible(false);
			menu.findItem(R.id.show_info).setVisible(false);
			menu.findItem(R.id.start_service).setVisible(false);
			menu.findItem(R.id.stop_service).setVisible(false);
			menu.findItem(R.id.reset_sync_timestamps).setVisible(false);
			menu.findItem(R.id.create_demo_data).setVisible(false);
			menu.findItem(R.id.create_mass_data30).setVisible(false);
			menu.findItem(R.id.delete_mass_data).setVisible(false);
			menu.findItem(R.id.trigger_recovery_point).setVisible(false);
			menu.findItem(R.id.reset_intro_pref).setVisible(false);
			menu.findItem(R.id.reset_rating).setVisible(false);
			menu.findItem(R.id.show_map).setVisible(false);
			menu.findItem(R.id.test_tabs).setVisible(false);
			menu.findItem(R.id.force_note_suggestions).setVisible(false);
			menu.findItem(R.id.cloud_synchronize).setVisible(false);
		}

		if (!Config.SWITCH_CHECKLIST) {
			menu.findItem(R.id.new_checklist_note).setVisible(false);
		}

		// premium_info is titled after the current plan.
		if (Config.getMyPlan(this) == Plan.FREE) {
			menu.findItem(R.id.premium_info).setVisible(true);
			menu.findItem(R.id.premium_info).setTitle(R.string.menu_main_plan_free);
		} else if (Config.getMyPlan(this) == Plan.PRO) {
			menu.findItem(R.id.premium_info).setVisible(true);
			menu.findItem(R.id.premium_info).setTitle(R.string.menu_main_plan_pro);
		} else if (Config.getMyPlan(this) == Plan.PREMIUM) {
			menu.findItem(R.id.premium_info).setVisible(true);
			menu.findItem(R.id.premium_info).setTitle(R.string.menu_main_plan_premium);
		}

		// Password notes are offered only outside the free plan.
		if (Config.getMyPlan(this) == Plan.FREE) {
			menu.findItem(R.id.new_password_note).setVisible(false);
		} else {
			menu.findItem(R.id.new_password_note).setVisible(true);
		}

		// layout menu?
		if (mCurrentLayout == LAYOUT_GALLERY) {
			// Check marks mirror the stored layout here and the stored sorting below; unknown
			// values are only logged.
			menu.findItem(R.id.notes_gallery).setChecked(true);
		} else if (mCurrentLayout == LAYOUT_LIST) {
			menu.findItem(R.id.notes_list).setChecked(true);
		} else {
			Log.e("GalmeVel", "unkown layout: " + mCurrentLayout);
		}

		// set current sorting menu
		if (mCurrentSorting == DBA.SORT_BY_PRIO_DATE) {
			menu.findItem(R.id.sort_by_prio_date).setChecked(true);
		} else if (mCurrentSorting == DBA.SORT_BY_DATE) {
			menu.findItem(R.id.sort_by_date).setChecked(true);
		} else if (mCurrentSorting == DBA.SORT_BY_TITLE) {
			menu.findItem(R.id.sort_by_title).setChecked(true);
		} else {
			Log.e("GalmeVel", "unkown sorting: " + mCurrentSorting);
		}

		// hide search on non-Honeycomb devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.menu_main_search).setVisible(false);
		}

		Tools.fixMenu(this, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Layout and sort entries store the choice, refresh the action bar and refill the view.
	 * sort_by_date leaves the switch with break and reaches the final return true, so it ends the
	 * same way as the others. Unhandled ids go to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.notes_gallery:
			item.setChecked(true);
			mCurrentLayout = LAYOUT_GALLERY;
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("layout_main_notes", mCurrentLayout);
			editor.commit();
			Tools.updateActionBar(this);
			fillViewData();
			return true;
		case R.id.notes_list:
			item.setChecked(true);
			mCurrentLayout = LAYOUT_LIST;
			editor = mSharedPrefs.edit();
			editor.putInt("layout_main_notes", mCurrentLayout);
			editor.commit();
			Tools.updateActionBar(this);
			fillViewData();
			return true;
		case R.id.sort_by_prio_date:
			item.setChecked(true);
			mCurrentSorting = DBA.SORT_BY_PRIO_DATE;
			editor = mSharedPrefs.edit();
			editor.putInt("sort_notes_by", mCurrentSorting);
			editor.commit();
			Tools.updateActionBar(this);
			fillViewData();
			return true;
		case R.id.sort_by_date:
			item.setChecked(true);
			mCurrentSorting = DBA.SORT_BY_DATE;
			editor = mSharedPrefs.edit();
			editor.putInt("sort_notes_by", mCurrentSorting);
			editor.commit();
			Tools.updateActionBar(this);
			fillViewData();
			break;
		case R.id.sort_by_title:
			item.setChecked(true);
			mCurrentSorting = DBA.SORT_BY_TITLE;
			editor = mSharedPrefs.edit();
			editor.putInt("sort_notes_by", mCurrentSorting);
			editor.commit();
			Tools.updateActionBar(this);
			fillViewData();
			return true;
		case R.id.show_map:
			return true;
		case R.id.menu_main_search:
			startSearch();
			Tracker.trackUserActivity("Menu", "Search");
			return true;
		case R.id.new_note:
			startActivityCreateNote();
			Tracker.trackUserActivity("Menu", "NewNote");
			return true;
		case R.id.new_checklist_note:
			startActivityCreateChecklistNote();
			Tracker.trackUserActivity("Menu", "NewCheckList");
			return true;
		case R.id.new_password_note:
			startActivityCreatePasswordNote();
			Tracker.trackUserActivity("Menu", "NewPassword");
			return true;
		case R.id.new_photo_note:
			startActivityCreatePhotoNote();
			Tracker.trackUserActivity("Menu", "NewPhoto");
			return true;
		case R.id.new_reminder_note:
			startActivityCreateReminderNote();
			Tracker.trackUserActivity("Menu", "NewReminder");
			return true;
		case R.id.new_reminder_time_note:
			startActivityCreateReminderTimeNote();
			Tracker.trackUserActivity("Menu", "NewReminderTime");
			return true;
		case R.id.show_info:
			startActivityFileList();
			return true;
		case R.id.premium_info:
			startActivityPremium();
			Tracker.trackUserActivity("Menu", "Premium Info");
			return true;
		case R.id.settings:
			startActivitySettings();
			Tracker.trackUserActivity("Menu", "Settings");
			return true;
		case R.id.cloud_synchronize:
			// A manual sync runs only when the cloud setup check passes. It is a full pull with
			// user feedback and no duplicate recovery.
			if (Cloud.checkSetup(this, true, true)) {
				syncWithCloud(false, true, true);
			}
			return true;
		case R.id.new_text_note_voice:
			startActivityCreateVoiceNote();
			Tracker.trackUserActivity("Menu", "NewVoice");
			return true;
		case R.id.start_service:
			startService(new Intent(this, ReminderService.class));
			return true;
		case R.id.stop_service:
			stopService(new Intent(this, ReminderService.class));
			return true;
		case R.id.trigger_recovery_point:
			triggerRecoveryPoint();
			return true;
		case R.id.create_demo_data:
			Tools.createDemoData(this);
			return true;
		case R.id.create_mass_data30:
			Tools.createMassData(this);
			return true;
		case R.id.delete_mass_data:
			Tools.deleteMassData(this);
			return true;
		case R.id.reset_intro_pref:
			// The developer entries from here on remove preference keys so that the welcome
			// screen, the one-time sync timestamp reset in onCreate, or the rating prompt run
			// again.
			editor = mSharedPrefs.edit();
			editor.remove("welcome_shown");
			editor.commit();
			return true;
		case R.id.reset_all_sync_timestamps:
			editor = mSharedPrefs.edit();
			editor.remove("last_cloud_sync_full_reset");
			editor.commit();
			return true;
		case R.id.reset_sync_timestamps:
			Cloud.resetSyncTimestampsAfterPlanChange(this);
			return true;
		case R.id.reset_rating:
			editor = mSharedPrefs.edit();
			editor.remove("feedback_given_or_rejected_day");
			editor.remove("feedback_postponed");
			editor.commit();
			return true;
		// Forces the suggest_first_notes variant of the Intro test and clears first_notes_shown so
		// that the suggestions appear again.
		case R.id.force_note_suggestions:
			ABTesting.forceValue(this, "Intro", "suggest_first_notes");
			SharedPreferences.Editor editor2 = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor2.remove("first_notes_shown");
			editor2.commit();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Gallery and list share one context menu.
		getMenuInflater().inflate(R.menu.menu_note_gallery_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Gallery entries act on the position the adapter stored at long-click; list entries act
		// on mNoteIdLongClicked. Edit and delete are refused with a toast when isNoteEditable is
		// false.
		switch (item.getItemId()) {
		case R.id.menu_show_note:
			if (mCurrentLayout == LAYOUT_GALLERY) {
				Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
				NotesGalleryAdapter galleryAdapter = (NotesGalleryAdapter) gallery
						.getAdapter();

				startActivityDisplayNote(galleryAdapter.getNoteID(galleryAdapter
						.getLongClickedAtPosition()));
				return true;
			} else if (mCurrentLayout == LAYOUT_LIST) {
				startActivityDisplayNote(mNoteIdLongClicked);
				return true;
			}
			break;
		case R.id.menu_edit_note:
			if (mCurrentLayout == LAYOUT_GALLERY) {
				Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
				NotesGalleryAdapter galleryAdapter = (NotesGalleryAdapter) gallery
						.getAdapter();
				// check if note is editable
				if (mDBANote.isNoteEditable(galleryAdapter
						.getNoteID(galleryAdapter.getLongClickedAtPosition()))) {
					startActivityEditNote(galleryAdapter
							.getNoteID(galleryAdapter
									.getLongClickedAtPosition()));
				} else {
					Toast.makeText(this, R.string.message_inbox_note_not_editable,
							Toast.LENGTH_LONG).show();
				}
				return true;
			} else if (mCurrentLayout == LAYOUT_LIST) {
				// check if note is editable
				if (mDBANote.isNoteEditable(mNoteIdLongClicked)) {
					startActivityEditNote(mNoteIdLongClicked);
				} else {
					Toast.makeText(this, R.string.message_inbox_note_not_editable,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
		// Deleting only asks for confirmation through deleteNote; the note is removed in the
		// dialog's Yes handler.
		case R.id.menu_delete_note:
			if (mCurrentLayout == LAYOUT_GALLERY) {
				Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
				NotesGalleryAdapter galleryAdapter = (NotesGalleryAdapter) gallery
						.getAdapter();
				long noteId = galleryAdapter.getNoteID(galleryAdapter
						.getLongClickedAtPosition());
				// check if note is editable
				if (mDBANote.isNoteEditable(noteId)) {
					deleteNote(noteId);
				} else {
					Toast.makeText(this, R.string.message_inbox_note_not_editable,
							Toast.LENGTH_LONG).show();
				}
				return true;
			} else if (mCurrentLayout == LAYOUT_LIST) {
				// remember list position to scroll back after deletion
				mLastListShownPosition = findPositionOfNoteIdInCursor(mNoteIdLongClicked);
				// check if note is editable
				if (mDBANote.isNoteEditable(mNoteIdLongClicked)) {
					deleteNote(mNoteIdLongClicked);
				} else {
					Toast.makeText(this, R.string.message_inbox_note_not_editable,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds each managed dialog once. The delete dialog's buttons here only make the swiped row
	 * visible again. onPrepareDialog sets the Yes button again, with handlers that delete, before
	 * every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DELETE_NOTE:
			String titleDelete = getResources().getString(R.string.dialog_note_delete);
			String textYes = getResources().getString(android.R.string.yes);
			String textNo = getResources().getString(android.R.string.no);
			AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
			// The title is reused as the message until onPrepareDialog replaces it with the note's
			// title.
			builderDelete.setTitle(titleDelete)
					.setMessage(titleDelete)
					.setCancelable(false)
					.setPositiveButton(textYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mHiddenView != null) {
										mHiddenView.setVisibility(View.VISIBLE);
									}
								}
							})
					.setNegativeButton(textNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mHiddenView != null) {
										mHiddenView.setVisibility(View.VISIBLE);
									}
									dialog.cancel();
								}
							});
			dialog = builderDelete.create();
			break;
		case DIALOG_VOICE_RECOGNITION_RESULTS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.speech_recognition));
			// Tapping a candidate creates a note titled with that text, lets
			// EditTextTitle.replaceTitleTwitterStyle process the new note, and opens the editor on
			// it. Negative item indexes are ignored.
			builder.setItems(mVRResults, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which < 0)
						return;
					String result = mVRResults[which];

					// create note
					long noteId;
					DBA dba = new DBA(MainActivity.this);
					dba.openRW();
					noteId = dba.createNote(result, "", true);
					EditTextTitle.replaceTitleTwitterStyle(MainActivity.this, noteId);
					dba.close();

					startActivityEditNote(noteId);
				}
			});
			dialog = builder.create();
			break;
		// Returned directly. As a managed dialog it is created only once, so its initial date
		// comes from mYear, mMonth and mDay at first creation.
		case DIALOG_CHOOSE_REMINDER_DATE:
			// dialog for note Edit Activities
			mOnDateSetPressed41bug=false;
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		case DIALOG_CHOOSE_REMINDER_DATE_TIME:
			return new DialogDateTimePicker(this, mDateTimeSetListener, mYear,
					mMonth, mDay, mHour, mMinute);
		// Not cancelable; OK finishes the activity. Both storage dialogs embed mStoragePath in
		// their message.
		case DIALOG_LOCAL_STORAGE_NO_READ_ACCESS:
			builder = new AlertDialog.Builder(this);

			String message = getString(
					R.string.dialog_localstorage_no_read_access_message,
					mStoragePath);

			builder.setTitle(R.string.dialog_localstorage_no_read_access)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MainActivity.this.finish();
								}
							});

			return builder.create();
		case DIALOG_LOCAL_STORAGE_NO_WRITE_ACCESS:
			builder = new AlertDialog.Builder(this);

			message = getString(R.string.dialog_localstorage_no_write_access_message,
					mStoragePath);

			builder.setTitle(R.string.dialog_localstorage_no_write_access)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MainActivity.this.finish();
								}
							});

			return builder.create();
		// Cancel does nothing. The sync button calls syncWithCloud with duplicate recovery,
		// incremental mode and user feedback.
		case DIALOG_CLOUD_SYNC:
			// build dialog for "Not Synced"
			AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
			builderDialog.setTitle(R.string.title_not_synced)
					.setMessage(R.string.message_not_synced)
					.setIcon(R.drawable.ic_menu_refresh)
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.menu_main_sync,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									syncWithCloud(true, false, true);
								}
							});
			return builderDialog.create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DELETE_NOTE:
			// Yes handler for a note that still exists: reminder notes get a done toast, then the
			// note is deleted, unsynced data is flagged and the view is refilled.
			DialogInterface.OnClickListener buttonYesClicked = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// reminder notes give a "done" feedback
					if (RetentionHelper.isReminderNote(MainActivity.this,
							mDialogParam_NoteIdToDelete)) {
						RetentionHelper.showToastDone(MainActivity.this);
					}

					// delete note
					mDBANote.deleteNote(mDialogParam_NoteIdToDelete,
							getContentResolver());

					// mark unsynced data
					DeviceSync.thereIsUnsyncedData(MainActivity.this);

					fillViewData();
				}
			};
			// Yes handler used when the note is no longer found. It deletes and refills but does
			// not flag unsynced data.
			DialogInterface.OnClickListener buttonYesClickedHidden = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// delete note
					mDBANote.deleteNote(mDialogParam_NoteIdToDelete,
							getContentResolver());
					fillViewData();
				}
			};

			// photo notes get their own title
			String message;
			// A note with at least one photo gets the photo-note delete title.
			if (mDBANote.getPhotoIDsByNote(mDialogParam_NoteIdToDelete).length == 0) {
				message = getResources().getString(R.string.dialog_note_delete);
			} else {
				message = getResources().getString(R.string.dialog_photo_note_delete);
			}

			AlertDialog alert = (AlertDialog) dialog;
			alert.setTitle(message);
			Cursor cursor = mDBANote.fetchNote(mDialogParam_NoteIdToDelete);
			if (cursor.getCount() < 1) { // Is note still there?
				alert.setButton(getResources().getString(android.R.string.yes),
						buttonYesClickedHidden);
				alert.setMessage("");
			} else {
				alert.setButton(getResources().getString(android.R.string.yes),
						buttonYesClicked);
				alert.setMessage(cursor.getString(cursor
						.getColumnIndex("title")));
			}
			cursor.close();
			break;
		// Clears the duplicate-call guard so the next date pick is handled.
		case DIALOG_CHOOSE_REMINDER_DATE:
			mOnDateSetPressed41bug=false;
			break;
		case DIALOG_CLOUD_SYNC:
			break;
		}
	}

	/**
	 * Intents that reach the running activity get the same VIEW and SEARCH handling as the first
	 * intent in onCreate.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * Note id set by deleteNote just before showDialog; onPrepareDialog and both Yes handlers read
	 * it.
	 */
	private long mDialogParam_NoteIdToDelete;

	/**
	 * Removes from UnreadNoteInbox every id for which isInboxNote reports false. Returns at once
	 * when the unread set is empty.
	 */
	private void cleanInboxUnread() {
		// is there any unread inbox note?
		if (UnreadNoteInbox.get().isEmpty(this)) {
			return;
		}

		// check if UnreadNoteInbox contains a note that isn't in inbox
		DBA dba = new DBA(this);
		dba.openReadOnly();
		for (Long noteId : UnreadNoteInbox.get().getAll(this)) {
			if (!dba.isInboxNote(noteId)) {
				Log.e("GalmeVel", "noteId " + noteId
						+ " is not an inbox note, removing it from UnreadNoteInbox");
				UnreadNoteInbox.get().remove(this, noteId);
			}
		}
		dba.close();

	}

	/**
	 * Teardown order: the banner is destroyed, the recycle bin is cleaned with its own handle, a
	 * recovery point is written when alarms are used, and then the superclass runs. The view
	 * cursor and mDBANote are closed on a worker thread. Bitmaps and the given password are
	 * released last.
	 */
	@Override
	protected void onDestroy() {
		destroyAdView();

		// clean deleted notes flagged
		cleanupRecycleBin();

		if (Config.SWITCH_USE_ALARM) {
			Tools.createDataRecoveryPoint(this);
		}

		super.onDestroy();

		Tracker.submit();
		Tools.locStopUpdates();

		// A failure to start the worker thread is logged.
		try {
			// close cursor and database in an async thread (can possibly hang)
			new Thread() {
				public void run() {
					// Close cursor(s)
					try {
						if (mCursor != null) {
							if (!mCursor.isClosed()) {
								mCursor.close();
							}
						}
					} catch (Throwable e) {
						Log.e("GalmeVel", "onDestroy().Thread.run() " + e.toString());
					}

					// Close database
					if (mDBANote != null) {
						mDBANote.close();
					}
				}
			}.start();
		} catch (Throwable e) {
			Log.e("GalmeVel", "onDestroy() " + e.toString());
		}

		// Release all bitmaps, performance
		mBmMgr.freeAll();

		sPasswordGiven = null;
	}

	/**
	 * fullSync selects a pull-only sync that also cleans the inbox and resets the last sync check;
	 * without it, all three are off. For example, the daily background trigger calls (false, true,
	 * false): a full pull with no duplicate recovery and no toasts. A progress bar replaces the
	 * refresh button while UIAsyncSynchronize runs.
	 */
	private void syncWithCloud(boolean autoRecoverDuplicates, boolean fullSync,
			boolean userReaction) {

		boolean pullOnly;
		boolean cleanupInbox;
		boolean resetLastCloudSyncCheck;

		if (fullSync) {
			pullOnly = true;
			cleanupInbox = true;
			resetLastCloudSyncCheck = true;
		} else {
			pullOnly = false;
			cleanupInbox = false;
			resetLastCloudSyncCheck = false;
		}

		// show activity in UI
		final View progressBar = findViewById(R.id.titleProgressBarSync);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		final View view = findViewById(R.id.titleButtonRefreshSync);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}

		final boolean showInfos = userReaction;

		// kick off sync
		AsyncTask<Void, Void, Cloud.CloudResult> task = new UIAsyncSynchronize(this, pullOnly,
				true, cleanupInbox, resetLastCloudSyncCheck,
				new UIAsyncSynchronize.OnDoneListener() {

					// user interface work now, out of AsnycTask
					@Override
					public void onDone(Cloud.CloudResult result) {

						try {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						} catch (Throwable e) {
							Log.e("GalmeVel", "progressBar " + e.toString());
						}

						// A missing login opens the sign-in dialog whatever started the sync.
						// Connection-type failures show a toast only when the user started the
						// sync. Success cleans the recycle bin and refills the view.
						switch (result) {
						case NO_LOGIN:
							Cloud.showDialogPleaseSignIn(MainActivity.this);
							break;
						// Handled the same way as no internet.
						case NO_AWS:
							if (showInfos) {
								Toast.makeText(MainActivity.this,
											R.string.message_cloud_no_connection,
											Toast.LENGTH_LONG).show();
							}
							break;
						case NO_INTERNET:
							if (showInfos) {
								Toast.makeText(MainActivity.this,
											R.string.message_cloud_no_connection,
											Toast.LENGTH_LONG).show();
							}
							break;
						case RETRY_AFTER_ERROR:
							if (showInfos) {
								Toast.makeText(MainActivity.this,
											R.string.message_cloud_no_connection,
											Toast.LENGTH_LONG).show();
							}
							break;
						case SUCCESS:
							// "show" feedback for user interaction
							if (showInfos) {
								Toast.makeText(MainActivity.this, R.string.message_cloud_synced,
										Toast.LENGTH_LONG).show();
							}
							cleanupRecycleBin();
							fillViewData();
							break;
						default:
							Log.e("GalmeVel", "unknown result: " + result);
						break;
					}
				}
			}, autoRecoverDuplicates);
		task.execute();

	}

	/**
	 * Works in three passes. Unread inbox ids are cleaned first. Notes that are deleted yet still
	 * shared are unshared next. Finally, recycle bin notes older than the retention time are
	 * deleted for good.
	 */
	private void cleanupRecycleBin() {
		cleanInboxUnread();

		DBA dba = new DBA(this);
		dba.openRW();

		// Walks every shared_to row and looks up its user and note to find notes that are already
		// deleted.
		Cursor cursorSharedTo = dba.fetchAllSharedTo();
		cursorSharedTo.moveToFirst();
		while (cursorSharedTo.isAfterLast() == false) {

			String userCloudId = cursorSharedTo.getString(cursorSharedTo
					.getColumnIndexOrThrow("user"));
			Cursor csrUser = dba.fetchUser(userCloudId);
			csrUser.moveToFirst();
			String userName = null;
			// The user name only labels the error report; an unknown user id is reported as such.
			if (csrUser.getCount() == 0) {
				userName = "unknown userId "
						+ cursorSharedTo.getString(cursorSharedTo
								.getColumnIndexOrThrow("user"));
			} else if (!csrUser.isAfterLast()) {
				userName = csrUser.getString(csrUser
						.getColumnIndexOrThrow("user_display_name"));
			}
			csrUser.close();

			String noteTitle = null;
			long noteId = cursorSharedTo
					.getLong(cursorSharedTo
							.getColumnIndexOrThrow("note_id"));
			Cursor cursorNote = dba.fetchNote(noteId);
			cursorNote.moveToFirst();
			if (cursorNote.getCount() == 0) {
				noteTitle = "unknown noteId: "
						+ cursorSharedTo.getLong(cursorSharedTo
								.getColumnIndexOrThrow("note_id"));
			} else if (!cursorNote.isAfterLast()) {
				noteTitle = cursorNote.getString(cursorNote
						.getColumnIndexOrThrow("title"));
			}

			// anomaly: deleted note is still shared
			if (!cursorNote.isAfterLast()
					&& cursorNote
							.getLong(cursorNote
									.getColumnIndexOrThrow("deleted")) > 0) {
				// anomaly found

				Tracker.trackError("deleted note is still shared to user " + userName);
				// The shared_to row is removed, and when unshareNoteWithUser returns 0 the note
				// itself is deleted raw. If the note has a cloud id, an unshare for this user is
				// queued for the next sync.
				Log.e("GalmeVel", "fixing it");

				// remove record shared_to
				if (dba.unshareNoteWithUser(noteId, userCloudId) == 0) {
					// remove the note now
					try {
						dba.deleteNoteRaw(noteId, getContentResolver());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// cloud sync
				String noteCloudId = null;
				try {
					noteCloudId = dba.getNoteCloudIdfromNoteId_MyNotes(noteId);
				} catch (Exception e) {
					Log.e("GalmeVel", "could not retrieve noteCloudId:" + e.toString());
				}
				if (noteCloudId != null) {
					Queue.add_NOTE_UNSHARE(this, noteCloudId, Cloud.getMyUserID(this),
							userCloudId);
				}
			}
			cursorNote.close();

			cursorSharedTo.moveToNext();
		}
		cursorSharedTo.close();

				
		// remove notes from Recycle bin that are 93 days old
		ArrayList<Long> noteIdsToDelete = new ArrayList<Long>();
		// The deleted column is read as the deletion time in milliseconds; rows where it is zero
		// or null are skipped.
		Cursor cursorRecycleBin = dba.fetchNotesDeleted(-1);
		cursorRecycleBin.moveToFirst();
		while (cursorRecycleBin.isAfterLast() == false) {
			// A note deleted at time T is collected once T is earlier than now minus
			// DBA.RECYCLE_BIN_RETENTION_TIME_MS, that is, once the full retention time has passed
			// since T.
			long oldDate = System.currentTimeMillis() - DBA.RECYCLE_BIN_RETENTION_TIME_MS;
			Long recycleBinDeletionDate = cursorRecycleBin.getLong(cursorRecycleBin
					.getColumnIndex("deleted"));
			if (recycleBinDeletionDate != null && recycleBinDeletionDate != 0) {
				if (recycleBinDeletionDate < oldDate) {
					noteIdsToDelete.add(cursorRecycleBin.getLong(cursorRecycleBin
							.getColumnIndex("_id")));
				}
			}
			cursorRecycleBin.moveToNext();
		}
		cursorRecycleBin.close();
		// Ids are gathered first and deleted only after this cursor is closed, so rows are not
		// removed while the cursor still reads them.
		dba.close();

		if (noteIdsToDelete.size() > 0) {
			dba.openRW();
			for (long noteId : noteIdsToDelete) {
				try {
					dba.deleteNoteRaw(noteId, getContentResolver());
					Log.v("GalmeVel", "note " + noteId + " deleted from recycle bin");
				} catch (Exception e) {
					Log.e("GalmeVel", "cannot delete note " + noteId);
				}
			}
			dba.close();
		}

	}

	/**
	 * Handles VIEW and SEARCH intents, called from onCreate and onNewIntent.
	 * 
	 * @param intent
	 *            Intent to process.
	 */
	private void handleIntent(Intent intent) {

		// Only VIEW intents with the net.galmevel.note authority act: the path becomes a note id,
		// NoteDisplayActivity opens on it and this activity finishes. SEARCH intents are only
		// logged here, since onCreate runs the search itself. Other authorities and actions are
		// ignored.
		if (intent != null && intent.getAction() != null) {
			if (Config.TESTMODE) {
				Log.i("GalmeVel", "incoming intent action: " + intent.getAction());
			}
		}
		if (intent != null && intent.getAction() != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())) {

			Uri uri = intent.getData();
			if (uri != null && uri.toString() != null) {
				if (Config.TESTMODE) {
					Log.i("GalmeVel", "incoming intent URI: " + uri.toString());
				}
			}
			if (uri == null || uri.getAuthority() == null
					|| !"net.galmevel.note".equals(uri.getAuthority())) {
				return;

			} else {
				// link to a note

				// open showNote Activity
				Intent showNote;
				showNote = new Intent(this, NoteDisplayActivity.class);

				// where to find noteId?
				String rowId = uri.getPath();

				// get rid of the leading '/'
				if (rowId != null && rowId.startsWith("/") && rowId.length() > 1) {
					rowId = rowId.substring(1, rowId.length());
				}

				// A path of /42 becomes 42. A path that does not parse, such as / alone, leaves
				// -1, which is still passed on as _id.
				long noteId = -1;
				try {
					noteId = Long.parseLong(rowId);
				} catch (Exception e) {
					Log.e("GalmeVel", "Unknown URI " + uri.toString() + " "
							+ e.toString());
				}
				showNote.putExtra("_id", noteId);

				// show note
				startActivity(showNote);
				finish();
			}

		} else if (intent != null && intent.getAction() != null
				&& Intent.ACTION_SEARCH.equals(intent.getAction())) {

			Uri uri = intent.getData();
			if (uri != null && uri.toString() != null) {
				if (Config.TESTMODE) {
					Log.i("GalmeVel", "incoming intent URI: " + uri.toString());
				}
			}
			if (uri == null || uri.getAuthority() == null
					|| !"net.galmevel.note".equals(uri.getAuthority())) {
				return;
			}
		}
	}

	/* Populate a spinner to pick notes */
	private void fillSpinner() {

		// Row order: All, due reminders, all reminders, one row per tag, not tagged, then
		// encrypted when enabled, my shared and inbox when logged in, and the recycle bin in
		// TESTMODE. With two tags, not tagged sits at position 5. Because positions shift with the
		// tag count and login state, the goTo methods find rows by label text.
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		// add "all notes"
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(TEXT, getResources().getString(
				R.string.note_picker_all));
		item.put(ICON, R.drawable.empty);
		items.add(item);

		// add due reminders
		item = new HashMap<String, Object>();
		item.put(TEXT, getResources().getString(
				R.string.note_picker_due_reminders));
		item.put(ICON, R.drawable.ic_menu_today);
		items.add(item);

		// add all reminders
		item = new HashMap<String, Object>();
		item.put(TEXT, getResources().getString(
				R.string.note_picker_all_reminders));
		item.put(ICON, R.drawable.ic_menu_my_calendar);
		items.add(item);

		// add tags
		if (mDBANote == null) {
			// Without a database handle no adapter is installed, and the spinner keeps its old
			// content.
			return;
		}
		String[] tags = mDBANote.getAllTags();
		for (String tag : tags) {
			item = new HashMap<String, Object>();
			item.put(TEXT, tag);
			item.put(ICON, R.drawable.ic_4_collections_labels);
			items.add(item);
		}

		// add "not tagged"
		item = new HashMap<String, Object>();
		item.put(TEXT, getResources().getString(
				R.string.note_picker_not_tagged));
		item.put(ICON, R.drawable.empty);
		items.add(item);

		// add encryption
		if (Feature.encryptionEnabled(this)) {
			item = new HashMap<String, Object>();
			item.put(TEXT, getResources().getString(
					R.string.note_picker_encrypted));
			item.put(ICON, R.drawable.nm_locked);
			items.add(item);
		}

		// add shared
		if (Cloud.isLoggedIn(this)) {
			item = new HashMap<String, Object>();
			item.put(TEXT, getResources().getString(
					R.string.note_picker_shared_my));
			item.put(ICON, R.drawable.ic_menu_share);
			items.add(item);

			// add inbox
			item = new HashMap<String, Object>();
			item.put(TEXT, getResources().getString(
					R.string.note_picker_shared_inbox));
			item.put(ICON, R.drawable.ic_menu_cc);
			items.add(item);
		}

		// Add Recycle Bin (for testing)
		if (Config.TESTMODE) {
			item = new HashMap<String, Object>();
			item.put(TEXT, getResources().getString(
					R.string.note_picker_deleted));
			item.put(ICON, R.drawable.ic_menu_delete);
			items.add(item);
		}

		// Adapter
		SimpleAdapter adapter = new SpinnerAdapter(getApplicationContext(), items,
				R.layout.spinner_row, new String[] { TEXT, ICON }, new int[] {
						R.id.spinner_selection_text, R.id.spinner_selection_icon });

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		getSpinner().setAdapter(adapter);
		getSpinner().setOnItemSelectedListener(new NotePickerListener());

		// set spinner selection for first time resume
		mRememberSelectionChange = false;
		// Restores the saved filter with mRememberSelectionChange cleared around the call, so a
		// listener run during the call does not store the position again.
		setSpinnerSelectionKeepNoteIdToShow(mSharedPrefs.getInt("last_spinner_selected_pos",
				0));
		mRememberSelectionChange = true;
	}

	/**
	 * Finds the inbox row by its label, and the last match wins. When no such row exists, for
	 * example while logged out, the saved position stays as it was.
	 */
	private void goToInbox() {
		// set spinner position at inbox
		int pos = -1;
		for (int i = 0; i < getSpinner().getAdapter().getCount(); i++) {
			try {
				if (((HashMap) getSpinner().getAdapter().getItem(i)).get(TEXT).toString()
						.equals(getResources().getString(
								R.string.note_picker_shared_inbox))) {
					pos = i;
				}
			} catch (Throwable e) {
				Log.e("GalmeVel", "goToInbox() " + e.toString());
			}
		}
		if (pos >= 0) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("last_spinner_selected_pos", pos);
			editor.commit();
		}
	}

	/**
	 * Same lookup as goToInbox, for the my shared notes row.
	 */
	private void goToSharedNotes() {
		// set spinner position at my shared notes
		int pos = -1;
		for (int i = 0; i < getSpinner().getAdapter().getCount(); i++) {
			try {
				if (((HashMap) getSpinner().getAdapter().getItem(i)).get(TEXT).toString()
						.equals(getResources().getString(
								R.string.note_picker_shared_my))) {
					pos = i;
				}
			} catch (Throwable e) {
				Log.e("GalmeVel", "goToSharedNotes() " + e.toString());
			}
		}
		if (pos >= 0) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("last_spinner_selected_pos", pos);
			editor.commit();
		}
	}

	/**
	 * Same lookup as goToInbox, for the due reminders row.
	 */
	private void goToDueReminders() {
		// set spinner position at due reminders
		int pos = -1;
		for (int i = 0; i < getSpinner().getAdapter().getCount(); i++) {
			try {
				if (((HashMap) getSpinner().getAdapter().getItem(i)).get(TEXT).toString()
						.equals(getResources().getString(
								R.string.note_picker_due_reminders))) {
					pos = i;
				}
			} catch (Throwable e) {
				Log.e("GalmeVel", "goToDueReminders() " + e.toString());
			}
		}
		if (pos >= 0) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("last_spinner_selected_pos", pos);
			editor.commit();
		}
	}

	/**
	 * When false, NotePickerListener refills the view without saving the position.
	 */
	private boolean mRememberSelectionChange;

	/**
	 * Acts only when the chosen position differs from the saved one. It may clear mNoteIdToShow,
	 * resets the scroll row, saves the position and refills. Choosing the saved position again
	 * causes no refill, so onResume calls fillViewData itself.
	 */
	public class NotePickerListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// changed?
			if (mSharedPrefs.getInt("last_spinner_selected_pos", -1) != pos) {

				if (mResetNoteIdToShow) {
					mNoteIdToShow = NO_NOTE_SELECTED;
				}
				mLastListShownPosition = POSITION_UNDEFINED;
				
				// remember changes for next run of the app
				if (mRememberSelectionChange == true) {
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putInt("last_spinner_selected_pos", pos);
					editor.commit();
				}

				fillViewData();
			}
			// Re-arms the clearing of mNoteIdToShow for the next selection, whichever path was
			// taken.
			mResetNoteIdToShow = true;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * The id is stored before showDialog because onPrepareDialog reads it to build the title,
	 * message and Yes handler.
	 */
	private void deleteNote(final long noteId) {
		mDialogParam_NoteIdToDelete = noteId;
		showDialog(DIALOG_DELETE_NOTE);
	}

	/**
	 * Adds a welcome note with a photo <br>
	 * Adds example tags
	 * 
	 */
	private void createWelcomeNoteAndDeliveryCustomizing() {
		// Writes the welcome note with a photo decoded from resources, plus three example tags. A
		// tag failure is logged and the note is kept. The bitmap is handed to mBmMgr to be freed
		// later.
		DBA dba = new DBA(this);
		dba.openRW();
		long noteId = dba.createNote(
				getResources().getString(R.string.welcome_title),
				getResources().getString(R.string.welcome_text), true);
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.galmevel_facebook);
		dba.addPhotoToNoteFromBitmap(noteId, bmp);

		// create example tags
		try {
			dba.createTag(getResources().getString(R.string.example_tag_todo));
			dba.createTag(getResources().getString(R.string.example_tag_work));
			dba.createTag(getResources().getString(R.string.example_tag_buy));
		} catch (Throwable t) {
			Log.e("GalmeVel", "Tag(s) not created: " + t.toString());
		}
		dba.close();

		mBmMgr.join(bmp);
	}

	/**
	 * Remembers the note and its list row so that the view returns to them after
	 * NoteDisplayActivity finishes.
	 */
	private void startActivityDisplayNote(long pNoteId) {
		mNoteIdToShow = pNoteId;

		// remember position in list
		mLastListShownPosition = findPositionOfNoteIdInCursor(pNoteId);

		Intent i = new Intent(this, NoteDisplayActivity.class);
		Bundle appState = new Bundle();
		appState.putLong("_id", pNoteId);
		i.putExtras(appState);
		startActivityForResult(i, ACTIVITY_DISPLAY);
	}

	private void startActivityEditNote(long pNoteId) {
		mNoteIdToShow = pNoteId;

		// remember position in list
		mLastListShownPosition = findPositionOfNoteIdInCursor(pNoteId);

		Intent i = new Intent(this, NoteEditActivity.class);
		Bundle appState = new Bundle();
		appState.putLong("_id", pNoteId);
		i.putExtras(appState);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	private void startActivityLogin() {
		Intent i = new Intent(this, UserLoginActivity.class);
		Bundle appState = new Bundle();
		appState.putBoolean("MODE_LOGIN_AGAIN_AFTER_UPGRADE", true);
		i.putExtras(appState);

		startActivityForResult(i, ACTIVITY_LOGIN);
	}

	/**
	 * No id is passed; onActivityResult takes the new note's id from the returned _id extra.
	 */
	private void startActivityCreateNote() {
		// does not create the note yet, NoteEditActivity does
		Intent i = new Intent(this, NoteEditActivity.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	/**
	 * Creates the note with two placeholder entries numbered 1 and 2 from hint_check_list_entry,
	 * then shows it in NoteDisplayActivity under ACTIVITY_CREATE.
	 */
	private void startActivityCreateChecklistNote() {
		String titleText = getResources().getString(
				R.string.default_title_note_checklist);
		DBA dba = new DBA(this);
		dba.openRW();
		long createNoteId = dba.createNote(titleText, "", true);

		// add a couple of initial entries
		CheckList.addItem(this, createNoteId, GUID.create8(),
				String.format(
						getResources().getString(
								R.string.hint_check_list_entry),
						1), false);
		CheckList.addItem(this, createNoteId, GUID.create8(),
				String.format(
						getResources().getString(
								R.string.hint_check_list_entry),
						2), false);
		dba.close();

		Intent i = new Intent(this, NoteDisplayActivity.class);
		Bundle appState = new Bundle();
		appState.putLong("_id", createNoteId);
		i.putExtras(appState);
		startActivityForResult(i, ACTIVITY_CREATE);

	}

	private void startActivityCreateReminderNote() {
		// invoke dialog for date (use calendar)
		showDialog(DIALOG_CHOOSE_REMINDER_DATE);
	}

	private void startActivityCreateReminderTimeNote() {
		// invoke dialog for date and time
		showDialog(DIALOG_CHOOSE_REMINDER_DATE_TIME);
	}

	/**
	 * The note already exists when NoteDisplayActivity opens in password-creation mode on it.
	 */
	private void startActivityCreatePasswordNote() {
		// define default title and body fields
		String titleText = getResources().getString(
				R.string.default_title_note_protected_note);
		String noteBodyText = getResources().getString(
				R.string.default_text_note_protected_note);

		DBA dba = new DBA(this);
		dba.openRW();
		long createNoteId = dba.createNote(titleText, noteBodyText, true);
		dba.close();

		Intent i = new Intent(this, NoteDisplayActivity.class);
		Bundle appState = new Bundle();
		appState.putLong("_id", createNoteId);
		appState.putInt(NoteDisplayActivity.MODE, NoteDisplayActivity.MODE_CREATE_PASSWORD_NOTE);

		i.putExtras(appState);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	private void startActivityFileList() {
		Intent i = new Intent(this, FileListActivity.class);
		startActivity(i);
	}

	private void startActivitySettings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void startActivityMyUser() {
		Intent intent = new Intent(this, UserMyDataActivity.class);
		startActivity(intent);
	}

	public void startActivityPremium() {
		Intent intent = new Intent(this, ActivityPremiumAbout.class);
		startActivityForResult(intent, ACTIVITY_ABOUT_PREMIUM);
	}

	private void startActivityTagManage() {
		Intent intent = new Intent(this, TagListActivity.class);
		startActivityForResult(intent, ACTIVITY_TAG_MANAGE);
	}

	private void triggerRecoveryPoint() {

		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString("last_auto_backup_day", "");
		editor.commit();

		Tools.createDataRecoveryPoint(this);
	}

	/**
	 * Invoked when the search button is pressed, override to provide your own search handling.
	 */
	public boolean onSearchRequested() {
		// The search key follows the same gesture search preference as the menu entry and the
		// title bar button.
		return startSearch();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * With gesture search configured, the gesture search app is launched on the note provider's
	 * gesture search URI with read permission granted, and its pick arrives as
	 * ACTIVITY_GESTURE_SEARCH. When that app is not installed, a dialog offers its store listing
	 * or falls back to the platform search. Both paths return true.
	 */
	private boolean startSearch() {
		if (Config.useGestureSearch(this)) {
			try {
				Intent intent = new Intent();
				intent.setAction("com.google.android.apps.gesturesearch.SEARCH");
				intent.setData(NoteProvider.URI_GESTURE_SEARCH);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra("show", 2);
				intent.putExtra("theme", 0);
				startActivityForResult(intent, ACTIVITY_GESTURE_SEARCH);

				return true;
			} catch (ActivityNotFoundException e) {
				Log.e("GalmeVel", "cannot invoke Google Gesture Search: " + e.toString());

				// cannot invoke GesturSearch.apk, allow to install it
				// from market
				AlertDialog.Builder builder;
				AlertDialog alertDialog;

				builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_menu_info_details)
						.setTitle(R.string.preference_gesturesearch_title)
						.setMessage(R.string.preference_gesturesearch_android_market)
						.setCancelable(true)
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										MainActivity.super.onSearchRequested();
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Intent i = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.android.apps.gesturesearch"));
											startActivity(i);
										} catch (Exception ex) {
											Log.e("GalmeVel",
													"Cannot open Android Market: "
															+ ex.toString());
										}
									}
								});
				alertDialog = builder.create();
				alertDialog.show();
				return true;
			}
		} else {
			return super.onSearchRequested();
		}
	}

	/**
	 * Either argument may be null; only the non-null ones are added as extras.
	 */
	private void startActivityList(String uiSelection, String querySearch) {
		// query: search text, selection from spinner
		Intent intent = new Intent(this, NoteListActivity.class);
		if (querySearch != null) {
			intent.putExtra("SEARCH_QUERY", querySearch);
		}
		if (uiSelection != null) {
			intent.putExtra("UI_SELECTION", uiSelection);
		}
		startActivityForResult(intent, ACTIVITY_NOTE_LIST);
	}

	private void startActivityCreatePhotoNote() {
		Camera.startActivityTakePhoto(this, ACTIVITY_CAMERA_PHOTO_REQUEST);
	}

	/**
	 * Checks that some activity resolves the speech intent before starting it; otherwise a toast
	 * says that recognition is unavailable.
	 */
	private void startActivityCreateVoiceNote() {
		// check if desired method is available on this device
		if (getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getResources().getString(R.string.speech_recognition));
			startActivityForResult(intent, ACTIVITY_VOICE_RECOGNITION_REQUEST);
		} else {
			// Voice recognition engine not found
			Toast.makeText(this, getResources().getString(R.string.message_no_voice_recognition),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * removeDialog drops the cached dialog so that onCreateDialog rebuilds it with the new
	 * mVRResults. Without it, the first result list would be shown again.
	 */
	private void showDialogVoiceRecognitionResults() {
		removeDialog(DIALOG_VOICE_RECOGNITION_RESULTS);
		showDialog(DIALOG_VOICE_RECOGNITION_RESULTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cleared for every result; the cases below set it again when the returned intent names a
		// note.
		mNoteIdToShow = NO_NOTE_SELECTED; // consume

		switch (requestCode) {
		case ACTIVITY_CREATE:
			// A returned _id becomes the note to show; a cancel or a missing id leaves none.
			if (resultCode == RESULT_OK && intent != null
					&& intent.getExtras().containsKey("_id")) {
				// new note created, redisplay note
				if (intent != null) {
					mNoteIdToShow = intent.getExtras().getLong("_id");
				} else {
					mNoteIdToShow = NO_NOTE_SELECTED;
				}
			} else {
				mNoteIdToShow = NO_NOTE_SELECTED;
			}
			fillViewData();
			break;
		case ACTIVITY_EDIT:
			if (resultCode == RESULT_OK && intent != null
					&& intent.getExtras().containsKey("_id")) {
				// Note edited, redisplay
				mNoteIdToShow = intent.getExtras().getLong("_id");
			} else {
				mNoteIdToShow = NO_NOTE_SELECTED;
			}
			fillViewData();
			break;
		case ACTIVITY_DISPLAY:
			if (resultCode == RESULT_OK && intent != null
					&& intent.getExtras().containsKey("_id")) {
				// Note edited, redisplay
				mNoteIdToShow = intent.getExtras().getLong("_id");
			} else {
				mNoteIdToShow = NO_NOTE_SELECTED;
			}
			fillViewData();
			break;
		case ACTIVITY_NOTE_LIST:
			fillViewData();
			break;
		case ACTIVITY_CAMERA_PHOTO_REQUEST:
			// Only a RESULT_OK capture creates a note, so backing out of the camera creates
			// nothing.
			if (resultCode == RESULT_OK) {
				// resultCode makes clear if we have an image
				// (User could have pressed back button)
				String titleText = getResources().getString(
						R.string.default_title_note_photo);
				DBA dba = new DBA(this);
				dba.openRW();
				long noteId = dba.createNote(titleText, "", true);
				dba.close();

				// add photo to note
				Camera.handleActivityResult_addPhotoToNote_fromCamera(this,
						resultCode, intent, noteId);

				mNoteIdToShow = noteId;

				// show new photo note
				startActivityDisplayNote(noteId);

				fillViewData();
			}
			break;
		case ACTIVITY_VOICE_RECOGNITION_REQUEST:
			if (resultCode == RESULT_OK && intent != null) {
				// extract results
				ArrayList<String> text = intent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Copies the candidates into the array the dialog lists.
				mVRResults = new String[text.size()];
				for (int i = 0; i < text.size(); i++) {
					mVRResults[i] = text.get(i);
				}

				showDialogVoiceRecognitionResults();
			}
			break;
		case ACTIVITY_MAP:
			fillViewData();
			break;
		case ACTIVITY_GESTURE_SEARCH:
			// A cancelled gesture search returns without a refill.
			if (intent == null) {
				return;
			}
			startActivityDisplayNote(intent
					.getLongExtra("selected_item_id", -1));
			break;
		case 8:
		case ACTIVITY_ABOUT_PREMIUM:
			fillViewData();
			break;
		case ACTIVITY_TAG_MANAGE:
			fillViewData();
			break;
		case ACTIVITY_FILE_PERMISSIONS:
			handlePermissionsCallback();
			break;
		default:
			Log.e("GalmeVel", "unknown requestCode " + requestCode);
		}

	}

	/**
	 * Returns the label of the selected row, or of row 0 when the selected index is out of range.
	 * Any exception gives null, which the cursor lookup treats as All.
	 */
	private String getSpinnerValue() {
		try {
			HashMap spinnerSelection = null;
			if (getSpinner().getSelectedItemPosition() < getSpinner().getCount()) {
				spinnerSelection = (HashMap) getSpinner().getItemAtPosition(
						getSpinner().getSelectedItemPosition());
			} else {
				spinnerSelection = (HashMap) getSpinner().getItemAtPosition(0);
			}
			return spinnerSelection.get(TEXT).toString();
		} catch (Throwable e) {
			Log.e("GalmeVel", "getSpinnerValue() " + e.toString());
			return null;
		}
	}
	
	/**
	 * Opens the handle if it is closed and maps the label to a cursor. On any error it tries once
	 * more, and an error from that retry reaches the caller.
	 */
	public static Cursor getCursorFromUISelectionSafe(Context context, DBA dba,
			String uiSelection, int noteSortMethod) {
		try {
			if (!dba.isOpen()) {
				dba.openReadOnly();
			}
			return getCursorFromUISelectionInternal(context, dba, uiSelection,
					noteSortMethod);
		} catch (Throwable t) {
			Log.e("GalmeVel", "getCursorFromUISelectionSafe(): " + t.toString());
			return getCursorFromUISelectionInternal(context, dba, uiSelection,
					noteSortMethod);
		}
	}

	/**
	 * Fixed labels are matched before tags, so a tag named exactly like a fixed label shows that
	 * fixed filter. A label matching none of them is looked up as a tag by trimmed name. When no
	 * tag matches, for example after a tag was removed, the result falls back to all notes.
	 */
	private static Cursor getCursorFromUISelectionInternal(Context context,
			DBA dba, String uiSelection, int noteSortMethod) {
		Cursor resultCursor = null;

		if ((uiSelection == null)
				|| (uiSelection.trim().length() == 0)
				|| ((uiSelection.equals(context.getResources()
						.getString(R.string.note_picker_all))))) {
			if (dba.isOpen()) {
				resultCursor = dba.fetchNotesAll(noteSortMethod);
			} else {
				dba.openReadOnly();
				resultCursor = dba.fetchNotesAll(noteSortMethod);
			}
		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_all_reminders))) {
			resultCursor = dba.fetchNotesAllReminders();

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_due_reminders))) {
			// Due means a reminder timestamp at or before now, formatted the same way as stored
			// reminders.
			resultCursor = dba.fetchNotesRemindersLE(
					DateTimeFormat.formatDbTst(new Date()), noteSortMethod);

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_not_tagged))) {
			resultCursor = dba.fetchNotesWithoutTag(noteSortMethod);

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_encrypted))) {
			resultCursor = dba.fetchNotesEncrypted();

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_shared_my))) {
			resultCursor = dba.fetchNotesShared(noteSortMethod);

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_shared_inbox))) {
			resultCursor = dba.fetchNotesInbox(noteSortMethod);

		} else if (uiSelection.equals(context.getResources().getString(
				R.string.note_picker_deleted))) {
			resultCursor = dba.fetchNotesDeleted(noteSortMethod);

		} else { // must be tag then, Spinner has changed
			String[] tags = dba.getAllTags();

			for (String tag : tags) {
				// Tag names are compared trimmed, so a tag stored as " work " matches the label
				// "work".
				if (tag.trim().equals(uiSelection.trim())) {
					// find id of the row being handled by this iteration
					long tagId = dba.getTagIdByName(tag.trim());
					resultCursor = dba
							.fetchNotesByTagId(tagId, noteSortMethod);
				}
			}
		}
		if (resultCursor == null) {
			resultCursor = dba.fetchNotesAll(noteSortMethod);
		}

		return resultCursor;
	}

	/**
	 * Closes the previous cursor before opening the next, so each refill holds one open view
	 * cursor. Before Honeycomb the activity also manages the new cursor.
	 */
	private void updateCursorToMatchSpinnerSelection() {
		// retrieve value of selected item in spinner mechanism
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		String spinnerSelection = getSpinnerValue();

		try {
			mCursor = getCursorFromUISelectionSafe(this, mDBANote,
					spinnerSelection, mCurrentSorting);
		} catch (Throwable t) {
			Log.e("GalmeVel", "updateCursorToMatchSpinnerSelection(): " + t.toString());
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startManagingCursor(mCursor);
		}
	}

	/**
	 * Scans the rows for the one whose _id equals pNoteId and restores the cursor's position
	 * afterwards. For ids 7, 3, 9, a search for 9 returns 2. A missing id, a closed cursor or an
	 * error returns POSITION_UNDEFINED.
	 */
	private int findPositionOfNoteIdInCursor(long pNoteId) {
		if (mCursor == null || mCursor.isClosed()) {
			return POSITION_UNDEFINED;
		}

		try {
			int cursorRestorePosition = mCursor.getPosition();
			int foundPosition = 0;

			boolean noteIdFound = false;
			mCursor.moveToFirst();
			while (mCursor.isAfterLast() == false && noteIdFound == false) {
				if (mCursor
						.getLong(mCursor.getColumnIndex("_id")) == pNoteId) {
					// found it
					noteIdFound = true;
					foundPosition = mCursor.getPosition();
					break;
				}
				mCursor.moveToNext();
			}
			if (noteIdFound) {
				mCursor.moveToPosition(cursorRestorePosition);
				return foundPosition;
			} else {
				mCursor.moveToPosition(cursorRestorePosition);
				return POSITION_UNDEFINED;
			}
		} catch (Throwable t) {
			Tracker.trackError("findPositionOfNoteIdInCursor(): " + t.toString());
			return POSITION_UNDEFINED;
		}
	}

	public class NoteGalleryListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			// The gallery's item id is the note id, so the selected note becomes the one to keep
			// in view across refills.
			mNoteIdToShow = id;
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing.
		}

	}

	/**
	 * Fills the gallery or the list with the notes of the current spinner selection.
	 */
	private void fillViewData() {

		// first, update Cursor which serves ListView or Gallery with data
		updateCursorToMatchSpinnerSelection();

		// Viewing the inbox or my shared notes dismisses the matching notification.
		if (getSpinnerValue() != null
				&& getSpinnerValue().equals(
						getResources().getString(R.string.note_picker_shared_inbox))) {
			NotificationManagerInbox.get().removeNotification(this);
		}

		if (getSpinnerValue() != null
				&& getSpinnerValue().equals(
						getResources().getString(R.string.note_picker_shared_my))) {
			NotificationManagerComment.get().removeNotification(this);
		}

		final ListView noteListView = (ListView) findViewById(R.id.note_list);
		Gallery gallery = (Gallery) findViewById(R.id.note_gallery);

		if (mCurrentLayout == LAYOUT_GALLERY) {
			// hide List, show Gallery
			gallery.setVisibility(View.VISIBLE);
			noteListView.setVisibility(View.GONE);

			// Create a new gallery adapter and set it into our gallery view
			gallery.setAdapter(new NotesGalleryAdapter(this, mCursor));

			// Set the empty view: show in gallery view if there are no notes
			gallery.setEmptyView(findViewById(R.id.empty_gallery));
			// Short taps open the note. Long taps only store the position for the context menu and
			// return false, so the menu still opens.
			gallery.setClickable(true);
			gallery.setLongClickable(true);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
					NotesGalleryAdapter galleryAdapter = (NotesGalleryAdapter) gallery
							.getAdapter();
					startActivityDisplayNote(galleryAdapter.getNoteID(position));
				}
			});

			// Set a long press listener to show the delete/edit context menu
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// remember id to do something on context-click
					Gallery gallery = (Gallery) findViewById(R.id.note_gallery);
					NotesGalleryAdapter galleryAdapter = (NotesGalleryAdapter) gallery
							.getAdapter();
					galleryAdapter.longClickedAtPosition(position);
					return false;
				}
			});

			gallery.setOnItemSelectedListener(new NoteGalleryListener());

			registerForContextMenu(gallery);

			// move to selected item
			if (mNoteIdToShow == NO_NOTE_SELECTED) {
				// With no note to show, the first item is selected.
				gallery.setSelection(0, true);
			} else if (mNoteIdToShow >= 0) {
				int noteIdPositionInGalleryCursor = ((NotesGalleryAdapter) gallery.getAdapter())
						.getPositionOfNoteId(mNoteIdToShow);

				// The note is not in the current filter. If it still exists, the filter switches
				// to All with the id kept, so a refill on All can select it. If it was deleted,
				// the first item is selected; with an empty gallery, the filter returns to All
				// unless it is already there.
				if (noteIdPositionInGalleryCursor == POSITION_UNDEFINED) {
					// note is not part of the current selection
					DBA dba = new DBA(MainActivity.this);
					dba.openReadOnly();
					Cursor cursor = dba.fetchNote(mNoteIdToShow);
					boolean exists = cursor.getCount() > 0;
					cursor.close();
					dba.close();

					if (exists) {
						// note still exists, reset spinner to first
						// element "All"
						setSpinnerSelectionKeepNoteIdToShow(0);
					} else if (gallery.getCount() > 0) {
						// check if we have something, select first element
						gallery.setSelection(0, true);
					} else {
						// select "All"
						if (getSpinner().getSelectedItemPosition() != 0) {
							setSpinnerSelectionKeepNoteIdToShow(0);
						}
					}

				} else if (noteIdPositionInGalleryCursor >= 0
						&& noteIdPositionInGalleryCursor < gallery.getCount()) {
					gallery.setSelection(noteIdPositionInGalleryCursor, true);
				}

			}

		} else if (mCurrentLayout == LAYOUT_LIST) {
			// hide Gallery, show List (based on class ListView)
			gallery.setVisibility(View.GONE);
			noteListView.setVisibility(View.VISIBLE);

			// is the note to show missing in this selection?
			if (mNoteIdToShow > 0
					&& findPositionOfNoteIdInCursor(mNoteIdToShow) < 0) {
				// In list mode, a note missing from a filter other than All switches the filter to
				// All and returns, and the spinner listener builds the list. On All itself, the
				// list is built without the note.
				if (getSpinner().getSelectedItemPosition() > 0) {
					// select "All"
					setSpinnerSelectionKeepNoteIdToShow(0);
					return;
				}
			}

			// date section headers only for all reminders
			boolean showDates = false;
			// Date section headers are shown only for the all reminders filter.
			String uiSelection = getSpinnerValue();

			if (uiSelection != null
					&& uiSelection.equals(getResources().getString(
							R.string.note_picker_all_reminders))) {
				showDates = true;
			}

			// add data to list view from Cursor
			NotesListCursorAdapter listAdapter = new NotesListCursorAdapter(
					this, R.layout.note_row, mCursor, NoteListActivity.LIST_FIELDS_FROM,
					NoteListActivity.LIST_FIELDS_TO, mDBANote, mBmMgr,
					showDates);

			noteListView.setAdapter(listAdapter);

			// define "empty" view to show if there are no notes
			// same view as for empty Gallery
			noteListView.setEmptyView(findViewById(R.id.empty_gallery));

			noteListView.setClickable(true);
			noteListView.setLongClickable(true);

			// on short click, simply goto to display screen of single note
			noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int
						position, long id) {
					startActivityDisplayNote(id);
				}
			});

			// Set a long press listener to show the delete/edit context menu
			noteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// remember id to do something on context-click
					mNoteIdLongClicked = id;
					noteListView.showContextMenu();
					return true;
				}
			});

			// The whole list starts hidden; the posted runnable below fades the rows back in one
			// by one.
			noteListView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.hide));

			// Hide/Show animation for to-delete Notes
			final GestureDetector gestureDetector = new GestureDetector(
					new SwipeGestureListener(this, noteListView,
							new SwipeGestureListener.OnSwipeListener() {
								// A swipe plays the delete animation on the row. At its end the
								// row is hidden and kept as mHiddenView, and an editable note goes
								// to the delete dialog, whose buttons make the row visible again.
								// Adapter position minus the first visible position gives the
								// child index; for example, 12 - 10 = 2.
								public void onSwipe(final int pos, final long noteId) {

									// Delete a note by swiping to right or left
									Animation anim = AnimationUtils.loadAnimation(
											MainActivity.this, R.anim.delete);
									anim.setAnimationListener(new Animation.AnimationListener() {
										public void onAnimationEnd(Animation animation) {
											mHiddenView = noteListView
													.getChildAt(pos - noteListView.getFirstVisiblePosition());
											if (mHiddenView != null) {
												mHiddenView.setVisibility(View.INVISIBLE);
											}

											// check if note is editable
											DBA dba = new DBA(MainActivity.this);
											dba.openReadOnly();
											boolean isNoteEditable = dba
													.isNoteEditable(noteId);
											dba.close();

											if (isNoteEditable) {
												deleteNote(noteId);
											} else {
												Toast.makeText(
														MainActivity.this,
														R.string.message_inbox_note_not_editable,
														Toast.LENGTH_LONG)
														.show();
											}
										}

										public void onAnimationRepeat(Animation animation) {
										}

										public void onAnimationStart(Animation animation) {
										}
									});
									noteListView.getChildAt(pos - noteListView.getFirstVisiblePosition()).startAnimation(anim);

								}
							}));
			// While the detector takes events as a swipe, the context menu is unregistered so the
			// swipe does not also open it. Other touches register it again.
			noteListView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						unregisterForContextMenu(noteListView);
						return true;
					} else {
						registerForContextMenu(noteListView);
						return false;
					}
				}
			});

			// scroll to
			if (mNoteIdToShow > 0) {
				// A found row above 0 is scrolled to. Row 0 or a missing note falls back to the
				// saved row, if there is one.
				int position = findPositionOfNoteIdInCursor(mNoteIdToShow);

				if (position > 0) {
					listScrollTo(position);
				} else {
					if (mLastListShownPosition != POSITION_UNDEFINED) {
						listScrollTo(mLastListShownPosition);
					}
				}
			} else {
				if (mLastListShownPosition != POSITION_UNDEFINED) {
					listScrollTo(mLastListShownPosition);
				}
			}

			// Animation
			noteListView.post(new Runnable() {
				// Runs once the list has laid out its rows. Each visible row fades in with a
				// growing start offset. The row of the note to show gets a highlight that animates
				// once its fade-in ends.
				public void run() {
					boolean highlighted = false;
					int newPos = noteListView.getFirstVisiblePosition();
					long delay = 200;
					for (; newPos <= noteListView.getLastVisiblePosition(); newPos++) {
						View fViewListItem;

						Animation animFadeIn;
						animFadeIn = AnimationUtils.loadAnimation(MainActivity.this,
								R.anim.swipe_in_fast);
						animFadeIn.setStartOffset(delay);

						fViewListItem = noteListView.getChildAt(newPos - noteListView.getFirstVisiblePosition());
						if (fViewListItem != null && mNoteIdToShow > 0
								&& findPositionOfNoteIdInCursor(mNoteIdToShow) == newPos) {
							final View hotSpotView = fViewListItem
									.findViewById(R.id.unreadLL);
							hotSpotView
									.setBackgroundResource(R.color.hot_spot_note);
							hotSpotView.setVisibility(View.VISIBLE);
							animFadeIn
									.setAnimationListener(new Animation.AnimationListener() {
										public void onAnimationEnd(Animation animation) {
											runHotspotAnimation(hotSpotView);
										}

										public void onAnimationRepeat(Animation animation) {
										}

										public void onAnimationStart(Animation animation) {
										}
									});
							highlighted = true;
						}
						if (fViewListItem != null) {
							fViewListItem.startAnimation(animFadeIn);
						}

						// The offset grows by a third of the fade duration per row; with 300 ms,
						// the rows start at 200, 300 and 400 ms.
						delay += (animFadeIn.getDuration()) / 3;
					}

					// if not highlighted, the note to show is not
					// among the visible items
					if (mNoteIdToShow > 0 && !highlighted) {
						// The note's row was not among the rows handled above. Its child index is
						// computed directly and, if that view exists, it is highlighted without
						// waiting for a fade.
						View fViewListItem;

						fViewListItem = noteListView.getChildAt(findPositionOfNoteIdInCursor(mNoteIdToShow) - noteListView.getFirstVisiblePosition());
						if (fViewListItem != null) {
							final View hotSpotView = fViewListItem
									.findViewById(R.id.unreadLL);
							hotSpotView
									.setBackgroundResource(R.color.hot_spot_note);
							hotSpotView.setVisibility(View.VISIBLE);

							runHotspotAnimation(hotSpotView);

						} else {
							String msg = "fViewListItem=null " + mNoteIdToShow
									+ " pos=" + findPositionOfNoteIdInCursor(mNoteIdToShow);
							Log.e("TODO", msg);
						}
					}
				}
			});
		}

		// Rewrites the (n) count in the spinner's title to the new row count; for example, Work
		// (3) becomes Work (5). On low-density screens a long label prefix is shortened first.
		int rows = 0;
		TextView title = (TextView) findViewById(R.id.spinner_selection_text);
		if (title != null) {
			String pageTitle = title.getText().toString();

			// adapt screen-density
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				if (pageTitle.startsWith("Aktuelle Erinnerungen")) {
					pageTitle = pageTitle.replace("Aktuelle Erinnerungen",
							"Aktuelle Erinner.");
				}
			}

			if (mCursor != null) {
				rows = mCursor.getCount();

				pageTitle = pageTitle.replaceAll("\\(\\d+\\)", "("
						+ rows + ")");

				title.setText(pageTitle);
			}
		}
	}

	/**
	 * Posted to the list, so setSelection runs after the current refill has finished on the UI
	 * thread.
	 */
	void listScrollTo(final int newPosition) {
		final ListView noteListView = (ListView) findViewById(R.id.note_list);

		noteListView.post(new Runnable() {
			public void run() {
				noteListView.setSelection(newPosition);
			}
		});

	}

	/**
	 * Plays hot_spot_last_change on the highlight view, then hides the view when the animation
	 * ends.
	 */
	void runHotspotAnimation(final View view) {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.hot_spot_last_change);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (view != null) {
					view.setVisibility(View.INVISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		view.startAnimation(anim);
	}

	/**
	 * Gallery adapter over the view cursor. getNoteID and getPositionOfNoteId restore the cursor's
	 * position after moving it, but getView leaves it on the row just drawn. A new view is
	 * inflated on every getView call.
	 */
	public class NotesGalleryAdapter extends BaseAdapter {

		/**
		 * On invalidation the cursor is requeried. If that fails, the cursor is closed and
		 * dropped, so getCount reports 0 and getView returns null.
		 */
		private class MyDataSetObserver extends DataSetObserver {

			@Override
			public void onInvalidated() {
				try {
					mGalleryCursor.requery();
				} catch (Throwable t) {
					Log.e("GalmeVel", "onInvalidated(): " + t.toString());
					if (mGalleryCursor != null && !mGalleryCursor.isClosed()) {
						mGalleryCursor.close();
					}
					mGalleryCursor = null;
				}
			}

			@Override
			public void onChanged() {
			}

		}

		/**
		 * Position set by the gallery's long-click listener and read by onContextItemSelected; it
		 * is -1 until the first long click.
		 */
		private int mPositionLongClicked = -1;
		private Cursor mGalleryCursor;
		/** Remember our context so we can use it when constructing views. */
		private Context mContext;

		public NotesGalleryAdapter(Context ctx, Cursor csr) {
			mContext = ctx;
			mGalleryCursor = csr;
			if (mGalleryCursor != null) {
				mGalleryCursor.registerDataSetObserver(new MyDataSetObserver());
			}
		}

		public int getCount() {
			if (mGalleryCursor != null) {
				return mGalleryCursor.getCount();
			}
			return 0;
		}

		public Object getItem(int position) {
			// Must return something other than null, as null throws
			// IllegalStateException in AdapterView.OnItemSelectedListener().
			return position;
		}

		public long getItemId(int position) {
			return getNoteID(position);
		}

		/**
		 * Returns -1 when there is no cursor or the position is at or past the end. Otherwise it
		 * reads _id at that row and puts the cursor back.
		 */
		public long getNoteID(int pos) {
			if (mGalleryCursor == null) {
				Log.e("GalmeVel", "mGalleryCursor == null in getNoteID()");
				return -1;
			}

			if (pos >= mGalleryCursor.getCount()) {
				return -1;
			}

			int cursorRestorePosition = mGalleryCursor.getPosition();
			mGalleryCursor.moveToPosition(pos);
			long noteID = mGalleryCursor.getLong(mGalleryCursor
					.getColumnIndex("_id"));
			mGalleryCursor.moveToPosition(cursorRestorePosition);

			return noteID;

		}

		/**
		 * Same linear search as findPositionOfNoteIdInCursor, run on this adapter's cursor.
		 */
		public int getPositionOfNoteId(long pNoteID) {
			if (mGalleryCursor == null) {
				return POSITION_UNDEFINED;
			}

			int cursorRestorePosition = mGalleryCursor.getPosition();
			mGalleryCursor.moveToFirst();
			while (mGalleryCursor.isAfterLast() == false) {
				long noteID = mGalleryCursor.getLong(mGalleryCursor
						.getColumnIndex("_id"));
				if (pNoteID == noteID) {
					int newPosition = mGalleryCursor.getPosition();
					mGalleryCursor.moveToPosition(cursorRestorePosition);

					return newPosition;
				}
				mGalleryCursor.moveToNext();
			}
			mGalleryCursor.moveToPosition(cursorRestorePosition);

			return POSITION_UNDEFINED;
		}

		public void longClickedAtPosition(int pPosition) {
			mPositionLongClicked = pPosition;
		}

		public int getLongClickedAtPosition() {
			return mPositionLongClicked;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (mGalleryCursor == null) {
				return null;
			}
			// Moves the shared cursor to the drawn row; every read below depends on this position.
			mGalleryCursor.moveToPosition(position);
			LinearLayout i = new LinearLayout(mContext);

			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			inflater.inflate(R.layout.note_display_small, i);

			TextView textTitle = (TextView) i.findViewById(R.id.title);
			Tools.adjustNoteBackgroundImage(MainActivity.this, i);

			textTitle.setText(mGalleryCursor.getString(mGalleryCursor
					.getColumnIndex("title")));
			TextView content = (TextView) i.findViewById(R.id.text);

			Tools.adjustTypeface(mContext, textTitle);
			Tools.adjustTypeface(mContext, content);

			// retrieve note rating
			int rating = mGalleryCursor.getInt(mGalleryCursor
					.getColumnIndex("rating"));
			ImageView star1 = (ImageView) i.findViewById(R.id.rateStar1);
			ImageView star2 = (ImageView) i.findViewById(R.id.rateStar2);
			// Rating 1 shows one star, 2 shows both, and any other value shows none.
			if (rating == 1) {
				star1.setVisibility(View.VISIBLE);
				star2.setVisibility(View.INVISIBLE);
			} else if (rating == 2) {
				star1.setVisibility(View.VISIBLE);
				star2.setVisibility(View.VISIBLE);
			} else {
				star1.setVisibility(View.INVISIBLE);
				star2.setVisibility(View.INVISIBLE);
			}

			// user has shared this note?
			ImageView shareIcon = (ImageView) i.findViewById(R.id.is_shared);
			// Any shared-to row for this note shows the share icon.
			Cursor c = mDBANote
					.fetchUsersSharedToByNoteId(
							mGalleryCursor.getLong(mGalleryCursor
									.getColumnIndex("_id")));
			if (c.getCount() > 0) {
				shareIcon.setVisibility(View.VISIBLE);
			} else {
				shareIcon.setVisibility(View.GONE);
			}
			c.close();

			// user has received this note?
			ImageView inboxIcon = (ImageView) i.findViewById(R.id.is_inbox);
			String cloudUserFrom = mGalleryCursor.getString(mGalleryCursor
					.getColumnIndex("cloud_user_from"));
			// A non-null cloud_user_from marks a received note.
			if (cloudUserFrom != null) {
				inboxIcon.setVisibility(View.VISIBLE);
			} else {
				inboxIcon.setVisibility(View.GONE);
			}

			// is the note encrypted?
			boolean encrypted = mGalleryCursor.getInt(mGalleryCursor
					.getColumnIndex("encrypted")) > 0;
			ImageView pwIcon = (ImageView) i.findViewById(R.id.password_icon);
			// Encrypted notes hide their text, reminder icon and photo. The lock icon turns to
			// unlocked once a password is known.
			if (encrypted == true) {
				if (knowPassword()) {
					pwIcon.setImageResource(R.drawable.nm_unlocked);
				} else {
					pwIcon.setImageResource(R.drawable.nm_locked);
				}
				pwIcon.setVisibility(View.VISIBLE);
				content.setText("");
			} else {
				pwIcon.setVisibility(View.GONE);
				content.setText(mGalleryCursor.getString(mGalleryCursor
						.getColumnIndex("description")));

			}

			// set width/height of gallery item (single note)
			content.setWidth((int) (parent.getWidth() * cGalleryItemRatio));
			// Width is the gallery's width times cGalleryItemRatio; for example, 1000 px at 0.8
			// gives 800 px. Height is raised to at least the gallery's height.
			if (content.getHeight() < parent.getHeight()) {
				content.setHeight(parent.getHeight());
			}

			SharedPreferences sharedPrefsMain = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.this);
			float scale = 1;
			try {
				// The text_size preference scales both text sizes; a value of 0 or less, or one
				// that does not parse, counts as 1. For example, 30 px at 1.2 becomes 36 px. Each
				// getView starts from a freshly inflated layout, so the factor is not applied
				// twice.
				scale = Float.parseFloat(sharedPrefsMain.getString("text_size", "1.0"));
				if (scale <= 0) {
					// fix user errors, use default scale
					scale = 1.0f;
					Log.w("GalmeVel", "Text resize is zero, using 1 for fallback.");
				}
			} catch (Exception e) {
				// use default value of 1
				scale = 1.0f;
			}

			content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(content.getTextSize() * scale));
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(textTitle.getTextSize() * scale));

			long newNoteId = mGalleryCursor.getLong(mGalleryCursor
					.getColumnIndex("_id"));

			// check for reminder info
			String reminderLcl = mGalleryCursor.getString(mGalleryCursor
					.getColumnIndex("reminder_lcl"));

			// set visibility icon
			ImageView iconReminder = (ImageView) i.findViewById(R.id.reminder_icon);
			if (reminderLcl == null || reminderLcl.length() <= 0 || encrypted == true) {
				iconReminder.setVisibility(View.GONE);
			} else {
				iconReminder.setVisibility(View.VISIBLE);
			}

			TextView tsView = (TextView) i.findViewById(R.id.from);

			Long changedDate = mGalleryCursor.getLong(mGalleryCursor
					.getColumnIndex("changed"));
			tsView.setText(DateTimeFormat.formatFromDate(mContext, changedDate));

			// get Photo
			long[] phIds = mDBANote.getPhotoIDsByNote(newNoteId);
			ImageView iView = new ImageView(mContext);
			// Only the first photo of a non-encrypted note is shown. Its bitmap is registered with
			// mBmMgr to be freed in onDestroy.
			if (phIds.length > 0 && encrypted == false) {
				// this could be bitmap from file or from DB
				Bitmap bm = mDBANote.getPhotoBitmapS(phIds[0]);
				iView.setImageBitmap(bm);

				// register bitmap for later release
				mBmMgr.join(bm);

				LinearLayout ll = (LinearLayout) i
						.findViewById(R.id.photo_container);

				int imagePaddingPx = 10;

				iView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
				iView.setPadding(imagePaddingPx, imagePaddingPx, imagePaddingPx,
						imagePaddingPx);
				iView.setBackgroundResource(R.drawable.picture_frame);

				ll.addView(iView);
			} else {
				iView.setPadding(0, 0, 0, 0);
			}

			// gap to next element, depends on screen width
			int cGalleryGapPx = 40;
			// Horizontal gap between items: 40 px on displays at least 400 px wide, 10 px on
			// narrower ones.
			if (400 <= getWindowManager().getDefaultDisplay().getWidth()) {
				// preferred padding
				cGalleryGapPx = 40;
			} else {
				cGalleryGapPx = 10;
			}
			i.setPadding(cGalleryGapPx, 0, cGalleryGapPx, 0);

			return i;
		}

	}

	/**
	 * Result of CloudUpdateCheckTask: no sync, an incremental sync, or a full pull.
	 */
	enum Update {
		NONE, CHECK_QUEUE, FULL
	}

	/**
	 * Background check started from each onResume; onPostExecute runs on the UI thread and starts
	 * the matching sync.
	 */
	private class CloudUpdateCheckTask extends AsyncTask<Void, Void, Update> {

		Context mContext;

		public CloudUpdateCheckTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Update doInBackground(Void... params) {

			// is trigger needed?
			long lastCloudSyncCheck = PreferenceManager.getDefaultSharedPreferences(mContext)
					.getLong("last_cloud_sync_check", 0);
			// Throttle in whole minutes. A check 4 minutes ago, or even 5 min 59 s ago, gives 5 or
			// less and nothing happens. At 6 minutes the check proceeds.
			if ((System.currentTimeMillis() - lastCloudSyncCheck) / 1000 / 60 <= 5) {
				return Update.NONE;
			}

			// reset -> assume that we cannot connect to cloud for any reason
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					mContext).edit();
			// The check time is stored before the setup check, so a failing setup is not retried
			// before the throttle allows either.
			editor.putLong("last_cloud_sync_check", System.currentTimeMillis());
			editor.commit();

			if (!Cloud.checkSetup(MainActivity.this, false, true)) {
				return Update.NONE;
			}

			// full sync once a day
			long lastCloudSync = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(
					"last_cloud_sync", 0);
			// Whole hours since the last sync: 24 or more starts a full pull, fewer an incremental
			// sync. 23 h 59 min counts as 23.
			if ((System.currentTimeMillis() - lastCloudSync) / 1000 / 60 / 60 >= 24) {
				Log.v("GalmeVel", "Last cloud sync more than an hour ago, starting now");
				return Update.FULL;
			} else {
				return Update.CHECK_QUEUE;
			}
		}

		@Override
		protected void onPostExecute(Update mode) {
			switch (mode) {
			case FULL:
				syncWithCloud(false, true, false);
				break;
			case CHECK_QUEUE:
				syncWithCloud(false, false, false);
				break;
			case NONE:
				break;
			}
		}
	}


	/**
	 * Rows of the filter spinner. The closed view shows the label with the current cursor's row
	 * count appended, and the drop-down shows the label alone. An out-of-range position falls back
	 * to row 0. On low-density screens a long label prefix is shortened and the closed view's icon
	 * is cleared.
	 */
	private class SpinnerAdapter extends SimpleAdapter {

		public SpinnerAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(int selectedItemPosition, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.spinner,
						parent, false);
			}

			HashMap<String, Object> data;
			if (selectedItemPosition < getCount()) {
				data = (HashMap<String, Object>) getItem(selectedItemPosition);
			} else {
				data = (HashMap<String, Object>) getItem(0);
			}

			String countInfo = "";
			if (mCursor == null || mCursor.isClosed()) {
				countInfo = "";
			} else {
				// The count comes from whatever mCursor holds when the view is drawn; fillViewData
				// rewrites it once the new cursor is in place.
				countInfo = " (" + mCursor.getCount() + ")";
			}
			String selectionText = (String) data.get(TEXT) + countInfo;
			((TextView) convertView.findViewById(R.id.spinner_selection_text))
					.setText(selectionText);
			((ImageView) convertView.findViewById(R.id.spinner_selection_icon)).setImageResource(
					((Integer) data.get(ICON)).intValue());
			ImageView iconView = ((ImageView) convertView
					.findViewById(R.id.spinner_selection_icon));

			// adapt screen-density
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				String pageTitle = ((TextView) convertView
						.findViewById(R.id.spinner_selection_text)).getText()
						.toString();
				if (pageTitle.startsWith("Aktuelle Erinnerungen")) {
					pageTitle = ((TextView) convertView
							.findViewById(R.id.spinner_selection_text))
							.getText().toString();
					pageTitle = pageTitle.replace("Aktuelle Erinnerungen",
							"Aktuelle Erinner.");
					((TextView) convertView
							.findViewById(R.id.spinner_selection_text))
							.setText(pageTitle);
				}
				iconView.setImageBitmap(null);
				iconView.setPadding(0, 0, 0, 0);
			}

			return convertView;
		}

		public View getDropDownView(int selectedItemPosition, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.spinner_row,
						parent, false);
			}
			HashMap<String, Object> data;
			if (selectedItemPosition < getCount()) {
				data = (HashMap<String, Object>) getItem(selectedItemPosition);
			} else {
				data = (HashMap<String, Object>) getItem(0);
			}

			((TextView) convertView.findViewById(R.id.spinner_selection_text))
					.setText((String) data.get(TEXT));
			((ImageView) convertView.findViewById(R.id.spinner_selection_icon)).setImageResource(
					((Integer) data.get(ICON)).intValue());
			ImageView iconView = ((ImageView) convertView
					.findViewById(R.id.spinner_selection_icon));
			// adapt screen-density
			if (mScreenDensity == DisplayMetrics.DENSITY_LOW) {
				// On low-density screens the drop-down icons get 5 px of padding on every side.
				iconView.setPadding(5, 5, 5, 5);
			}

			return convertView;
		}

	}
}
