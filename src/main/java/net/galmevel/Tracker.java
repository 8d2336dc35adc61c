/*
 * Static front end for Google Analytics event reporting; retention events also go to Parse for
 * logged-in users. initialize must run first, because it opens the session and fills mGATracker
 * and mAppVersion, which the other methods read. Before that, calls either skip on a null check or
 * fail inside their own catch and only log. Usage tracking stores the last reported day, week and
 * month as zero-padded strings in SharedPreferences. It sends events only when the current period
 * sorts after the stored one, so each period is counted once. submit sends pending hits and ends
 * the session.
 */
package net.galmevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.parse.ParseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galmevel.cloud.Cloud;

public class Tracker
{
	private static final String GOOGLE_STATS_UA = "UA-25937806-1";              //   .---------------> google analytics account
    private static final String GOOGLE_STATS_UA_BETA = "UA-25937806-2";          //  '

	public static final String APP_SOURCE_AMAZON = "Amazon";
	public static final String APP_SOURCE_ANDROIDMARKET = "AndroidMarket";
	public static final String APP_SOURCE_ANDROIDPIT = "AndroidPIT";
	public static final String APP_SOURCE_SLIDEME = "SlideME";
	public static final String APP_SOURCE_GETJAR = "GetJAR";
	public static final String APP_SOURCE_TESTMODE = "TestMode";
	public static final String APP_SOURCE_OTHERS = "others";
	public static final String APP_SOURCE_KEY = "AppSource";
	public static final String BUTTON = "Button";
	public static final String BUTTON_WIDGET = "ButtonWidget";
	public static final String MENU = "Menu";
	public static final String LIFECYCLE = "LifeCycle";
	public static final String ADD_FRIEND = "add friend";
	public static final String NEW_INVITE = "new invite";
    public static final String READ = "read";
    public static final String WRITE = "write";
    public static final String DELETE = "delete";

	public static final String RETENTION = "Retention";
	public static final String VIRAL = "ViralEvent";
	private static final String PURCHASE_OPPORTUNITY = "RevenueOpportunity";

	/**
	 * Null until initialize gets the instance; shared by every tracking method.
	 */
	private static GoogleAnalyticsTracker mGATracker;
	/**
	 * versionCode of the installed package as text, set by initialize and sent with the daily
	 * version event. It stays null if the package lookup fails.
	 */
	public static String mAppVersion;

	/**
	 * Test and beta builds report to the second account ID so their hits stay apart from release
	 * data.
	 */
	public static String getGoogleStatsUA()
	{
	    if (Config.TESTMODE || Config.BETA)
	        return GOOGLE_STATS_UA_BETA;
	    else
	        return GOOGLE_STATS_UA;
	}

	public static void initialize(Context context)
	{
		try
		{
			// Track App Version (for example: 62)
			mGATracker = GoogleAnalyticsTracker.getInstance();
		    // Each step depends on the one before. If one throws, the later custom variables and
		    // the version lookup are skipped, but mGATracker keeps the instance already set. Slot
		    // 1 records the app source, and slots 2 and 3 record the A/B variants ABTesting picked
		    // for the intro and ads tests.
		    mGATracker.startNewSession(getGoogleStatsUA(), context);
			mGATracker.setSampleRate(100);
			mGATracker.setCustomVar(1, APP_SOURCE_KEY, APP_SOURCE_ANDROIDMARKET, 1);
			mGATracker.setCustomVar(2, "Intro", ABTesting.getTestVariant(context, "Intro"));
			mGATracker.setCustomVar(3, "Ads", ABTesting.getTestVariant(context, "Ads"));
			mAppVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("GalmeVel", e.toString());
		}
		catch (Throwable e)
        {
		    Log.e("GalmeVel", "Error in Tracker(): " + e.toString());
        }
	}

	public static GoogleAnalyticsTracker getGATracker()
	{
		return mGATracker;
	}

	// Count user Activity
	public static void trackUserActivity(final String category, final String action)
	{
		try
		{
			// Every user activity event shares the category "User Activity". The caller's category
			// and action become the event's action and label, with a value of 1.
			if (mGATracker != null)
				mGATracker.trackEvent("User Activity", category, action, 1);
		}
		catch (Throwable e)
		{
			Log.e("GalmeVel", "Error in trackUserActivity(): " + e.toString());
		}
	}

	public static void trackParsePushMessage(String action)
	{
	    Log.v("GalmeVel", "Parse Push Notification: " + action);
	    try
        {
            // Push events carry the push action with an empty label.
            if (mGATracker != null)
                mGATracker.trackEvent("Parse Push", action, "", 1);
        }
        catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackParsePushMessage(): " + e.toString());
        }
	}

	// dispatch pending events and end the session once dispatched
	public static void submit()
	{
		try
		{
			// stopSession only runs when dispatch returns true. Otherwise the session stays open,
			// so a later submit can try again.
			if (mGATracker != null && mGATracker.dispatch())
				mGATracker.stopSession();
		}
		catch (Throwable e)
		{
			Log.e("GalmeVel", "Error in finish(): " + e.toString());
		}
	}

	/**
	 * Ties a final submit to the garbage collection of any Tracker instance. What it flushes is
	 * the shared static tracker.
	 */
	@Override
	protected void finalize()
	{
		Tracker.submit();
	}

	public static void trackPurchase(Context context, final String orderId, final String productId, final double price, final long count)
	{
		// PURCHASE
		try
		{
			// Unlike the null-checked methods, this uses mGATracker directly; if initialize has
			// not run, the exception is caught below and the purchase is only logged. The item
			// repeats orderId so it is reported under the same transaction. trackTransactions and
			// dispatch then push both out at once instead of waiting for submit.
			mGATracker.trackEvent(Tracker.LIFECYCLE, "Upgrade Purchase", APP_SOURCE_ANDROIDMARKET, 1);
			Transaction transaction = new Transaction.Builder(orderId, price).setStoreName("Android Market").build();
			mGATracker.addTransaction(transaction);
			// The item name is "Name_" plus productId; for example, productId "pro" becomes
			// "Name_pro".
			Item item = new Item.Builder(orderId, productId, price, count).setItemCategory("Upgrade").setItemName("Name_" + productId).build();
			mGATracker.addItem(item);

			mGATracker.trackTransactions();
			mGATracker.dispatch();
		}
		catch (Throwable e)
		{
			Log.e("GalmeVel", "Error in trackPurchase(): " + e.toString());
		}
	}
	
	public static void trackError(String msg)
	{
	    try
	    {
            // The message is logged first so it reaches the device log even when the analytics
            // calls fail. dispatch then sends it without waiting for submit.
            Log.e("GalmeVel", msg);
    	    mGATracker.trackEvent("Error", msg, APP_SOURCE_ANDROIDMARKET, 1);
    	    mGATracker.dispatch();
	    }
	    catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackEvent(): " + e.toString());
        }
	}
	
	public static void trackLifeCycle(String action)
	{
	    try
	    {
            mGATracker.trackEvent(Tracker.LIFECYCLE, action, APP_SOURCE_ANDROIDMARKET, 1);
	    }
	    catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackLifeCycle(): " + e.toString());
        }
	}

	public static void trackViralEvent(String event)
	{
	    try
        {
            mGATracker.trackEvent(VIRAL, event, APP_SOURCE_ANDROIDMARKET, 1);
        }
        catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackViralEvent(): " + e.toString());
        }
	}

    public static void trackRevenueOpportunityEvent(String event)
    {
        try
        {
            mGATracker.trackEvent(PURCHASE_OPPORTUNITY, event, APP_SOURCE_ANDROIDMARKET, 1);
        }
        catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackRevenueOpportunityEvent(): " + e.toString());
        }
    }

	public static void trackAdBlocker(SharedPreferences prefs)
	{
	    try
	    {
	        // Reports an ad blocker at most once per calendar day. The stored day string is
	        // compared as text, which matches time order because the fields run year, month, day
	        // and are zero-padded.
	        String lastDayOfDetection = prefs.getString("last_tracked_adblock_day", null);
            String thisDayString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            // Is this a new day?
            if (lastDayOfDetection == null || lastDayOfDetection.compareTo(thisDayString) < 0)
            {
                mGATracker.trackEvent("Error", "Ad Blocker", APP_SOURCE_ANDROIDMARKET, 1);
    
                // write lastDayOfDetection
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_tracked_adblock_day", thisDayString);
                editor.commit();
            }
	    }
	    catch (Throwable e)
        {
            Log.e("GalmeVel", "Error in trackAdBlocker(): " + e.toString());
        }
	}

    public static void asyncTrackLifeCycle_Usage(final Context context, final SharedPreferences prefs)
	{
	    // SERIAL_EXECUTOR runs queued tasks one at a time off the main thread. Two calls therefore
	    // cannot interleave their read, compare and write of the stored periods and report the
	    // same period twice.
	    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	            trackLifeCycle_Usage(context, prefs);
	        }
	    });
	}
	
	private static void trackLifeCycle_Usage(Context context, SharedPreferences prefs)
	{
        // The day, week and month checks share one try, so an exception in an earlier block skips
        // the later ones for this run. Each block writes its key only after its events are sent,
        // so a failed period is retried on the next call.
        try
        {
            {
                // get last Date
                String lastDayOfActivity = prefs.getString("last_tracked_active_day", null);
                String thisDayString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                
                // Is this a new day?
                if (lastDayOfActivity == null)
                {
                    writeUsageTrackingToday(context, prefs, thisDayString);
                }
                else
                {
                    // A stored day that sorts after today, as when the clock was set back, sends
                    // nothing and keeps the stored value.
                    if (lastDayOfActivity.compareTo(thisDayString) < 0)
                    {
                        writeUsageTrackingToday(context, prefs, thisDayString);
                    }
                }
            }

            {
                // get last Date
                String lastWeekOfActivity = prefs.getString("last_tracked_active_week", null);
                // Week strings are the week's year plus a two-digit week number, compared as text
                // like the day string. Late-December days of week 1 belong to the next year's week,
                // early-January days of week 52 or 53 to the last year's.
                Calendar now = Calendar.getInstance();
                int week = now.get(Calendar.WEEK_OF_YEAR);
                int weekYear = now.get(Calendar.YEAR) + (week == 1 && now.get(Calendar.MONTH) == Calendar.DECEMBER ? 1
                        : week > 50 && now.get(Calendar.MONTH) == Calendar.JANUARY ? -1 : 0);
                // The padding keeps text order equal to week order; for example, week 9 formats as
                // "-09", which sorts before "-10".
                String thisWeekString = String.format("%04d-%02d", weekYear, week);
                
                // Is this a new week?
                if (lastWeekOfActivity == null)
                {
                    writeUsageTrackingThisWeek(prefs, thisWeekString, context);
                }
                else
                {
                    if (lastWeekOfActivity.compareTo(thisWeekString) < 0)
                    {
                        writeUsageTrackingThisWeek(prefs, thisWeekString, context);
                    }
                }
            }

            {
                // get last Date
                String lastMonthOfActivity = prefs.getString("last_tracked_active_month", null);
                // Month strings use the same text comparison, so the first call in a new month
                // counts it.
                String thisMonthString = new SimpleDateFormat("yyyy-MM").format(new Date());
                
                // Is this a new month?
                if (lastMonthOfActivity == null)
                {
                    writeUsageTrackingThisMonth(prefs, thisMonthString);
                }
                else
                {
                    if (lastMonthOfActivity.compareTo(thisMonthString) < 0)
                    {
                        writeUsageTrackingThisMonth(prefs, thisMonthString);
                    }
                }
            }
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
            Log.e("GalmeVel", "Error in trackLifeCycle_Usage(): " + e.toString());
        }
	}

	/**
	 * Called at most once per new day. It sends the daily events and stores the day so later calls
	 * the same day skip. It then reports the days since first_run_time; a stored value of 0 means
	 * the install time is unknown, and retention is skipped.
	 */
	private static void writeUsageTrackingToday(final Context context, SharedPreferences prefs, String thisDayString)
	{
        // track usage values
        mGATracker.trackEvent(LIFECYCLE, "Used Today", APP_SOURCE_ANDROIDMARKET, 1);
        mGATracker.trackEvent(LIFECYCLE, "Version Used Today", mAppVersion, 1);
        mGATracker.trackPageView("UsedToday");

        // write thisDayString
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_tracked_active_day", thisDayString);
        editor.commit();

        // tracking retention info
        final long INSTALL_TIME = prefs.getLong("first_run_time", 0);
        if (INSTALL_TIME != 0)
        {
            final long CURRENT_TIME = System.currentTimeMillis();
            // Counts whole days, rounded down; for example, 3.5 days of milliseconds gives 3.
            // Counts of 10 or more are grouped under the label "9+".
            final long dayCount = (CURRENT_TIME - INSTALL_TIME) / 1000 / 60 / 60 / 24;
            
            if (Config.TESTMODE)
                Log.v("GalmeVel", "days since install: " + dayCount);
            
            Map<String,String> parameters = new HashMap<String,String>();
           
            if (dayCount < 10)
            {
                mGATracker.trackEvent(RETENTION, "Days since install", "" + dayCount, 1);
                parameters.put("Days since install", "" + dayCount);
            }
            else
            {
                mGATracker.trackEvent(RETENTION, "Days since install", "9+", 1);
                parameters.put("Days since install", "9+");
            }
            
            // The same bucket goes to Parse only for a logged-in user; the analytics event is sent
            // either way.
            if (Cloud.isLoggedIn(context))
            {
                ParseAnalytics.trackEvent("retention", parameters);
            }
        }
	}
	
    /**
     * Weekly counterpart. It also reports the number of notes as the event value instead of 1,
     * read through a read-only DBA connection that is closed before the event is sent.
     */
    private static void writeUsageTrackingThisWeek(SharedPreferences prefs, String thisWeekString, final Context context)
    {
        // track usage values
        mGATracker.trackEvent(LIFECYCLE, "Used this Week", APP_SOURCE_ANDROIDMARKET, 1);

        // track number of notes
        DBA dba = new DBA(context);
        dba.openReadOnly();
        int count = (int)dba.getNumberOfNotes();
        dba.close();
        mGATracker.trackEvent(LIFECYCLE, "Number of Notes", APP_SOURCE_ANDROIDMARKET, count);

        // track used this week in analytics
        mGATracker.trackPageView("UsedThisWeek");

        // write thisWeekString
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_tracked_active_week", thisWeekString);
        editor.commit();

        // tracking retention info
        final long INSTALL_TIME = prefs.getLong("first_run_time", 0);
        if (INSTALL_TIME != 0)
        {
            final long CURRENT_TIME = System.currentTimeMillis();
            final long dayCount = (CURRENT_TIME - INSTALL_TIME) / 1000 / 60 / 60 / 24;
            // Weeks are whole 7-day spans; for example, 20 days gives 2. No Parse event is sent
            // here.
            final long weekCount = dayCount / 7;
            
            if (Config.TESTMODE)
                Log.v("GalmeVel", "weeks since install: " + weekCount);
            
            if (weekCount < 10)
            {
                mGATracker.trackEvent(RETENTION, "Weeks since install", "" + weekCount, 1);
            }
            else
            {
                mGATracker.trackEvent(RETENTION, "Weeks since install", "9+", 1);
            }
        }
    }
    
    /**
     * Monthly counterpart, with no note count and no Parse event.
     */
    private static void writeUsageTrackingThisMonth(SharedPreferences prefs, String thisMonthString)
    {
        // track usage values
        mGATracker.trackEvent(LIFECYCLE, "Used this Month", APP_SOURCE_ANDROIDMARKET, 1);

        // track used this month in analytics
        mGATracker.trackPageView("UsedThisMonth");

        // write thisMonthString
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_tracked_active_month", thisMonthString);
        editor.commit();

        // tracking retention info
        final long INSTALL_TIME = prefs.getLong("first_run_time", 0);
        if (INSTALL_TIME != 0)
        {
            final long CURRENT_TIME = System.currentTimeMillis();
            final long dayCount = (CURRENT_TIME - INSTALL_TIME) / 1000 / 60 / 60 / 24;
            // A month is taken as 31 days, so 62 days gives 2 and 61 days gives 1.
            final long monthCount = dayCount / 31;
            
            if (Config.TESTMODE)
                Log.v("GalmeVel", "months since install: " + monthCount);
            
            if (monthCount < 10)
            {
                mGATracker.trackEvent(RETENTION, "Months since install", "" + monthCount, 1);
            }
            else
            {
                mGATracker.trackEvent(RETENTION, "Months since install", "9+", 1);
            }
        }
    }
}
