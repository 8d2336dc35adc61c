/*
 * Signs the user in to the Parse backend and prepares local data after login. The login button
 * checks connectivity and runs UserUpdateAfterLoginTask, which logs in, fetches the user's cloud
 * data, restores store purchases and starts a background sync. Failures are returned as the task's
 * result so onPostExecute can report them on the UI thread. mBusy shows progress around both login
 * and password-reset requests. Wrong-password results are counted, and from the third one on a
 * dialog offers a reset, which leads to requestPasswordReset and its confirmation dialog.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.UIAsyncSynchronize;
import net.galmevel.cloud.WithUserMessageException;
import net.galmevel.cloud.parse.User;
import net.galmevel.iab.IABTools;

public class UserLoginActivity extends AbstractHomeActivity
{

	/**
	 * Intent extra key; a true boolean under it makes onCreate show a notice asking the user to
	 * log in again.
	 */
	public static final String MODE_LOGIN_AGAIN_AFTER_UPGRADE = "MODE_LOGIN_AGAIN_AFTER_UPGRADE";
    static final String TAG = "UserLoginActivity";
    
	EditText mEditEmail;
	EditText mEditPassword;
	/**
	 * Counts wrong-password failures; it is reset to 0 only in onCreate, so it accumulates for the
	 * life of this activity instance.
	 */
	int mWrongPasswordCount;
	
	
	ProgressDialogHelper mBusy;
	/**
	 * Managed-dialog ids handled by onCreateDialog; for any other id it returns null.
	 */
	static final int DIALOG_REQUEST_PASSWORD_RESET = 2;
	static final int DIALOG_PASSWORD_RESET_REQUESTED = 3;

	SharedPreferences mSharedPrefs;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tools.adjustLayout(this, R.layout.act_user_login);

		mBusy = new ProgressDialogHelper(this);

		Button btnLogin = (Button) findViewById(R.id.buttonLogin);
		btnLogin.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				login();
			}
		});

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		mEditEmail = (EditText) findViewById(R.id.text_user_email);
		mEditPassword = (EditText) findViewById(R.id.text_user_password);
		mWrongPasswordCount = 0;

		// Parse is initialised here, before login or reset can call ParseUser.
		User.initParse(this);

		// pre-fill the E-Mail
		String previousEmail = mSharedPrefs.getString("previous_email", null);

		// Only a stored "previous_email" is filled in; otherwise the field keeps its layout
		// default.
		if (previousEmail != null)
		{
			mEditEmail.setText(previousEmail);
		}
		
		// If the mode is "login again", give some instructions
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			boolean bModeLoginAgain = extras.getBoolean(UserLoginActivity.MODE_LOGIN_AGAIN_AFTER_UPGRADE, false);
			if(bModeLoginAgain)
			{
				//log in again, after upgrade
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.setTitle(R.string.news)
				.setMessage(R.string.message_login_again)
				.create();
				
				dialog.show();
			}
			
		}
		
		
	}
    
    

    @Override
	protected void onPause()
	{
		super.onPause();
        mBusy.hide();
        //prevent window leak , might lose the state of the progress dialog
    }
    

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	switch(id) 
    	{
	    	case DIALOG_REQUEST_PASSWORD_RESET:
	    	{
	    		builder.setTitle(R.string.message_password_wrong)
  			   .setIcon(R.drawable.ic_menu_login)
  			   .setCancelable(true)
  			   .setMessage(R.string.dialog_password_request_reset)
  			   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
  			   {
  				   public void onClick(DialogInterface dialog, int id) 
  				   {
	  					dismissDialog(DIALOG_REQUEST_PASSWORD_RESET);
  				   }
  			   })
  			   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
  			   {
  				   public void onClick(DialogInterface dialog, int id) 
  				   {
  	   					dismissDialog(DIALOG_REQUEST_PASSWORD_RESET);
  	   					requestPasswordReset();

  				   }
  			   });
	    		dialog = builder.create();
  			
	    		break;
  		}
	    	
	    	case DIALOG_PASSWORD_RESET_REQUESTED:
	    	{
	    		builder.setTitle(R.string.dialog_password_request_requested)
  			   .setIcon(R.drawable.ic_menu_login)
  			   .setCancelable(false)
  			   .setMessage(R.string.dialog_password_request_requested_message)
  			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
  			   {
	  				public void onClick(DialogInterface dialog, int id) 
	  				{
	  					dismissDialog(DIALOG_PASSWORD_RESET_REQUESTED);
	  				}
  			   });
	    		
	    		dialog = builder.create();
  			
	    		break;
  		}
	    			
  	   
  	   }
    			
    	
    	return dialog;
    } 
    void requestPasswordReset()
    {
    	mBusy.show();
    	// Lowercased like the login email so both calls use the same form of the address; the
    	// callback hides the progress dialog before showing either outcome.
    	ParseUser.requestPasswordResetInBackground(mEditEmail.getText().toString().toLowerCase(), new RequestPasswordResetCallback()
		{
  	  
			@Override 
			public void done(ParseException e) 
			{
				mBusy.hide();

				if (e == null) 
				{
					// An email was successfully sent with reset instructions.
					showDialog(DIALOG_PASSWORD_RESET_REQUESTED);
				} 
				else 
				{
					// Something went wrong, show the error
					ErrorDialogHelper.showErrorDialog(UserLoginActivity.this, e.getMessage());
				}
			}
		});
  			
	}
    
	void login()
	{
		final Context theContext = UserLoginActivity.this;
		// Returning here when no connection is available means neither the task nor the progress
		// dialog is started.
		if (!Cloud.checkInternetAvailable(theContext, true)) return;
		
		// The email is lowercased and the password is taken exactly as typed; they arrive as
		// args[0] and args[1].
		new UserUpdateAfterLoginTask().execute(mEditEmail.getText().toString().toLowerCase(), mEditPassword.getText()
				.toString());
	}

	private class UserUpdateAfterLoginTask extends AsyncTask<String, Void, Exception>
	{

		@Override protected void onPreExecute()
		{
			mBusy.show();
			
		}
		
		/**
		 * Returns null on success and the exception on failure instead of throwing, since only
		 * onPostExecute may touch the UI.
		 */
		@Override protected Exception doInBackground(String... args)
		{
			String email = args[0];
			String password = args[1];

		
        ParseUser pu = null;
		try
		{
			// ParseUser.logIn is the blocking variant, so it must run here, off the UI thread.
			pu = ParseUser.logIn(email, password);
		}
		catch (ParseException e)
		{
			// login failed, possibly wrong password
			return e;
		}
		
		try 
		{
			// A WithUserMessageException from these steps ends the task with that exception, even
			// though login has already succeeded.
			User.fetchMyUserDataFromCloud(UserLoginActivity.this, pu);
			IABTools.restoreDbGooglePlayOrAmazonPurchases(UserLoginActivity.this);

             //Sync after login
             boolean bAddDataFromCloudToLocalDb = true;
             // The sync adds records in both directions and deletes on neither side.
             boolean bDeleteLocalDataNotInCloud = false;
             boolean bAddDataFromLocalDbToCloud = true;
             boolean bDeleteCloudDataNotInLocalDb = false;
        
             final Context theContext = UserLoginActivity.this;
		     UIAsyncSynchronize myTask = new UIAsyncSynchronize (
              theContext, 
              bAddDataFromCloudToLocalDb, bDeleteLocalDataNotInCloud, 
              bAddDataFromLocalDbToCloud, bDeleteCloudDataNotInLocalDb, 
              //callback
              new UIAsyncSynchronize.OnDoneListener() {
              @Override public void onDone(Cloud.CloudResult result) {
                   if (result == null) 
                   {
                 	  Log.v("GalmeVel","UIAsyncSynchronize.onDone()");
                   }
                   else 
                   {
                 	  Log.v("GalmeVel","UIAsyncSynchronize.onDone() " + result.toString());
                   }
              }
      }, 
      	false);
			
		// Started but not awaited: this task returns at once, and the onDone callback only logs
		// the result.
		myTask.execute();
		return null;

		}catch(WithUserMessageException we)
		{
			return we;
		}
		
		}

		@Override protected void onPostExecute(Exception e)
		{
			mBusy.hide();

			if (e == null)
			{
				Toast.makeText(
						UserLoginActivity.this,
						String.format(
								getResources().getString(R.string.message_login_welcome),
								mSharedPrefs.getString("my_user_display_name",
										"")), Toast.LENGTH_LONG).show();
				
				// RESULT_OK tells the calling activity that login succeeded.
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// A wrong password is detected by this substring in the exception text; every
				// other failure shows its message directly.
				if(e.toString().contains("Invalid username/password"))
				{
					//Count wrong password attempts. From the third wrong attempt on: offer
					//to reset password
					mWrongPasswordCount++;
					
					// Trace: failures 1 and 2 show the error dialog, while failure 3 and every
					// later one show the reset offer.
					if (mWrongPasswordCount <= 2)
					{
						ErrorDialogHelper.showErrorDialog(UserLoginActivity.this, e.getMessage());
					}
					else
					{
						//password reset dialog
						showDialog(UserLoginActivity.DIALOG_REQUEST_PASSWORD_RESET);
					}
				}
				else
				{
					ErrorDialogHelper.showErrorDialog(UserLoginActivity.this, e.getMessage());
				}
			}
			
		}

	}
	
}
