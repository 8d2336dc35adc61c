/*
 * Drives the app's reminder features the way a user would, under Robolectric. Each test builds
 * real activities, the reminder service or a home-screen widget, then clicks menus, dialogs and
 * buttons. It checks the results in two places: the note store, read through DBA, and the alarms,
 * notifications, toasts, broadcasts and intents that Robolectric's shadows record. Shared work
 * sits in the helpers. idle runs posted main-thread work, pickDateTime walks the two-page
 * date-time dialog, and note and setReminder write rows directly. reminderOf, alarmFor and
 * notifications read results back, with reminders compared as year-month-day_hour:minute:second
 * strings.
 */
package net.galmevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Reminders and the widget, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

	/**
	 * One year past the current one, so every fixed date a test picks lies ahead of the clock
	 * whenever the suite runs; tests that need a due reminder build times relative to
	 * System.currentTimeMillis instead.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
	/**
	 * The test application; every DBA, preference and shadow lookup in the helpers goes through
	 * it.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the update check on each start reads its address from this setting: this machine
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("update_check_url", "http://127.0.0.1:9/minversion.txt").commit();
	}

	@After
	public void forgetServiceThread() throws Exception {
		// ReminderService keeps its thread in a static field, which outlives this test's application
		Field f = ReminderService.class.getDeclaredField("thread");
		// get(null) and set(null, ...) work only because the field is static; setAccessible lets
		// the test write it whatever its access.
		f.setAccessible(true);
		Thread t = (Thread) f.get(null);
		// A null thread means no service ran in this test, and the field is left alone.
		if (t != null) {
			t.interrupt();
			f.set(null, null);
		}
	}

	@Test
	public void newReminderNoteFromMenu_storesTheDateAtMidnightAndSchedulesItsAlarm() {
		MainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.new_reminder_note);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, so Calendar.JUNE is 5, yet the stored string reads 06.
		picker.updateDate(YEAR, Calendar.JUNE, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// started scans the activities this screen launched for the editor; the _id extra carries
		// the id of the note just created.
		long id = started(home, NoteEditActivity.class).getLongExtra("_id", -1);
		assertEquals(YEAR + "-06-12_00:00:00", reminderOf(id));
		assertEquals(app.getString(R.string.default_title_note_reminder), titleOf(id));
		ScheduledAlarm alarm = alarmFor(id);
		assertEquals(AlarmManager.RTC, alarm.type);
		// A GregorianCalendar built from a date alone is local midnight, which matches the
		// 00:00:00 in the stored string; RTC is the wall-clock alarm type without wakeup.
		assertEquals(new GregorianCalendar(YEAR, Calendar.JUNE, 12).getTimeInMillis(), alarm.triggerAtTime);
	}

	@Test
	public void newReminderTimeNoteFromMenu_storesThePickedDateAndTime() {
		MainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.new_reminder_time_note);
		// Both dialog pages are filled, so the stored string and the alarm trigger carry 14:30
		// rather than midnight.
		pickDateTime(ShadowDialog.getLatestDialog(), YEAR, Calendar.JUNE, 12, 14, 30);

		long id = started(home, NoteEditActivity.class).getLongExtra("_id", -1);
		assertEquals(YEAR + "-06-12_14:30:00", reminderOf(id));
		assertEquals(new GregorianCalendar(YEAR, Calendar.JUNE, 12, 14, 30).getTimeInMillis(), alarmFor(id).triggerAtTime);
	}

	@Test
	public void setReminderOnANote_thenChangeIt_pickerOpensAtTheReminder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("my_user_id", "u1").putBoolean("my_user_email_verified", true).commit(); // signed in
		// Created with no reminder, so the menu item below sets the first one.
		long id = note("Dentist", null);
		NoteDisplayActivity nda = display(new Intent().putExtra("_id", id));
		shadowOf(nda).clickMenuItem(R.id.menu_change_reminder_with_time);
		pickDateTime(ShadowDialog.getLatestDialog(), YEAR, Calendar.MARCH, 10, 9, 15);
		assertEquals(YEAR + "-03-10_09:15:00", reminderOf(id));
		assertEquals(app.getString(R.string.message_reminder_set), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("device_sync_alarm_active", false)); // the change goes to the device sync

		// Reopens the note in a new display activity, then opens the reminder dialog; item 2 of
		// that dialog is change.
		nda = display(new Intent().putExtra("_id", id));
		nda.findViewById(R.id.button_reminder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // change
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		DatePicker date = picker.findViewById(R.id.dialogDatePicker);
		// The change picker opens on the stored reminder's day, March 10, not on today.
		assertEquals(YEAR, date.getYear());
		assertEquals(Calendar.MARCH, date.getMonth());
		assertEquals(10, date.getDayOfMonth());
		// Picking again overwrites the reminder: March 10 at 09:15 becomes March 11 at 10:45.
		pickDateTime(picker, YEAR, Calendar.MARCH, 11, 10, 45);
		assertEquals(YEAR + "-03-11_10:45:00", reminderOf(id));
	}

	@Test
	public void postponeAndDeleteFromTheReminderDialog() {
		long id = note("Dentist", YEAR + "-03-10_09:15:00");
		NoteDisplayActivity nda = display(new Intent().putExtra("_id", id));
		nda.findViewById(R.id.button_reminder).performClick();
		// Item indices in the reminder dialog are 0 delete, 1 postpone, 2 change; the postpone
		// choice opens a second list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // postpone
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // by one week
		idle();
		// One week added to March 10 at 09:15 gives March 17 at the same time, and the alarm below
		// moves with it.
		assertEquals(YEAR + "-03-17_09:15:00", reminderOf(id));
		assertEquals(app.getString(R.string.message_postponed), ShadowToast.getTextOfLatestToast());
		assertEquals(new GregorianCalendar(YEAR, Calendar.MARCH, 17, 9, 15).getTimeInMillis(), alarmFor(id).triggerAtTime);

		nda.findViewById(R.id.button_reminder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
		idle();
		// Delete clears both the stored reminder and the scheduled alarm; alarmFor returns null
		// once no alarm carries this note's id.
		assertNull(reminderOf(id));
		assertNull(alarmFor(id));
		assertEquals(app.getString(R.string.message_reminder_removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmFires_postsInboxNotificationWithTheChosenSoundAndBadge_popupOkSilencesIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminder_sound", true)
				.putString("reminder_sound_custom", "custom")
				.putString("reminder_sound_custom_uri", "content://media/external/audio/media/7").commit();
		// Twelve seconds ahead, so the reminder is scheduled as a future alarm yet falls due
		// within the wait below.
		long id = note("Call Anna", DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() + 12000)));
		ScheduledAlarm alarm = alarmFor(id);
		// Notification id -1 is the inbox summary; nothing is posted before the alarm fires.
		assertNull(notifications().getNotification(-1));
		// At most 200 sleeps of 100 ms, 20 seconds, which covers the 12-second lead; the loop
		// stops as soon as the wall clock passes triggerAtTime.
		for (int i = 0; i < 200 && System.currentTimeMillis() <= alarm.triggerAtTime; i++) {
			Thread.sleep(100); // the host delivers the alarm once its time has come
		}
		// fireAlarm runs the alarm's pending intent directly; idle then runs what its handling
		// posted.
		alarms().fireAlarm(alarm);
		idle();

		Notification n = notifications().getNotification(-1);
		assertEquals(app.getString(R.string.note_monger), n.extras.getString(Notification.EXTRA_TITLE));
		assertArrayEquals(new CharSequence[] { "Call Anna" }, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		// The sound comes from the custom URI stored in preferences above.
		assertEquals(Uri.parse("content://media/external/audio/media/7"), n.sound);
		// The last badge broadcast wins; if none was sent, badge stays null and the check below
		// fails with a NullPointerException.
		Intent badge = null;
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction())) badge = b;
		}
		// One due note gives a badge count of 1.
		assertEquals(1, badge.getIntExtra("badge_count", -1));

		// Alarm handling also starts the note's popup, a display activity for the same note.
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(NoteDisplayActivity.class.getName(), popup.getComponent().getClassName());
		display(popup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call Anna", ((TextView) dialog.findViewById(R.id.textViewNoteTitle)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After OK the summary notification is still posted, but without a sound.
		assertNull(notifications().getNotification(-1).sound);
	}

	@Test
	public void dueReminderNotification_opensTheDueRemindersFilter() {
		// One hour past, so due; the second note below lies in the future and must not be counted.
		note("Pay rent", DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() - 3600000)));
		note("Holiday", YEAR + "-03-10_09:15:00");
		Notification n = notifications().getNotification(-1);
		// The summary text is the count string for 1, so only the past reminder is counted.
		assertEquals(app.getResources().getString(R.string.reminder_notes, 1), n.extras.getString(Notification.EXTRA_TEXT));

		// The tap intent the notification holds is replayed to build the home screen it would
		// open.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		idle();
		TextView filter = home.findViewById(R.id.spinner_selection_text);
		assertTrue(filter.getText().toString().startsWith(app.getString(R.string.note_picker_due_reminders)));
		ListView list = home.findViewById(R.id.note_list);
		// The due-reminders filter lists only the past note.
		assertEquals(1, list.getAdapter().getCount());
		Cursor c = (Cursor) list.getAdapter().getItem(0);
		assertEquals("Pay rent", c.getString(c.getColumnIndexOrThrow("title")));
	}

	@Test
	public void reminderServiceFromMenu_notifiesDueNotes_andAgainWhenANoteFallsDueAgain() throws Exception {
		// Already a minute overdue when the service starts.
		long id = note("Water plants", DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() - 60000)));
		MainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.start_service);
		// The menu only records a start request; the test builds the service itself from that
		// intent.
		Intent start = shadowOf(home).getNextStartedService();
		ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1);
		// The service works on its own thread, so this waits up to 100 × 50 ms, 5 seconds, for the
		// notification keyed by the note id cast to int.
		for (int i = 0; i < 100 && notifications().getNotification((int) id) == null; i++) {
			Thread.sleep(50);
		}
		Notification n = notifications().getNotification((int) id);
		assertEquals("Water plants", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Tapping the notification opens the note it belongs to.
		assertEquals(id, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("_id", -1));

		setReminder(id, YEAR + "-01-01_10:00:00");
		ReminderService.notifyUpdateAfterChange();
		// Asserted at once with no wait: moving the reminder into next year removes the note's
		// notification by the time notifyUpdateAfterChange returns.
		assertNull(notifications().getNotification((int) id));
		setReminder(id, DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() - 60000)));
		ReminderService.notifyUpdateAfterChange();
		// Making the note due again posts its notification again.
		assertNotNull(notifications().getNotification((int) id));

		shadowOf(home).clickMenuItem(R.id.stop_service);
		// The stop menu item records a stop request for ReminderService; destroy then runs the
		// service's teardown.
		assertEquals(ReminderService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(notifications().getNotification((int) id));
	}

	@Test
	public void reminderService_dueNotesOfTheSameTitle_eachOpensItsOwnNote() {
		String due = DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() - 60000));
		long first = note("Call Anna", due);
		long second = note("Call Anna", due);
		// Built without a start intent; notifyUpdateAfterChange makes the service post without a
		// wait loop.
		ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);
		ReminderService.notifyUpdateAfterChange();
		assertEquals(first, shadowOf(notifications().getNotification((int) first).contentIntent).getSavedIntent().getLongExtra("_id", -1));
		assertEquals(second, shadowOf(notifications().getNotification((int) second).contentIntent).getSavedIntent().getLongExtra("_id", -1));
		service.destroy();
	}

	@Test
	public void widgetButtons_openTheEditorWithTheirAction_reminderActionCreatesAReminderNote() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View widget = widgets.getViewFor(widgets.createWidget(WidgetProviderSmall.class, R.layout.widget));
		int[] buttons = { R.id.button_widget_note_new, R.id.button_widget_note_new_reminder_time,
				R.id.button_widget_note_new_reminder, R.id.button_widget_note_new_photo,
				R.id.button_widget_note_new_text_voice };
		String[] actions = { "new_note", "new_reminder_time", "new_reminder", "new_photo", "new_speech" };
		Intent[] opened = new Intent[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			widget.findViewById(buttons[i]).performClick();
			opened[i] = shadowOf(app).getNextStartedActivity();
			assertEquals(NoteEditActivity.class.getName(), opened[i].getComponent().getClassName());
			assertEquals("galmevel://widget/action/" + actions[i], opened[i].getDataString());
		}
		widget.findViewById(R.id.button_widget_home).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// opened[1] is the new_reminder_time intent, which opens the editor and then the date-time
		// picker.
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, opened[1]).setup().get();
		idle();
		pickDateTime(ShadowDialog.getLatestDialog(), YEAR, Calendar.JUNE, 12, 8, 5);
		assertEquals(app.getString(R.string.default_title_note_reminder),
				((TextView) edit.findViewById(R.id.title)).getText().toString());
		// The same string as both bounds of the range counts notes due at exactly 08:05; exactly
		// one was made.
		assertEquals(1, notesWithReminder(YEAR + "-06-12_08:05:00"));

		// opened[4] is the speech action; no voice recogniser is present here, so the editor shows
		// a toast.
		edit = Robolectric.buildActivity(NoteEditActivity.class, opened[4]).setup().get();
		idle();
		assertEquals(app.getString(R.string.message_no_voice_recognition), ShadowToast.getTextOfLatestToast());
		// opened[3] is the photo action, which starts a camera capture.
		edit = Robolectric.buildActivity(NoteEditActivity.class, opened[3]).setup().get();
		idle();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).getNextStartedActivity().getAction());
	}

	// ---- helpers

	private static void idle() {
		// Runs everything queued on the main looper, so dialogs, toasts and database work posted
		// by a click are done before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the home screen with no intent and runs its start-up work.
	 */
	private MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return home;
	}

	private NoteDisplayActivity display(Intent intent) {
		// setClass replaces any component the intent had, so both the alarm's popup intent and a
		// bare _id intent start NoteDisplayActivity.
		intent.setClass(app, NoteDisplayActivity.class);
		NoteDisplayActivity nda = Robolectric.buildActivity(NoteDisplayActivity.class, intent).setup().get();
		idle();
		return nda;
	}

	/** The date page, Next, the time page, Set of DialogDateTimePicker. */
	private static void pickDateTime(Dialog picker, int year, int month, int day, int hour, int minute) {
		((DatePicker) picker.findViewById(R.id.dialogDatePicker)).updateDate(year, month, day);
		// Next swaps the date page for the time page, where the time picker is filled.
		picker.findViewById(R.id.dialogButtonNext).performClick();
		TimePicker time = picker.findViewById(R.id.dialogTimePicker);
		// setHour takes 0 to 23, so 14 means 2 pm.
		time.setHour(hour);
		time.setMinute(minute);
		picker.findViewById(R.id.dialogButtonSet).performClick();
		idle();
	}

	private static Intent started(Activity from, Class<?> cls) {
		// Consumes started intents in order, skipping those without a component or of another
		// class; skipped intents are gone for later calls.
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		// Reaching here means no matching activity was started, which fails the test.
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/**
	 * Writes the note straight through DBA, bypassing the UI; a null reminder leaves the note
	 * without one. Tests read an alarm or a notification right after this call, so it alone must
	 * be enough for those side effects.
	 */
	private long note(String title, String reminder) {
		DBA dba = new DBA(app);
		dba.openRW();
		long id = dba.createNote(title, "", false);
		if (reminder != null) dba.addReminderToNoteNew(id, reminder);
		dba.close();
		return id;
	}

	private void setReminder(long id, String reminder) {
		DBA dba = new DBA(app);
		dba.openRW();
		// Overwrites any existing reminder on the note, as the service test relies on.
		dba.addReminderToNoteNew(id, reminder);
		dba.close();
	}

	private String reminderOf(long id) {
		// A note without a reminder gives null; otherwise the date is formatted back into the same
		// string form the tests compare against.
		Date d = DBA.getReminderByNoteId(app, id);
		return d == null ? null : DateTimeFormat.formatDbTst(d);
	}

	private String titleOf(long id) {
		DBA dba = new DBA(app);
		// Assumes the note exists, and closes the cursor before the database.
		dba.openReadOnly();
		Cursor c = dba.fetchNote(id);
		c.moveToFirst();
		String title = c.getString(c.getColumnIndexOrThrow("title"));
		c.close();
		dba.close();
		return title;
	}

	private int notesWithReminder(String reminder) {
		DBA dba = new DBA(app);
		dba.openReadOnly();
		// Lower and upper bounds are the same string, so only notes due at exactly that time are
		// counted.
		Cursor c = dba.fetchNotesRemindersRNG(reminder, reminder);
		int n = c.getCount();
		c.close();
		dba.close();
		return n;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ScheduledAlarm alarmFor(long noteId) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Matches an alarm by the _id extra saved in its pending intent; the first match wins,
			// and null means none.
			if (shadowOf(a.operation).getSavedIntent().getLongExtra("_id", -1) == noteId) return a;
		}
		return null;
	}

	private ShadowNotificationManager notifications() {
		// Shadow of the notification manager, where notifications are looked up by the id they
		// were posted under.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
