/*
 * Builds the settings screen from preference XML and wires each entry to its behaviour: opening
 * other screens, email and store intents, backup and restore of one zip file, reminder-sound
 * selection, and plan and cloud-account summaries. fillViewData does all the wiring and summary
 * text. It runs on create, on every resume and after each returned activity result, so summaries
 * that depend on outside state (backup file present, signed-in user, plan) are recomputed each
 * time. Choosing a custom reminder sound takes two steps: the preference change listener starts a
 * media picker, and onActivityResult stores the picked URI and display name in the shared
 * preferences that updateSoundPreferenceTexts reads.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import net.galmevel.Config;
import net.galmevel.DateTimeFormat;
import net.galmevel.Feature;
import net.galmevel.NotesListCursorAdapter;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.XMLSerializerUI;
import net.galmevel.cloud.Cloud;
import net.galmevel.iab.ActivityTestIAB;
import net.galmevel.iab.GooglePlay;
import net.galmevel.iab.IABTools;

/**
 * Activity to show all the settings of the application.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Request codes for startActivityForResult. Only REQUEST_CODE_SOUND_GALLERY is acted on in
	 * onActivityResult; the others only lead to the screen being refreshed when their activity
	 * returns.
	 */
	private static final int ACTIVITY_TAG_LIST = 1;
	private static final int ACTIVITY_ABOUT_PREMIUM = 2;
	private static final int ACTIVITY_IAB_DETAILS = 3;
	private static final int ACTIVITY_INTRO = 4;
	private static final int ACTIVITY_CLOUD_USER = 5;
	private static final int ACTIVITY_FRIENDS = 6;
	private static final int ACTIVITY_SEARCH_SETTINGS = 7;
	static final int REQUEST_CODE_SOUND_GALLERY = 8;
	static final int PROGRESS_DIALOG_EXPORT = 0;

	/**
	 * Default shared preferences, assigned in onCreate before fillViewData runs. The listeners and
	 * onActivityResult all read and write through it.
	 */
	SharedPreferences mSharedPrefs;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// In test mode a second preference XML is appended to the same screen, so keys defined
		// there are found by findPreference only in that mode.
		addPreferencesFromResource(R.xml.preferences);
		if (Config.TESTMODE) {
			addPreferencesFromResource(R.xml.preferences_from_the_lab);
		}
		fillViewData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, including just after onCreate, so summaries that
		// depend on the backup file, the plan or the signed-in user reflect changes made
		// elsewhere.
		fillViewData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button closes this screen and returns to whatever started it.
		case android.R.id.home:
			finish();
			return true;
		}
		super.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// One editor serves every branch, and each branch commits its own changes.
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		switch (requestCode) {
		case REQUEST_CODE_SOUND_GALLERY:
			// Returning from the sound picker. On success the chosen URI and a display name are
			// stored; otherwise the custom-sound keys are removed, so the summary falls back to
			// the default entry.
			if (RESULT_OK == resultCode) {
				Uri uri = intent.getData();
				// A successful result with no data URI is treated like a cancel. The early return
				// skips fillViewData here, but onResume runs after onActivityResult and refreshes
				// the screen anyway.
				if (uri == null) {
					editor.remove("reminder_sound_custom");
					editor.remove("reminder_sound_custom_uri");
					editor.remove("reminder_sound_custom_name");
					editor.commit();
					return;
				}
				// managedQuery ties the cursor to the activity lifecycle, so it is not closed
				// here. The TITLE column of the first row supplies the name.
				Cursor cursor = managedQuery(uri, null, null, null, null);
				String name = null;
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
					name = cursor.getString(nameIndex);
				}
				editor.putString("reminder_sound_custom_uri", uri.toString());
				if (name == null) {
					name = uri.getLastPathSegment();
				}
				if (name == null) {
					name = uri.toString();
				}

				editor.putString("reminder_sound_custom_name", name);
				editor.commit();
				break;
			} else {
				// empty the setting if no selection took place
				editor.remove("reminder_sound_custom");
				editor.remove("reminder_sound_custom_uri");
				editor.remove("reminder_sound_custom_name");
				editor.commit();
			}
			break;
		default:
			// nothing
			break;
		}
		// Refresh so that the sound summary shows the newly stored name.
		fillViewData();
	}

	/**
	 * Enables Restore only while the backup zip exists. The summary then shows the file's
	 * last-modified time, and a click calls restore(). Without the file the entry is disabled, its
	 * listener is removed and the inactive summary is shown. Called on every refresh and right
	 * after a backup.
	 */
	@SuppressWarnings("deprecation")
	private void initPrefRestoreTextAndClickListener(Preference prefRestore) {
		if (null != prefRestore) {
			File fileZip = new File(Tools.getBackupZipFileName());
			if (fileZip.exists()) {
				prefRestore.setEnabled(true);
				prefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						restore();
						return true;
					}
				});
				Date lastDate = new Date(fileZip.lastModified());
				String lastModified = DateTimeFormat.formatBackupDate(lastDate);
				// and show the result
				String resultText = String.format(getResources().getString(R.string.preference_restore_summary_active),
						lastModified);
				prefRestore.setSummary(resultText);
			} else {
				prefRestore.setEnabled(false);
				prefRestore.setOnPreferenceClickListener(null);
				prefRestore.setSummary(getResources().getString(R.string.preference_restore_summary_inactive));
			}
		}
	}

	/**
	 * Each launcher uses its own request code; when that activity returns, onActivityResult only
	 * refreshes this screen.
	 */
	private void startActivityIntro() {
		Intent intent = new Intent(this, ActivityIntro.class);
		startActivityForResult(intent, ACTIVITY_INTRO);
	}

	private void startActivityTagList() {
		Intent intent = new Intent(this, TagListActivity.class);
		startActivityForResult(intent, ACTIVITY_TAG_LIST);
	}

	private void startAboutPremium() {
		Intent intent = new Intent(this, ActivityPremiumAbout.class);
		startActivityForResult(intent, ACTIVITY_ABOUT_PREMIUM);
	}

	private void startIABDetails() {
		Intent intent = new Intent(this, ActivityTestIAB.class);
		startActivityForResult(intent, ACTIVITY_IAB_DETAILS);
	}

	/**
	 * Opens an email client with a recommendation of the app.
	 */
	private void sendEmail_tellAFriend() {
		// ACTION_SEND with type message/rfc822 asks for an email app. The empty EXTRA_EMAIL leaves
		// the recipient to the user.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		String subject = (getResources().getString(R.string.note_monger)).trim();
		String message = (getResources().getString(R.string.tell_a_friend)).trim();

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		// initiate emailclient
		try {
			startActivity(emailIntent);
		} catch (Exception e) {
			// Reached when no app accepts the intent; the user gets an error dialog instead of a
			// crash.
			Tools.showErrorDialog(this, "cannot send email");
		}
		// The event is tracked after the try block, so it is recorded even when no email app could
		// be started.
		Tracker.trackViralEvent("recommend via email");
	}

	/**
	 * Opens an email client with a feedback message.
	 */
	private void sendEmail_feedback() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		String subject = (getResources().getString(R.string.preference_feedback_title)).trim();
		String message = (getResources().getString(R.string.feedback_email)).trim();

		// Unlike tell-a-friend, the recipient is preset to the feedback address and no event is
		// tracked.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "feedback@app-support.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		// initiate emailclient
		try {
			startActivity(emailIntent);
		} catch (Exception e) {
			Tools.showErrorDialog(this, "cannot send email");
		}
	}

	private void openAndroidMarket(String uriString) {
		// Any failure, typically no app handling market: URIs, is only logged, and the user sees
		// nothing.
		try {
			Uri uri = Uri.parse(uriString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			// ActivityNotFound
			Log.e("GalmeVel", "Cannot open Android Market: " + e.toString());
		}
	}

	private void backup() {
		// Writes all notes to the fixed path from Tools.getBackupZipFileName, the same path that
		// restore() reads and initPrefRestoreTextAndClickListener checks.
		XMLSerializerUI serializer = new XMLSerializerUI(this);
		serializer.backupAllNotes(false, true, Tools.getBackupZipFileName());
	}

	private void restore() {
		XMLSerializerUI serializer = new XMLSerializerUI(this);
		serializer.restoreFromFile(false, Tools.getBackupZipFileName());
	}

	/**
	 * Sets the summary of the custom-sound entry. It shows the first reminder_sound_entries item
	 * when reminder sound is off or the stored choice is absent or default; otherwise it shows the
	 * format string filled with the stored display name. It must run after reminder_sound has been
	 * written, which is why the reminder_sound listener commits before calling it.
	 */
	@SuppressWarnings("deprecation")
	private void updateSoundPreferenceTexts() {
		Preference prefSoundCustom = getPreferenceManager().findPreference("reminder_sound_custom");
		if (prefSoundCustom != null) {
			String[] items = getResources().getStringArray(R.array.reminder_sound_entries);
			boolean doSetSound = mSharedPrefs.getBoolean("reminder_sound", false);
			if (doSetSound) {
				String customName = mSharedPrefs.getString("reminder_sound_custom_name", "");
				// A removed key reads as default, so clearing the custom keys is enough to reset
				// the summary.
				String customSound = mSharedPrefs.getString("reminder_sound_custom", "default");
				if (customSound.equals("default")) {
					prefSoundCustom.setSummary(items[0]);
				} else {
					prefSoundCustom.setSummary(String.format(getString(R.string.preference_reminder_sound_is), customName));
				}
			} else {
				prefSoundCustom.setSummary(items[0]);
			}
		}
	}

	/**
	 * Wires the listeners of every entry and recomputes its summary and enabled state. Repeated
	 * calls replace the listeners set by the previous call.
	 */
	@SuppressWarnings("deprecation")
	private void fillViewData() {
		// These first four keys are dereferenced without a null check, so they must exist in
		// R.xml.preferences or this throws a NullPointerException.
		getPreferenceManager().findPreference("short_preview_notes").setOnPreferenceClickListener( //
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// reset the cached preview texts
						NotesListCursorAdapter.sShortTexts = null;
						return true;
					}
				});
		getPreferenceManager().findPreference("show_intro").setOnPreferenceClickListener( //
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivityIntro();
						return true;
					}
				});
		getPreferenceManager().findPreference("tags").setOnPreferenceClickListener( //
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivityTagList();
						return true;
					}
				});

		/**
		 * invite a friend via email
		 */
		getPreferenceManager().findPreference("tell_a_friend").setOnPreferenceClickListener( //
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						sendEmail_tellAFriend();
						return true;
					}
				});
		/**
		 * feedback via email and via the market
		 */
		Preference prefFeedbackEmail = getPreferenceManager().findPreference("feedback_email");
		if (prefFeedbackEmail != null) {
			prefFeedbackEmail.setOnPreferenceClickListener( //
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							sendEmail_feedback();
							return true;
						}
					});
		}
		Preference prefFeedbackMarket = getPreferenceManager().findPreference("feedback_market");
		if (prefFeedbackMarket != null) {
			prefFeedbackMarket.setOnPreferenceClickListener( //
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							String androidMarketURL;
							// Opens this app's own store page through the market: scheme.
							androidMarketURL = "market://details?id=net.galmevel";
							openAndroidMarket(androidMarketURL);
							return true;
						}
					});
		}

		Preference prefBackup = getPreferenceManager().findPreference("backup");
		if (prefBackup != null) {
			// After a backup the Restore entry is re-read, so it becomes enabled and shows the new
			// file date without leaving the screen.
			prefBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					backup();
					Preference prefRestore = getPreferenceManager().findPreference("restore");
					initPrefRestoreTextAndClickListener(prefRestore);
					return true;
				}
			});
		}
		Preference prefRestore = getPreferenceManager().findPreference("restore");
		initPrefRestoreTextAndClickListener(prefRestore);

		Preference prefWhere = getPreferenceManager().findPreference("where");
		if (null != prefWhere) {
			prefWhere.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Splits the absolute backup path into directory and file name for the dialog.
					// For /sdcard/notes/backup.zip the directory is /sdcard/notes/, keeping its
					// trailing slash. If the name is not a proper suffix of the path, the whole
					// path is shown as the directory.
					String backupFile = new File(Tools.getBackupZipFileName()).getAbsolutePath();
					String backupName = new File(Tools.getBackupZipFileName()).getName();
					String backupPath = (backupFile.endsWith(backupName) && backupName.length() < backupFile.length()) //
							? backupFile.substring(0, backupFile.length() - backupName.length()) : backupFile;
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.preference_backup_title) //
							.setMessage(String.format(getResources().getString(R.string.preference_restore_where_file), backupPath, backupName)) //
							.setIcon(R.drawable.ic_menu_help).setCancelable(true);
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});
		}
		final Preference prefSoundCustom = getPreferenceManager().findPreference("reminder_sound_custom");
		if (prefSoundCustom != null) {
			// The custom-sound choice is usable only while reminder sound is switched on; the
			// reminder_sound listener below keeps the two in step.
			prefSoundCustom.setEnabled(mSharedPrefs.getBoolean("reminder_sound", false));
			prefSoundCustom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final SharedPreferences.Editor editor = mSharedPrefs.edit();
					// Returning true lets the preference store the new value. The value default
					// clears the picked URI and name. The value custom is stored at once and
					// starts the picker, whose result or cancel is handled in onActivityResult.
					// Any other value is rejected by returning false.
					if (newValue.equals("default")) {
						editor.remove("reminder_sound_custom");
						editor.remove("reminder_sound_custom_uri");
						editor.remove("reminder_sound_custom_name");
						editor.commit();
					} else if (newValue.equals("custom")) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						// the following code should cause the file-selection-gallery appear
						startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_sound)), REQUEST_CODE_SOUND_GALLERY);
					} else {
						return false;
					}
					return true;
				}
			});
		}
		Preference prefSound = getPreferenceManager().findPreference("reminder_sound");
		if (prefSound != null) {
			prefSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// prefSoundCustom is final so that this listener can capture it, and it may be
					// null when its key is absent.
					if (prefSoundCustom != null) {
						prefSoundCustom.setEnabled(((Boolean) newValue).booleanValue());
					}
					// stored now, so the summary below reads the new value
					mSharedPrefs.edit().putBoolean("reminder_sound", ((Boolean) newValue).booleanValue()).commit();
					updateSoundPreferenceTexts();
					return true;
				}
			});
		}
		// Sets the summary on every refresh, not only when the switch changes.
		updateSoundPreferenceTexts();

		/**
		 * open the system search settings
		 */
		Preference prefSearchSettings = getPreferenceManager() //
				.findPreference("preference_search_settings");
		if (null != prefSearchSettings) {
			prefSearchSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the system search settings. If this fails, the error dialog names this
					// entry and false is returned.
					Intent prefsIntent = new Intent(SearchManager.INTENT_ACTION_SEARCH_SETTINGS);
					prefsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					try {
						startActivityForResult(prefsIntent, ACTIVITY_SEARCH_SETTINGS);
						return true;
					} catch (Throwable e) {
						String name = getString(R.string.preference_search_title);
						ErrorDialogHelper.showErrorDialog(SettingsActivity.this, name);
						return false;
					}
				}
			});
		}

		Preference prefGestureSearch = getPreferenceManager().findPreference("use_gesturesearch");
		if (null != prefGestureSearch) {
			// When gesture search is unavailable, the switch is locked only while it is off. If it
			// is stored as on, it stays enabled so the user can still turn it off. When gesture
			// search is available, the entry is enabled on every refresh.
			if (!Feature.gestureSearchEnabled(this)) {
				if (!prefGestureSearch.getSharedPreferences().getBoolean("use_gesturesearch", false)) {
					/**
					 * value false: disable gesture search in the preferences
					 */
					prefGestureSearch.setEnabled(false);
					prefGestureSearch.setSelectable(false);
				}
			} else {
				/**
				 * on true: enable gesture search in the preferences
				 */
				prefGestureSearch.setEnabled(true);
				prefGestureSearch.setSelectable(true);
			}
			prefGestureSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only shows a toast for the new state. Every path returns true, so the new
					// value is stored even when the cast throws.
					try {
						boolean isGestureSearchEnabled = ((Boolean) newValue).booleanValue();
						if (isGestureSearchEnabled) {
							Toast.makeText(SettingsActivity.this, R.string.preference_gesturesearch_on, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SettingsActivity.this, R.string.preference_gesturesearch_off, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Log.e("GalmeVel", e.toString());
						return true;
					}
					return true;
				}
			});
		}

		// The purchase message is appended on its own line. An empty message stays empty, and text
		// becomes a newline followed by the text, so a summary with no message gets no trailing
		// newline.
		String purchaseMessage = mSharedPrefs.getString("purchase_message", "");
		if (null == purchaseMessage) {
			purchaseMessage = "";
		}
		if (purchaseMessage.length() > 0) {
			purchaseMessage = "\n" + purchaseMessage;
		}
		Preference prefAboutPremium = getPreferenceManager().findPreference("about_premium");
		if (prefAboutPremium != null) {
			// FREE and PRO lead to the premium info screen. PREMIUM disables the entry and sets no
			// click listener. Any other plan only logs and leaves the entry unchanged.
			switch (Config.getMyPlan(this)) {
			case FREE:
				prefAboutPremium.setEnabled(true);
				prefAboutPremium.setSelectable(true);
				prefAboutPremium.setSummary(getResources().getString(R.string.preference_premium_summary_free) + purchaseMessage);
				prefAboutPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startAboutPremium();
						return true;
					}
				});
				break;
			case PRO:
				prefAboutPremium.setEnabled(true);
				prefAboutPremium.setSelectable(true);
				prefAboutPremium.setSummary(getResources().getString(R.string.preference_premium_summary_pro) + purchaseMessage);
				prefAboutPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startAboutPremium();
						return true;
					}
				});
				break;
			case PREMIUM:
				prefAboutPremium.setEnabled(false);
				prefAboutPremium.setSelectable(false);
				prefAboutPremium.setSummary(getResources().getString(R.string.preference_premium_summary_premium) + purchaseMessage);
				break;
			default:
				Log.e("GalmeVel", "unknown plan: " + Config.getMyPlan(this));
				break;
			}
		}

		Preference prefIABDetails = getPreferenceManager().findPreference("iab_details");
		if (prefIABDetails != null) {
			prefIABDetails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startIABDetails();
					return true;
				}
			});
		}

		// consume PRO plan
		Preference prefConsumePro = getPreferenceManager().findPreference("consume_pro");
		// Like the other optional entries, these purchase actions are wired only when their key is
		// present in the loaded XML.
		if (prefConsumePro != null) {
			prefConsumePro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					GooglePlay.consumePRO(SettingsActivity.this);
					return true;
				}
			});
		}
		// refresh iab details in DB
		Preference prefIABRefresh = getPreferenceManager().findPreference("iab_refresh");
		if (prefIABRefresh != null) {
			prefIABRefresh.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					IABTools.restoreDbGooglePlayOrAmazonPurchases(SettingsActivity.this);
					return true;
				}
			});
		}

		/**
		 * show the signed-in user and link to the user data screen
		 */
		Preference prefSignInUser = getPreferenceManager().findPreference("sign_in_user");
		if (null != prefSignInUser) {
			// A null user ID means nobody is signed in. Otherwise the summary is filled with the
			// display name, the email, the combined storage use and the allowed amount in
			// megabytes. Storage use adds the two stored counters, each 0 when absent.
			String UserID = Cloud.getMyUserID(this);
			String Email = Cloud.getMyUserEmail(this);
			String DisplayName = Cloud.getMyUserDisplayName(this);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			long used1 = sharedPrefs.getLong("cloud_used_s3_mem", 0);
			long used2 = sharedPrefs.getLong("cloud_used_aws_mem", 0);
			String used = Tools.formatBytesSizeForDisplay(used1 + used2);

			if (null == UserID) {
				prefSignInUser.setSummary(R.string.preference_login_summary_inactive);
			} else {
				prefSignInUser.setSummary( //
						String.format(getResources().getString(R.string.preference_login_summary_active), //
								DisplayName, Email, used, Tools.toMb(Feature.allowedMemoryUsage(this))));
			}

			prefSignInUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingsActivity.this, UserMyDataActivity.class);
					startActivityForResult(intent, ACTIVITY_CLOUD_USER);
					return true;
				}
			});
		}
		/**
		 * define some user actions (link to Friend List)
		 */
		Preference prefFriends = getPreferenceManager().findPreference("friends");
		if (prefFriends != null) {
			String UserID = Cloud.getMyUserID(this);
			// Without a signed-in user the friends entry is disabled and shows the sign-in
			// summary. A listener attached by an earlier refresh stays in place but cannot fire on
			// a disabled entry.
			if (null == UserID) {
				prefFriends.setEnabled(false);
				prefFriends.setSelectable(false);
				/* No user means: no friends to show */
				prefFriends.setSummary(R.string.preference_login_summary_inactive);
			} else {
				prefFriends.setEnabled(true);
				prefFriends.setSelectable(true);
				/* This is a link to the FriendList */
				prefFriends.setSummary(R.string.prefs_friends_summary);
				prefFriends.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(SettingsActivity.this, ActivityFriendList.class);
						startActivityForResult(intent, ACTIVITY_FRIENDS);
						return true;
					}
				});
			}
		}

		Preference prefNetworkUseMobileInternet = getPreferenceManager().findPreference("network_use_mobile_internet");
		if (prefNetworkUseMobileInternet != null) {
			String UserID = Cloud.getMyUserID(this);
			// The mobile-data option can be changed only while a user is signed in.
			if (null == UserID) {
				prefNetworkUseMobileInternet.setEnabled(false);
			} else {
				prefNetworkUseMobileInternet.setEnabled(true);
			}
		}
		Preference prefTextSize = getPreferenceManager().findPreference("text_size");
		if (prefTextSize != null) {
			prefTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Like the preview-text reset above, this clears the static Tools.sFontResize
					// whenever the text size changes. Returning true lets the new size be stored.
					Tools.sFontResize = null;
					return true;
				}
			});
		}
		getPreferenceManager().findPreference("buddy");

	}
}
