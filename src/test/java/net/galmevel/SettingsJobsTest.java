/*
 * Robolectric tests that drive the settings screen, home screen and intro tour as a user would,
 * and check the results in the database, the default shared preferences, the backup zip on shared
 * storage and the dialogs, toasts and intents that Robolectric records. The helpers at the end
 * open and close their own DBA for each call, so they write notes and photos directly and read
 * back what the screens or the XMLSerializer thread changed. Backup and restore run on a separate
 * thread, so every click on them must be followed by waitForSerializer before any result is read.
 * ShadowDialog's record of dialogs grows across screens in a test, which is why some tests reset
 * it before checking that a prompt is absent.
 */
package net.galmevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.galmevel.act.ActivityIntro;
import net.galmevel.act.ActivityPremiumAbout;
import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.SettingsActivity;
import net.galmevel.act.TagListActivity;
import net.galmevel.act.UserMyDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore, settings, intro and rating prompt, update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Current year plus one, so any reminder built from it lies in the future whatever day the
	 * tests run.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
	private Application app;
	private SharedPreferences prefs;

	/**
	 * Runs before each test; the shared preferences and folders it prepares are what the app reads
	 * when each screen starts.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// the update check on each start reads its address from this setting: this machine
		prefs.edit().putString("update_check_url", "http://127.0.0.1:9/minversion.txt").commit();
		// the app's folders on shared storage, as a device keeps them (Tools caches that they exist)
		for (String dir : new String[] { "temp", "fotos", "preview" }) {
			// mkdirs leaves a folder that already exists as it is, so this is harmless when the
			// folders are already there.
			new File(Environment.getExternalStorageDirectory(), "GalmeVel/" + dir).mkdirs();
		}
	}

	// ---- backup and restore

	@Test
	public void backupWritesZipWithNotesAndPhotos_restoreMergesItBack() throws Exception {
		// Shopping has a tag and a reminder and Trip has a tag and a photo, so the backup must
		// carry tags, reminders and photo files.
		long shopping = note("Shopping", "milk", "home", YEAR + "-03-10_09:15:00");
		long trip = note("Trip", "tickets", "travel", null);
		long photo = photo(trip, 1234);
		SettingsActivity settings = settings();
		// No backup zip exists yet at this point, and the screen is expected to offer restore only
		// once one does.
		assertFalse(settings.findPreference("restore").isEnabled());
		clickPref(settings, "backup");
		waitForSerializer();
		// The latest dialog is the backup progress; it is read after the thread ended, so it must
		// already be closed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, progress.getMax()); // two notes and a photo
		assertFalse(progress.isShowing());

		// unzip keeps entry order, so this list comparison also checks that notes.xml comes before
		// the photo, which is named by its database id.
		Map<String, byte[]> zip = unzip(new File(Tools.getBackupZipFileName()));
		assertEquals(Arrays.asList("notes.xml", "photo_" + photo + ".jpg"), new ArrayList<>(zip.keySet()));
		String xml = new String(zip.get("notes.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<title>Shopping</title>") && xml.contains("<taggedwith>travel</taggedwith>"));
		assertEquals(1234, zip.get("photo_" + photo + ".jpg").length);
		settings = settings(); // opened again, restore is on
		assertTrue(settings.findPreference("restore").isEnabled());

		// Shopping loses its tag and reminder but stays, while Trip is deleted with its photo, so
		// restore must both merge into an existing note and recreate a missing one.
		DBA dba = open();
		dba.removeTagFromNote(shopping, dba.getTagIdByName("home"));
		dba.deleteReminder(shopping);
		dba.deleteNote(trip, app.getContentResolver());
		dba.close();
		clickPref(settings, "restore");
		waitForSerializer();

		// A count of 1 shows that the merge did not add a second Shopping note, and the tag and
		// reminder come back onto the one that remained.
		assertEquals(1, count("Shopping"));
		assertArrayEquals(new String[] { "home" }, tagsOf(idOf("Shopping")));
		assertEquals(YEAR + "-03-10_09:15:00", DateTimeFormat.formatDbTst(DBA.getReminderByNoteId(app, idOf("Shopping"))));
		long restored = idOf("Trip");
		assertArrayEquals(new String[] { "travel" }, tagsOf(restored));
		dba = open();
		long[] photos = dba.getPhotoIDsByNote(restored);
		dba.close();
		assertEquals(1, photos.length);
		// The restored photo file has the 1234 bytes written by photo(), so its content was copied
		// from the zip.
		assertEquals(1234, new File(Tools.getPhotoFileName(photos[0])).length());
	}

	@Test
	public void restoreGoesPastAnUnknownZipEntryAndAPhotoWithoutRotation() throws Exception {
		long trip = note("Trip", "tickets", null, null);
		long photo = photo(trip, 777);
		SettingsActivity settings = settings();
		clickPref(settings, "backup");
		waitForSerializer();
		settings = settings();
		File file = new File(Tools.getBackupZipFileName());
		Map<String, byte[]> zip = unzip(file);
		// Removes every rotate="0" attribute, so the photo element in notes.xml carries no
		// rotation at all.
		zip.put("notes.xml", new String(zip.get("notes.xml"), "UTF-8").replace(" rotate=\"0\"", "").getBytes("UTF-8"));
		zip.put("readme.txt", "made on another device".getBytes("UTF-8"));
		// Rewrites the zip in place; the LinkedHashMap keeps notes.xml and the photo in their
		// order and puts readme.txt last.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> e : zip.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		DBA dba = open();
		dba.deleteNote(trip, app.getContentResolver());
		dba.close();

		clickPref(settings, "restore");
		waitForSerializer();
		// Any alert whose message starts with Error fails the test, since neither the unknown
		// entry nor the missing rotation may stop the restore.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Error"));
		}
		dba = open();
		long[] photos = dba.getPhotoIDsByNote(idOf("Trip"));
		dba.close();
		assertEquals(1, photos.length);
		assertEquals(777, new File(Tools.getPhotoFileName(photos[0])).length());
		// The original photo row went with its deleted note, so the restored photo is expected
		// under a new id.
		assertTrue(photo != photos[0]);
	}

	@Test
	public void restoreOfADamagedFile_showsTheErrorWithoutABackupNotification() throws Exception {
		try (FileOutputStream out = new FileOutputStream(Tools.getBackupZipFileName())) {
			out.write("not a zip".getBytes("UTF-8"));
		}
		SettingsActivity settings = settings();
		clickPref(settings, "restore");
		// clickPref has already idled the main looper, so the restore thread is running and can be
		// joined at once.
		for (Thread t : serializerThreads()) t.join(10000);
		boolean notified = false;
		// Runs main-looper tasks one at a time and checks for the backup notification after each,
		// so a notification that is posted and cancelled within one idle is still caught.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			notified |= shadowOf(nm).getNotification(XMLSerializer.NOTIFICATION_ID_BACKUP) != null;
		}
		assertFalse(notified);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error reading xml file"));
	}

	@Test
	public void recoveryPointWrittenOnExit_isOfferedBackOnAFreshInstall() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		note("Shopping", "milk", null, null);
		// Leaving the home screen through pause, stop and destroy is what writes the recovery
		// point, which waitForSerializer then lets finish.
		first.pause().stop().destroy();
		waitForSerializer();
		assertTrue(new File(Tools.getRecoveryPointFileName()).exists());

		// a fresh install: the app's data is gone, its folder on shared storage stays
		app.deleteDatabase("galmevel.db");
		// clear() also drops the update-check address set in setUp, so it is put back before the
		// next start.
		prefs.edit().clear().putString("update_check_url", "http://127.0.0.1:9/minversion.txt").commit();
		assertEquals(0, count("Shopping"));
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// The offer is found by its message, and its positive button starts the restore from the
		// recovery point.
		AlertDialog offer = dialogWithMessageStarting("A recovery point from");
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForSerializer();
		assertEquals(1, count("Shopping"));
	}

	@Test
	public void recoveryPointOfANewDay_isNotOverwrittenWhenNoNotesAreLeft() throws Exception {
		long shopping = note("Shopping", "milk", null, null);
		long trip = note("Trip", "tickets", null, null);
		Tools.createDataRecoveryPoint(app);
		waitForSerializer();
		DBA dba = open();
		dba.deleteNote(shopping, app.getContentResolver());
		dba.deleteNote(trip, app.getContentResolver());
		dba.close();
		prefs.edit().putString("last_auto_backup_day", "2000-01-01").commit(); // the next day

		// With no notes left on the new day, this second call must keep the earlier file, so its
		// notes.xml still holds Shopping.
		Tools.createDataRecoveryPoint(app);
		waitForSerializer();
		String xml = new String(unzip(new File(Tools.getRecoveryPointFileName())).get("notes.xml"), "UTF-8");
		assertTrue(xml.contains("Shopping"));
	}

	// ---- settings

	@Test
	public void settingsFromHomeMenu_eachEntryOpensItsScreenOrMessage() {
		MainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.settings);
		Intent open = shadowOf(home).getNextStartedActivity();
		// Skips intents that the home screen started earlier until SettingsActivity is found; if
		// none is left, getNextStartedActivity gives null and getComponent throws.
		while (!SettingsActivity.class.getName().equals(open.getComponent().getClassName())) {
			open = shadowOf(home).getNextStartedActivity();
		}
		// Built from the intent that home actually sent, so any extras it carries reach the
		// settings screen.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		idle();

		// Each of these entries is expected to start its screen for a result, checked by the
		// component's class name.
		assertEquals(ActivityIntro.class.getName(), clickForResult(settings, "show_intro").intent.getComponent().getClassName());
		assertEquals(TagListActivity.class.getName(), clickForResult(settings, "tags").intent.getComponent().getClassName());
		assertEquals(ActivityPremiumAbout.class.getName(), clickForResult(settings, "about_premium").intent.getComponent().getClassName());
		assertEquals(UserMyDataActivity.class.getName(), clickForResult(settings, "sign_in_user").intent.getComponent().getClassName());
		assertEquals(SearchManager.INTENT_ACTION_SEARCH_SETTINGS, clickForResult(settings, "preference_search_settings").intent.getAction());
		// These three entries are expected to be disabled when the screen opens with the default
		// settings.
		assertFalse(settings.findPreference("friends").isEnabled());
		assertFalse(settings.findPreference("network_use_mobile_internet").isEnabled());
		assertFalse(settings.findPreference("use_gesturesearch").isEnabled());

		// Tell-a-friend builds a message/rfc822 mail with the app's share text; only the presence
		// of a recipient list is checked.
		Intent mail = click(settings, "tell_a_friend");
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.getString(R.string.tell_a_friend), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		mail = click(settings, "feedback_email");
		assertArrayEquals(new String[] { "feedback@app-support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("market://details?id=net.galmevel"), click(settings, "feedback_market").getData());

		// The where message is formatted from the backup zip's folder with a trailing slash and
		// its file name.
		clickPref(settings, "where");
		File zip = new File(Tools.getBackupZipFileName());
		assertEquals(app.getString(R.string.preference_restore_where_file, zip.getParent() + "/", zip.getName()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity handles an intent, so the mail click reaches the app's error message.
		shadowOf(app).checkActivities(true); // a device without a mail app
		clickPref(settings, "feedback_email");
		assertEquals("cannot send email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void customReminderSoundPickedFromDevice_staysAfterVisitingTheTagList() {
		SettingsActivity settings = settings();
		// The custom-sound entry stays disabled until the reminder_sound switch is turned on.
		assertFalse(settings.findPreference("reminder_sound_custom").isEnabled());
		clickPref(settings, "reminder_sound");
		assertTrue(prefs.getBoolean("reminder_sound", false));
		clickPref(settings, "reminder_sound_custom");
		// Item 1 of the list dialog is the custom choice, which starts a chooser for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // custom
		idle();
		// The chooser wraps the real ACTION_PICK intent in EXTRA_INTENT, which is why the pick is
		// read from there.
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		Intent chooser = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, chooser.getAction());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, chooser.getData());

		Uri bell = Uri.parse("content://media/external/audio/media/7");
		// Registers MediaStand for the media authority, so the app's title look-up of the picked
		// uri finds Bell.
		ShadowContentResolver.registerProviderInternal("media", new MediaStand());
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(bell));
		assertEquals(bell.toString(), prefs.getString("reminder_sound_custom_uri", null));
		assertEquals(app.getString(R.string.preference_reminder_sound_is, "Bell"), settings.findPreference("reminder_sound_custom").getSummary());

		// Visiting the tag list and coming back cancelled must leave both the custom choice and
		// its uri unchanged.
		IntentForResult tags = clickForResult(settings, "tags");
		shadowOf(settings).receiveResult(tags.intent, Activity.RESULT_CANCELED, null);
		assertEquals("custom", prefs.getString("reminder_sound_custom", null));
		assertEquals(bell.toString(), prefs.getString("reminder_sound_custom_uri", null));

		// the summary follows the switch as it is toggled
		clickPref(settings, "reminder_sound");
		// With the switch off, the summary falls back to the first entry of reminder_sound_entries
		// instead of the picked title.
		assertEquals(app.getResources().getStringArray(R.array.reminder_sound_entries)[0], settings.findPreference("reminder_sound_custom").getSummary());
		clickPref(settings, "reminder_sound");
		assertEquals(app.getString(R.string.preference_reminder_sound_is, "Bell"), settings.findPreference("reminder_sound_custom").getSummary());

		// a sound whose look-up gives no cursor is named by its uri
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sounds/3")));
		// No provider is registered for that authority, so the expected name is the uri's last
		// path segment, 3.
		assertEquals(app.getString(R.string.preference_reminder_sound_is, "3"), settings.findPreference("reminder_sound_custom").getSummary());
	}

	@Test
	public void textSizeSetting_resizesTheNoteText() {
		long id = note("Shopping", "milk", null, null);
		SettingsActivity settings = settings();
		// Entry 1 is the factor 1.0 and entry 3 is 1.5, so a title of 20 px at Normal must measure
		// 30 px at Huge, within 0.01.
		chooseListEntry(settings, "text_size", 1); // Normal, 1.0
		float normal = titleSize(id);
		chooseListEntry(settings, "text_size", 3); // Huge, 1.5
		assertEquals(normal * 1.5f, titleSize(id), 0.01f);
		chooseListEntry(settings, "text_size", 1); // back to Normal: the factor is kept for the process
	}

	@Test
	public void shortPreviewSetting_showsTheWholeNoteTextWhenOff() {
		note("Shopping", "milk\nbread", null, null);
		// With short preview on, only the first line is shown followed by three dots; off, the
		// full text with its line break is shown.
		assertEquals("milk...", noteTextInHomeList("Shopping"));
		SettingsActivity settings = settings();
		clickPref(settings, "short_preview_notes");
		assertFalse(prefs.getBoolean("short_preview_notes", true));
		assertEquals("milk\nbread", noteTextInHomeList("Shopping"));
		// Switching it back on keeps this setting from carrying into later tests run in the same
		// process.
		clickPref(settings, "short_preview_notes"); // back on: the choice is kept for the process
	}

	// ---- intro tour and rating prompt

	@Test
	public void introTour_suggestsAFirstReminder_andReopensOnTheRememberedPage() {
		MainActivity home = home();
		// This menu item opens the intro tour even though it is not the first day.
		shadowOf(home).clickMenuItem(R.id.force_note_suggestions);
		Intent tour = started(home, ActivityIntro.class);
		ActivityController<ActivityIntro> controller = Robolectric.buildActivity(ActivityIntro.class, tour).setup();
		ActivityIntro intro = controller.get();
		assertEquals(app.getString(R.string.intro_0_header), header(intro));
		// Three Next clicks lead from page 0 to page 3; clickAndFade advances 400 ms of looper
		// time so each page change completes.
		for (int i = 0; i < 3; i++) clickAndFade(intro, R.id.buttonNext);
		assertEquals(app.getString(R.string.intro_3_header), header(intro));
		clickAndFade(intro, R.id.buttonNext);
		assertEquals(app.getString(R.string.intro_35_header), header(intro));
		// The page after page 3 is expected to show the first-reminder block.
		assertEquals(View.VISIBLE, intro.findViewById(R.id.llIncFirstReminder).getVisibility());

		((CheckBox) intro.findViewById(R.id.checkBoxFirstReminder2)).setChecked(true);
		// With the second checkbox ticked, the tomorrow button creates a note titled
		// intro_first_reminder_2 whose reminder is tomorrow at 00:00.
		intro.findViewById(R.id.buttonFirstReminderCreateTomorrow).performClick();
		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(DateTimeFormat.formatDbTst(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 0),
				DateTimeFormat.formatDbTst(DBA.getReminderByNoteId(app, idOf(app.getString(R.string.intro_first_reminder_2)))));
		assertEquals(app.getString(R.string.message_reminder_set), ShadowToast.getTextOfLatestToast());
		// After a reminder is set, the skip button's label is expected to change to Next.
		assertEquals(app.getString(R.string.next), ((TextView) intro.findViewById(R.id.buttonSkipFirstReminder)).getText().toString());
		clickAndFade(intro, R.id.buttonSkipFirstReminder);
		assertEquals(app.getString(R.string.intro_4_header), header(intro));
		// Reaching page 4 stores a positive time under first_notes_shown.
		assertTrue(prefs.getLong("first_notes_shown", 0) > 0);

		// the tour is left and its process ends; opened again, it is on the same page
		controller.pause().stop();
		// Built from the same intent after the old one was only stopped, so the page must come
		// from saved state, not from the running activity.
		ActivityIntro again = Robolectric.buildActivity(ActivityIntro.class, tour).setup().get();
		idle();
		assertEquals(app.getString(R.string.intro_4_header), header(again));
		again.findViewById(R.id.buttonDone).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void ratingPrompt_withMoreThanTenNotes_laterThenYesOpensTheStorePage() {
		home(); // first day: the intro, and the welcome note
		// Ten notes plus the welcome note from the first start make eleven, more than ten.
		for (int i = 0; i < 10; i++) note("Note " + i, "", null, null);
		home();
		AlertDialog prompt = dialogTitled(app.getString(R.string.dialog_feedback_title));
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later
		idle();
		// Clears the recorded dialogs, so dialogTitled only sees what the next start shows.
		ShadowDialog.reset();
		home();
		assertNull(dialogTitled(app.getString(R.string.dialog_feedback_title)));

		// a week and a day later
		prefs.edit().putLong("feedback_postponed", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		MainActivity home = home();
		dialogTitled(app.getString(R.string.dialog_feedback_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=net.galmevel"), shadowOf(app).getNextStartedActivity().getData());
		ShadowDialog.reset();
		home();
		// After Yes the prompt must not come back on the next start.
		assertNull(dialogTitled(app.getString(R.string.dialog_feedback_title)));
	}

	// ---- update check

	@Test
	public void updateCheck_aboveOwnVersion_offersTheStorePage_onceADay() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back when building the address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request is counted and answered with 150, which the test expects to be above the
		// app's own version.
		server.createContext("/minversion.txt", exchange -> {
			requests.incrementAndGet();
			byte[] body = "150".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// this test's background tasks run in order on their own thread, as on a device, not behind
		// tasks that earlier tests left in the shared queue
		ExecutorService tasks = Executors.newSingleThreadExecutor();
		// Routes every AsyncTask of this test to the single-thread executor, so tasks run in the
		// order submitted.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		try {
			prefs.edit().putString("update_check_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/minversion.txt").commit();
			home();
			// The empty task is queued behind the update check, so waiting for it waits until the
			// check has finished, or fails after 30 s.
			tasks.submit(() -> { }).get(30, TimeUnit.SECONDS); // a fresh install first waits 8 s for the store
			idle();
			AlertDialog update = dialogTitled(app.getString(R.string.update_title));
			// The negative button, labelled OK, is the one that opens the store page.
			update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK
			idle();
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(Uri.parse("market://details?id=net.galmevel"), store.getData());

			home();
			tasks.submit(() -> { }).get(30, TimeUnit.SECONDS);
			// A second start on the same day must not fetch again, so only one request arrived.
			assertEquals(1, requests.get());
		} finally {
			// Runs even when an assertion fails, so neither the server nor the executor outlives
			// the test.
			server.stop(0);
			tasks.shutdownNow();
		}
	}

	// ---- helpers

	/** The device's media store, holding one sound. */
	public static class MediaStand extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri and every other argument and always returns one row whose TITLE is Bell.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.TITLE });
			c.addRow(new Object[] { "Bell" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Runs every task queued on the main looper, including those posted while it runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity home() {
		// setup() takes the activity through create, start and resume to visible; the idle then
		// runs what those steps posted.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return home;
	}

	private SettingsActivity settings() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		return s;
	}

	/**
	 * performItemClick needs the list position, so the preference is matched by identity against
	 * the adapter's items; a key not on this screen's list raises AssertionError.
	 */
	private static void clickPref(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				// Idling after the click lets the dialogs and started activities it causes be
				// recorded before the caller reads them.
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static IntentForResult clickForResult(PreferenceActivity activity, String key) {
		clickPref(activity, key);
		// Gives null when the click started nothing for a result.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static Intent click(PreferenceActivity activity, String key) {
		clickPref(activity, key);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void chooseListEntry(PreferenceActivity activity, String key, int entry) {
		clickPref(activity, key);
		// The preference's click opens a list dialog, and entry is the index of the item chosen in
		// it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	private float titleSize(long id) {
		// Opens the note by its _id extra; getTextSize returns pixels, so sizes compare only
		// within one run.
		NoteDisplayActivity nda = Robolectric.buildActivity(NoteDisplayActivity.class,
				new Intent(app, NoteDisplayActivity.class).putExtra("_id", id)).setup().get();
		idle();
		return ((TextView) nda.findViewById(R.id.noteDisplayTitle)).getTextSize();
	}

	private String noteTextInHomeList(String title) {
		MainActivity home = home();
		ListView list = home.findViewById(R.id.note_list);
		// Only rows the list has laid out are children, so the note must be visible on the first
		// screen of the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.note_title)).getText().toString())) {
				return ((TextView) row.findViewById(R.id.note_text)).getText().toString();
			}
		}
		throw new AssertionError("not listed: " + title);
	}

	private static void clickAndFade(Activity activity, int button) {
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String header(Activity intro) {
		return ((TextView) intro.findViewById(R.id.textViewHeader)).getText().toString();
	}

	private static Intent started(Activity from, Class<?> cls) {
		// Drains started intents in order and drops those before the match, so a later call cannot
		// see them again; null ends the search.
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	private static AlertDialog dialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, and a missing one gives null, which tests use to
			// assert that a prompt is absent.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static AlertDialog dialogWithMessageStarting(String start) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Unlike dialogTitled it does not require the dialog to be showing and fails when none
			// matches.
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog: " + start);
	}

	private static List<Thread> serializerThreads() {
		List<Thread> threads = new ArrayList<>();
		// Finds the worker by its class name among all live threads; a thread that has already
		// ended is not listed and so is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("XMLSerializer$ImportExportThread")) threads.add(t);
		}
		return threads;
	}

	/** Waits for the backup or restore thread, then lets the screen take its messages. */
	private static void waitForSerializer() throws InterruptedException {
		// The first idle runs what the click posted, so the thread exists before it is looked for;
		// each join waits at most 10 s and does not fail on timeout.
		idle();
		for (Thread t : serializerThreads()) t.join(10000);
		idle();
	}

	private DBA open() {
		DBA dba = new DBA(app);
		// The caller must close it; every helper here does so before returning.
		dba.openRW();
		return dba;
	}

	private long note(String title, String text, String tag, String reminder) {
		DBA dba = open();
		long id = dba.createNote(title, text, false);
		if (tag != null) {
			long tagId = dba.getTagIdByName(tag);
			// Reuses the tag when getTagIdByName gives an id of 0 or more, otherwise creates it,
			// so two notes with the same tag share one tag row.
			dba.addTagToNote(id, tagId >= 0 ? tagId : dba.createTag(tag));
		}
		// The reminder is a string in the same form as YEAR + "-03-10_09:15:00".
		if (reminder != null) dba.addReminderToNoteNew(id, reminder);
		dba.close();
		return id;
	}

	/** A photo of the given size, added as the camera result is. */
	private long photo(long noteId, int size) throws Exception {
		// Every call writes the same temp file, with size zero bytes as the photo's content.
		File shot = new File(Tools.getGalmeVelTempDir(), "shot.jpg");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			out.write(new byte[size]);
		}
		DBA dba = open();
		long id = dba.addPhotoToNote(noteId, shot.getPath(), true);
		dba.close();
		return id;
	}

	private int count(String title) {
		DBA dba = open();
		Cursor c = dba.searchNotes(title);
		int n = 0;
		// searchNotes may return more than exact matches, so only rows whose title equals the
		// given one are counted.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (title.equals(c.getString(c.getColumnIndexOrThrow("title")))) n++;
		}
		c.close();
		dba.close();
		return n;
	}

	private long idOf(String title) {
		DBA dba = open();
		Cursor c = dba.searchNotes(title);
		long id = -1;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Keeps the id of the last exact match; -1 means no note has this title.
			if (title.equals(c.getString(c.getColumnIndexOrThrow("title")))) id = c.getLong(c.getColumnIndexOrThrow("_id"));
		}
		c.close();
		dba.close();
		return id;
	}

	private String[] tagsOf(long id) {
		DBA dba = open();
		String[] tags = dba.getTagsByNoteId(id);
		dba.close();
		return tags;
	}

	private static Map<String, byte[]> unzip(File file) throws Exception {
		// Insertion order is kept, so entries come back in the order they stand in the zip.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.put(e.getName(), readAll(in));
			}
		}
		return entries;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads the current zip entry until read returns -1 at its end; ZipInputStream then moves
		// on at the next getNextEntry.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
