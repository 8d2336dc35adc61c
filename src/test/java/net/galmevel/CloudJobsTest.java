package net.galmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.galmevel.act.ActivityPremiumAbout;
import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;
import net.galmevel.act.UserLoginActivity;
import net.galmevel.act.UserMyDataActivity;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.DataAccessObject;
import net.galmevel.cloud.DeviceSync;
import net.galmevel.cloud.PlanPurchaseConsts;
import net.galmevel.cloud.Queue;
import net.galmevel.cloud.UnreadNoteComment;
import net.galmevel.cloud.UnreadNoteInbox;
import net.galmevel.cloud.parse.PushNotification;
import net.galmevel.cloud.parse.PushReceiver;
import net.galmevel.iab.SKU;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud features (share, inbox, comments, sync, device sync, push, plan) against the parse-server
 * on this machine (stubs/parse-server, started by its start.sh). Users are made fresh for each test
 * with the master key, which the test uses only to set up and to look at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

	private static final String PASSWORD = "secret-12";
	private static final File PUSH_LOG = new File("stubs/parse-server/run/push.log");

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	// ---------------------------------------------------------------------------------------
	// sharing

	@Test
	public void shareNoteWithFriendUnshareAndMemoryLimit() throws Exception {
		String[] alice = newUser("Alice"), bob = newUser("Bob");
		befriend(alice, bob);
		device("devA");
		login(alice);
		long id = note("Lunch plan", "pizza at noon");
		NoteDisplayActivity screen = open(id);
		String cloudId = shareByMenu(screen, bob);

		JSONObject own = serverNote(alice[0], cloudId);
		assertEquals("Lunch plan", own.getString("title"));
		assertEquals(new JSONArray().put(bob[0]).toString(), own.getString("sharedwith"));
		assertEquals("pizza at noon", serverNote(bob[0], cloudId).getString("text"));
		waitFor("push to Bob", () -> push(bob[0], PushNotification.ACTION_INBOX_NOTE_UPDATE, cloudId) != null);
		View bobButton = screen.findViewById(R.id.flowLayoutSharedButtons).findViewWithTag(bob[0]);
		assertEquals("Bob", ((TextView) bobButton).getText().toString());

		// the owner unshares: Bob's copy goes, and on the FREE plan the owner's copy too
		bobButton.performClick();
		settle();
		assertNull(serverNote(bob[0], cloudId));
		assertNull(serverNote(alice[0], cloudId));
		assertEquals(0, sharedWith(id));

		// 6 MB of Alice's photos in the cloud: over the FREE plan's 5 MB, counted by the next sync
		rest("POST", "classes/photos", new JSONObject().put("photokey", alice[0] + "/devOld##1##1").put("size", 6000000));
		assertTrue(shadowOf(home()).clickMenuItem(R.id.cloud_synchronize));
		settle();
		assertEquals(6000000L, prefs.getLong("cloud_used_s3_mem", 0));
		// on the FREE plan a note shared with nobody stays on the phone
		assertNull(serverNote(alice[0], cloudId));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share_note));
		LinearLayout friends = ShadowDialog.getLatestDialog().findViewById(R.id.user_list);
		friends.getChildAt(0).findViewById(R.id.button_user_share).performClick();
		settle();
		assertEquals(ctx.getString(R.string.dialog_cloud_plan_limit_reached),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, sharedWith(id));
		assertNull(serverNote(bob[0], cloudId));
	}

	// "@friend" in a new note's title shares the note with that friend only

	@Test
	public void atFriendInNewNoteTitleSharesWithThatFriend() throws Exception {
		String[] alice = newUser("Alice"), bob = newUser("Bob"), carl = newUser("Carl");
		rest("PUT", "users/" + alice[0], new JSONObject().put("friends", new JSONArray().put(bob[0]).put(carl[0])));
		device("devA");
		login(alice);
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.title)).setText("Lunch @" + bob[1] + " " + carl[1]);
		View save = edit.findViewById(R.id.title_bar_button_save);
		(save != null && save.getVisibility() == View.VISIBLE ? save : edit.findViewById(R.id.button_save)).performClick();
		settle();
		long id = count("SELECT MAX(_id) FROM note");
		String cloudId = alice[0] + "##devA##" + id;
		assertEquals("Lunch  " + carl[1], title(id));
		assertEquals(1, sharedWith(id));
		assertEquals("Lunch  " + carl[1], serverNote(bob[0], cloudId).getString("title"));
		assertNull(serverNote(carl[0], cloudId));
	}

	// ---------------------------------------------------------------------------------------
	// inbox

	@Test
	public void inboxNoteArrivesBySyncAndByPushIsReadOnlyAndReceiverUnshares() throws Exception {
		String[] alice = newUser("Alice"), bob = newUser("Bob");
		befriend(alice, bob);
		device("devA");
		login(alice);
		String cloudId = shareByMenu(open(note("Trip", "bring boots")), bob);
		logout();

		device("devB");
		login(bob);
		long inbox = inboxNote(cloudId);
		assertTrue(UnreadNoteInbox.get().contains(ctx, inbox));
		Notification n = notification(2099999999);
		assertNotNull("inbox notification", n);

		// tapping the notification shows the Inbox filter, where the note has its unread mark
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
		settle();
		assertEquals(ctx.getString(R.string.note_picker_shared_inbox),
				((java.util.Map<?, ?>) main.getSpinner().getSelectedItem()).get("Text"));
		ListView list = main.findViewById(R.id.note_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.note_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.unreadLL).getVisibility());

		// opened: read-only, and the mark is cleared
		NoteDisplayActivity screen = open(inbox);
		assertEquals("Trip", ((TextView) screen.findViewById(R.id.noteDisplayTitle)).getText().toString());
		assertFalse(UnreadNoteInbox.get().contains(ctx, inbox));
		Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_edit_note).isVisible());
		assertFalse(menu.findItem(R.id.menu_share_note).isVisible());
		assertTrue(menu.findItem(R.id.menu_copy_note).isVisible());

		// Alice changes the note on her phone (its upload rewrites Bob's copy) and her push comes
		JSONObject copy = serverNote(bob[0], cloudId);
		rest("PUT", "classes/notes/" + copy.getString("objectId"), new JSONObject().put("title", "Trip to Oslo")
				.put("text", "bring boots and a hat").put("changed", System.currentTimeMillis()));
		deliver(push(bob[0], PushNotification.ACTION_INBOX_NOTE_UPDATE, cloudId), bob[0]);
		settle();
		assertEquals("Trip to Oslo", title(inbox));
		assertTrue(UnreadNoteInbox.get().contains(ctx, inbox));
		// read on Bob's other phone: the mark goes here too
		deliver(new JSONObject().put("action", PushNotification.ACTION_INBOX_NOTE_READ).put("noteCloudId", cloudId)
				.put("deviceId", "devB2"), bob[0]);
		assertFalse(UnreadNoteInbox.get().contains(ctx, inbox));

		// the receiver unshares: his copy goes, Alice's copy no longer names him, and her devices hear it
		screen = open(inbox);
		screen.findViewById(R.id.button_unshare_by_receiver).performClick();
		settle();
		assertTrue(screen.isFinishing());
		assertNull(serverNote(bob[0], cloudId));
		assertEquals("[]", serverNote(alice[0], cloudId).getString("sharedwith"));
		assertEquals(0, count("SELECT COUNT(*) FROM note WHERE cloud_user_from IS NOT NULL"));
		waitFor("push to Alice", () -> push(alice[0], PushNotification.ACTION_MY_NOTE_UPDATE, cloudId) != null);
		assertEquals("devB", push(alice[0], PushNotification.ACTION_MY_NOTE_UPDATE, cloudId).getString("deviceId"));
	}

	// ---------------------------------------------------------------------------------------
	// comments, with their two pushes (NOTE_COMMENT, COMMENT_READ)

	@Test
	public void receiverCommentsOwnerGetsItByPush() throws Exception {
		String[] alice = newUser("Alice"), bob = newUser("Bob");
		befriend(alice, bob);
		rest("PUT", "users/" + alice[0], new JSONObject().put("devices", new JSONArray().put("devA2")));
		device("devA");
		login(alice);
		long mine = note("Party", "Saturday 8pm");
		String cloudId = shareByMenu(open(mine), bob);
		logout();

		device("devB");
		login(bob);
		NoteDisplayActivity screen = open(inboxNote(cloudId));
		View commentButton = findByText(screen.findViewById(R.id.llNoteComments), ctx.getString(R.string.button_note_comment));
		assertTrue("Comment button shown", commentButton.isShown());
		commentButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text_comment)).setText("Count me in");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		waitFor("comment push to Alice", () -> push(alice[0], PushNotification.ACTION_NOTE_COMMENT, cloudId) != null);
		JSONObject commentPush = push(alice[0], PushNotification.ACTION_NOTE_COMMENT, cloudId);
		assertEquals("Count me in", commentPush.getString("comment"));
		logout();

		device("devA");
		login(alice);
		deliver(commentPush, alice[0]);
		settle();
		assertTrue(UnreadNoteComment.get().contains(ctx, mine));
		assertNotNull("comment notification", notification(2099999998));
		screen = open(mine);
		View line = findByText(screen.findViewById(R.id.llNoteComments), "Count me in");
		assertNotNull(line);
		assertEquals("Bob", ((TextView) ((View) line.getParent()).findViewById(R.id.commentingUser)).getText().toString());
		assertFalse(UnreadNoteComment.get().contains(ctx, mine));
		// Alice has another phone: it hears that the comment was read ...
		waitFor("comment-read push", () -> push(alice[0], PushNotification.ACTION_COMMENT_READ, cloudId) != null);
		// ... and a read on that phone clears the mark here
		deliver(commentPush, alice[0]);
		settle();
		assertTrue(UnreadNoteComment.get().contains(ctx, mine));
		deliver(new JSONObject().put("action", PushNotification.ACTION_COMMENT_READ).put("noteCloudId", cloudId)
				.put("deviceId", "devA2"), alice[0]);
		settle();
		assertFalse(UnreadNoteComment.get().contains(ctx, mine));
	}

	// ---------------------------------------------------------------------------------------
	// sync

	@Test
	public void premiumSyncAcrossTwoDevicesWithPhotos() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS);
		device("dev1");
		login(uma);
		assertEquals(Plan.PREMIUM, Config.getMyPlan(ctx));
		long keep = note("Groceries", "eggs"), drop = note("Old idea", "drop it");
		long photo = photo(keep);
		long photoSize = new File(Tools.getPhotoFileName(photo)).length();
		assertTrue(shadowOf(home()).clickMenuItem(R.id.cloud_synchronize));
		settle();
		String keepId = uma[0] + "##dev1##" + keep, dropId = uma[0] + "##dev1##" + drop;
		String photoId = uma[0] + "/dev1##" + keep + "##" + photo;
		assertEquals("eggs", serverNote(uma[0], keepId).getString("text"));
		assertEquals(new JSONArray().put(photoId).toString(), serverNote(uma[0], keepId).getString("photos"));
		assertEquals(photoSize, query("photos", new JSONObject().put("photokey", photoId)).getJSONObject(0).getLong("size"));

		// changed and deleted on device 1, synced from the premium screen's menu
		DBA dba = new DBA(ctx);
		dba.openRW();
		dba.updateNote(keep, "Groceries today", "eggs");
		dba.deleteNote(drop, ctx.getContentResolver());
		dba.close();
		ActivityPremiumAbout premium = Robolectric.buildActivity(ActivityPremiumAbout.class).setup().get();
		assertTrue(shadowOf(premium).clickMenuItem(R.id.menu_sync_notes));
		settle();
		assertEquals("Groceries today", serverNote(uma[0], keepId).getString("title"));
		assertTrue(serverNote(uma[0], dropId).getLong("deleted") > 0);

		// device 2: the same account on another phone
		logout();
		ctx.deleteDatabase("galmevel.db");
		device("dev2");
		login(uma);
		assertTrue(Config.hasMultipleDevices(ctx));
		DBA dba2 = new DBA(ctx);
		dba2.openReadOnly();
		long there = dba2.getNoteIdfromCloudId_MyNotes(keepId);
		long[] photos = dba2.getPhotoIDsByNote(there);
		dba2.close();
		assertEquals("Groceries today", title(there));
		assertEquals(1, photos.length);
		assertEquals(photoSize, new File(Tools.getPhotoFileName(photos[0])).length());
		assertEquals(0, count("SELECT COUNT(*) FROM note WHERE title = 'Old idea'"));

		// the photo removed on device 2 goes with the "not synced" dialog's Sync button
		dba2.openRW();
		dba2.deletePhoto(photos[0], ctx.getContentResolver());
		dba2.close();
		MainActivity main = home();
		main.findViewById(R.id.titleButtonRefreshSync).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		JSONObject byKey = new JSONObject().put("photokey", photoId);
		waitFor("photo removed from the server", () -> rows("photos", byKey) == 0);
	}

	// ---------------------------------------------------------------------------------------
	// device sync

	@Test
	public void deviceSyncAlarmSyncsWhenItFires() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS);
		rest("PUT", "users/" + uma[0], new JSONObject().put("devices", new JSONArray().put("dev9")));
		device("dev1");
		login(uma);
		assertTrue(Config.hasMultipleDevices(ctx));
		long id = note("Plan", "draft");

		// saving an edit arms the alarm, 3 minutes ahead
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class,
				new Intent(ctx, NoteEditActivity.class).putExtra("_id", id)).setup().get();
		((EditText) edit.findViewById(R.id.title)).setText("Plan B");
		View save = edit.findViewById(R.id.title_bar_button_save);
		(save != null && save.getVisibility() == View.VISIBLE ? save : edit.findViewById(R.id.button_save)).performClick();
		assertTrue(edit.isFinishing());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertNotNull(alarm);
		long inMs = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(inMs > 170000 && inMs <= 181000);
		assertTrue(prefs.getBoolean("device_sync_alarm_active", false));

		// it fires: the note reaches the server and the other device is told
		alarm.operation.send();
		settle();
		String cloudId = uma[0] + "##dev1##" + id;
		assertEquals("Plan B", serverNote(uma[0], cloudId).getString("title"));
		assertFalse(prefs.getBoolean("device_sync_alarm_active", true));
		waitFor("push to my devices", () -> push(uma[0], PushNotification.ACTION_MY_NOTES_UPDATE, null) != null);
		JSONObject p = push(uma[0], PushNotification.ACTION_MY_NOTES_UPDATE, null);
		assertEquals("dev1", p.getString("deviceId"));
		assertEquals(new JSONArray().put(cloudId).toString(), p.getJSONArray("noteCloudIDs").toString());
	}

	// ---------------------------------------------------------------------------------------
	// pushes from my other devices and from the server

	@Test
	public void pushesFromMyOtherDevicesAndTheServer() throws Exception {
		String[] uma = newUser("Uma");
		device("dev1");
		login(uma);
		assertEquals(Plan.FREE, Config.getMyPlan(ctx));

		// my other phone uploaded two notes (one tagged) and says so
		String a = uma[0] + "##dev9##7", b = uma[0] + "##dev9##8";
		long now = System.currentTimeMillis();
		String rowA = cloudNote(uma[0], a, "Bills", "pay rent", "[\"home\"]", now);
		cloudNote(uma[0], b, "Books", "read more", "[]", now);
		deliver(new JSONObject().put("action", PushNotification.ACTION_MY_NOTE_UPDATE).put("noteCloudId", a)
				.put("deviceId", "dev9"), uma[0]);
		settle();
		long local = myNote(a);
		assertEquals("Bills", title(local));
		// a push that this device sent itself is left alone
		deliver(new JSONObject().put("action", PushNotification.ACTION_MY_NOTE_UPDATE).put("noteCloudId", b)
				.put("deviceId", "dev1"), uma[0]);
		settle();
		assertEquals(0, count("SELECT COUNT(*) FROM note WHERE title = 'Books'"));
		rest("PUT", "classes/notes/" + rowA, new JSONObject().put("text", "pay rent today").put("changed", now + 5000));
		deliver(new JSONObject().put("action", PushNotification.ACTION_MY_NOTES_UPDATE)
				.put("noteCloudIDs", new JSONArray().put(a).put(b)).put("deviceId", "dev9"), uma[0]);
		settle();
		assertEquals("pay rent today", text(local));
		assertEquals(1, count("SELECT COUNT(*) FROM note WHERE title = 'Books'"));
		// the tag is linked once, however often the note is pulled
		assertEquals(1, count("SELECT COUNT(*) FROM rel_notes_tags WHERE note_id = " + local));

		// my name changed on the other phone
		rest("PUT", "users/" + uma[0], new JSONObject().put("displayName", "Uma K."));
		deliver(new JSONObject().put("action", PushNotification.ACTION_USER_CHANGED).put("userId", uma[0])
				.put("deviceId", "dev9"), uma[0]);
		settle();
		assertEquals("Uma K.", Cloud.getMyUserDisplayName(ctx));

		// the server tells of a purchase: the plan is read again and the user is told
		purchase(uma, SKU.PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_Y);
		deliver(new JSONObject().put("action", PushNotification.ACTION_PURCHASE)
				.put("productId", SKU.PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_Y).put("orderId", "GPA.1"), uma[0]);
		waitFor("plan", () -> Config.getMyPlan(ctx) == Plan.PREMIUM);
		assertNotNull(notification(PushReceiver.NOTIFICATION_ID_PURCHASE));
		assertEquals(0, prefs.getLong("last_cloud_sync", 0));
		settle();

		// ... or asks to read the store's purchases again, which the home screen does once
		deliver(new JSONObject().put("action", PushNotification.ACTION_REFRESH_IAB_PURCHASES), uma[0]);
		assertTrue(prefs.getBoolean("need_googleiab_sync", false));
		home();
		assertFalse(prefs.getBoolean("need_googleiab_sync", false));
	}

	// ---------------------------------------------------------------------------------------
	// plan

	@Test
	public void planMemoryStatsAndRetentionFromTheServer() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS, "refund");
		purchase(uma, SKU.PRODUCT_ID_UPGRADE_TO_PRO);
		device("dev1");
		login(uma);
		assertEquals(Plan.PRO.name(), prefs.getString("my_user_plan", null));

		// a premium subscription bought; the next sync reads it, uploads the photo, counts the cloud use
		purchase(uma, SKU.PRODUCT_ID_SUBSCRIBE_TO_PREMIUM_M);
		long id = note("Holiday", "beach");
		long photo = photo(id);
		Object analytics = eventuallyQueueEvents();
		MainActivity main = home();
		assertTrue(shadowOf(main).clickMenuItem(R.id.cloud_synchronize));
		settle();
		assertEquals(Plan.PREMIUM.name(), prefs.getString("my_user_plan", null));
		// the cloud use is what the user's photos take on the server, this note's photo among them
		JSONArray photos = query("photos", new JSONObject().put("photokey",
				new JSONObject().put("$regex", "^" + uma[0] + "/")));
		long stored = 0;
		boolean holiday = false;
		for (int i = 0; i < photos.length(); i++) {
			stored += photos.getJSONObject(i).getLong("size");
			holiday |= photos.getJSONObject(i).getString("photokey").equals(uma[0] + "/dev1##" + id + "##" + photo);
		}
		assertTrue(holiday);
		assertEquals(stored, prefs.getLong("cloud_used_s3_mem", 0));
		JSONObject installation = query("_Installation", new JSONObject().put("userId", uma[0])).getJSONObject(0);
		assertEquals(count("SELECT COUNT(*) FROM note"), installation.getLong("noteCount"));
		// the day's retention event went through the SDK's eventually queue to the server
		assertTrue((Boolean) analytics.getClass().getMethod("waitFor", int.class).invoke(analytics, 1));
	}

	// ---------------------------------------------------------------------------------------
	// faults on the sync paths

	@Test
	public void corruptQueueAndFailedUploadDoNotPassAsSynced() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS);
		String other = uma[0] + "##dev9##3";
		cloudNote(uma[0], other, "From my tablet", "hello", "[]", System.currentTimeMillis());
		// a queue left unreadable (an entry without its id) must not stop the sync after login
		prefs.edit().putString("sync_queue", "[{\"action\":\"MY_NOTE_UPDATE\"}]").commit();
		device("dev1");
		login(uma);
		assertEquals("From my tablet", title(myNote(other)));

		// an upload the server refuses is tried again and the sync is not reported done
		long id = note("Draft", "v1");
		MainActivity main = home();
		assertTrue(shadowOf(main).clickMenuItem(R.id.cloud_synchronize));
		settle();
		String cloudId = uma[0] + "##dev1##" + id;
		String row = serverNote(uma[0], cloudId).getString("objectId");
		rest("PUT", "classes/notes/" + row, new JSONObject().put("ACL", new JSONObject()
				.put("*", new JSONObject().put("read", true))));
		DBA dba = new DBA(ctx);
		dba.openRW();
		dba.updateNote(id, "Draft", "v2");
		dba.close();
		long lastSync = prefs.getLong("last_cloud_sync", 0);
		ShadowToast.reset();
		assertTrue(shadowOf(main).clickMenuItem(R.id.cloud_synchronize));
		settle();
		assertEquals(ctx.getString(R.string.message_cloud_no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(lastSync, prefs.getLong("last_cloud_sync", 0));
		rest("PUT", "classes/notes/" + row, new JSONObject().put("ACL", new JSONObject()
				.put("*", new JSONObject().put("read", true).put("write", true))));
		assertTrue(shadowOf(main).clickMenuItem(R.id.cloud_synchronize));
		settle();
		assertEquals(ctx.getString(R.string.message_cloud_synced), ShadowToast.getTextOfLatestToast());
		assertEquals("v2", serverNote(uma[0], cloudId).getString("text"));
	}

	@Test
	public void noteSyncKeepsCloudChecklistActionsAndLeavesOtherQueuedWork() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS);
		device("dev1");
		login(uma);
		long id = note("List", "milk");
		assertTrue(shadowOf(home()).clickMenuItem(R.id.cloud_synchronize));
		settle();
		String cloudId = uma[0] + "##dev1##" + id;
		// a friend ticked an item of the shared list, then the owner edits the note here
		rest("PUT", "classes/notes/" + serverNote(uma[0], cloudId).getString("objectId"), new JSONObject()
				.put("checklistActions", new JSONArray().put("tick")).put("changed", System.currentTimeMillis()));
		DBA dba = new DBA(ctx);
		dba.openRW();
		dba.updateNote(id, "List", "milk, eggs");
		dba.close();
		// a comment came by push; a sync of the notes alone (as after login) leaves it for the queue
		Queue.add_NOTE_COMMENT(ctx, cloudId, "Count me in", "someone", System.currentTimeMillis());
		assertTrue(new Cloud(ctx).synchronizeWithCloud(false, false, true, false));
		assertEquals("milk, eggs", serverNote(uma[0], cloudId).getString("text"));
		assertEquals(Queue.Action.NOTE_COMMENT, Queue.getAll(ctx)[0].action);
	}

	@Test
	public void photoOfANoteWithoutCloudIdGetsItsIdsOnUpload() throws Exception {
		String[] uma = newUser("Uma");
		device("dev1");
		login(uma);
		long id = note("Holiday", "beach");
		long photo = photo(id);
		DataAccessObject dao = DataAccessObject.getInstance(ctx);
		dao.notesWrite(Collections.singletonList(dao.new NoteHandle(id).forUser(uma[0])), 4);
		String photoId = uma[0] + "/dev1##" + id + "##" + photo;
		assertEquals(1, rows("photos", new JSONObject().put("photokey", photoId)));
		assertEquals("dev1", Cloud.getDeviceId_fromPhotoCloudId(photoId));
	}

	@Test
	public void commentReadPushForANoteNotOnThisPhoneIsIgnored() throws Exception {
		deliver(new JSONObject().put("action", PushNotification.ACTION_COMMENT_READ).put("noteCloudId", "u##dev9##5")
				.put("deviceId", "dev9"), "u");
		assertTrue(UnreadNoteComment.get().getAll(ctx).isEmpty());
	}

	@Test
	public void deviceSyncOfflineRetriesWithTheNextInterval() throws Exception {
		String[] uma = newUser("Uma");
		purchase(uma, SKU.PRODUCT_ID_PREMIUM_6MONTHS);
		device("dev1");
		login(uma);
		note("Plan", "draft");
		DeviceSync.thereIsUnsyncedData(ctx);
		ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		alarms.peekNextScheduledAlarm().operation.send();
		settle();
		ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
		assertTrue(retry.getTriggerAtMs() - System.currentTimeMillis() > 590000);
		assertEquals(1, shadowOf(retry.operation).getSavedIntent().getIntExtra("RETRY", -1));
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	/** No task of a test runs on into the next one. */
	@After
	public void finishBackgroundTasks() {
		settle();
	}

	/** Shares the open note with the friend through the share menu; returns the note's cloud id. */
	private String shareByMenu(NoteDisplayActivity screen, String[] friend) {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share_note));
		LinearLayout friends = ShadowDialog.getLatestDialog().findViewById(R.id.user_list);
		assertEquals(1, friends.getChildCount());
		View row = friends.getChildAt(0);
		assertEquals(friend[0], ((TextView) row.findViewById(R.id.userId)).getText().toString());
		row.findViewById(R.id.button_user_share).performClick();
		settle();
		long id = screen.getIntent().getLongExtra("_id", -1);
		String cloudId = prefs.getString("my_user_id", null) + "##" + Cloud.getDeviceId(ctx) + "##" + id;
		assertNotNull("the friend's copy on the server", serverNote(friend[0], cloudId));
		assertEquals(1, sharedWith(id));
		return cloudId;
	}

	private void purchase(String[] user, String product) throws Exception {
		purchase(user, product, PlanPurchaseConsts.VALUE_ORDER_STATE_PURCHASE);
	}

	/** A purchases row as the store's answer ends up on the server. */
	private void purchase(String[] user, String product, String state) throws Exception {
		rest("POST", "classes/purchases", new JSONObject().put("userId", user[0]).put("product", product)
				.put("state", state).put("source", "GooglePlay").put("orderId", "GPA." + System.nanoTime())
				.put("purchaseTime", System.currentTimeMillis()));
	}

	/** A note row in the user's box as another device of the user uploads it; returns its objectId. */
	private String cloudNote(String user, String noteCloudId, String title, String text, String tags, long changed)
			throws Exception {
		return rest("POST", "classes/notes", new JSONObject().put("user", user).put("notekey", noteCloudId)
				.put("title", title).put("text", text).put("tags", tags).put("sharedwith", "[]").put("photos", "[]")
				.put("priority", 0).put("encrypted", 0).put("changed", changed)).getString("objectId");
	}

	/** Hands a push to the app as the device's push service does. */
	private void deliver(JSONObject data, String userId) {
		assertNotNull("push data", data);
		ctx.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(ctx.getPackageName())
				.putExtra("com.parse.Data", data.toString())
				.putExtra("com.parse.Channel", PushNotification.getChannelName(ctx, userId)));
		idle();
	}

	private MainActivity home() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return a;
	}

	/** Adds a photo to the note as the camera or gallery leaves it; returns its id. */
	private long photo(long noteId) {
		// the app's storage folders (Robolectric gives each test a new external storage)
		new File(Tools.getGalmeVelDir()).mkdirs();
		for (String dir : new String[] { Tools.getGalmeVelPhotoDir(), Tools.getGalmeVelPreviewDir(),
				Tools.getGalmeVelTempDir() }) {
			new File(dir).mkdirs();
		}
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		DBA dba = new DBA(ctx);
		dba.openRW();
		long id = dba.addPhotoToNoteFromBitmap(noteId, bitmap);
		dba.close();
		assertTrue(new File(Tools.getPhotoFileName(id)).length() > 0);
		return id;
	}

	private long inboxNote(String cloudId) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		try {
			return dba.getNoteIdfromCloudId_Inbox(cloudId);
		} finally {
			dba.close();
		}
	}

	private long myNote(String cloudId) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		try {
			return dba.getNoteIdfromCloudId_MyNotes(cloudId);
		} finally {
			dba.close();
		}
	}

	private String title(long id) {
		return column(id, "title");
	}

	private String text(long id) {
		return column(id, "description");
	}

	private String column(long id, String name) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		Cursor c = dba.fetchNote(id);
		c.moveToFirst();
		String value = c.getString(c.getColumnIndexOrThrow(name));
		c.close();
		dba.close();
		return value;
	}

	/** A count read straight from the app's database file. */
	private long count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("galmevel.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.longForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}

	private Notification notification(int id) {
		return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static View findByText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findByText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The counters of the SDK's eventually queue, which carries the analytics events (its test
	 * helper counts from when it is first asked for); waitFor(1) waits for a command the server
	 * answered with success.
	 */
	private Object eventuallyQueueEvents() throws Exception {
		java.lang.reflect.Method queue = com.parse.Parse.class.getDeclaredMethod("getEventuallyQueue");
		queue.setAccessible(true);
		Object q = queue.invoke(null);
		java.lang.reflect.Method helper = q.getClass().getSuperclass().getDeclaredMethod("getTestHelper");
		helper.setAccessible(true);
		return helper.invoke(q);
	}

	private int rows(String cls, JSONObject where) {
		try {
			return query(cls, where).length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Makes a user with a verified e-mail address on the server; returns {objectId, e-mail}. */
	private String[] newUser(String name) throws Exception {
		String email = (name + "." + System.nanoTime() + "@example.com").toLowerCase();
		JSONObject made = rest("POST", "users", new JSONObject().put("username", email)
				.put("password", PASSWORD).put("email", email).put("displayName", name));
		String id = made.getString("objectId");
		rest("PUT", "users/" + id, new JSONObject().put("emailVerified", true));
		return new String[] { id, email };
	}

	private void befriend(String[] user, String[] friend) throws Exception {
		rest("PUT", "users/" + user[0], new JSONObject().put("friends", new JSONArray().put(friend[0])));
	}

	/** The simulated device: its ANDROID_ID. */
	private void device(String androidId) {
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** Logs in on the login screen and waits for the sync that follows. */
	private void login(String[] user) {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.text_user_email)).setText(user[1]);
		((EditText) screen.findViewById(R.id.text_user_password)).setText(PASSWORD);
		screen.findViewById(R.id.buttonLogin).performClick();
		waitFor("login", screen::isFinishing);
		waitFor("sync after login", () -> prefs.getLong("last_cloud_sync", 0) > 0);
		settle();
		assertEquals(user[0], prefs.getString("my_user_id", null));
	}

	private void logout() {
		UserMyDataActivity screen = Robolectric.buildActivity(UserMyDataActivity.class).setup().get();
		settle();
		screen.findViewById(R.id.buttonLogOut).performClick();
		settle();
		assertNull(prefs.getString("my_user_id", null));
	}

	private long note(String title, String text) {
		DBA dba = new DBA(ctx);
		dba.openRW();
		long id = dba.createNote(title, text, false);
		dba.close();
		return id;
	}

	private NoteDisplayActivity open(long id) {
		NoteDisplayActivity a = Robolectric.buildActivity(NoteDisplayActivity.class,
				new Intent(ctx, NoteDisplayActivity.class).putExtra("_id", id)).setup().get();
		idle();
		return a;
	}

	private int sharedWith(long id) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		Cursor c = dba.fetchUsersSharedToByNoteId(id);
		int n = c.getCount();
		c.close();
		dba.close();
		return n;
	}

	/** The server's row of a note in a user's box, or null. */
	private JSONObject serverNote(String user, String noteCloudId) {
		try {
			JSONArray rows = query("notes", new JSONObject().put("user", user).put("notekey", noteCloudId));
			return rows.length() == 0 ? null : rows.getJSONObject(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private JSONArray query(String cls, JSONObject where) throws Exception {
		return rest("GET", "classes/" + cls + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
				.getJSONArray("results");
	}

	/** The data of the last push to the user's channel with this action and note, or null. */
	private JSONObject push(String userId, String action, String noteCloudId) {
		try {
			String channel = PushNotification.getChannelName(ctx, userId);
			JSONObject found = null;
			if (!PUSH_LOG.exists()) {
				return null; // no push sent yet since the backend started
			}
			for (String line : Files.readAllLines(PUSH_LOG.toPath(), StandardCharsets.UTF_8)) {
				JSONObject p = new JSONObject(line);
				JSONObject data = p.getJSONObject("data");
				JSONArray channels = p.optJSONArray("channels");
				if (channels != null && channel.equals(channels.optString(0))
						&& action.equals(data.optString("action"))
						&& (noteCloudId == null || noteCloudId.equals(data.optString("noteCloudId")))) {
					found = data;
				}
			}
			return found;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A request to the server with the master key (set-up and inspection only); an error answer fails. */
	private static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		JSONObject answer = ParseServerAdmin.request(method, path, body);
		if (answer.has("error")) {
			throw new AssertionError(method + " " + path + ": " + answer);
		}
		return answer;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after 60 s. */
	private void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for: " + what);
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the app's background tasks queued so far (and those they queue) are done. */
	private void settle() {
		for (int round = 0; round < 3; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor("background tasks", () -> done.getCount() == 0);
			idle();
		}
	}
}
