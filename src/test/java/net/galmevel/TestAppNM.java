package net.galmevel;

import android.Manifest;

import com.parse.ParseTestReset;

import org.robolectric.Shadows;

/**
 * Robolectric starts this application instead of AppNM in tests. It grants the normal permissions
 * that the Parse SDK checks (a device grants them at install), clears the Parse SDK's state left
 * from the test before, then AppNM initialises Parse with the app's settings.
 */
public class TestAppNM extends AppNM {

	@Override
	public void onCreate() {
		Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
		ParseTestReset.reset();
		super.onCreate();
	}
}
