/*
 * Reloads the current Parse user off the UI thread and copies its emailVerified flag into the
 * default preferences. If no user is signed in or the fetch fails, the error is logged and the
 * stored value is left as it was.
 */
package net.galmevel.cloud.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Reloads the current user from the cloud and stores whether its e-mail address is verified
 * (my_user_email_verified).
 */
public class UserFetchTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GalmeVel";
	private Context mContext;

	public UserFetchTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ParseUser user = ParseUser.getCurrentUser();
		if (user == null) {
			Log.e(TAG, "UserFetchTask: no user logged in");
			return null;
		}
		try {
			user.fetch();
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			// The flag is read only after fetch(), so it holds the server's value and not the
			// cached one.
			prefs.putBoolean("my_user_email_verified", user.getBoolean("emailVerified"));
			prefs.commit();
		} catch (ParseException e) {
			Log.e(TAG, "UserFetchTask: " + e.toString());
		}
		return null;
	}
}
