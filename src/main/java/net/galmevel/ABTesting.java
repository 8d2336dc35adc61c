package net.galmevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * This is the native android AB-testing framework for GalmeVel
 * 
 * Test values are reported to Google analytics as custom variables.
 * 
 * a) init - declare your tests in sConfig (see below)
 * b) first run - initialize your tests, tests run based on random selection of values in the test
 * c) during test - use the tests to adjust flow of your application by reading the current value of the test
 * 
 * <u>HOWTO declare an abtest</u>
 * 
 * Example for a test where 10% of the user in test1 will use 'red',
 * all others will show 'green'
 * 
 * ABTesting.declareABTest("test1", new String[]{"green","green","green","green","green","green","green","green","green","red"});
 * 
 * FORCING A VALUE:
 * ABTesting.forceValue(mContext, some-test-name, "some-test-value");
 * 
 * CURRENT VALUE OF A TEST: 
 * ABTesting.getTestVariant(mContext, some-test-name)
 * 
 *
 */
public class ABTesting  {

	// test-name -> value
	static final String PREFS_NAME = "ABTestPrefs";

	/**
	 * Default returned for any test name with no stored value, both by getTestVariant and when
	 * values are reported to the tracker.
	 */
	static final String UNKNOWN = "(?)";

	// GOOGLE ANALYTICS ALLOWS 5 CUSTOM VALUES
	// BE CAREFUL THAT YOU DONT HAVE UNKNOWN VALUES IN YOUR SET OF VALUE
	static HashMap<String, String[]>  sConfig = new HashMap<String, String[]> ();
	
	/**
	 * Declare abtest
	 * 
	 * use this during application-object initialization
	 * 
	 * @param testName
	 * @param values
	 */
	public static void declareABTest(String testName, String[] values) {
		// Redeclaring a name replaces its values, but a variant already stored is kept, because
		// initialize only seeds names not yet in the prefs.
		sConfig.put(testName, values);
		// This only logs. The sixth and later tests are still stored, and initialize reports them
		// with slot numbers above 5.
		if (sConfig.keySet().size()>5) {
			Log.e("GalmeVel", "can to max. 5 AB-tests");
		}
	}

	/**
	 * you can force a value, this is usefull because you can force a value in a new client
	 * before you officially roll out the test
	 * @param context
	 * @param testName
	 * @param testValue
	 */
	public static void forceValue(Context context, String testName, String testValue) {
		// The value is written whether or not the test is declared. Because the key then exists,
		// initialize will not reseed it.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putString(testName, testValue);
		editor.commit();
		// display all values
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		Map<String, ?> all = settings.getAll();
		Log.w("GalmeVel", "current AB values:");
		for (String key : all.keySet()) {
			Log.w("GalmeVel", "name=" + key + " value=" + settings.getString(key, ""));
		}		
	}

	public static  void initialize(Context context, GoogleAnalyticsTracker tracker) {

		// First, Get an Editor
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		// seed the test when first call or when new test is defined
		for (String testName : sConfig.keySet()) {
			// Each test is seeded once. A stored value survives later calls and later changes to
			// the declared values.
			if (!settings.contains(testName)) {
				// get a random value
				String[] testValues = sConfig.get(testName);
				Random random = new Random();
				// Every array entry is equally likely, so repeating a value weights it: nine
				// "green" and one "red" give red a 1-in-10 chance. An empty array throws, since
				// nextInt needs a positive bound.
				int roll = random.nextInt(testValues.length);
				if (roll > testValues.length) roll = 0;

				// set it
				editor.putString(testName, testValues[roll]);

				// specify test name and value
				Log.i("GalmeVel", "ABTest seeding new test '"+testName+"' with value '" + testValues[roll] + "'");
			}
		}
		// Committed before the loop below reads settings, so newly seeded values are reported
		// rather than UNKNOWN.
		editor.commit();

		// inform user that Google analytics has max 5 values for custom variables
		if (sConfig.keySet().size()>5) {
			Log.e("GalmeVel", "can to max. 5 AB-tests");
		}
		// initialize the test values to be tracked with each GA call
		int k = 1;
		// Slot numbers follow HashMap iteration order, so a test is not bound to a fixed slot when
		// the set of tests changes.
		for (String testName : sConfig.keySet()) {
			String testValue = settings.getString(testName, UNKNOWN);
			tracker.setCustomVar(k, testName, testValue,1);			
			Log.i("GalmeVel", "ABTest initializing tracker for '"+testName+"' with value '" + testValue + "'");
			k++;
		}

	}

	/**
	 * get the current value of a test
	 * @param context
	 * @param testName
	 * @return
	 */
	public static String getTestVariant(Context context, String testName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(testName, UNKNOWN);
	}
}
