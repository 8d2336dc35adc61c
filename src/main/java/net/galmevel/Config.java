/*
 * Holds the app's compile-time feature switches, preference key names and file names, along with a
 * few static lookups that read them. The plan, license and tag checks combine the default
 * SharedPreferences with the DBA database. The license result is cached in a static field until
 * resetProLicenseBuffer() clears it. initThumbSizes() must run with an Activity before
 * THUMB_HEIGHT_S and THUMB_HEIGHT_XS hold anything but zero.
 */
package net.galmevel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Application constants, preference keys and configuration lookups.
 */
public class Config {

	/**
	 * 15 * 60 * 1000 = 900000 ms; the product is computed in int and then widened to long, which
	 * is well within range here.
	 */
	public static final long SERVICE_SLEEP_TIME_MS = 15 * 60 * 1000; // 15 minutes

	public static final String APP_SOURCE = "AndroidMarket";
	
	// The log tag is used by the logger objects (from the standard android 
	// logging class used in order to format debug messages in LogCat.
	public static final String LOG_TAG = "GalmeVel";
	
	// ad unit IDs for Google Play and other builds
	public static final String MY_AD_UNIT_ID_GOOGLE_PLAY	= "YOUR_AD_UNIT_ID_GOOGLE_PLAY";
	public static final String MY_AD_UNIT_ID_OTHERS			= "YOUR_AD_UNIT_ID_OTHERS";
	
	public static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";

	public static final String PURCHASE_MESSAGE = "purchase_message";
	public static final String GOOGLEPLAY_IAB_DB_INITIALIZED = "googleplay_iab_db_initialized";

	/**
	 * Cache for isProLicense_RawData(): UNKNOWN means the purchase records have not been read
	 * since class load or since the last resetProLicenseBuffer() call.
	 */
	private enum BufferIsProLicense { UNKNOWN, IS_PRO, IS_NOT_PRO };
	private static BufferIsProLicense sBufferIsProLicense = BufferIsProLicense.UNKNOWN;

	/**
	 * Each switch ORs an earlier one, and every switch below descends from TESTMODE, so setting
	 * TESTMODE true turns all of them on. With TESTMODE false the chain resolves to false for
	 * BETA, SWITCH_AWS_USE_STS, SWITCH_LINES, SWITCH_LOCATIONS_LEAN, SWITCH_SOCIAL_INTEGRATION,
	 * SWITCH_CHECKLIST and SWITCH_CURSOR, and to true for all the others.
	 */
	public  static final Boolean TESTMODE					= false;
	public  static final Boolean BETA						= TESTMODE		|| false;
	public  static final Boolean SWITCH_AWS_USE_STS			= BETA			|| false;

	public  static final Boolean SWITCH_LINES				= SWITCH_AWS_USE_STS	|| false;

	public  static final Boolean SWITCH_CLOUD_COMMENT		= SWITCH_LINES			|| true;

	public  static final Boolean SWITCH_LOCATIONS_LEAN		= SWITCH_LINES			|| false;
	public  static final Boolean SWITCH_USE_ALARM			= SWITCH_LOCATIONS_LEAN	|| true;
	public  static final Boolean SWITCH_PUSH_NOTIFICATIONS	= SWITCH_USE_ALARM		|| false;
	
	public  static final Boolean SWITCH_TWITTER_STYLE		= SWITCH_PUSH_NOTIFICATIONS	|| true;
	/**
	 * Derived from SWITCH_LOCATIONS_LEAN rather than the line above, so it stays false even though
	 * SWITCH_TWITTER_STYLE is true.
	 */
	public  static final Boolean SWITCH_SOCIAL_INTEGRATION	= SWITCH_LOCATIONS_LEAN		|| false;
    public  static final Boolean SWITCH_CHECKLIST			= SWITCH_SOCIAL_INTEGRATION	|| false;
	
	public  static final Boolean SWITCH_NOTIFICATION_INBOX_STYLE = SWITCH_TWITTER_STYLE	|| false;
    public  static final Boolean SWITCH_BUDDY					 = SWITCH_NOTIFICATION_INBOX_STYLE	|| true;
    public  static final Boolean SWITCH_CURSOR		             = SWITCH_CHECKLIST	|| false;

	// ###########################################################

	// signed-in user account:
	public static final String PREF_MY_SIGN_IN_USER_EMAIL = "my_user_email";
	public static final String PREF_MY_SIGN_IN_USER_EMAIL_VERIFIED = "my_user_email_verified";
	public static final String PREF_MY_SIGN_IN_USER_DISPLAY_NAME = "my_user_display_name";
	public static final String PREF_MY_SIGN_IN_USER_ID = "my_user_id";
	/**
	 * Read by hasMultipleDevices(), which treats an unset value as false.
	 */
	public static final String PREF_MY_SIGN_IN_USER_MULTIPLE_DEVICES = "my_user_multiple_device";
	/**
	 * Holds the name of a Plan constant, which getMyPlan() parses with Plan.valueOf.
	 */
	public static final String PREF_MY_PLAN = "my_user_plan";

	public static final String PREF_PREVIOUS_PLAN = "previous_plan";
	public static final String PREF_PREVIOUS_EMAIL = "previous_email";
	public static final String PREF_PLEASE_LOGIN_AGAIN = "please_login_again";
	public static final String PREF_LAST_INSTALLATION_INFO_UPDATE = "last_installation_info_update";

	public static final String PREF_LAST_CLOUD_SYNC = "last_cloud_sync";
	public static final String PREF_LAST_CLOUD_SYNC_CHECK = "last_cloud_sync_check";
	public static final String PREF_LAST_BACKUP_ZIP_CREATED = "last_backup_zip_created";
	public static final String PREF_CLOUD_USAGE_PHOTO_MEM = "cloud_used_s3_mem";	
	public static final String PREF_CLOUD_USAGE_NOTES_MEM = "cloud_used_aws_mem";
	
	public static final String PREF_FIRST_NOTES_SUGGESTION_SHOWN = "first_notes_shown";
	
	public static final String PREF_WELCOME_SHOWN = "welcome_shown";
	public static final String PREF_CLOUD_SYNC_FULL_RESET = "last_cloud_sync_full_reset";
	public static final String PREF_LAST_MY_DEVICES_SYNC = "last_my_devices_sync";
	public static final String PREF_LAST_DB_CLEANUP_EXECUTED_AT_VERSION_NUMBER = "last_db_cleanup_executed_at_version_number";

	public static final String PREF_LAST_AUTO_BACKUP_DAY = "last_auto_backup_day";
	public static final String PREF_UPDATE_CHECK = "last_minversion_update_check";
	public static final String PREF_FIRST_RUN_TIME = "first_run_time";
	public static final String PREF_FEEDBACK_GIVEN_OR_REJECTED_DAY = "feedback_given_or_rejected_day";
	public static final String PREF_FEEDBACK_POSTPONED = "feedback_postponed";
	
	public static final String PREF_LAST_TRACKED_ACTIVE_DAY = "last_tracked_active_day";
	public static final String PREF_LAST_TRACKED_ACTIVE_WEEK = "last_tracked_active_week";
	public static final String PREF_LAST_TRACKED_ACTIVE_MONTH = "last_tracked_active_month";
    public static final String PREF_LAST_TRACKED_ADBLOCK_DAY = "last_tracked_adblock_day";

	public static final String PREF_NOMEDIA_FILE_CREATED = "nomedia_file_created";
	public static final String PREF_INTRO_CURRENT_PAGE = "intro_current_page";

	public static final String PREF_REMEMBER_PASSWORD = "remember_password";
	/**
	 * Read by syncUseMobileInternet(); an unset value counts as true.
	 */
	public static final String PREF_USE_MOBILE_INTERNET = "network_use_mobile_internet";

	public static final String PREF_REMINDER_SOUND = "reminder_sound";
	public static final String PREF_REMINDER_SOUND_CUSTOM = "reminder_sound_custom";
	public static final String PREF_REMINDER_SOUND_CUSTOM_NAME = "reminder_sound_custom_name";
	public static final String PREF_REMINDER_SOUND_CUSTOM_URI = "reminder_sound_custom_uri";

    public static final String PREF_DEVICE_SYNC_ALARM_ACTIVE = "device_sync_alarm_active";

	public static final String PREF_NEED_GOOGLE_IAB_SYNC = "need_googleiab_sync";
	
	
	public static final String PREF_BUDDY = "buddy";	


	public static final String URL_SHARED_NOTE = "http://shared-notes.example/note";
	
	// Intent action of Google Gesture Search.
	public static final String ACTION_GESTURE_SEARCH = "com.google.android.apps.gesturesearch.SEARCH";

	public static final String PREF_COMMENT_UNREAD_NOTES = "comment_unread";	
	public static final String PREF_INBOX_UNREAD_NOTES = "inbox_unread";	
	public static final String PREF_SHORT_PREVIEW_NOTES = "short_preview_notes";
	public static final String PREF_DONE_TODAY_COUNT = "done_today_count";
	public static final String PREF_DONE_TODAY_DATE = "done_today_date";
	
	public static final String PREF_CURRENT_SPINNER_POS = "last_spinner_selected_pos";
	public static final String PREF_SEARCH_HISTORY = "search_history";

	public static final String PREF_MY_FACEBOOK_NAME = "my_facebook_name";

	public static final String PREF_SYNC_QUEUE = "sync_queue";	
	

	public static final String PREF_LAYOUT_MAIN = "layout_main_notes";	
	/**
	 * Read by useGestureSearch(), defaulting to false.
	 */
	public static final String PREF_GESTURE_SEARCH = "use_gesturesearch";
	/**
	 * Read by tagNewNotes(), defaulting to true.
	 */
	public static final String PREF_TAG_NEW_NOTES = "tag_new_notes";
	public static final String PREF_NOTES_SORTING = "sort_notes_by";
	public static final String PREF_LINKIFY_PHONE_NUMBERS = "linkify_phone_numbers";	

	
	//#################### Device internal filesystem
	public static final String BACKUP_FILE_NAME	= "GalmeVel.backup.zip";
	public static final String AUTO_BACKUP_FILE_NAME = "GalmeVel.recovery";

	public static final String TEMP_PHOTO_FILE_PREFIX	= "picture";
	public static final String TEMP_PHOTO_FILE_NAME		= ".tmp_picture.jpg";

	//#################### Export file names

	public static final String EXPORT_XML_FILE_NAME		= "notes.xml";
	public static final String EXPORT_PHOTO_FILE_PREFIX	= "photo_";

	/**
	 * THUMB_HEIGHT_M is fixed. S and XS stay 0 until initThumbSizes() fills them, and 0 in both is
	 * how that method tells it has not run yet.
	 */
	public static int THUMB_HEIGHT_M  = 800;
	public static int THUMB_HEIGHT_S  = 0;
	public static int THUMB_HEIGHT_XS = 0;

	/**
	 * Resolves the plan in three steps: the stored plan name, then an upgrade from FREE to PRO
	 * when a local purchase exists, then in TESTMODE a manual override. Each later step can
	 * replace the result of an earlier one.
	 */
	public static Plan getMyPlan(Context context) {
		SharedPreferences prefs;
		Plan myPlan;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// An unset key yields FREE's string; a stored string that names no Plan constant makes
			// valueOf throw, and the catch below falls back to FREE.
			myPlan = Plan.valueOf(
					prefs.getString(Config.PREF_MY_PLAN, Plan.FREE.toString()));
		} catch (Throwable e) {
			Log.e(LOG_TAG, "getMyPlan() "+ e.toString());
			myPlan = Plan.FREE;
		}
		// Only FREE is upgraded; a stored PRO or PREMIUM is never changed by the purchase check.
		if (myPlan == Plan.FREE) {
			// local in-app purchases upgrade a FREE plan to PRO
			if (Config.isProLicense_RawData(context)) {
				myPlan = Plan.PRO;
				Log.e(LOG_TAG, "using PRO instead of FREE due to local purchase(s)");
			}
		}
		// Runs last, so it wins over both the stored plan and a purchase; a "pro_overwrite" value
		// other than yes_free, yes_pro or yes_premium leaves the plan as resolved above.
		if (TESTMODE) {
			if (prefs.getString("pro_overwrite", "no").equals("yes_free")) {
				myPlan = Plan.FREE;
			} else if (prefs.getString("pro_overwrite", "no").equals("yes_pro")) {
				myPlan = Plan.PRO;
			}  else if (prefs.getString("pro_overwrite", "no").equals("yes_premium")) {
				myPlan = Plan.PREMIUM;
			}
		}
		return myPlan;
	}

	public static boolean hasMultipleDevices(Context context) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Config.PREF_MY_SIGN_IN_USER_MULTIPLE_DEVICES, false);
	}

	/**
	 * Answers from the static cache when it is known; otherwise it asks the database whether
	 * "upgrade_to_pro_version" was purchased and caches the answer.
	 */
	public static boolean isProLicense_RawData(Context context) {

		switch (sBufferIsProLicense) {

		case IS_PRO:
			return true;
		case IS_NOT_PRO:
			return false;
		default:

			// Only reached while the cache is UNKNOWN. Both outcomes are stored, so later calls
			// skip the database until resetProLicenseBuffer() is called.
			DBA dba = new DBA(context);
			dba.openReadOnly();
			boolean hasTaken = dba.IABhasPurchased("upgrade_to_pro_version");
			dba.close();

			if (hasTaken) {
				sBufferIsProLicense = BufferIsProLicense.IS_PRO;
				Log.i(Config.LOG_TAG, "found plan 'PRO'");
			} else {
				sBufferIsProLicense = BufferIsProLicense.IS_NOT_PRO;
				Log.i(Config.LOG_TAG, "found plan 'FREE'");
			}
			return hasTaken;
		}
		
	}
	
	/**
	 * Call after the purchase records change, so the next isProLicense_RawData() reads them again
	 * instead of returning the stale cached answer.
	 */
	public static void resetProLicenseBuffer() {
		sBufferIsProLicense = BufferIsProLicense.UNKNOWN;
	}

	/**
	 * Returns true only when the preference is on (unset counts as on) and the database holds at
	 * least one tag; with the preference off, the database is not opened.
	 */
	public static boolean tagNewNotes(Context context) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (! prefs.getBoolean(PREF_TAG_NEW_NOTES, true)) {
			return false;
		} else {
			boolean result;
			DBA dba = new DBA(context);
			dba.openReadOnly();
			Cursor tags = dba.fetchAllTags();
			result = (tags.getCount() > 0);
			tags.close();
			dba.close();
			return result;
		}
	}

	public static boolean useGestureSearch(Context context) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return (prefs.getBoolean(Config.PREF_GESTURE_SEARCH, false));
	}

	/**
	 * Example: on a 1080x1920 display the smaller side is 1080, so S = (int)(1080 / 2.3) = 469 and
	 * XS = 1080 / 4 = 270. Using the minimum makes the result the same in portrait and landscape.
	 */
	public static void initThumbSizes(Activity activity) {
		// thumbnail heights are derived once from the smaller screen dimension
		DisplayMetrics metrics = new DisplayMetrics();
		// Only the first call with both values still 0 measures the display; later calls keep
		// those values even if the screen size changes.
		if ((Config.THUMB_HEIGHT_S == 0) && (Config.THUMB_HEIGHT_XS == 0)) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Config.THUMB_HEIGHT_S = (int) (
					Math.min(metrics.heightPixels, metrics.widthPixels) / 2.3);
			Config.THUMB_HEIGHT_XS = Math.min(
							metrics.heightPixels, metrics.widthPixels) / 4;
		}
	}

	/**
	 * Both branches give true when the key is unset, so only an explicit false stored by the user
	 * disables mobile data.
	 */
	public static boolean syncUseMobileInternet(Context context) {
		SharedPreferences prefs;
		prefs   = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(Config.PREF_USE_MOBILE_INTERNET)) {
			// this is the default if the user has not set anything:
			return true;
		} else {
			// this is what the user has set:
			return prefs.getBoolean(Config.PREF_USE_MOBILE_INTERNET, true);
		}
	}
}
