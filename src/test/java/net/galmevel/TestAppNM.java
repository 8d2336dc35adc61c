package net.galmevel;

import com.parse.ParseTestReset;

/**
 * Robolectric starts this application instead of AppNM in tests. It clears the Parse SDK's state
 * left from the test before, then AppNM initialises Parse with the app's settings.
 */
public class TestAppNM extends AppNM {

	@Override
	public void onCreate() {
		ParseTestReset.reset();
		super.onCreate();
	}
}
