/*
 * Drives the home screen and the note screens under Robolectric and checks the outcome through
 * views, dialogs, toasts and direct reads of galmevel.db. Activities are not chained for the test:
 * open takes the caller's next started-for-result intent, builds that activity and keeps the
 * request in lastRequest, and back later hands the finished activity's result to the caller with
 * that same request. So each back must follow the open of the activity it ends, and tests that
 * chain two screens only ever return to the last one opened. Notes are seeded through DBA and read
 * back through query, column and tagsOf. startHome keeps the controller of the latest home screen
 * so that a test can end it and start another.
 */
package net.galmevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.galmevel.act.ActivityIntro;
import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, new note, view, edit, delete, list/gallery and sorting. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Application context of the Robolectric run; used for the database path, resource strings and
	 * the package manager.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by each startHome call, so pause/stop/destroy always reach the most recently
	 * started home screen.
	 */
	private ActivityController<MainActivity> homeController;
	/**
	 * Written by open and read by back and newNoteScreenOkWithoutResult; its intent is passed to
	 * receiveResult so Robolectric can match the result to its request.
	 */
	private IntentForResult lastRequest;

	// first run shows the intro, a welcome note with its photo, the example tags in the filter
	// spinner; choosing a filter shows its notes and count.
	@Test
	public void firstRunShowsWelcomeNoteAndFilters() {
		MainActivity home = startHome(null);
		// Fails unless the intro was started for result; any other started activities queued
		// before it are consumed.
		open(home, ActivityIntro.class);

		ListView list = home.findViewById(R.id.note_list);
		// titles reads only the rows laid out as children, so this checks what is on screen, not
		// the whole adapter.
		assertEquals(Arrays.asList("Welcome"), titles(list));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.photo_thumb).getVisibility());
		// The fixed entries come first, the tags sit between "All reminders" and "Notes without
		// tag", and they follow the order asserted here.
		assertEquals(Arrays.asList("All notes", "Due reminders", "All reminders", "buy", "todo", "work",
				"Notes without tag"), spinnerEntries(home));

		choose(home, "buy");
		assertEquals(0, titles(list).size());
		// The selection label adds the note count in parentheses, so an empty filter reads "buy
		// (0)".
		assertEquals("buy (0)", spinnerLabel(home));
		choose(home, "Notes without tag");
		assertEquals(Arrays.asList("Welcome"), titles(list));
		assertEquals("Notes without tag (1)", spinnerLabel(home));
	}

	// the ACTION extra 3 (from the due-reminder notification) opens the due reminders.
	@Test
	public void actionExtraShowsDueReminders() {
		long due = note("Pay rent", "");
		DBA dba = new DBA(ctx).openRW();
		// The reminder lies in the past, so it already counts as due when the home screen starts.
		dba.addReminderToNoteNew(due, DateTimeFormat.formatDbTst(2001, 0, 1, 9, 0));
		dba.close();

		// startHome merges these extras into the launcher intent, so MainActivity sees ACTION=3 on
		// create.
		MainActivity home = startHome(new Intent().putExtra("ACTION", 3));
		// Spinner items are maps whose "Text" key holds the label.
		assertEquals("Due reminders", ((HashMap<?, ?>) ((Spinner) home.findViewById(R.id.spinner_actionbar))
				.getSelectedItem()).get("Text"));
		assertEquals(Arrays.asList("Pay rent"), titles((ListView) home.findViewById(R.id.note_list)));
	}

	// menu new_note, type, save; a note without tags is offered the tag list (tag_new_notes).
	@Test
	public void newNoteIsSavedAndTagged() {
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.new_note);
		NoteEditActivity edit = open(home, NoteEditActivity.class);
		((TextView) edit.findViewById(R.id.title)).setText("Milk");
		((TextView) edit.findViewById(R.id.text)).setText("2 litres");
		// The title has no # word, so saving brings up the tag choice checked next.
		edit.findViewById(R.id.title_bar_button_save).performClick();

		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		clickItem(tags, "work");
		// Delivers the editor's result to home, which then lists the new note above the welcome
		// note.
		back(home, edit);

		long id = noteId("Milk");
		assertEquals("2 litres", column(id, "description"));
		assertEquals(Arrays.asList("work"), tagsOf(id));
		assertEquals(Arrays.asList("Milk", "Welcome"), titles((ListView) home.findViewById(R.id.note_list)));
	}

	// a long press on save offers the rating stars and nothing else; a star saves the note.
	@Test
	public void newNoteSavedWithTheStarsOfALongPress() {
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.new_note);
		NoteEditActivity edit = open(home, NoteEditActivity.class);
		((TextView) edit.findViewById(R.id.title)).setText("Milk");
		// performLongClick returns true only when a long-click listener consumed the press.
		assertTrue(edit.findViewById(R.id.title_bar_button_save).performLongClick()); // taken: no click follows
		// The second star in the rating dialog both rates and saves; it is read back below as the
		// text "2".
		ShadowDialog.getLatestDialog().findViewById(R.id.saveButtonStar2).performClick();
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), "work");
		back(home, edit);
		assertEquals("2", column(noteId("Milk"), "rating"));
	}

	// back on a new note, keep: the tags are offered, then the note goes back as saved.
	@Test
	public void newNoteKeptOnBackIsTaggedAndReturned() {
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.new_note);
		NoteEditActivity edit = open(home, NoteEditActivity.class);
		((TextView) edit.findViewById(R.id.title)).setText("Milk");
		// finish() stands in for back here; the editor asks first instead of finishing, as the
		// isFinishing check after "keep" shows.
		edit.finish(); // back
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // keep
		idle();
		// Keeping does not end the editor yet; it stays open until a tag is chosen.
		assertFalse(edit.isFinishing());
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), "work");
		back(home, edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The result carries the saved note's row id under "_id".
		assertEquals(noteId("Milk"), shadowOf(edit).getResultIntent().getLongExtra("_id", -1));
		assertEquals(Arrays.asList("work"), tagsOf(noteId("Milk")));
	}

	// only the words marked with # become tags.
	@Test
	public void titleTagsOnlyWordsMarkedWithHash() {
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.new_note);
		NoteEditActivity edit = open(home, NoteEditActivity.class);
		((TextView) edit.findViewById(R.id.title)).setText("Milk #buy todo");
		edit.findViewById(R.id.title_bar_button_save).performClick();
		back(home, edit);

		assertEquals(Arrays.asList("buy"), tagsOf(noteId("Milk  todo")));
	}

	// a note shows its title, linked text, tags, rating, reminder and photo; back on the home
	// screen the note is the one marked.
	@Test
	public void viewNoteShowsItAndReturnsIt() {
		// The text holds a phone number and a web address so that both link kinds can be checked.
		long id = note("Call Anna", "Ring 0301234567 or see http://example.com");
		DBA dba = new DBA(ctx).openRW();
		dba.addTagToNote(id, dba.createTag("friends"));
		dba.updateNoteSetRating(id, 2);
		dba.addReminderToNoteNew(id, DateTimeFormat.formatDbTst(2030, 4, 1, 10, 30));
		// Any bitmap is enough; only the photo view's visibility is asserted.
		dba.addPhotoToNoteFromBitmap(id, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		dba.close();
		MainActivity home = startHome(null);
		ListView list = home.findViewById(R.id.note_list);
		clickRow(list, "Call Anna");

		NoteDisplayActivity view = open(home, NoteDisplayActivity.class);
		assertEquals("Call Anna", ((TextView) view.findViewById(R.id.noteDisplayTitle)).getText().toString());
		TextView text = view.findViewById(R.id.noteDisplayText);
		List<String> links = new ArrayList<>();
		// Collects every URLSpan laid over the shown text; the phone number becomes a tel: link.
		for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
			links.add(span.getURL());
		}
		assertTrue(links.toString(), links.contains("tel:0301234567") && links.contains("http://example.com"));
		assertEquals("friends", ((TextView) view.findViewById(R.id.tags)).getText().toString());
		// A rating of 2 shows the lit star drawable on the second star.
		assertEquals(R.drawable.rate_star_big_on_holo_dark, shadowOf(((android.widget.ImageView)
				view.findViewById(R.id.rateStar2)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, view.findViewById(R.id.reminder).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.single_photo_view).getVisibility());

		// The up button ends the display screen with RESULT_OK.
		shadowOf(view).clickMenuItem(android.R.id.home);
		back(home, view);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// After the result comes back, the returned note's row shows the unreadLL mark.
		assertEquals(View.VISIBLE, row(list, "Call Anna").findViewById(R.id.unreadLL).getVisibility());
	}

	// a new-note screen that ends OK without handing back a note leaves the list as it was.
	@Test
	public void newNoteScreenOkWithoutResult() {
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.new_note);
		open(home, NoteEditActivity.class);
		// OK with null data: home must cope with no intent and keep the list unchanged.
		shadowOf(home).receiveResult(lastRequest.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("Welcome"), titles((ListView) home.findViewById(R.id.note_list)));
	}

	// tapping the title of a shown note opens the editor; the change is saved and shown.
	@Test
	public void editNoteFromItsScreen() {
		long id = note("Shopping", "milk");
		Intent show = new Intent(ctx, NoteDisplayActivity.class).putExtra("_id", id);
		// Built directly, not from home, so the display screen itself is the caller that open and
		// back work with.
		NoteDisplayActivity view = Robolectric.buildActivity(NoteDisplayActivity.class, show).setup().get();
		view.findViewById(R.id.noteDisplayTitle).performClick();
		NoteEditActivity edit = open(view, NoteEditActivity.class);
		assertEquals("milk", ((TextView) edit.findViewById(R.id.text)).getText().toString());
		((TextView) edit.findViewById(R.id.text)).setText("milk, bread");
		edit.findViewById(R.id.title_bar_button_save).performClick();
		back(view, edit);

		assertEquals("milk, bread", column(id, "description"));
		// The display screen reloads the note once the editor's result is delivered.
		assertEquals("milk, bread", ((TextView) view.findViewById(R.id.noteDisplayText)).getText().toString());
	}

	// a note shared with me shows the inbox mark in the list and cannot be edited.
	@Test
	public void inboxNoteIsMarkedAndNotEditable() {
		long id = note("From Anna", "hello");
		DBA dba = new DBA(ctx).openRW();
		// The fourth argument is what sets the inbox mark here; the welcome note, created without
		// it, shows none.
		dba.updateNote(id, "From Anna", "hello", "id-anna");
		dba.close();
		MainActivity home = startHome(null);
		ListView list = home.findViewById(R.id.note_list);
		assertEquals(View.VISIBLE, row(list, "From Anna").findViewById(R.id.is_inbox).getVisibility());
		assertEquals(View.GONE, row(list, "Welcome").findViewById(R.id.is_inbox).getVisibility());

		longClickRow(list, "From Anna");
		// The context menu item is passed straight to the handler after the long press has chosen
		// the row.
		home.onContextItemSelected(new RoboMenuItem(R.id.menu_edit_note));
		assertEquals(ctx.getString(R.string.message_inbox_note_not_editable), ShadowToast.getTextOfLatestToast());
		// started consumes the queue of plain started intents, so it returns false when no editor
		// was started.
		assertFalse(started(home, NoteEditActivity.class));
	}

	// delete from the context menu: confirmed, the note goes to the recycle bin; on exit a note
	// that has been there for more than 93 days is purged.
	@Test
	public void deletedNoteGoesToRecycleBinAndIsPurgedLater() {
		MainActivity home = startHome(null);
		ListView list = home.findViewById(R.id.note_list);
		long id = noteId("Welcome");
		longClickRow(list, "Welcome");
		home.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_note));
		// deleteDialog picks the confirmation by its message, which is the note's title.
		deleteDialog("Welcome").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, titles(list).size());
		// Deleting only marks the row: the deleted column becomes positive while the row stays.
		assertTrue(Long.parseLong(column(id, "deleted")) > 0);

		// Ending home right away purges nothing, since the note was deleted only moments ago.
		homeController.pause().stop().destroy();
		assertEquals("Welcome", column(id, "title"));
		ContentValues aged = new ContentValues();
		// 94 days in milliseconds is 94 × 86,400,000 = 8,121,600,000, above the int range, hence
		// 94L; one day past the 93-day limit.
		aged.put("deleted", System.currentTimeMillis() - 94L * 24 * 3600 * 1000);
		// Flags 0 opens the database for read and write, which the update needs.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("galmevel.db").getPath(), null, 0);
		db.update("note", aged, "_id=?", new String[] { String.valueOf(id) });
		db.close();
		startHome(null);
		homeController.pause().stop().destroy();
		// column returns null once the row is gone.
		assertNull(column(id, "title"));
	}

	// a swipe over a row of a scrolled list asks to delete that row's note.
	@Test
	public void swipeInScrolledListDeletesTheSwipedNote() {
		// Twenty extra notes plus the welcome note give 21 rows, more than fit on screen, so the
		// list can scroll.
		for (int i = 10; i < 30; i++) {
			note("Note " + i, "");
		}
		MainActivity home = startHome(null);
		ListView list = home.findViewById(R.id.note_list);
		list.setSelection(12);
		idle();
		// Proves the list really scrolled, so the child index of a row differs from its adapter
		// position.
		assertTrue(list.getFirstVisiblePosition() > 5);
		// The third child on screen, whose adapter position is well above 2; the dialog must name
		// this row's note.
		View swiped = list.getChildAt(2);
		String title = ((TextView) swiped.findViewById(R.id.note_title)).getText().toString();
		fling(list, swiped);
		// Lets the swipe animation and any delayed work run before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		deleteDialog(title);
		assertEquals(View.INVISIBLE, swiped.getVisibility());
	}

	// the gallery and the title order are kept across starts.
	@Test
	public void galleryAndSortingAreRemembered() {
		note("b note", "");
		note("a note", "");
		MainActivity home = startHome(null);
		shadowOf(home).clickMenuItem(R.id.notes_gallery);
		shadowOf(home).clickMenuItem(R.id.sort_by_title);
		idle();
		// Ending the screen before the next start checks that both choices survive a new instance.
		homeController.pause().stop().destroy();

		home = startHome(null);
		Gallery gallery = home.findViewById(R.id.note_gallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.note_list).getVisibility());
		// getNoteID maps a gallery position to the note's row id, which is read back as a title.
		MainActivity.NotesGalleryAdapter cards = (MainActivity.NotesGalleryAdapter) gallery.getAdapter();
		List<String> order = new ArrayList<>();
		for (int i = 0; i < cards.getCount(); i++) {
			order.add(column(cards.getNoteID(i), "title"));
		}
		// "Welcome" comes before "a note", so the title sort ranks a capital W ahead of lowercase
		// letters.
		assertEquals(Arrays.asList("Welcome", "a note", "b note"), order);
	}

	// the answer to the storage permission request checks the notes folder and tells the user
	// when it cannot be read.
	@Test
	public void storagePermissionAnswerChecksNotesFolder() {
		MainActivity home = startHome(null);
		// Home asks for storage access on start; the request is reused to answer it.
		PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		File folder = new File(Tools.getGalmeVelDir());
		try {
			// Removes the folder's files and then the folder itself, so the check after the answer
			// finds nothing to read.
			for (File f : folder.exists() ? folder.listFiles() : new File[0]) {
				f.delete();
			}
			folder.delete();
			home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_DENIED });
			idle();
			assertEquals(ctx.getString(R.string.dialog_localstorage_no_read_access),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			// Puts the folder back for later tests, whether or not the assertions passed.
			folder.mkdirs();
		}
	}

	// storage permission denied once before: the next start asks again.
	@Test
	public void storagePermissionIsAskedAgainAfterADenial() {
		// Makes the platform report an earlier denial, the state in which the app must still ask
		// again.
		shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		MainActivity home = startHome(null);
		PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
	}

	// a note created without a title gets the "new note" text as its title.
	@Test
	public void noteWithoutTitleIsTitledNewNote() {
		// A null title is stored as the new_note string.
		assertEquals(ctx.getString(R.string.new_note), column(note(null, "milk"), "title"));
	}

	// ---- helpers ----

	private static void idle() {
		// Runs every main-looper task due at the current fake time without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity startHome(Intent extras) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (extras != null) {
			launch.putExtras(extras);
		}
		// setup() runs create, start, post-create, resume and makes the window visible.
		homeController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return homeController.get();
	}

	/** Builds the activity of the given class that {@code from} started (skipping others). */
	private <T extends Activity> T open(Activity from, Class<T> cls) {
		// Each pass consumes one started intent, so intents skipped here are gone for later calls.
		for (IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;) {
			// Implicit intents have no component and are skipped.
			if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) {
				lastRequest = r;
				// Built from the caller's intent so extras such as "_id" reach the new screen.
				T started = Robolectric.buildActivity(cls, r.intent).setup().get();
				idle();
				return started;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	private static boolean started(Activity from, Class<?> cls) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Hands the result of a finished activity back to the one that started it. */
	private void back(Activity caller, Activity finished) {
		idle();
		// A result is only delivered from an activity that has finished.
		assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
		// Hands over the finished screen's code and data as the caller's onActivityResult would
		// get them.
		shadowOf(caller).receiveResult(lastRequest.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	private long note(String title, String text) {
		DBA dba = new DBA(ctx).openRW();
		long id = dba.createNote(title, text, false);
		dba.close();
		return id;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Only laid-out children are read, so rows scrolled out of view are missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.note_title)).getText().toString());
		}
		return titles;
	}

	private static View row(ListView list, String title) {
		// The first row with that title is used.
		int i = titles(list).indexOf(title);
		assertTrue(title + " not in the list", i >= 0);
		return list.getChildAt(i);
	}

	private static void clickRow(ListView list, String title) {
		View row = row(list, title);
		// The adapter position is taken from the view, which stays correct in a scrolled list.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private static void longClickRow(ListView list, String title) {
		View row = row(list, title);
		int pos = list.getPositionForView(row);
		// Calls the list's long-click listener directly, as a long press on the row would.
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private static void fling(View list, View row) {
		long t = SystemClock.uptimeMillis();
		// The vertical middle of the row, so every event stays on it.
		float y = row.getTop() + row.getHeight() / 2f;
		// Five points 60 px apart sent 10 ms apart: 240 px in 40 ms, 6000 px/s, fast enough to
		// count as a fling.
		float[] xs = { 20, 80, 140, 200, 260 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last UP and the three between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0);
			list.dispatchTouchEvent(e);
			// Events from obtain are pooled and returned after dispatch.
			e.recycle();
		}
	}

	private static List<String> spinnerEntries(MainActivity home) {
		Spinner spinner = home.findViewById(R.id.spinner_actionbar);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			entries.add(((HashMap<?, ?>) spinner.getItemAtPosition(i)).get("Text").toString());
		}
		return entries;
	}

	private static void choose(MainActivity home, String entry) {
		((Spinner) home.findViewById(R.id.spinner_actionbar)).setSelection(spinnerEntries(home).indexOf(entry));
		idle();
	}

	private static String spinnerLabel(MainActivity home) {
		// The separate label that shows the chosen filter with its count.
		return ((TextView) home.findViewById(R.id.spinner_selection_text)).getText().toString();
	}

	/** The delete confirmation shown for the note with this title. */
	private static AlertDialog deleteDialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only showing alert dialogs with a message count, so a closed confirmation for the
			// same title is ignored.
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
					&& title.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no delete confirmation for " + title);
	}

	private static void clickItem(AlertDialog dialog, String item) {
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their text as the dialog's adapter gives it.
			if (item.equals(items.getItemAtPosition(i).toString())) {
				// Clicks the item as the user would, running the dialog's item listener.
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	private long noteId(String title) {
		// Returns the first matching row when several notes share a title.
		String id = query("SELECT _id FROM note WHERE title=?", title);
		assertTrue("no note titled '" + title + "'", id != null);
		return Long.parseLong(id);
	}

	private String column(long id, String column) {
		// Yields the column as text, or null when no row has that id.
		return query("SELECT " + column + " FROM note WHERE _id=?", id);
	}

	private String query(String sql, Object arg) {
		// Opens the database read-only on each call, so every read sees what DBA has written up to
		// then.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("galmevel.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, new String[] { String.valueOf(arg) })) {
			// getString returns numbers as text, which noteId parses back to a long.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private List<String> tagsOf(long id) {
		DBA dba = new DBA(ctx).openReadOnly();
		// The tag names of the note, as an array turned into a list for equality checks.
		List<String> tags = Arrays.asList(dba.getTagsByNoteId(id));
		dba.close();
		return tags;
	}
}
