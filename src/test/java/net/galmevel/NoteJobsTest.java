/*
 * Robolectric tests that drive the note app's screens for search, tags, voice notes, password
 * notes, copying and sending, and check both the UI and the stored rows. Helpers write notes and
 * tags straight through DBA, start activities with Robolectric, and drain the paused main looper
 * so posted work runs before each assertion. Most flows click a menu item, pull the intent the
 * activity started from its shadow, build the target activity from that intent, then hand a result
 * back with receiveResult or callOnActivityResult. Static app state is cleared after each test,
 * and AsyncTasks get a fresh thread pool before each one.
 */
package net.galmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;
import net.galmevel.act.NoteListActivity;
import net.galmevel.act.TagEditActivity;
import net.galmevel.act.TagListActivity;
import net.galmevel.iab.ActivityPremiumIAB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search, tags, voice note, password notes, copy and send a note. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	/**
	 * The Robolectric application context; every DBA and content resolver call uses it, so rows
	 * the helpers write are the ones the activities built in the same test read.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * A cached pool makes a new thread when none is free, so a task started here, such as the copy
	 * in copyNote, does not queue behind a sleeping one.
	 */
	@Before
	public void ownProcess() {
		// one process per test: AsyncTasks that earlier tests left waiting (the purchase restore
		// sleeps 8 s) do not hold up this test's tasks
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Static fields are not reset by the test runner, so without this a buyPro in one test would
	 * leave the PRO plan or a session password set, and the hidden-menu checks at the start of
	 * passwordNoteOnPaidPlanOnly would fail.
	 */
	@After
	public void freshProcess() {
		// the app keeps the plan, the ads block and the session password in static fields
		Config.resetProLicenseBuffer();
		AdManager.sBlockAdsAfterUpgradeTransaction = false;
		MainActivity.sPasswordGiven = null;
	}

	/**
	 * Runs every message and runnable queued on the main looper, including results that background
	 * tasks post back; the helpers call it after each UI action so the screen has caught up before
	 * they assert.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the home screen as the launcher does; the first start also opens the intro. */
	private MainActivity home(Intent intent) {
		// setup() takes the activity through create, start, resume and visible; idle() then runs
		// whatever it posted during those steps.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** The next activity of this app that the activity started, skipping the host's screens. */
	private Intent nextStarted(Activity a, Class<?> cls) {
		// Each call consumes the shadow's queue of started intents in order, so intents skipped
		// here are gone for later calls. Intents with no component, such as implicit ones, never
		// match. It returns null once the queue is empty.
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	private long createNote(String title, String text) {
		DBA dba = new DBA(ctx);
		dba.openRW();
		// The id returned by DBA.createNote is the key the other helpers and the "_id" extras use.
		long id = dba.createNote(title, text, false);
		dba.close();
		return id;
	}

	/** The note's row as stored. */
	private Cursor note(long id) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		Cursor c = dba.fetchNote(id);
		// The row is copied into a MatrixCursor so it can still be read after the DBA and its
		// cursor are closed. Every value is stored as a string, or as null; MatrixCursor parses it
		// back on getInt or getDouble, so "48.1" reads as 48.1 in voiceNote.
		MatrixCursor copy = new MatrixCursor(c.getColumnNames());
		Object[] row = new Object[c.getColumnCount()];
		// Reads the cursor where it stands without moving it, so this relies on fetchNote
		// returning a cursor already on the row.
		for (int i = 0; i < row.length; i++) row[i] = c.isNull(i) ? null : c.getString(i);
		copy.addRow(row);
		c.close();
		dba.close();
		copy.moveToFirst();
		return copy;
	}

	private NoteDisplayActivity showNote(long id) {
		// Uses the same "_id" extra that the intents the app starts itself carry, as the tests
		// read it from them.
		Intent i = new Intent(ctx, NoteDisplayActivity.class).putExtra("_id", id);
		NoteDisplayActivity a = Robolectric.buildActivity(NoteDisplayActivity.class, i).setup().get();
		idle();
		return a;
	}

	private boolean visible(Activity a, int menuItem) {
		// the options menu as the window builds it when the user opens it
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		// findItem returns null, and this throws, if the activity never adds that item id.
		return m.findItem(menuItem).isVisible();
	}

	@Test
	public void search() {
		MainActivity main = home(new Intent(ctx, MainActivity.class));
		long milk = createNote("Buy milk", "at the corner shop");
		createNote("Call Anna", "ask about the milk price");
		createNote("Dentist", "Tuesday");

		// the search menu hands over to the platform's search dialog
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_search));
		SearchManager sm = (SearchManager) main.getSystemService(Context.SEARCH_SERVICE);
		// mSearchDialog is a private SearchManager field read by reflection; its being set shows
		// the platform's search dialog was created.
		assertNotNull(ReflectionHelpers.getField(sm, "mSearchDialog"));

		// the dialog sends the typed query to the searchable activity
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(ctx, MainActivity.class)
				.putExtra(SearchManager.QUERY, "milk");
		MainActivity searching = home(query);
		Intent list = nextStarted(searching, NoteListActivity.class);
		// MainActivity forwards the query to the list screen in the SEARCH_QUERY extra.
		assertEquals("milk", list.getStringExtra("SEARCH_QUERY"));
		NoteListActivity results = Robolectric.buildActivity(NoteListActivity.class, list).setup().get();
		idle();
		ListView lv = results.getListView();
		// Two notes match "milk": "Buy milk" by its title and "Call Anna" by its text "milk
		// price"; "Dentist" does not, so both fields are searched.
		assertEquals(2, lv.getAdapter().getCount());

		// the query is kept in the history, offered first for an empty query, then recent notes
		Cursor c = ctx.getContentResolver().query(
				Uri.parse("content://net.galmevel.note/search_suggest_query/?limit=50"), null, null, null, null);
		// An empty query after search_suggest_query asks for suggestions with no typed text;
		// limit=50 caps the rows.
		assertTrue(c.moveToFirst());
		assertEquals("milk", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(Intent.ACTION_SEARCH, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
		// The history row's intent data is replayed as the data of an ACTION_SEARCH intent;
		// MainActivity must recover "milk" from it, as the next line checks.
		Intent again = new Intent(Intent.ACTION_SEARCH, Uri.parse(c.getString(
				c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))).setClass(ctx, MainActivity.class);
		assertEquals("milk", nextStarted(home(again), NoteListActivity.class).getStringExtra("SEARCH_QUERY"));
		// The other rows are recent notes offered as ACTION_VIEW; a set is compared because their
		// order is not asserted. "Welcome" is a note the test did not create itself.
		java.util.Set<String> recent = new java.util.HashSet<>();
		while (c.moveToNext()) {
			assertEquals(Intent.ACTION_VIEW, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
			recent.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}
		c.close();
		assertEquals(new java.util.HashSet<>(Arrays.asList("Welcome", "Buy milk", "Call Anna", "Dentist")), recent);

		// typed text gives matching notes; choosing one opens it
		c = ctx.getContentResolver().query(
				Uri.parse("content://net.galmevel.note/search_suggest_query/corner?limit=50"), null, null, null, null);
		// "corner" appears only in the text of "Buy milk", so exactly one suggestion comes back.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Buy milk", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Joins the suggestion's data and data id with "/", the way SearchManager builds the data
		// of a suggestion it launches.
		Uri data = Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "/"
				+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		c.close();
		// the platform resolves the link's type through the provider, then the activity for it
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(data, ctx.getContentResolver().getType(data));
		assertEquals(MainActivity.class.getName(), ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MainActivity viewer = home(view.setClass(ctx, MainActivity.class));
		Intent display = nextStarted(viewer, NoteDisplayActivity.class);
		assertEquals(milk, display.getLongExtra("_id", -1));
		// MainActivity only forwards the view request to NoteDisplayActivity and finishes itself.
		assertTrue(viewer.isFinishing());
		NoteDisplayActivity note = Robolectric.buildActivity(NoteDisplayActivity.class, display).setup().get();
		assertEquals("Buy milk", ((TextView) note.findViewById(R.id.noteDisplayTitle)).getText().toString());
	}

	@Test
	public void searchSuggestionsClosedByTheirClientAreNotKept() {
		createNote("Buy milk", "at the corner shop");
		for (int i = 0; i < 3; i++) {
			// Each suggestion cursor is closed by the caller straight away, as a search client
			// does when it is done.
			ctx.getContentResolver().query(Uri.parse("content://net.galmevel.note/search_suggest_query/corner"),
					null, null, null, null).close();
		}
		// getLocalContentProvider returns the provider object running in this process, so its
		// field can be read directly.
		NoteProvider provider = (NoteProvider) ctx.getContentResolver()
				.acquireContentProviderClient(NoteProvider.AUTHORITY).getLocalContentProvider();
		// After three closed queries only one entry is expected to remain in mCursorsOpened, so
		// cursors closed by their clients do not pile up.
		assertEquals(1, provider.mCursorsOpened.size());
	}

	@Test
	public void idsUseEveryLetterAndDigit() {
		// checklist items and public links take their ids from GUID
		String ids = GUID.create(10000);
		for (char ch : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray()) {
			assertTrue("no " + ch, ids.indexOf(ch) >= 0);
		}
	}

	private long tag(String name, long... noteIds) {
		DBA dba = new DBA(ctx);
		dba.openRW();
		long id = dba.createTag(name);
		// With no note ids the tag is created unused, as tagNote needs.
		for (long n : noteIds) dba.addTagToNote(n, id);
		dba.close();
		return id;
	}

	private String[] tagsOf(long noteId) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		String[] t = dba.getTagsByNoteId(noteId);
		dba.close();
		return t;
	}

	private String[] sortedTags(long noteId) {
		String[] t = tagsOf(noteId);
		// Sorts in place so assertions do not depend on the order getTagsByNoteId returns.
		Arrays.sort(t);
		return t;
	}

	private String rowText(ListView lv, int pos, int id) {
		// Asks the adapter for a fresh row view, bypassing ListView layout, so it works before any
		// children are laid out.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	/** The tag screen the caller started: the user types a name and saves; its result goes back. */
	private void editTag(Activity caller, Class<?> expected, String name) {
		// Pops the next for-result intent, so a rename intent that was only peeked earlier is the
		// one edited here.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		TagEditActivity edit = Robolectric.buildActivity(TagEditActivity.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.tag_name)).setText(name);
		edit.findViewById(R.id.button_save).performClick();
		assertTrue(edit.isFinishing());
		// Feeds the edit screen's result code and intent back to the caller, as the framework
		// would on return; idle() then lets the list refresh.
		shadowOf(caller).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
	}

	@Test
	public void tagList() {
		long a = createNote("Paint fence", ""), b = createNote("Mow lawn", "");
		tag("garden", a, b);
		tag("work", a);
		TagListActivity tags = Robolectric.buildActivity(TagListActivity.class).setup().get();
		idle();
		ListView lv = tags.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("garden", rowText(lv, 0, R.id.tag_name));
		// "garden" is on both notes and "work" on one, so the description uses the plural "2
		// notes" and the singular "1 note".
		assertEquals("2 notes", rowText(lv, 0, R.id.tag_description));
		assertEquals("1 note", rowText(lv, 1, R.id.tag_description));

		// add; the default name is selected, so typing replaces it
		tags.findViewById(R.id.button_tag_new).performClick();
		// peek leaves the intent queued, so editTag below can still pop and complete it.
		EditText fresh = Robolectric.buildActivity(TagEditActivity.class, shadowOf(tags).peekNextStartedActivityForResult().intent)
				.setup().get().findViewById(R.id.tag_name);
		assertEquals(0, fresh.getSelectionStart());
		// The selection runs from 0 to the default name's length, covering all of it.
		assertEquals(ctx.getString(R.string.default_tag_name).length(), fresh.getSelectionEnd());
		// The name is saved trimmed as "home", which sorts between "garden" and "work", so the new
		// row is at position 1 with no notes.
		editTag(tags, TagEditActivity.class, "home ");
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("not used", rowText(lv, 1, R.id.tag_description));
		assertEquals("home", rowText(lv, 1, R.id.tag_name));

		// rename by tapping the row; an empty name is refused
		shadowOf(lv).performItemClick(2);
		IntentForResult rename = shadowOf(tags).peekNextStartedActivityForResult();
		TagEditActivity blank = Robolectric.buildActivity(TagEditActivity.class, rename.intent).setup().get();
		assertEquals("work", ((EditText) blank.findViewById(R.id.tag_name)).getText().toString());
		((EditText) blank.findViewById(R.id.tag_name)).setText("  ");
		blank.findViewById(R.id.button_save).performClick();
		assertEquals("Tag without name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A blank name shows the alert and leaves the screen open; editTag then builds a second
		// edit screen from the same still-queued intent.
		assertFalse(blank.isFinishing());
		editTag(tags, TagEditActivity.class, "office");
		assertEquals("office", rowText(lv, 2, R.id.tag_name));
		// Renaming keeps the tag's note links, so note a now carries "garden" and "office".
		assertArrayEquals(new String[] { "garden", "office" }, sortedTags(a));

		// delete from the context menu, after the plural confirmation
		shadowOf(lv).populateItems();
		lv.getChildAt(0).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // menu_tag_delete
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("garden", shadowOf(confirm).getTitle().toString());
		assertEquals("2 notes use this tag. Delete the tag?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting "garden" leaves "home" and "office"; note b had only "garden", so it ends with
		// no tags.
		assertEquals(2, lv.getAdapter().getCount());
		assertArrayEquals(new String[] { "office" }, tagsOf(a));
		assertEquals(0, tagsOf(b).length);
	}

	@Test
	public void tagNote() {
		long note = createNote("Paint fence", "");
		tag("work");
		tag("garden");
		NoteDisplayActivity show = showNote(note);
		TextView tags = show.findViewById(R.id.tags);
		// A note without tags hides the tags line.
		assertEquals(View.GONE, tags.getVisibility());

		assertTrue(shadowOf(show).clickMenuItem(R.id.menu_note_tag));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add tag", shadowOf(add).getTitle().toString());
		// The choices are sorted, so "garden" is item 0 even though "work" was created first.
		shadowOf(add).clickOnItem(0); // garden (sorted)
		idle();
		assertArrayEquals(new String[] { "garden" }, tagsOf(note));
		assertEquals("garden", tags.getText().toString());

		shadowOf(show).clickMenuItem(R.id.menu_note_tag);
		AlertDialog add2 = ShadowAlertDialog.getLatestAlertDialog();
		// The add dialog lists only tags the note does not yet have.
		assertEquals(1, add2.getListView().getAdapter().getCount()); // only the unassigned "work"
		shadowOf(add2).clickOnItem(0);
		idle();
		// The note's tags are joined with ", " in the tags line.
		assertEquals("garden, work", tags.getText().toString());

		// tapping the tags removes one
		tags.performClick();
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove tag", shadowOf(remove).getTitle().toString());
		// The remove dialog lists the note's own tags; item 1 is "work".
		shadowOf(remove).clickOnItem(1); // work
		idle();
		assertArrayEquals(new String[] { "garden" }, tagsOf(note));
		assertEquals("garden", tags.getText().toString());
	}

	@Test
	public void voiceNote() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.1);
		here.setLongitude(-1.7);
		here.setTime(System.currentTimeMillis());
		// A last known network location is set so the new note picks up its coordinates, checked
		// as latitude 48.1 at the end.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		MainActivity main = home(new Intent(ctx, MainActivity.class));
		shadowOf(main).clickMenuItem(R.id.new_text_note_voice);
		// With no activity handling the speech intent, the app shows a toast instead of starting
		// one.
		assertEquals("Voice recognition is not available.", ShadowToast.getTextOfLatestToast());

		// a recognizer is installed on the device
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "Recognizer";
		// Registering a ResolveInfo for the speech intent makes the package manager report a
		// handler, so the next click starts recognition.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		shadowOf(main).clickMenuItem(R.id.new_text_note_voice);
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		// Skips other for-result intents queued earlier; if none is the speech request, asked
		// becomes null and the loop throws.
		while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(asked.intent.getAction())) {
			asked = shadowOf(main).getNextStartedActivityForResult();
		}
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("call the plumber", "call the plum bar")));
		// Two candidates come back, so the app asks which one to keep; picking item 1 makes "call
		// the plum bar" the title.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		idle();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Speak your note", shadowOf(choices).getTitle().toString());
		assertEquals(2, choices.getListView().getAdapter().getCount());
		shadowOf(choices).clickOnItem(1);
		idle();

		Intent edit = nextStarted(main, NoteEditActivity.class);
		long id = edit.getLongExtra("_id", -1);
		Cursor c = note(id);
		assertEquals("call the plum bar", c.getString(c.getColumnIndex("title")));
		assertEquals(48.1, c.getDouble(c.getColumnIndex("loc_latitude")), 1e-6);
	}

	/**
	 * Test only: on the purchase screen the user buys PRO and the store's screen comes back paid
	 * with the purchase data the store sends (this path checks no signature).
	 */
	private void buyPro() throws Exception {
		ActivityPremiumIAB iab = Robolectric.buildActivity(ActivityPremiumIAB.class).setup().get();
		idle();
		// Opens the offer and picks PRO; idle() lets the billing flow start its IntentSender for
		// result.
		iab.findViewById(R.id.buttonBuy).performClick();
		iab.findViewById(R.id.buttonBuyPro).performClick();
		idle();
		// The reply must carry the same request code the app used, or onActivityResult would not
		// match it.
		int request = shadowOf(iab).getLastIntentSenderRequest().requestCode;
		JSONObject purchase = new JSONObject().put("orderId", "GPA.1234").put("packageName", ctx.getPackageName())
				.put("productId", "upgrade_to_pro_version").put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("purchaseToken", "token");
		shadowOf(iab).callOnActivityResult(request, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
		idle();
	}

	private int encrypted(long id) {
		Cursor c = note(id);
		// Reads the flag as an int: 1 once a password is set and 0 otherwise, as the tests assert.
		return c.getInt(c.getColumnIndex("encrypted"));
	}

	private AlertDialog typePasswords(String... pw) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.text_password)).setText(pw[0]);
		// Unlock dialogs have only one field, so the confirm field is filled only when a second
		// value is given.
		if (pw.length > 1) ((EditText) d.findViewById(R.id.text_password_confirm)).setText(pw[1]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void passwordNoteOnPaidPlanOnly() throws Exception {
		MainActivity main = home(new Intent(ctx, MainActivity.class));
		// On the free plan both password menu items are hidden.
		assertFalse(visible(main, R.id.new_password_note));
		NoteDisplayActivity plain = showNote(createNote("Bank", "PIN 1234"));
		assertFalse(visible(plain, R.id.menu_add_password));

		buyPro();
		assertEquals(Plan.PRO, Config.getMyPlan(ctx));
		main = home(new Intent(ctx, MainActivity.class));
		assertTrue(visible(main, R.id.new_password_note));
		// plain is not rebuilt; visible() reruns the menu callbacks, so the paid plan is read
		// anew.
		assertTrue(visible(plain, R.id.menu_add_password));

		shadowOf(main).clickMenuItem(R.id.new_password_note);
		Intent create = nextStarted(main, NoteDisplayActivity.class);
		// The note screen is told by the MODE extra to create a note and ask for its password
		// first.
		assertEquals(NoteDisplayActivity.MODE_CREATE_PASSWORD_NOTE, create.getIntExtra("MODE", 0));
		NoteDisplayActivity show = Robolectric.buildActivity(NoteDisplayActivity.class, create).setup().get();
		idle();
		typePasswords("secret", "secret");
		assertEquals("Password set", ShadowToast.getTextOfLatestToast());
		long id = create.getLongExtra("_id", -1);
		Cursor c = note(id);
		assertEquals(1, c.getInt(c.getColumnIndex("encrypted")));
		String stored = c.getString(c.getColumnIndex("description"));
		// The stored description decrypts with the same password to the placeholder text, so the
		// new note is saved encrypted.
		assertEquals("This note is protected by your password.", Crypto.cipherText(stored, "secret", Cipher.DECRYPT_MODE));
		// Once the password is set the screen goes on to the editor for the same note id.
		assertEquals(id, nextStarted(show, NoteEditActivity.class).getLongExtra("_id", -1));
	}

	@Test
	public void passwordNote() throws Exception {
		buyPro();
		long bank = createNote("Bank", "PIN 1234");
		ActivityController<NoteDisplayActivity> screen = Robolectric.buildActivity(NoteDisplayActivity.class,
				new Intent(ctx, NoteDisplayActivity.class).putExtra("_id", bank)).setup();
		NoteDisplayActivity show = screen.get();
		shadowOf(show).clickMenuItem(R.id.menu_add_password);
		// "abc" fails the length check and the mismatched pair fails the match check; neither
		// encrypts the note, as the following assertion shows.
		typePasswords("abc", "abc");
		assertEquals("The password is too short.", ShadowToast.getTextOfLatestToast());
		shadowOf(show).clickMenuItem(R.id.menu_add_password);
		typePasswords("secret", "secrets");
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, encrypted(bank));
		shadowOf(show).clickMenuItem(R.id.menu_add_password);
		typePasswords("secret", "secret");
		assertEquals(1, encrypted(bank));
		// Tearing the screen down clears the session password, so the next open must ask for it
		// again.
		screen.pause().stop().destroy();
		assertNull(MainActivity.sPasswordGiven);

		// opening asks for the password; a wrong one is refused
		show = showNote(bank);
		typePasswords("wrong");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		// A wrong password closes the note screen rather than showing the text.
		assertTrue(show.isFinishing());
		show = showNote(bank);
		typePasswords("secret");
		assertEquals("PIN 1234", ((TextView) show.findViewById(R.id.noteDisplayText)).getText().toString());

		// a further note must take the same password
		long other = createNote("Mail", "login");
		NoteDisplayActivity second = showNote(other);
		shadowOf(second).clickMenuItem(R.id.menu_add_password);
		// Since a password already exists, adding one to another note asks for that password in a
		// single field; "other" is refused and the note stays plain.
		typePasswords("other");
		assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, encrypted(other));

		// remove the password
		shadowOf(show).clickMenuItem(R.id.menu_remove_password);
		assertEquals("Password removed", ShadowToast.getTextOfLatestToast());
		Cursor c = note(bank);
		assertEquals(0, c.getInt(c.getColumnIndex("encrypted")));
		assertEquals("PIN 1234", c.getString(c.getColumnIndex("description")));
	}

	@Test
	public void passwordKeepsTheTextsLeadingSpacesAndLineBreaks() throws Exception {
		buyPro();
		// Leading spaces, a tab and a trailing newline must survive encrypting and decrypting
		// unchanged.
		long bank = createNote("Bank", "  PIN 1234\n\tcode 42\n");
		NoteDisplayActivity show = showNote(bank);
		shadowOf(show).clickMenuItem(R.id.menu_add_password);
		typePasswords("secret", "secret");
		assertEquals(1, encrypted(bank));
		shadowOf(show).clickMenuItem(R.id.menu_remove_password);
		Cursor c = note(bank);
		assertEquals("  PIN 1234\n\tcode 42\n", c.getString(c.getColumnIndex("description")));
	}

	@Test
	public void copyNote() throws Exception {
		long shared = createNote("Recipe", "flour, eggs");
		DBA dba = new DBA(ctx);
		dba.openRW();
		// The fourth argument records another user as the note's sender, which makes it read-only:
		// copy is offered and edit is hidden.
		dba.updateNote(shared, "Recipe", "flour, eggs", "anna@example.org"); // a friend's note: read-only
		dba.close();
		NoteDisplayActivity show = showNote(shared);
		assertTrue(visible(show, R.id.menu_copy_note));
		assertFalse(visible(show, R.id.menu_edit_note));

		shadowOf(show).clickMenuItem(R.id.menu_copy_note);
		Intent edit = null;
		// Polls for up to 200 × 50 ms = 10 s; each pass idles the main looper so the task's result
		// can run and start the editor.
		for (int i = 0; i < 200 && edit == null; i++) { // the copy runs as an AsyncTask
			Thread.sleep(50);
			idle();
			edit = nextStarted(show, NoteEditActivity.class);
		}
		assertEquals("Note copied", ShadowToast.getTextOfLatestToast());
		assertNotNull(edit);
		long copy = edit.getLongExtra("_id", -1);
		assertNotEquals(shared, copy);
		Cursor c = note(copy);
		assertEquals("Copy of Recipe", c.getString(c.getColumnIndex("title")));
		// The copy belongs to this user, so it has no sender and can be edited, as the open editor
		// shows.
		assertNull(c.getString(c.getColumnIndex("cloud_user_from")));
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
		assertFalse(editor.isFinishing());
		assertEquals("Copy of Recipe", ((TextView) editor.findViewById(R.id.title)).getText().toString());
		assertEquals("flour, eggs", ((TextView) editor.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void sendNote() {
		NoteDisplayActivity show = showNote(createNote("Party", "Saturday 8pm & games"));
		shadowOf(show).clickMenuItem(R.id.menu_send_note);
		Intent text = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		// Plain sending shares the title as subject and the text as body.
		assertEquals("text/plain", text.getType());
		assertEquals("Party", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Saturday 8pm & games", text.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(show).clickMenuItem(R.id.menu_send_note_email);
		Intent mail = shadowOf(show).getNextStartedActivity();
		// The e-mail variant uses the message/rfc822 type so mail apps take it.
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Party", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(show).clickMenuItem(R.id.menu_send_note_twitter);
		Intent tweet = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// Title and text are joined with a space and form-encoded: spaces become "+" and "&"
		// becomes "%26", giving "Party+Saturday+8pm+%26+games".
		assertEquals("https://twitter.com/intent/tweet?text=Party+Saturday+8pm+%26+games", tweet.getDataString());

		shadowOf(show).clickMenuItem(R.id.menu_send_note_googleplus);
		// The same encoded text is passed in the content parameter.
		assertEquals("https://m.google.com/app/plus/x/?v=compose&content=Party+Saturday+8pm+%26+games",
				shadowOf(show).getNextStartedActivity().getDataString());
	}
}
