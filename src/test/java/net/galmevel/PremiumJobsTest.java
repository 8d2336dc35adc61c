/*
 * Robolectric tests for the user's plan as menus, screens and settings show it, for buying through
 * the store's billing flow, for restoring and listing purchases, for ad banners and for A/B values
 * and the done count. Helpers walk the screens as a user does, home to premium info to buy screen,
 * or home to settings, each screen started from the intent the previous one launched. Store
 * answers are simulated by delivering result intents to the buy screen, or through TestStore, a
 * binder bound in place of the billing service. Background work is awaited with drainTasks or
 * polled with waitFor, because plan and ledger are written from AsyncTasks. The logged-in tests
 * sign users up and post data over HTTP to the backend at the server URL in the app's resources.
 */
package net.galmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Base64;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.google.android.gms.ads.AdView;

import net.galmevel.act.ActivityIntro;
import net.galmevel.act.ActivityPremiumAbout;
import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.SettingsActivity;
import net.galmevel.act.UserLoginActivity;
import net.galmevel.cloud.Cloud;
import net.galmevel.iab.ActivityPremiumIAB;
import net.galmevel.iab.ActivityTestIAB;
import net.galmevel.iab.GooglePlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Premium plan, purchases, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

	/**
	 * The product id that choosing the PRO button is expected to ask the store for, and that the
	 * ledger and the cloud record.
	 */
	private static final String PRO = "upgrade_to_pro_version";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// what a new process starts with: the app keeps these two in static fields
		Config.resetProLicenseBuffer();
		AdManager.sBlockAdsAfterUpgradeTransaction = false;
	}

	// ---------------------------------------------------------------- helpers

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks queued so far (and those they queue) are done. */
	private static void drainTasks() throws InterruptedException {
		// SERIAL_EXECUTOR runs one task at a time in queue order, so a latch counted down by a
		// task queued last opens only after the earlier tasks finish. Tasks queued meanwhile, or
		// from main-thread callbacks run by idle, land after the latch; each further round catches
		// one more such level, three in all, each with its own 60 s limit.
		for (int round = 0; round < 3; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			long end = System.currentTimeMillis() + 60000;
			while (!done.await(50, TimeUnit.MILLISECONDS)) {
				idle();
				assertTrue("background tasks still running", System.currentTimeMillis() < end);
			}
			idle();
		}
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and becomes visible; idle then runs what
		// those steps posted.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** The next screen of the given class that the activity started, skipping others. */
	private static Intent nextStarted(Activity a, Class<?> cls) {
		Intent i;
		// Started intents of other classes are consumed and dropped; with none left, fail throws,
		// so the null return is never reached.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		fail("not started: " + cls.getSimpleName());
		return null;
	}

	private MainActivity home() {
		return start(MainActivity.class, new Intent(app, MainActivity.class));
	}

	private ActivityPremiumAbout premiumScreen() {
		MainActivity main = home();
		// clickMenuItem returns false when no item handled the id, so the assertion catches a
		// missing menu entry.
		assertTrue(shadowOf(main).clickMenuItem(R.id.premium_info));
		return start(ActivityPremiumAbout.class, nextStarted(main, ActivityPremiumAbout.class));
	}

	private ActivityPremiumIAB buyScreen() {
		ActivityPremiumAbout about = premiumScreen();
		about.findViewById(R.id.buttonBuy).performClick();
		return start(ActivityPremiumIAB.class, nextStarted(about, ActivityPremiumIAB.class));
	}

	private SettingsActivity settings() {
		MainActivity main = home();
		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		return start(SettingsActivity.class, nextStarted(main, SettingsActivity.class));
	}

	/** Taps the preference's row in the settings list. */
	private static Preference clickPreference(PreferenceActivity s, String key) {
		// Matches the row by preference key in the adapter, skipping non-Preference items, and
		// clicks it by position; an absent key fails the test.
		ListView list = s.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return (Preference) item;
			}
		}
		fail("no preference " + key);
		return null;
	}

	/** Taps the buy button, then the plan's choice: the store's purchase screen is asked for. */
	private static ShadowActivity.IntentSenderRequest choose(ActivityPremiumIAB iab, int choice) {
		// The buy button reveals the plan choices, the choice button starts the store flow. The
		// result is null when no IntentSender was requested, as the tests for an owned item or
		// another store expect.
		iab.findViewById(R.id.buttonBuy).performClick();
		iab.findViewById(choice).performClick();
		idle();
		return shadowOf(iab).getLastIntentSenderRequest();
	}

	/** The store's purchase screen that the request opens. */
	private Intent storeScreen(ShadowActivity.IntentSenderRequest request) {
		// Sending the request starts the activity it wraps, which must be the store's purchase
		// screen; its extras carry the SKU and developer payload that storeAnswersPaid copies.
		request.send();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Test only: the store's screen comes back paid, with the purchase data the store sends. */
	private static void storeAnswersPaid(ActivityPremiumIAB iab, ShadowActivity.IntentSenderRequest request,
			Intent storeScreen, String orderId, int purchaseState, String token) throws Exception {
		// productId and developerPayload come from the store screen's extras, so they match what
		// the app asked for; the tests pass purchaseState 0 for a paid purchase and 1 marked as
		// canceled.
		JSONObject purchase = new JSONObject()
				.put("orderId", orderId)
				.put("packageName", iab.getPackageName())
				.put("productId", storeScreen.getStringExtra(PurchaseActivity.EXTRA_SKU))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", purchaseState)
				.put("developerPayload", storeScreen.getStringExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD))
				.put("purchaseToken", token);
		// RESPONSE_CODE 0 and an empty signature are delivered on the request's own requestCode
		// with RESULT_OK, the way the store returns to the buy screen.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
		shadowOf(iab).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
		idle();
	}

	private int ledgerRows(boolean history) {
		DBA dba = new DBA(app);
		dba.openReadOnly();
		// true counts the purchase history rows, false the purchased items.
		Cursor c = history ? dba.IABqueryAllPurchaseHistory() : dba.IABqueryAllPurchasedItems();
		int n = c.getCount();
		c.close();
		dba.close();
		return n;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The options menu as the platform builds it when the user opens it. */
	private static Menu optionsMenu(Activity a) {
		// A fresh menu goes through both create and prepare, so visibility set in
		// onPrepareOptionsMenu is what the test sees.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String dialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	/** The store as a test lets it answer: items it says are owned, purchases it holds, consumes. */
	private static class TestStore extends IInAppBillingService.Unpaid implements IInterface {
		final Binder binder = new Binder();
		final List<String> owned = new ArrayList<>();
		final ArrayList<String> purchases = new ArrayList<>();
		final ArrayList<String> signatures = new ArrayList<>();
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
		final List<String> askedTypes = Collections.synchronizedList(new ArrayList<String>());

		TestStore(Application app) {
			binder.attachInterface(this, IInAppBillingService.Stub.DESCRIPTOR);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(GooglePlay.SERVICE_NAME).setPackage(GooglePlay.PACKAGE_VENDING),
					new ComponentName(GooglePlay.PACKAGE_VENDING, "InAppBillingService"), binder);
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		@Override
		public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
			// A SKU not in owned goes through the superclass; an owned one gets response code 7
			// and no buy intent.
			if (!owned.contains(sku)) return super.getBuyIntent(v, pkg, sku, type, payload);
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 7); // item already owned: no purchase screen
			return b;
		}

		@Override
		public Bundle getPurchases(int v, String pkg, String type, String token) {
			askedTypes.add(type);
			Bundle b = super.getPurchases(v, pkg, type, token);
			// Only the "inapp" query gets the test's purchase and signature lists; "subs" returns
			// whatever the superclass bundle holds.
			if ("inapp".equals(type)) {
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			}
			return b;
		}

		@Override
		public int consumePurchase(int v, String pkg, String token) {
			// Records every token the app consumes and reports 0 for each.
			consumed.add(token);
			return 0;
		}
	}

	// ---------------------------------------------------------------- premium screen

	@Test
	public void premiumScreen_free_fromHomeAndSettings() {
		MainActivity main = home();
		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Plan: FREE", menu.findItem(R.id.premium_info).getTitle().toString());
		assertFalse(menu.findItem(R.id.new_password_note).isVisible());

		ActivityPremiumAbout about = premiumScreen();
		assertEquals("You use the FREE plan. Upgrade for password notes and more cloud storage.",
				text(about, R.id.textViewText));
		assertTrue(shown(about, R.id.buttonBuy));
		Menu aboutMenu = optionsMenu(about);
		assertFalse(aboutMenu.findItem(R.id.menu_sync_account).isVisible());
		assertFalse(aboutMenu.findItem(R.id.menu_sync_notes).isVisible());
		// The intro button opens the intro screen, and cancel finishes the premium screen.
		about.findViewById(R.id.buttonIntro).performClick();
		nextStarted(about, ActivityIntro.class);
		about.findViewById(R.id.buttonCancel).performClick();
		assertTrue(about.isFinishing());

		SettingsActivity settings = settings();
		Preference plan = clickPreference(settings, "about_premium");
		assertEquals("Plan: FREE", plan.getSummary().toString());
		// Tapping the plan preference in settings opens the same premium screen.
		nextStarted(settings, ActivityPremiumAbout.class);
	}

	// ---------------------------------------------------------------- buy on Google Play

	@Test
	public void buyOnGooglePlay_storeCancels_nothingChanges() {
		ActivityPremiumIAB iab = buyScreen();
		ShadowActivity.IntentSenderRequest request = choose(iab, R.id.buttonBuyPro);
		// After a choice the buy button hides while all three plan choices stay visible.
		assertFalse(shown(iab, R.id.buttonBuy));
		assertTrue(shown(iab, R.id.buttonBuyPro));
		assertTrue(shown(iab, R.id.buttonBuyPremiumMonth));
		assertTrue(shown(iab, R.id.buttonBuyPremiumYear));
		Intent screen = storeScreen(request);
		assertEquals(PRO, screen.getStringExtra(PurchaseActivity.EXTRA_SKU));

		// The purchase activity finishes at once; its result code and intent are handed to the buy
		// screen as the real return would be.
		PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
		assertTrue(store.isFinishing());
		shadowOf(iab).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
		idle();

		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ledgerRows(true));
		assertEquals(Plan.FREE, Config.getMyPlan(app));

		// the premium subscriptions need a cloud account first
		iab.findViewById(R.id.buttonBuyPremiumMonth).performClick();
		idle();
		assertEquals("Please sign in first.", dialogMessage());
	}

	@Test
	public void buyOnGooglePlay_paidAnswer_givesPro() throws Exception {
		// first_run_time 21 days back, 21 * 24 * 3600 * 1000 = 1,814,400,000 ms, makes an install
		// older than two weeks, so the later zero banner count comes from the PRO plan and not
		// from the grace period.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("first_run_time", System.currentTimeMillis() - 21L * 24 * 3600 * 1000).commit();
		ActivityPremiumIAB iab = buyScreen();
		ShadowActivity.IntentSenderRequest request = choose(iab, R.id.buttonBuyPro);
		storeAnswersPaid(iab, request, storeScreen(request), "GPA.0001", 0, "token-1");

		assertEquals("You now use the PRO plan.", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(iab.isFinishing());
		drainTasks(); // the restore that follows the purchase
		assertEquals(Plan.PRO, Config.getMyPlan(app));

		MainActivity main = home();
		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Plan: PRO", menu.findItem(R.id.premium_info).getTitle().toString());
		assertTrue(menu.findItem(R.id.new_password_note).isVisible());
		assertEquals(0, banners(main));
		assertTrue(shadowOf(main).clickMenuItem(R.id.premium_info));
		ActivityPremiumAbout about = start(ActivityPremiumAbout.class, nextStarted(main, ActivityPremiumAbout.class));
		assertTrue(text(about, R.id.textViewText).startsWith("Plan: PRO"));
		// A PRO user still sees the buy button, since the subscriptions remain on offer.
		assertTrue(shown(about, R.id.buttonBuy));
	}

	@Test
	public void googlePlayAnswer_cancelledPurchaseGivesNoPro() throws Exception {
		ActivityPremiumIAB iab = buyScreen();
		ShadowActivity.IntentSenderRequest request = choose(iab, R.id.buttonBuyPro);
		storeAnswersPaid(iab, request, storeScreen(request), "GPA.0002", 1 /* CANCELED */, "token-2");
		drainTasks();
		// The canceled answer is recorded in the purchase history, yet the plan stays FREE.
		assertEquals(1, ledgerRows(true));
		assertEquals(Plan.FREE, Config.getMyPlan(app));
		// after a store answer the banner stays away for the session, even for an old install
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("first_run_time", System.currentTimeMillis() - 21L * 24 * 3600 * 1000).commit();
		assertEquals(0, banners(home()));
	}

	@Test
	public void buyOnGooglePlay_storeNotThere_dialogs() throws Exception {
		// the store's billing service has not answered the bind yet when the user chooses
		ActivityPremiumIAB early = Robolectric.buildActivity(ActivityPremiumIAB.class).create().start().resume().get();
		early.findViewById(R.id.buttonBuy).performClick();
		early.findViewById(R.id.buttonBuyPro).performClick();
		idle();
		assertEquals("Cannot connect to the store. Please try again later.", dialogMessage());

		// the billing service goes away while the screen is open
		ActivityPremiumIAB iab = buyScreen();
		// Only connections whose class name starts with the buy screen's class are told the
		// service disconnected, simulating the billing service going away.
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			if (c.getClass().getName().startsWith(ActivityPremiumIAB.class.getName())) {
				c.onServiceDisconnected(new ComponentName(GooglePlay.PACKAGE_VENDING, "InAppBillingService"));
			}
		}
		idle();
		assertEquals("In-app purchases are not supported on this device.", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // learn more
		idle();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// The help link carries the default locale's language code.
		assertEquals("https://support.google.com/googleplay/?hl=" + Locale.getDefault().getLanguage(), help.getDataString());

		// no billing service on the device
		shadowOf(app).declareActionUnbindable(GooglePlay.SERVICE_NAME);
		iab = buyScreen();
		iab.findViewById(R.id.buttonBuy).performClick();
		iab.findViewById(R.id.buttonBuyPro).performClick();
		idle();
		assertEquals("Cannot connect to the store. Please try again later.", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(iab.isFinishing());
	}

	// ---------------------------------------------------------------- restore purchases

	@Test
	public void restorePurchases_fromSettings_onlySignedOnesEnterLedger() throws Exception {
		TestStore store = new TestStore(app);
		store.purchases.add(new JSONObject().put("orderId", "GPA.0003").put("packageName", app.getPackageName())
				.put("productId", PRO).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", "token-3").toString());
		// a signature that the store's public key does not verify (no test can make one that does)
		store.signatures.add(Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		SettingsActivity settings = settings();
		// The first drain covers the restore started with the new database; clearing askedTypes
		// leaves only what the tap queries.
		drainTasks(); // the restore that the new database started
		store.askedTypes.clear();

		clickPreference(settings, "iab_refresh");
		drainTasks();
		// The restore asks for in-app items first, then subscriptions.
		assertEquals(Arrays.asList("inapp", "subs"), store.askedTypes);
		// The purchase whose signature fails verification enters no ledger table, and the plan
		// stays FREE.
		assertEquals(0, ledgerRows(true));
		assertEquals(Plan.FREE, Config.getMyPlan(app));
	}

	// ---------------------------------------------------------------- Amazon

	@Test
	public void amazonStore_unpaidAnswersLeavePlan() throws Exception {
		// Marks another store's installer as the app's installer; the buy choice then starts no
		// IntentSender request and ends with "Cancelled".
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		ActivityPremiumIAB iab = buyScreen();
		iab.findViewById(R.id.buttonBuy).performClick();
		iab.findViewById(R.id.buttonBuyPro).performClick();
		idle();
		assertNull(shadowOf(iab).getLastIntentSenderRequest());
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

		SettingsActivity settings = settings();
		clickPreference(settings, "iab_refresh");
		idle();
		assertEquals(0, ledgerRows(true));
		assertEquals(Plan.FREE, Config.getMyPlan(app));
	}

	// ---------------------------------------------------------------- IAB details

	@Test
	public void iabDetails_fromSettings_listsLedger() throws Exception {
		ActivityPremiumIAB iab = buyScreen();
		ShadowActivity.IntentSenderRequest request = choose(iab, R.id.buttonBuyPro);
		storeAnswersPaid(iab, request, storeScreen(request), "GPA.0004", 0, "token-4");
		drainTasks();

		SettingsActivity settings = settings();
		clickPreference(settings, "iab_details");
		ActivityTestIAB details = start(ActivityTestIAB.class, nextStarted(settings, ActivityTestIAB.class));
		ListView list = details.getListView();
		// Two rows: the owned item with quantity 1, then the history entry whose text begins with
		// its state and order id.
		assertEquals(2, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(PRO, ((TextView) item.findViewById(R.id.item_name)).getText().toString());
		assertEquals("1", ((TextView) item.findViewById(R.id.item_quantity)).getText().toString());
		View order = list.getAdapter().getView(1, null, list);
		assertEquals(PRO, ((TextView) order.findViewById(R.id.item_name)).getText().toString());
		assertTrue(((TextView) order.findViewById(R.id.item_quantity)).getText().toString().startsWith("PURCHASED GPA.0004 "));
	}

	// ---------------------------------------------------------------- ads

	private static int banners(MainActivity main) {
		// Counts AdView children in the ad area; 0 means no banner is shown.
		ViewGroup area = (ViewGroup) main.findViewById(R.id.relativeLayoutAd);
		int n = 0;
		for (int i = 0; i < area.getChildCount(); i++) {
			if (area.getChildAt(i) instanceof AdView) n++;
		}
		return n;
	}

	@Test
	public void adsBanner_freeUsers_byGroupAndGrace() {
		// Forces the ad group for this test; at first start the install is within its first
		// fortnight, then a first_run_time 15 days back (1,296,000,000 ms) brings the banner.
		ABTesting.forceValue(app, "Ads", "not_in_first_fortnight");
		assertEquals(0, banners(home())); // first start: within the first two weeks
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("first_run_time", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).commit();
		assertEquals(1, banners(home()));

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("first_run_time", System.currentTimeMillis()).commit();
		// In the "always" group a free user gets the banner even on the day of first run.
		ABTesting.forceValue(app, "Ads", "always");
		assertEquals(1, banners(home()));
	}

	// ---------------------------------------------------------------- analytics

	private long reminderNote(String title) {
		DBA dba = new DBA(app);
		dba.openRW();
		long id = dba.createNote(title, "", false);
		// The reminder is set one hour (3,600,000 ms) ahead, formatted for the database by
		// DateTimeFormat.formatDbTst.
		dba.addReminderToNoteNew(id, DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis() + 3600000)));
		dba.close();
		return id;
	}

	/** Deletes the note from its screen as the user does and returns the text of the toast shown. */
	private String doneFromNoteScreen(long noteId) {
		NoteDisplayActivity note = start(NoteDisplayActivity.class,
				new Intent(app, NoteDisplayActivity.class).putExtra("_id", noteId));
		assertTrue(shadowOf(note).clickMenuItem(R.id.menu_delete_note));
		idle();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The done toast has its own layout; its message is read from textViewDoneMessage.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewDoneMessage)).getText().toString();
	}

	@Test
	public void analytics_abVariantsKept_doneTodayCounted_trackingRuns() throws Exception {
		home();
		// The chosen A/B variants are kept in the "ABTestPrefs" preferences; the second start must
		// leave both values as they were.
		SharedPreferences ab = app.getSharedPreferences("ABTestPrefs", 0);
		String intro = ab.getString("Intro", null);
		String ads = ab.getString("Ads", null);
		assertTrue(intro, Arrays.asList("simple", "suggest_first_notes").contains(intro));
		assertTrue(ads, Arrays.asList("always", "not_in_first_fortnight").contains(ads));
		home();
		assertEquals(intro, ab.getString("Intro", null));
		assertEquals(ads, ab.getString("Ads", null));
		// the day's, week's and month's use went to the analytics tracker
		drainTasks();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertNotNull(prefs.getString("last_tracked_active_day", null));
		assertNotNull(prefs.getString("last_tracked_active_week", null));
		assertNotNull(prefs.getString("last_tracked_active_month", null));

		long call = reminderNote("Call Anna");
		long dentist = reminderNote("Dentist");
		assertEquals("Done!", doneFromNoteScreen(call));
		// The second note done on the same day changes the toast to a count of 2.
		assertEquals("2 things done today. Well done!", doneFromNoteScreen(dentist));
	}

	// ---------------------------------------------------------------- logged in (backend)

	/** A call to the backend's REST interface, as another client of the same app would make it. */
	private JSONObject backend(String method, String path, JSONObject body, String session) throws Exception {
		// Uses the server URL, application id and client key from the app's resources, so users
		// created here exist where the app logs in; the session token header is sent only when
		// given.
		HttpURLConnection c = (HttpURLConnection)
				new URL(app.getString(R.string.parse_server_url) + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
		c.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
		c.setRequestProperty("Content-Type", "application/json");
		if (session != null) c.setRequestProperty("X-Parse-Session-Token", session);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		// The "\A" delimiter makes the whole body one token; an empty body gives "{}". An error
		// status makes getInputStream throw, which fails the test.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.hasNext() ? in.next() : "{}");
	}

	/** Signs a new user up on the backend; returns its sign-up answer (objectId, sessionToken). */
	private JSONObject newCloudUser(String email) throws Exception {
		// The password must match the one logIn types.
		return backend("POST", "users", new JSONObject().put("username", email).put("email", email)
				.put("password", "secret-1").put("displayName", "Pat"), null);
	}

	/** Logs in on the login screen as the user does and waits until the login is done. */
	private void logIn(String email) throws Exception {
		UserLoginActivity login = start(UserLoginActivity.class,
				new Intent(app, UserLoginActivity.class));
		((EditText) login.findViewById(R.id.text_user_email)).setText(email);
		((EditText) login.findViewById(R.id.text_user_password)).setText("secret-1");
		login.findViewById(R.id.buttonLogin).performClick();
		// The login screen finishing marks the login done; drainTasks then waits for the work it
		// queued before isLoggedIn is checked.
		waitFor(login::isFinishing);
		drainTasks();
		assertTrue(Cloud.isLoggedIn(app));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 30 s, idling the main looper each round so main-thread
		// callbacks can make the condition true.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	private String storedPlan() {
		// The raw plan string in the default preferences, which lets tests wait on plan changes
		// written in the background.
		return PreferenceManager.getDefaultSharedPreferences(app).getString("my_user_plan", null);
	}

	@Test
	public void premiumScreen_loggedIn_syncMenus_premiumFromCloud() throws Exception {
		// System.nanoTime makes the email new on each run, so the sign-up does not clash with
		// users left on the backend by earlier runs.
		String email = "premium-" + System.nanoTime() + "@example.com";
		JSONObject user = newCloudUser(email);
		logIn(email);
		ActivityPremiumAbout about = premiumScreen();
		assertTrue(text(about, R.id.textViewText).startsWith("You use the FREE plan."));
		Menu menu = optionsMenu(about);
		assertTrue(menu.findItem(R.id.menu_sync_account).isVisible());
		assertTrue(menu.findItem(R.id.menu_sync_notes).isVisible());

		assertTrue(shadowOf(about).clickMenuItem(R.id.menu_sync_notes));
		drainTasks();
		assertEquals("Synced", ShadowToast.getTextOfLatestToast());

		// a yearly subscription bought on another device is in the cloud
		backend("POST", "classes/purchases", new JSONObject().put("userId", user.getString("objectId"))
				.put("source", "GooglePlay").put("orderId", "GPA.2001").put("product", "subscribe_premium_by_year")
				.put("state", "purchase").put("purchaseTime", System.currentTimeMillis()), user.getString("sessionToken"));
		assertTrue(shadowOf(about).clickMenuItem(R.id.menu_sync_account));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog is up, the screen not held
		drainTasks();
		assertEquals("Synced", ShadowToast.getTextOfLatestToast());
		// The yearly subscription found in the cloud turns the screen to PREMIUM and hides the buy
		// button.
		assertTrue(text(about, R.id.textViewText).startsWith("You use the PREMIUM plan, with all features."));
		assertFalse(shown(about, R.id.buttonBuy));

		Preference plan = clickPreference(settings(), "about_premium");
		assertEquals("Plan: PREMIUM", plan.getSummary().toString().trim());
		// For a PREMIUM user the plan row in settings is disabled.
		assertFalse(plan.isEnabled());
	}

	@Test
	public void buyOnGooglePlay_loggedIn_ordersGoToCloud_consumePro() throws Exception {
		TestStore store = new TestStore(app);
		String email = "buyer-" + System.nanoTime() + "@example.com";
		JSONObject user = newCloudUser(email);
		logIn(email);

		ActivityPremiumIAB iab = buyScreen();
		ShadowActivity.IntentSenderRequest request = choose(iab, R.id.buttonBuyPro);
		storeAnswersPaid(iab, request, storeScreen(request), "GPA.1001", 0, "token-pro");
		waitFor(() -> "PRO".equals(storedPlan())); // the order went to the cloud, the plan came back
		drainTasks();
		// The where clause is a JSON object URL-encoded into the query string; the first result is
		// taken as the PRO order.
		JSONObject orders = backend("GET", "classes/purchases?where="
				+ URLEncoder.encode(new JSONObject().put("userId", user.getString("objectId")).toString(), "UTF-8"),
				null, user.getString("sessionToken"));
		JSONObject order = orders.getJSONArray("results").getJSONObject(0);
		assertEquals(PRO, order.getString("product"));
		assertEquals("purchase", order.getString("state"));
		assertEquals("token-pro", order.getString("purchaseToken"));

		// PRO users are offered the subscriptions only
		iab = buyScreen();
		iab.findViewById(R.id.buttonBuy).performClick();
		assertFalse(shown(iab, R.id.buttonBuyPro));
		assertTrue(shown(iab, R.id.buttonBuyPremiumMonth));
		// the store has no purchase screen for an item already owned
		store.owned.add("subscribe_premium_by_year");
		iab.findViewById(R.id.buttonBuyPremiumYear).performClick();
		idle();
		assertNull(shadowOf(iab).getLastIntentSenderRequest());
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

		// The monthly choice still opens the store's screen with the monthly SKU, and its paid
		// answer gives PREMIUM.
		request = choose(iab, R.id.buttonBuyPremiumMonth);
		Intent screen = storeScreen(request);
		assertEquals("subscribe_premium_by_month", screen.getStringExtra(PurchaseActivity.EXTRA_SKU));
		storeAnswersPaid(iab, request, screen, "GPA.1002", 0, "token-month");
		assertEquals("You now use the PREMIUM plan.", dialogMessage());
		waitFor(() -> "PREMIUM".equals(storedPlan()));
		drainTasks();
		assertEquals(Plan.PREMIUM, Config.getMyPlan(app));

		// consume PRO: the cloud holds the purchase token, the store consumes it
		clickPreference(settings(), "consume_pro");
		drainTasks();
		// Exactly one consume call, with the PRO purchase's token.
		assertEquals(Collections.singletonList("token-pro"), store.consumed);
	}
}
