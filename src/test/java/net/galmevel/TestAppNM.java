package net.galmevel;

import android.Manifest;
import android.preference.PreferenceManager;

import com.parse.ParseTestReset;

import org.robolectric.Shadows;

/**
 * Robolectric starts this application instead of AppNM in tests. It grants the normal permissions
 * that the Parse SDK checks (a device grants them at install), clears the Parse SDK's state left
 * from the test before, then AppNM initialises Parse with the app's settings. The update check
 * reads the stand-in on this machine (stubs/parse-server) unless a test points it elsewhere.
 */
public class TestAppNM extends AppNM {

	@Override
	public void onCreate() {
		Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("update_check_url", "http://127.0.0.1:1337/minversion.txt").commit();
		ParseTestReset.reset();
		super.onCreate();
	}
}
