/*
 * Drives the account screens through Robolectric while their Parse calls reach a real server, then
 * checks each result in three places: the activity's views, dialogs and toasts, the default
 * SharedPreferences, and the server's own records, read back through ParseServerAdmin or from the
 * mail log file. Background work runs on real threads, so every check that depends on it goes
 * through waitFor, which polls a condition and drains the main looper between polls until a
 * 60-second limit. Each test makes its own users with addresses from freshEmail, so tests sharing
 * one server do not see each other's data. The login helpers wait both for the login screen to
 * finish and for a new "sync finished" log line, so the checks that follow see the state after
 * that sync.
 */
package net.galmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.galmevel.act.ActivityFriendList;
import net.galmevel.act.UserLoginActivity;
import net.galmevel.act.UserMyDataActivity;
import net.galmevel.act.UserSignUpActivity;
import net.galmevel.cloud.parse.PushNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens against the parse-server on this machine (stubs/parse-server): sign up, log in,
 * password reset, log out, my account, friends.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Relative path, resolved against the working directory; every line is one JSON object with
	 * "to" and "subject", and verify or reset mails also carry a "link" that the tests open or
	 * inspect.
	 */
	private static final String MAIL_LOG = "stubs/parse-server/run/mail.log";

	/**
	 * Both fields are set fresh in setUp for each test; prefs is the store where the app keeps the
	 * my_user_* keys the tests assert on.
	 */
	private Context ctx;
	private SharedPreferences prefs;

	/**
	 * waitIdle only waits for tasks already queued on AsyncTask.SERIAL_EXECUTOR; work on other
	 * threads is not covered.
	 */
	@After
	public void tearDown() throws Exception {
		waitIdle();	// nothing of this test may run on into the next one, which resets Parse
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Each test gets its own ANDROID_ID, built from nanoTime, so no two tests in a run share
		// one.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
	}

	// the user signs up from the account screen with a mixed-case address
	@Test
	public void signUp() throws Exception {
		UserMyDataActivity my = Robolectric.buildActivity(UserMyDataActivity.class).setup().get();
		assertEquals(View.VISIBLE, my.findViewById(R.id.llIncFirstLogin).getVisibility());
		my.findViewById(R.id.buttonSignUp).performClick();
		// Under Robolectric the click only records the intent; the test starts UserSignUpActivity
		// itself from it so it can later hand the result back to the account screen.
		Intent signUpIntent = shadowOf(my).getNextStartedActivity();
		UserSignUpActivity su = Robolectric.buildActivity(UserSignUpActivity.class, signUpIntent).setup().get();
		// The capitalised prefix gives a mixed-case address; the checks below expect the server
		// and the preferences to hold it in lower case.
		String email = freshEmail("Ann.");
		type(su, R.id.text_user_email, email);
		type(su, R.id.text_user_password, "secret1");
		type(su, R.id.text_user_display_name, "Ann");
		su.findViewById(R.id.buttonSignUp).performClick();
		String welcome = ctx.getString(R.string.dialog_signup_successful, "Ann");
		// waitForDialog compares the whole message, here the success text formatted with the
		// display name "Ann".
		AlertDialog done = waitForDialog(welcome);

		JSONObject user = findUser(email.toLowerCase());
		assertEquals("Ann", user.getString("displayName"));
		assertEquals(email.toLowerCase(), user.getString("email"));
		assertEquals(user.getString("objectId"), prefs.getString("my_user_id", null));
		assertEquals(email.toLowerCase(), prefs.getString("my_user_email", null));
		assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
		// mailsTo lower-cases the address and matches "verify" anywhere in the subject; exactly
		// one is expected because the address is new.
		waitFor("verification mail", () -> mailsTo(email, "verify") == 1);
		// the screen stays until the user has read the dialog
		assertFalse(su.isFinishing());
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(su.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(su).getResultCode());
		// Robolectric does not deliver the result by itself; passing RESULT_OK back is what makes
		// the account screen switch to the logged-in panel checked next.
		shadowOf(my).receiveResult(signUpIntent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, my.findViewById(R.id.llIncUserMy).getVisibility());
		assertEquals(email.toLowerCase(), ((TextView) my.findViewById(R.id.text_user_email)).getText().toString());
	}

	// log in from the account screen, the address typed as at sign-up (mixed case)
	@Test
	public void logIn() throws Exception {
		String email = freshEmail("Bob.");
		// createUser stores the user name in lower case while the login screen is given the
		// mixed-case address, so the login below only succeeds if the typed address is matched
		// against the lower-cased name.
		String id = createUser(email, "secret1", "Bob");
		UserMyDataActivity my = Robolectric.buildActivity(UserMyDataActivity.class).setup().get();
		my.findViewById(R.id.buttonLogin).performClick();
		Intent loginIntent = shadowOf(my).getNextStartedActivity();
		UserLoginActivity li = logIn(loginIntent, email, "secret1");
		assertEquals(Activity.RESULT_OK, shadowOf(li).getResultCode());
		assertEquals(id, prefs.getString("my_user_id", null));
		assertEquals(email.toLowerCase(), prefs.getString("my_user_email", null));
		assertEquals("Bob", prefs.getString("my_user_display_name", null));
		// The default is true, so the assertion also fails when the key was never written; a user
		// made through the admin call is not verified.
		assertFalse(prefs.getBoolean("my_user_email_verified", true));
		assertEquals(ctx.getString(R.string.message_login_welcome, "Bob"), ShadowToast.getTextOfLatestToast());
		shadowOf(my).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, my.findViewById(R.id.llIncUserMy).getVisibility());
	}

	// after a database upgrade the home screen logs the user out and asks to log in again
	@Test
	public void logInAgainAfterUpgrade() throws Exception {
		String email = freshEmail("carl.");
		createUser(email, "secret1", "Carl");
		logIn(null, email, "secret1");
		prefs.edit().putBoolean("please_login_again", true).commit();	// as DBA.onUpgrade from < 19
		// MainActivity is built only after the flag is set, so its startup reads it; the idle then
		// runs the work it posted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs.getString("my_user_id", null));
		Intent again = null;
		// Drains every started intent, since the home screen may start more than one activity, and
		// keeps the last one aimed at UserLoginActivity.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(UserLoginActivity.class.getName())) again = i;
		}
		assertNotNull(again);
		UserLoginActivity li = Robolectric.buildActivity(UserLoginActivity.class, again).setup().get();
		assertEquals(ctx.getString(R.string.message_login_again), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The login screen opened after the forced logout comes with the same address already
		// filled in.
		assertEquals(email, ((EditText) li.findViewById(R.id.text_user_email)).getText().toString());
		submitLogin(li, "secret1");
		assertNotNull(prefs.getString("my_user_id", null));
	}

	// the third wrong password offers the reset; the server mails the link
	@Test
	public void passwordReset() throws Exception {
		String email = freshEmail("Dora.");
		createUser(email, "secret1", "Dora");
		UserLoginActivity li = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(li, R.id.text_user_email, email);
		type(li, R.id.text_user_password, "wrong");
		// Two wrong attempts each show the server's error text under the failure title; each
		// dialog is dismissed because waitForDialog only looks at the latest one.
		for (int i = 0; i < 2; i++) {
			li.findViewById(R.id.buttonLogin).performClick();
			AlertDialog error = waitForDialog("Invalid username/password.");
			assertEquals(ctx.getString(R.string.dialog_didnt_work), shadowOf(error).getTitle().toString());
			click(error, AlertDialog.BUTTON_POSITIVE);
		}
		// The third wrong attempt shows the reset offer instead of the error.
		li.findViewById(R.id.buttonLogin).performClick();
		AlertDialog offer = waitForDialog(ctx.getString(R.string.dialog_password_request_reset));
		click(offer, AlertDialog.BUTTON_POSITIVE);
		waitForDialog(ctx.getString(R.string.dialog_password_request_requested_message));
		waitFor("reset mail", () -> mailsTo(email, "reset") == 1);
		// The mail log entry carries the link, and it must contain a reset token.
		assertTrue(mailTo(email, "reset").getString("link").contains("token="));
		assertNull(prefs.getString("my_user_id", null));
	}

	// log out on the account screen
	@Test
	public void logOut() throws Exception {
		String email = freshEmail("eli.");
		String id = createUser(email, "secret1", "Eli");
		logIn(null, email, "secret1");
		// After login this installation is subscribed to a channel derived from the user's id; the
		// same values are used after logout to check it was left.
		String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
		final String channel = PushNotification.getChannelName(ctx, id);
		assertTrue(channels(installation).contains(channel));
		UserMyDataActivity my = Robolectric.buildActivity(UserMyDataActivity.class).setup().get();
		// Lets the tasks the screen starts on open finish first, so they cannot run into the
		// logout.
		waitIdle();
		assertEquals(View.VISIBLE, my.findViewById(R.id.llIncUserMy).getVisibility());
		my.findViewById(R.id.buttonLogOut).performClick();
		assertEquals(ctx.getString(R.string.message_logout), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, my.findViewById(R.id.llIncFirstLogin).getVisibility());
		// Each key must be removed outright; contains() would still be true for a key set to an
		// empty value.
		for (String key : new String[] { "my_user_id", "my_user_email", "my_user_email_verified",
				"my_user_display_name", "my_user_plan", "last_cloud_sync" }) {
			assertFalse(key, prefs.contains(key));
		}
		assertNull(ParseUser.getCurrentUser());
		// The session and the channel are removed on the server in the background, hence the
		// polling waits instead of direct asserts.
		waitFor("session revoked", () -> sessions(id) == 0);
		// the device no longer gets the user's pushes
		waitFor("channel left", () -> !channels(installation).contains(channel));
	}

	// my account: re-send and refresh the verification, friends, visit online, name, password
	@Test
	public void myAccount() throws Exception {
		String email = freshEmail("fay.");
		String id = createUser(email, "secret1", "Fay");
		logIn(null, email, "secret1");
		// Mails are counted before, since creating the user may already have sent one; the check
		// below expects exactly one more.
		int mails = mailsTo(email, "verify");
		UserMyDataActivity my = openMyData();
		my.findViewById(R.id.buttonRequestConfirmationEmail).performClick();
		// The screen finishes itself once the new verification mail has been requested.
		waitFor("verification requested", my::isFinishing);
		assertEquals(ctx.getString(R.string.dialog_email_verification_requested_message), ShadowToast.getTextOfLatestToast());
		waitFor("verification mail", () -> mailsTo(email, "verify") == mails + 1);

		// The controller is kept so the test can later pause, stop and destroy this screen.
		ActivityController<UserMyDataActivity> c = Robolectric.buildActivity(UserMyDataActivity.class).setup();
		my = c.get();
		waitIdle();
		// The "e-mail not confirmed" marker shows while the server still has the user unverified.
		assertEquals(View.VISIBLE, my.findViewById(R.id.error_email_confirm).getVisibility());
		// Opening the link verifies the address on the server; only the refresh button then reads
		// the new flag back into the preferences.
		httpGet(mailTo(email, "verify").getString("link"));	// the user follows the link
		my.findViewById(R.id.imageButtonRefreshEmailVerified).performClick();
		waitFor("verified", () -> prefs.getBoolean("my_user_email_verified", false));
		waitIdle();
		assertEquals(View.GONE, my.findViewById(R.id.error_email_confirm).getVisibility());

		my.findViewById(R.id.buttonFriends).performClick();
		assertEquals(ActivityFriendList.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		my.findViewById(R.id.buttonVisitOnline).performClick();
		Intent web = shadowOf(my).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The page opened online must be an http(s) address ending in the user's id.
		assertTrue(web.getDataString().startsWith("http") && web.getDataString().endsWith(id));

		// The name is only typed, never saved by a button; the checks after the screen is
		// destroyed expect it in the preferences and on the server.
		type(my, R.id.text_user_display_name, "Fay Two");
		my.findViewById(R.id.buttonNewPassword).performClick();
		assertEquals(View.VISIBLE, my.findViewById(R.id.llUserNewPassword).getVisibility());
		type(my, R.id.text_user_password_new1, "newpass1");
		type(my, R.id.text_user_password_new2, "newpass1");
		my.findViewById(R.id.buttonDoneNewPassword).performClick();
		waitFor("password set", my::isFinishing);
		assertEquals(ctx.getString(R.string.message_password_is_set), ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
		assertEquals("Fay Two", prefs.getString("my_user_display_name", null));
		waitFor("name saved", () -> "Fay Two".equals(userById(id).optString("displayName")));
		// canLogIn goes straight to the server's login endpoint, so these two lines prove the new
		// password replaced the old one.
		assertTrue(canLogIn(email, "newpass1"));
		assertFalse(canLogIn(email, "secret1"));
	}

	// add a verified friend by e-mail, block, unblock, remove
	@Test
	public void friends() throws Exception {
		String friendEmail = freshEmail("gus.");
		String friendId = createUser(friendEmail, "secret1", "Gus");
		// Marks the friend verified through the admin API, since an unverified user is not added,
		// as friendNotFoundOrUnverified shows.
		ParseServerAdmin.request("PUT", "users/" + friendId, new JSONObject().put("emailVerified", true));
		String email = freshEmail("hal.");
		String id = createUser(email, "secret1", "Hal");
		logIn(null, email, "secret1");
		ActivityFriendList fl = Robolectric.buildActivity(ActivityFriendList.class).setup().get();
		// The address is given in upper case, so the add only succeeds if the look-up ignores
		// case.
		addFriend(fl, friendEmail.toUpperCase());
		waitForToast(ctx.getString(R.string.message_user_added, "Gus"));
		assertEquals(1, fl.getListAdapter().getCount());
		// One local row for the friend, with blocked = 0.
		assertEquals(1, localFriends(friendId, 0));
		assertTrue(cloudList(id, "friends").contains(friendId));

		View row = friendRow(fl);
		row.findViewById(R.id.button_user_block).performClick();
		waitForToast(ctx.getString(R.string.message_user_blocked, "Gus"));
		assertEquals(1, localFriends(friendId, 1));
		assertTrue(cloudList(id, "blocked").contains(friendId));
		// getView with no recycled view builds a fresh row, so the blocked icon must come from the
		// stored data and not from the row that was tapped.
		View again = fl.getListAdapter().getView(0, null, fl.getListView()); // scrolled off and back
		assertEquals(ctx.getDrawable(R.drawable.ic_menu_blocked_user).getConstantState(),
				((ImageView) again.findViewById(R.id.image_user)).getDrawable().getConstantState());
		// The same button toggles back to unblocked.
		row.findViewById(R.id.button_user_block).performClick();
		waitForToast(ctx.getString(R.string.message_user_unblocked, "Gus"));
		assertEquals(1, localFriends(friendId, 0));
		assertFalse(cloudList(id, "blocked").contains(friendId));

		row.findViewById(R.id.button_user_delete).performClick();
		AlertDialog remove = waitForDialog(ctx.getString(R.string.dialog_user_delete, "Gus"));
		click(remove, AlertDialog.BUTTON_POSITIVE);
		// Removal finishes in the background, so the list count is polled rather than asserted.
		waitFor("removed", () -> fl.getListAdapter().getCount() == 0);
		assertEquals(0, localFriends(friendId, 0));
		assertFalse(cloudList(id, "friends").contains(friendId));
	}

	// the delete dialog names the friend whose delete button was tapped
	@Test
	public void friendDeleteDialogNamesTheTappedFriend() throws Exception {
		// The two friends exist only in the local database, no server is involved; with two rows a
		// dialog naming the wrong row would show the other name.
		DBA dba = new DBA(ctx);
		dba.openRW();
		dba.createUser("idGus", "gus@example.com", "Gus");
		dba.createUser("idIvy", "ivy@example.com", "Ivy");
		dba.close();
		ActivityFriendList fl = Robolectric.buildActivity(ActivityFriendList.class).setup().get();
		ListView list = fl.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			// The item click comes first, as in friendRow, so the row's delete button is shown
			// before it is pressed.
			list.performItemClick(row, i, list.getItemIdAtPosition(i));
			row.findViewById(R.id.button_user_delete).performClick();
			String name = ((TextView) row.findViewById(R.id.userDisplayName)).getText().toString();
			AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(ctx.getString(R.string.dialog_user_delete, name), shadowOf(remove).getMessage().toString());
			// The negative button closes the dialog without removing the friend, so the second
			// pass still finds both rows.
			click(remove, AlertDialog.BUTTON_NEGATIVE);
		}
	}

	// without a display name, the part of the address before the @ names the user
	@Test
	public void signUpWithoutANameTakesItFromTheAddress() throws Exception {
		// An all-lower-case address whose local part is "q", so findUser can use it as it stands
		// and "q" is the expected name.
		String email = "q@h9a" + System.nanoTime() + ".example.com";
		UserSignUpActivity su = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();
		type(su, R.id.text_user_email, email);
		type(su, R.id.text_user_password, "secret1");
		su.findViewById(R.id.buttonSignUp).performClick();
		// Sign-up completion is detected by the user id appearing in the preferences, since no
		// dialog text is checked here.
		waitFor("sign-up", () -> prefs.getString("my_user_id", null) != null);
		assertEquals("q", prefs.getString("my_user_display_name", null));
		assertEquals("q", findUser(email).getString("displayName"));
	}

	// my account errors: a failed refresh or password save is shown once, not again when the screen returns
	@Test
	public void myAccountErrorsAreShownOnce() throws Exception {
		String email = freshEmail("max.");
		String id = createUser(email, "secret1", "Max");
		logIn(null, email, "secret1");
		ActivityController<UserMyDataActivity> c = Robolectric.buildActivity(UserMyDataActivity.class).setup();
		UserMyDataActivity my = c.get();
		waitIdle();
		// The account is deleted after the screen has loaded, so the screen's next server calls
		// fail.
		ParseServerAdmin.request("DELETE", "users/" + id, null); // the account is gone on the server
		// True only while the latest dialog is showing and has the failure title.
		BooleanSupplier errorShown = () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && ctx.getString(R.string.dialog_didnt_work).equals(String.valueOf(shadowOf(d).getTitle()));
		};

		my.findViewById(R.id.imageButtonRefreshEmailVerified).performClick();
		waitFor("refresh error", errorShown);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Replaying pause and resume must not bring the dismissed error back.
		c.pause().resume();
		assertFalse(errorShown.getAsBoolean());

		my.findViewById(R.id.buttonNewPassword).performClick();
		type(my, R.id.text_user_password_new1, "newpass1");
		type(my, R.id.text_user_password_new2, "newpass1");
		my.findViewById(R.id.buttonDoneNewPassword).performClick();
		waitFor("save error", errorShown);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		c.pause().resume();
		assertFalse(errorShown.getAsBoolean());
		// A failed save leaves the screen open.
		assertFalse(my.isFinishing());
	}

	// sign-up errors: empty fields, a bad and a taken e-mail are refused with a readable message
	@Test
	public void signUpRefused() throws Exception {
		String taken = freshEmail("ida.");
		createUser(taken, "secret1", "Ida");
		UserSignUpActivity su = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();
		// Pressing sign-up on the empty form shows the empty-value dialog and puts an error on the
		// e-mail field.
		su.findViewById(R.id.buttonSignUp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ctx.getString(R.string.dialog_empty_value), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(ctx.getString(R.string.dialog_missing_email), ((EditText) su.findViewById(R.id.text_user_email)).getError().toString());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		type(su, R.id.text_user_password, "secret1");
		// The first address has no @; the second is the taken one in upper case, so the server
		// must refuse it as a duplicate regardless of case; the expected texts are the server's
		// messages.
		String[][] cases = { { "no-address-h9a" + System.nanoTime(), "Email address format is invalid." },
				{ taken.toUpperCase(), "Account already exists for this username." } };
		for (String[] c : cases) {
			type(su, R.id.text_user_email, c[0]);
			su.findViewById(R.id.buttonSignUp).performClick();
			AlertDialog error = waitForDialog(c[1]);
			assertEquals(ctx.getString(R.string.dialog_didnt_work), shadowOf(error).getTitle().toString());
			click(error, AlertDialog.BUTTON_POSITIVE);
		}
		// No account was created for the invalid address.
		assertNull(findUser(cases[0][0].toLowerCase()));
		assertFalse(su.isFinishing());
		assertNull(prefs.getString("my_user_id", null));
	}

	// my account errors: a new password that does not match or is too short is not saved
	@Test
	public void newPasswordRefused() throws Exception {
		String email = freshEmail("jon.");
		createUser(email, "secret1", "Jon");
		logIn(null, email, "secret1");
		UserMyDataActivity my = openMyData();
		my.findViewById(R.id.buttonNewPassword).performClick();
		// Each case is a pair of typed passwords and the toast it must produce.
		String[][] cases = { { "newpass1", "newpass2", ctx.getString(R.string.message_password_do_not_match) },
				{ "abc", "abc", ctx.getString(R.string.message_password_too_short) } };
		for (String[] c : cases) {
			type(my, R.id.text_user_password_new1, c[0]);
			type(my, R.id.text_user_password_new2, c[1]);
			my.findViewById(R.id.buttonDoneNewPassword).performClick();
			waitIdle();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(my.isFinishing());
		// The old password still works, so neither refused password was saved.
		assertTrue(canLogIn(email, "secret1"));
	}

	// an unverified user is not added; an unknown address is offered the invitation
	@Test
	public void friendNotFoundOrUnverified() throws Exception {
		String unverified = freshEmail("kim.");
		String unverifiedId = createUser(unverified, "secret1", "Kim");
		String email = freshEmail("lou.");
		String id = createUser(email, "secret1", "Lou");
		logIn(null, email, "secret1");
		ActivityFriendList fl = Robolectric.buildActivity(ActivityFriendList.class).setup().get();
		addFriend(fl, unverified);
		// The latest dialog right after the add is taken as the busy indicator; once it hides, the
		// look-up of the unverified address is over, since no message is checked for that case.
		final Dialog busy = ShadowDialog.getLatestDialog();
		waitFor("look-up", () -> !busy.isShowing());
		assertEquals(0, localFriends(unverifiedId, 0));
		assertTrue(cloudList(id, "friends").isEmpty());

		String unknown = freshEmail("nobody.");
		addFriend(fl, unknown);
		// An unknown address gets the invitation dialog; accepting it starts an ACTION_SEND whose
		// recipient is that address.
		AlertDialog invite = waitForDialog(ctx.getString(R.string.dialog_user_invite, unknown));
		click(invite, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(fl).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(unknown, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(0, fl.getListAdapter().getCount());
	}

	// ---- helpers

	private static String freshEmail(String prefix) {
		return prefix + "h9a" + System.currentTimeMillis() + (int) (Math.random() * 1000) + "@example.com";
	}

	private static UserMyDataActivity openMyData() throws Exception {
		UserMyDataActivity my = Robolectric.buildActivity(UserMyDataActivity.class).setup().get();
		waitIdle();
		return my;
	}

	/** Lets the tasks started so far (a user fetch, a purchase restore, a sync) end. */
	private static void waitIdle() throws InterruptedException {
		// A one-element array so the lambda can set the flag.
		final boolean[] ran = { false };
		// The serial executor runs one task at a time in order, so the marker runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran[0] = true);
		waitFor("queued tasks", () -> ran[0]);
	}

	private static void waitForToast(final String text) throws InterruptedException {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the add dialog, types the address and presses its button. */
	private static void addFriend(ActivityFriendList fl, String email) {
		fl.findViewById(R.id.button_add_friend).performClick();
		// Idling lets the add dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.text_user)).setText(email);
		add.findViewById(R.id.button_newuser_share).performClick();
	}

	/** Taps the first friend in the list, which shows its block and delete buttons. */
	private static View friendRow(ActivityFriendList fl) {
		ListView list = fl.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// The first visible child exists only once the list is laid out, hence the idle first.
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		return row;
	}

	/** Rows of the local user table for the friend with the given blocked flag. */
	private int localFriends(String friendId, int blocked) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		// Counts only rows whose blocked column equals the given flag; the database is opened
		// read-only per call and closed before returning.
		Cursor c = dba.fetchUser(friendId);
		int n = 0;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (c.getInt(c.getColumnIndexOrThrow("blocked")) == blocked) n++;
		}
		c.close();
		dba.close();
		return n;
	}

	private static List<String> cloudList(String userId, String key) throws Exception {
		List<String> ids = new ArrayList<>();
		// optJSONArray gives null when the field is missing, which is read as an empty list.
		JSONArray a = userById(userId).optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) ids.add(a.getString(i));
		return ids;
	}

	private static JSONObject userById(String id) {
		try {
			// Checked exceptions become AssertionError so the helper can be called inside the
			// lambdas passed to waitFor.
			return ParseServerAdmin.request("GET", "users/" + id, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int sessions(String userId) {
		try {
			// Queries _Session with a where clause holding a pointer to the user, e.g.
			// {"user":{"__type":"Pointer","className":"_User","objectId":"abc"}}, URL-encoded, and
			// counts the results.
			return ParseServerAdmin.request("GET", "classes/_Session?where=" + URLEncoder.encode(new JSONObject().put("user",
					new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId))
					.toString(), "UTF-8"), null).getJSONArray("results").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String channels(String installationId) {
		try {
			// Takes the first installation with that id and returns its channels array as JSON
			// text, so contains(channel) is a substring test on that text.
			return ParseServerAdmin.request("GET", "installations?where=" + URLEncoder.encode(new JSONObject()
					.put("installationId", installationId).toString(), "UTF-8"), null)
					.getJSONArray("results").getJSONObject(0).optJSONArray("channels").toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean canLogIn(String email, String password) throws Exception {
		// Sends the lower-cased address and the password as query parameters; only a reply holding
		// a sessionToken counts as a successful login.
		return ParseServerAdmin.request("GET", "login?username=" + URLEncoder.encode(email.toLowerCase(), "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8"), null).has("sessionToken");
	}

	private static void httpGet(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertTrue(c.getResponseCode() < 400);
		c.disconnect();
	}

	private static int mailsTo(String to, String subjectWord) {
		try {
			int n = 0;
			if (!Files.exists(Paths.get(MAIL_LOG))) {
				return 0; // no mail sent yet since the backend started
			}
			for (String line : Files.readAllLines(Paths.get(MAIL_LOG), StandardCharsets.UTF_8)) {
				// Each line is parsed on its own as one JSON object.
				JSONObject m = new JSONObject(line);
				// The stored recipient is compared with the address in lower case, and the subject
				// word matches case-insensitively anywhere in the subject.
				if (to.toLowerCase().equals(m.getString("to")) && m.getString("subject").toLowerCase().contains(subjectWord)) n++;
			}
			return n;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Logs in on the login screen (started by the intent, if any) and waits for its sync. */
	private static UserLoginActivity logIn(Intent intent, String email, String password) throws Exception {
		UserLoginActivity li = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		type(li, R.id.text_user_email, email);
		submitLogin(li, password);
		return li;
	}

	/** Types the password, presses log in and waits for the login and the sync it starts. */
	private static void submitLogin(UserLoginActivity li, String password) throws Exception {
		type(li, R.id.text_user_password, password);
		// Counted before the click, so only a sync that finishes after this login satisfies the
		// wait below.
		final long syncs = syncsFinished();
		li.findViewById(R.id.buttonLogin).performClick();
		waitFor("login", li::isFinishing);
		waitFor("sync", () -> syncsFinished() > syncs);
	}

	private static long syncsFinished() {
		// Counts the captured log lines under the tag "GalmeVel" that start with "sync finished".
		return ShadowLog.getLogsForTag("GalmeVel").stream().filter(l -> l.msg.startsWith("sync finished")).count();
	}

	/** A user as sign-up makes it (user name = e-mail in lower case); returns its id. */
	private static String createUser(String email, String password, String displayName) throws Exception {
		// Both user name and e-mail are lower-cased, which is what findUser and canLogIn look up.
		return ParseServerAdmin.request("POST", "users", new JSONObject().put("username", email.toLowerCase())
				.put("email", email.toLowerCase()).put("password", password).put("displayName", displayName))
				.getString("objectId");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs what the button's handler posted, so its effects are visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// 60-second deadline; on timeout the AssertionError names what was awaited.
		long end = System.currentTimeMillis() + 60000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Draining the main looper each round delivers results that background threads posted
			// back; without it the condition could never change.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle runs work posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog waitForDialog(final String message) throws InterruptedException {
		waitFor("dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null" instead of throwing.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static JSONObject findUser(String username) throws Exception {
		JSONArray r = ParseServerAdmin.request("GET", "classes/_User?where="
				+ URLEncoder.encode(new JSONObject().put("username", username).toString(), "UTF-8"), null)
				.getJSONArray("results");
		// Null when no user has that user name, otherwise the first match.
		return r.length() == 0 ? null : r.getJSONObject(0);
	}

	/** The last mail to the address whose subject holds the word, or null. */
	private static JSONObject mailTo(String to, String subjectWord) throws Exception {
		// Every matching line overwrites the previous one, so the last mail in the log wins.
		JSONObject found = null;
		for (String line : Files.readAllLines(Paths.get(MAIL_LOG), StandardCharsets.UTF_8)) {
			JSONObject m = new JSONObject(line);
			if (to.toLowerCase().equals(m.getString("to")) && m.getString("subject").toLowerCase().contains(subjectWord)) {
				found = m;
			}
		}
		return found;
	}
}
