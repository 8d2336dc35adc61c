/*
 * Lets a person create a Parse account from an email, a password and an optional display name,
 * then keeps the new account's details in the default shared preferences. A click on the sign-up
 * button runs checkValues first, and signUp runs only when checkValues passes. signUp checks
 * connectivity, works out the display name and starts UserSignUpTask with the lowercased email,
 * the password and that name. The task writes the new user's fields to preferences on the
 * background thread, and the success dialog and the toast read them back from there. The activity
 * finishes with RESULT_OK only when the user presses OK in the success dialog.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;

import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.parse.User;
import net.galmevel.iab.IABTools;

public class UserSignUpActivity extends AbstractHomeActivity {
	/**
	 * Shown in the task's onPreExecute and hidden in its onPostExecute and in onPause, so the
	 * progress dialog is not left up when the activity leaves the foreground.
	 */
	ProgressDialogHelper mBusy;
	
	/**
	 * Ids passed to showDialog, each of which onCreateDialog turns into its own alert.
	 */
	static final int DIALOG_EMPTY_VALUE = 1;
	static final int DIALOG_SIGNUP_SUCCESSFUL = 2;
	
	String mErrorMessage = null;
	
	EditText mEditEmail;
	EditText mEditPassword;
	EditText mEditDisplayName;
	
	/**
	 * Shared with the background task, which writes the user fields, and with the dialog and
	 * toast, which read the display name back.
	 */
	SharedPreferences mSharedPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.adjustLayout(this, R.layout.act_user_signup);
		
		mBusy = new ProgressDialogHelper(this);
		
		Button b = (Button) findViewById(R.id.buttonSignUp);
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (checkValues ()) signUp ();
			}
		});
		
		mEditEmail = (EditText) findViewById (R.id.text_user_email);
		mEditPassword = (EditText) findViewById (R.id.text_user_password);
		mEditDisplayName = (EditText) findViewById (R.id.text_user_display_name);
		
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences (this);
		
		// Parse is set up here, before the button can start a sign-up task.
		User.initParse (this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_EMPTY_VALUE:
			builder.setTitle (R.string.dialog_empty_value)
		       .setMessage(R.string.dialog_check_your_entries)
		       .setIcon(R.drawable.ic_menu_stop)
		       .setCancelable(true)
		       .setPositiveButton(android.R.string.ok,
		    	       new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                UserSignUpActivity.this.dismissDialog(DIALOG_EMPTY_VALUE);
		           }
		       });
		    return builder.create();
		case DIALOG_SIGNUP_SUCCESSFUL:
			// The message is formatted from the display name that the task committed to
			// preferences before it called showDialog.
			builder.setTitle(R.string.you_are_great)
		       .setMessage(String.format (getResources ().getString (R.string.dialog_signup_successful),
		    		   mSharedPrefs.getString ("my_user_display_name", "")))
		       .setCancelable(true)
		       .setPositiveButton(android.R.string.ok,
		    	       new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                UserSignUpActivity.this.dismissDialog(DIALOG_SIGNUP_SUCCESSFUL);
		                UserSignUpActivity.this.setResult (RESULT_OK);
		                UserSignUpActivity.this.finish ();
		           }
		       });
		    return builder.create();
		} // end switch (id)
		// Any id other than the two constants gets no dialog.
		return null;
	} // end onCreateDialog (int id)
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mBusy.hide ();
	}
	
	/**
	 * A value made only of whitespace counts as empty. Both fields are checked before returning,
	 * so both error markers can show at once under a single alert.
	 */
	boolean checkValues () {
		boolean error = false;
		
		if (mEditEmail.getText ().toString ().trim ().length () == 0) {
			mEditEmail.setError (getResources ().getString (R.string.dialog_missing_email));
			error = true;
		}
		if (mEditPassword.getText ().toString ().trim ().length () == 0) {
			mEditPassword.setError (getResources ().getString (R.string.dialog_missing_password));
			error = true;
		}
		
		if (error) showDialog (DIALOG_EMPTY_VALUE);
		
		return !error;
	} // end checkValues()
	
	void signUp () {
		// When the helper reports no connection, no task is started and nothing else changes.
		if (!Cloud.checkInternetAvailable (this, true)) return;
		
		String displayName = "";
		// The display name is not trimmed, so a name of only spaces is sent as it is; the task
		// later replaces a blank stored name with the username.
		if (mEditDisplayName.getText () != null && mEditDisplayName.getText ().toString ().length () > 0) {
			displayName = mEditDisplayName.getText ().toString ();
		} else {
			// derive the display name from the email address
			displayName = mEditEmail.getText ().toString ();
			if (displayName.indexOf ("@") > 0) displayName = displayName.substring (0, displayName.indexOf ("@"));
		}
		
		// The email is lowercased and then serves as both username and email address.
		// The password is passed unchanged.
		new UserSignUpTask ().execute (
				mEditEmail.getText ().toString ().toLowerCase (), 
				mEditPassword.getText ().toString (),
				displayName
		);
	} // end signUp()
	
	/**
	 * The result is null on success; otherwise it is the exception whose message is shown to the
	 * user.
	 */
	private class UserSignUpTask extends AsyncTask <String, Void, Exception> {
		@Override
		protected void onPreExecute() {
			mBusy.show ();
		}
		@Override
		protected Exception doInBackground(String... params) {
			if (params.length < 2) return new Exception ("UserSignUpTask: insufficient parameters");
			
			ParseUser user = new ParseUser();
			String username = params [0];
			String password = params [1];
			String email = username;
			String displayName = params [2];
			
			user.setUsername(username);
			user.setPassword (password);
			user.setEmail (email);
			user.put ("displayName", displayName);
			try {
				user.signUp();
				// Values are read back from the current user after signUp, so preferences hold
				// what the server returned, such as objectId and emailVerified.
				ParseUser u = ParseUser.getCurrentUser ();
				SharedPreferences.Editor editor = mSharedPrefs.edit ();
				editor.putString ("my_user_id", u.getObjectId ());
				editor.putString ("my_user_email", u.getUsername ());
				editor.putBoolean ("my_user_email_verified", u.getBoolean("emailVerified"));
				String dn =  u.getString ("displayName");
				// A blank stored name falls back to the username, which is the lowercased email.
				if (dn != null && dn.trim ().length () > 0)
					editor.putString ("my_user_display_name", dn);
				else
					editor.putString ("my_user_display_name", u.getUsername ());
				// commit writes synchronously, so the preferences are filled before onPostExecute
				// reads them on the UI thread.
				editor.commit ();
				IABTools.restoreDbGooglePlayOrAmazonPurchases (UserSignUpActivity.this);
			} catch (ParseException e) {
				// The ParseException is returned rather than thrown, so that onPostExecute can
				// show its message on the UI thread.
				return e;
			}
			return null;
		} // end doInBackground()
		@Override
		protected void onPostExecute(Exception result) {
			mBusy.hide ();
			if (result == null) {
				// signup successful
				showDialog (DIALOG_SIGNUP_SUCCESSFUL);
				Toast.makeText (UserSignUpActivity.this,
						String.format (getResources ().getString (R.string.message_login_welcome),
						mSharedPrefs.getString ("my_user_display_name", "")),
						Toast.LENGTH_LONG).show ();
				// the dialog's OK sets RESULT_OK and finishes
			} else {
				// error during signup, e.g. email address already in use
		    	ErrorDialogHelper.showErrorDialog (UserSignUpActivity.this, result.getMessage ());
			}
		}
	} // end UserSignUpTask
} // end UserSignUpActivity
