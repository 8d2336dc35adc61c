/*
 * Account screen that switches between a sign-in prompt, the logged-in user's data and a
 * password-change form. fillView chooses among them from mMode and from user values cached in the
 * default SharedPreferences. Login, sign-up and friend-list screens are started for a result, and
 * each result simply redraws. UserFetchTask copies the server's email-verified flag into the
 * preferences before redrawing. Password changes and verification requests go through
 * UserSaveTask, which saves the ParseUser and closes the screen on success. logoutCloud clears the
 * cached keys and the Parse session, and onDestroy sends an edited display name to the cloud.
 */
package net.galmevel.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseUser;

import net.galmevel.Config;
import net.galmevel.R;
import net.galmevel.SocialWeb;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.parse.PushNotification;
import net.galmevel.cloud.parse.PushReceiver;
import net.galmevel.cloud.parse.User;

/**
 * Short: user account screen
 * 
 * Activity for my user data. Allows to change the display name and the password,
 * shows the email address and its verification state.
 * Sends the changed display name to the cloud service on exit.
 * 
 * The screen is adjusted depending on whether a user is logged in.
*/
public class UserMyDataActivity extends AbstractHomeActivity
{
    /**
     * Request codes for startActivityForResult; RESULT_FIRST_USER is 1, so these are 1, 2 and 3,
     * and onActivityResult reports any other code through Tracker.
     */
    static final int ACTIVITY_SIGN_UP = Activity.RESULT_FIRST_USER;
    static final int ACTIVITY_LOGIN = Activity.RESULT_FIRST_USER+1;
    static final int ACTIVITY_FRIENDS = Activity.RESULT_FIRST_USER+2;
    
    /**
     * Value of the "ACTION" intent extra checked in onCreate; it equals ACTIVITY_SIGN_UP
     * numerically but is read from the start intent, never compared with a request code.
     */
    public static final int ACTION_LINK_WITH_FACEBOOK = Activity.RESULT_FIRST_USER;

    /**
     * Progress indicator shown by both background tasks in onPreExecute and hidden again in their
     * onPostExecute and in onPause.
     */
    ProgressDialogHelper mBusy;
    /**
     * Reassigned in fillView, so it always refers to the default preferences that logoutCloud and
     * the tasks write to.
     */
    SharedPreferences mSharedPrefs;

    /**
     * Three alternative sections; fillView leaves exactly one of them visible for each combination
     * of mode and login state.
     */
    LinearLayout mLLIncUserMy;
    LinearLayout mLLFirstLogin;
    LinearLayout mLLUserNewPassword;
    EditText mEditEmail, mEditDisplayName;
    EditText mEditPasswordNew1, mEditPasswordNew2;
    TextView mLabelFacebookLink;
    ImageButton mImageButtonRefresh;
    Button mButtonRequestVerificationEmail, mButtonVisitOnline, mButtonFriends;
    TextView mLabelRequestVerificationEmail;
    TextView mLabelErrorEmail;  // shown while the email is not confirmed
    Button mButtonLogOut;
    Button mButtonDoneNewPassword;
    
    /**
     * MODE_MYDATA shows either the user data or the first-login section, and MODE_NEW_PASSWORD
     * shows only the password form; fillView changes nothing for any other value.
     */
    static final int MODE_MYDATA = 1;
    static final int MODE_NEW_PASSWORD = 2;
    int mMode = MODE_MYDATA;

    boolean mIsLoggedInViaFacebook = false;
	/**
	 * Ids for showDialog, turned into dialogs by onCreateDialog.
	 */
	static final int DIALOG_FACEBOOK_UNLINK = 1;
	static final int DIALOG_FACEBOOK_LINK = 2;
	
	boolean mNeedToRequestWritePermissions = false;
    /**
     * Error from a fetch started with showErrors false, held until onResume shows it in a dialog
     * and resets it to null.
     */
    String mErrorMessage = null;
    static final String TAG = "UserMyDataActivity";
    boolean mIsRunning = false;
    /**
     * Static, so the guard is shared by every instance of this activity, including one recreated
     * while a fetch from the previous instance is still running.
     */
    static boolean sUserFetchIsRunning = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Tools.enableSplitActionBar(this);
        super.onCreate(savedInstanceState);
        Tools.adjustLayout(this, R.layout.act_user_mydata);
        
        // The title-bar done button only finishes the screen; an edited display name is saved
        // afterwards in onDestroy.
        Tools.adjustTitleButton(this, R.id.title_bar_button_save_divider,
                R.id.title_bar_button_save, R.id.button_done, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            } }, null);
        mBusy = new ProgressDialogHelper(this);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mLLIncUserMy = (LinearLayout)findViewById(R.id.llIncUserMy);
        mLLFirstLogin = (LinearLayout)findViewById(R.id.llIncFirstLogin);
        mLLUserNewPassword = (LinearLayout)findViewById(R.id.llUserNewPassword);

        mEditEmail = (EditText)findViewById(R.id.text_user_email);
        mEditPasswordNew1 = (EditText)findViewById(R.id.text_user_password_new1);
        mEditPasswordNew2 = (EditText)findViewById(R.id.text_user_password_new2);
        mEditDisplayName = (EditText)findViewById(R.id.text_user_display_name);
        mLabelFacebookLink = (TextView)findViewById(R.id.label_user_facebook_link);
        mLabelErrorEmail = (TextView)findViewById(R.id.error_email_confirm);
        
        mButtonFriends = (Button)findViewById(R.id.buttonFriends);
        mButtonFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserMyDataActivity.this, ActivityFriendList.class);
                startActivityForResult(intent, ACTIVITY_FRIENDS);
            } });
        
        mButtonVisitOnline = (Button)findViewById(R.id.buttonVisitOnline);
        mButtonVisitOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                User.openMyGalmeVelNetProfile(UserMyDataActivity.this);
            } });
        
        mButtonLogOut = (Button)findViewById(R.id.buttonLogOut);
        mButtonLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                logout();
            } });
        
        mButtonDoneNewPassword = (Button)findViewById(R.id.buttonDoneNewPassword);
        mButtonDoneNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setNewPassword();
            } });
        
        mImageButtonRefresh = (ImageButton)findViewById(R.id.imageButtonRefreshEmailVerified);
        mImageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                refreshEmailVerified(true);
            } });
        
        mButtonRequestVerificationEmail = (Button)findViewById(R.id.buttonRequestConfirmationEmail);
        mButtonRequestVerificationEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                requestVerificationEmail();
            } });
        
        mLabelRequestVerificationEmail = (TextView)findViewById(R.id.labelRequestConfirmationEmail);

        Button buttonLogIn = (Button)findViewById(R.id.buttonLogin);
        buttonLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserMyDataActivity.this, UserLoginActivity.class);
                startActivityForResult(intent, ACTIVITY_LOGIN);
            } });

        Button buttonSignUp = (Button)findViewById(R.id.buttonSignUp);
        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserMyDataActivity.this, UserSignUpActivity.class);
                startActivityForResult(intent, ACTIVITY_SIGN_UP);
            } });

        Button buttonSignUpFacebook = (Button)findViewById(R.id.buttonLoginFacebook);
        // With SWITCH_BUDDY set this sign-in button is hidden; it gets no click listener in either
        // case.
        if (Config.SWITCH_BUDDY)
        {
            buttonSignUpFacebook.setVisibility(View.GONE);
        }

        Button buttonNewPassword = (Button)findViewById(R.id.buttonNewPassword);
        buttonNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Switching the mode and redrawing replaces the user data with the password form;
                // setNewPassword or a missing session switches back.
                mMode = MODE_NEW_PASSWORD;
                fillView();
            } });

        // Depending on the user's state the data is prepared
        mMode = MODE_MYDATA;
        // First draw uses only cached preference values, so it needs no network and runs before
        // Parse is initialised.
        fillView();

        // Must run before the ParseUser calls below, which read the current session.
        User.initParse(this);
        
        // A server fetch is made only while the cached flag is false; passing false defers any
        // error to mErrorMessage, which onResume then shows.
        if ( ! mSharedPrefs.getBoolean("my_user_email_verified", false) )
        {
            refreshEmailVerified(false);
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            Bundle extras = startIntent.getExtras();
            if (extras != null)
            {
                // -1 is returned when no ACTION extra is present and matches no action.
                int action = extras.getInt("ACTION", -1);
                if (action == ACTION_LINK_WITH_FACEBOOK)
                {
                    linkWithFacebook();
                }
            }
        }

        // When opened from notification remove the notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the purchase notification, whether or not the screen was opened from it.
        notificationManager.cancel(PushReceiver.NOTIFICATION_ID_PURCHASE);
    }

    /**
     * Managed-dialog factory called by showDialog; an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
            case DIALOG_FACEBOOK_UNLINK:
            {
                String name = mSharedPrefs.getString("my_facebook_name", null);
                // The cached account name is formatted into the message; when the key is absent it
                // is null and String.format prints the text "null".
                String message = String.format(getResources().getString(R.string.dialog_unlink_facebook), name);
                builder.setTitle(R.string.facebook)
                    .setIcon(R.drawable.facebook)
                    .setCancelable(true)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UserMyDataActivity.this.dismissDialog(DIALOG_FACEBOOK_UNLINK);
                        } })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UserMyDataActivity.this.dismissDialog(DIALOG_FACEBOOK_UNLINK);
                            // Confirming only resets the reference buffer in SocialWeb; the user
                            // record is not changed here.
                            SocialWeb.resetFacebookReferenceBuffer();
                        } });
                return builder.create();
            }
            case DIALOG_FACEBOOK_LINK:
            {
                String message = getResources().getString(R.string.dialog_link_facebook);
                builder.setTitle(R.string.facebook)
                    .setIcon(R.drawable.facebook)
                    .setCancelable(true)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UserMyDataActivity.this.dismissDialog(DIALOG_FACEBOOK_LINK);
                        } })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UserMyDataActivity.this.dismissDialog(DIALOG_FACEBOOK_LINK);
                            UserMyDataActivity.this.linkWithFacebook();
                        } });
                return builder.create(); 
            }
        }
        return null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_my_user, menu);
        
        // The menu resource is inflated before the superclass adds its own items.
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_link_facebook:
            {
                showDialog(DIALOG_FACEBOOK_LINK);
                return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }    

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            // logged out
            MenuItem item = menu.findItem(R.id.menu_link_facebook);
            item.setVisible(false);
        } else
        {
            // logged in
            MenuItem item = menu.findItem(R.id.menu_link_facebook);
            item.setVisible(false);
        }
        Tools.fixMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // resultCode is not checked, so a cancelled login still redraws; this is harmless because
        // fillView only reads the stored preferences.
        switch (requestCode)
        {
            // refresh the view after sign up, login or the friend list
            case ACTIVITY_SIGN_UP:
            {
                fillView();
                break;
            }
            case ACTIVITY_LOGIN:
            {
                fillView();
                break;
            }
            case ACTIVITY_FRIENDS:
            {
                fillView();
                break;
            }
            default:
            {
                // Reached only for request codes this screen never issued.
                Tracker.trackError("UserMyDataAct.onActivityResult() requestCode " + requestCode);
            }
        }
    }
   
    
    protected void onResume()
    {
        super.onResume();
        mIsRunning = true;
        // Shows an error deferred by a silent fetch once the screen is in front again, then clears
        // it so it appears only once.
        if (mErrorMessage != null)
        {
            ErrorDialogHelper.showErrorDialog(this, mErrorMessage);
            mErrorMessage = null;
        }
    }
    
    /**
     * Hides the busy indicator.
     */
    protected void onPause()
    {
        super.onPause();
        // The busy indicator is hidden while paused; a task that finishes later calls hide again
        // in its onPostExecute.
        mBusy.hide();
        mIsRunning = false;
    }
    

    protected void onDestroy()
    {
        // Send changes to the cloud when user changes data
        String displayName = mEditDisplayName.getText().toString();
        // The comparison uses the untrimmed field text while the stored value is trimmed, so "
        // Ann" against "Ann" counts as a change and is saved again as "Ann".
        String oldDisplayName = Cloud.getMyUserDisplayName(this);
        if ( ! displayName.equals(oldDisplayName))
        {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null)
            {
                user.put("displayName", displayName.trim());
                // saveEventually queues the save, so it can complete after this activity is gone
                // and while offline.
                user.saveEventually();
                // notify other devices that the user record has changed
                if (Config.hasMultipleDevices(this))
                {
                    String userId = Cloud.getMyUserID(this);
                    String androidId = Cloud.getDeviceId(this);
                    PushNotification.sendUserChanged(this, userId, androidId);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editorPrefs = prefs.edit();
                // Updating the local cache makes the next comparison see the new name; it is
                // written only when a session exists, so without one the edit is discarded.
                editorPrefs.putString("my_user_display_name", displayName.trim());
                editorPrefs.commit();
            }
        }
                    
        super.onDestroy();
    }

    void setNewPassword()
    {
        ParseUser user = ParseUser.getCurrentUser();
        // Without a session nothing can be saved; returning to data mode shows the sign-in prompt
        // if no user id is stored.
        if (user == null)
        {
            mMode = MODE_MYDATA;
            fillView();
            return;
        }
        String password1 = mEditPasswordNew1.getText().toString();
        String password2 = mEditPasswordNew2.getText().toString();
        // The mismatch check comes before the length check, so two different short passwords only
        // report the mismatch.
        if (! password1.equals(password2))
        {
            Toast.makeText(this, R.string.message_password_do_not_match, Toast.LENGTH_LONG).show();
        } else
        {
            // Three characters or fewer are rejected, so "abcd" is the shortest accepted password;
            // whitespace counts toward the length.
            if (password1.length() <= 3)
            {
                String message = getResources().getString(R.string.message_password_too_short);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else
            {
                // setPassword only changes the local object; UserSaveTask saves it in the
                // background and closes the screen on success.
                user.setPassword(password1);
                
                UserSaveTask task = new UserSaveTask(R.string.message_password_is_set);
                task.execute(new ParseUser[] { user });
            }
        }        
    }
    
    void linkWithFacebook()
    {
        // linking with Facebook is not available
    }
    
    void logout()
    {
        if (Config.SWITCH_BUDDY)
        {
            logoutCloud(mSharedPrefs, UserMyDataActivity.this);
            Toast.makeText(UserMyDataActivity.this, R.string.message_logout, Toast.LENGTH_LONG).show();
        } else
        {

            logoutCloud(mSharedPrefs, UserMyDataActivity.this);
            Toast.makeText(UserMyDataActivity.this, R.string.message_logout, Toast.LENGTH_LONG).show();
        }

        // Redrawing after the preferences are cleared shows the first-login section, because
        // my_user_id is now missing.
        fillView();
    }
    /**
     * Static so it can be called without this screen; it needs the same preferences the user keys
     * were stored in.
     */
    public static void logoutCloud(SharedPreferences prefs, Context context)
    {
        ParseUser.logOut();
        // The channel name is built from my_user_id, which is still present here; moving this
        // after the removals below would build it from null.
        ParsePush.unsubscribeInBackground(PushNotification.getChannelName(context, prefs.getString("my_user_id", null)));
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("my_user_id");
        prefsEditor.remove("my_user_email");
        prefsEditor.remove("my_user_email_verified");
        prefsEditor.remove("my_user_display_name");
        prefsEditor.remove("my_user_multiple_device");
        prefsEditor.remove("my_user_plan");
        prefsEditor.remove("last_cloud_sync");
        prefsEditor.remove("last_installation_info_update");
        prefsEditor.remove("my_facebook_name");
        // commit writes synchronously, so fillView called right after logout already sees the
        // removed keys.
        prefsEditor.commit();

        Cloud.afterLogoutCleanData(context);
    }    
    
    void refreshEmailVerified(boolean showErrors)
    {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            mMode = MODE_MYDATA;
            fillView();
            return;
        }
        // make sure to not start more than one update as the request is async
        if ( ! sUserFetchIsRunning)
        {
            // onPreExecute sets the static flag on the UI thread inside execute, so a second call
            // from the UI thread sees it at once and starts nothing.
            UserFetchTask task = new UserFetchTask(showErrors);
            task.execute(new ParseUser[] { user });
        }
    }
    
    void requestVerificationEmail()
    {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            mMode = MODE_MYDATA;
            fillView();
            return;
        }

        if (user.getEmail() != null)
        {
            // setting the email again makes the server send the verification link
            user.setEmail(user.getEmail());
        }
        // The save runs even when the email is null, so a user without an email still gets the
        // success toast and the screen closes.
        UserSaveTask task = new UserSaveTask(R.string.dialog_email_verification_requested_message);
        task.execute(new ParseUser[] { user });
    }
    
    void fillView()
    {
        if (mMode == MODE_MYDATA)
        {
            // Preferences are read again on every redraw because logoutCloud, UserFetchTask and
            // the login and sign-up screens change them.
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String userId = mSharedPrefs.getString("my_user_id", null);
            // A blank id such as "  " counts as logged out, just like a missing one.
            if (userId != null && userId.trim().length() == 0) userId = null;
                    
            if (userId == null)
            {
                mLLIncUserMy.setVisibility(View.GONE);
                mLLFirstLogin.setVisibility(View.VISIBLE);
                mLLUserNewPassword.setVisibility(View.GONE);
                mLabelFacebookLink.setVisibility(View.GONE);
            } else
            {
                mLLIncUserMy.setVisibility(View.VISIBLE);
                mLLFirstLogin.setVisibility(View.GONE);
                mLLUserNewPassword.setVisibility(View.GONE);
                
                // The email can only be shown here; only the display name is editable, and
                // onDestroy saves it.
                mEditEmail.setEnabled(false);
                mEditDisplayName.setEnabled(true);
                mEditEmail.setText(mSharedPrefs.getString("my_user_email", ""));
                mEditDisplayName.setText(mSharedPrefs.getString("my_user_display_name", ""));
                mLabelFacebookLink.setVisibility(View.GONE);
                
                // The error label, refresh button and verification request controls are shown or
                // hidden together, following the cached verified flag.
                boolean verified = mSharedPrefs.getBoolean("my_user_email_verified", false);
                if (verified)
                {
                    mImageButtonRefresh.setVisibility(View.GONE);
                    mLabelErrorEmail.setVisibility(View.GONE);
                    mButtonRequestVerificationEmail.setVisibility(View.GONE);
                    mLabelRequestVerificationEmail.setVisibility(View.GONE);
                } else
                {
                    mLabelErrorEmail.setVisibility(View.VISIBLE);
                    mImageButtonRefresh.setVisibility(View.VISIBLE);
                    mButtonRequestVerificationEmail.setVisibility(View.VISIBLE);
                    mLabelRequestVerificationEmail.setVisibility(View.VISIBLE);
                }                        
            }
        } else if (mMode == MODE_NEW_PASSWORD)
        {
            // In password mode the email controls keep their last visibility; they sit inside the
            // user section, which is hidden.
            mLLIncUserMy.setVisibility(View.GONE);
            mLLFirstLogin.setVisibility(View.GONE);
            mLLUserNewPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the user from the server on a background thread and caches the emailVerified flag;
     * it returns null on success or an error message.
     */
    private class UserFetchTask extends AsyncTask<ParseUser, Void, String>
    {
        /**
         * When false, an error is stored in mErrorMessage for onResume instead of opening a dialog
         * immediately.
         */
        boolean mShowErrors = true;

        public UserFetchTask(boolean showErrors)
        {
            mShowErrors = showErrors;
        }
        
        @Override
        protected void onPreExecute()
        {
            // Set on the UI thread before the background work starts, which closes the window in
            // which refreshEmailVerified could start a second fetch.
            sUserFetchIsRunning = true;
            mBusy.show();
        }
        
        @Override
        protected String doInBackground(ParseUser... users)
        {
            // Without a user argument a generic error plus the no-connection text is returned
            // instead of throwing.
            if (users.length < 1)
            {
                Log.e(TAG, "FetchUser: no user given");
                return getResources().getString(R.string.error)
                        + getResources().getString(R.string.message_cloud_no_connection);
            }
            ParseUser user = users[0];
            try
            {
                // throws exception if user doesn't exist
                user.fetch();
                user.getBoolean("emailVerified");
                SharedPreferences.Editor prefs = mSharedPrefs.edit();
                // Writes the server value into the flag that fillView and onCreate read; a commit
                // failure is not reported.
                prefs.putBoolean("my_user_email_verified", user.getBoolean("emailVerified"));
                prefs.commit();
                return null;
            } catch (ParseException e)
            {
                // Only ParseException is caught, and its message becomes the error shown or
                // deferred in onPostExecute.
                return e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String errorMessage)
        {
            // Cleared whether or not the fetch succeeded, so the refresh button can start a new
            // fetch.
            sUserFetchIsRunning = false;
            mBusy.hide();
            if (errorMessage == null)
            {
                // Redraws only on success, so an unverified email keeps its controls until a fetch
                // reports true.
                fillView();
            } else
            {
                // Errors from the automatic fetch in onCreate are deferred; the refresh button
                // passes true and shows them at once.
                if (mShowErrors) ErrorDialogHelper.showErrorDialog(UserMyDataActivity.this, errorMessage);
                else mErrorMessage = errorMessage;
            }
        }    
    }

    /**
     * Task that saves the user record and shows errors (thrown exceptions)
     */
    private class UserSaveTask extends AsyncTask<ParseUser, Void, String>
    {
        /**
         * String resource id shown as a toast when the save succeeds.
         */
        int mSuccessMessage;
        
        public UserSaveTask(int successMessage)
        {
            mSuccessMessage = successMessage;
        }
        
        @Override
        protected void onPreExecute()
        {
            mBusy.show();
        }
        
        @Override
        protected String doInBackground(ParseUser... users)
        {
            // Same guard as in UserFetchTask, giving the same combined error text.
            if (users.length < 1)
            {
                Log.e(TAG, "SaveUser: no user given");
                return getResources().getString(R.string.error)
                        + getResources().getString(R.string.message_cloud_no_connection);
            }
            ParseUser user = users[0];
            try
            {
                // A blocking save is allowed here because doInBackground runs off the UI thread.
                user.save();
                return null;
            } catch (ParseException e)
            {
                return e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String errorMessage)
        {
            mBusy.hide();
            if (errorMessage == null)
            {
                // Success toasts the given message and closes the screen, which runs onDestroy and
                // may save the display name as well.
                Toast.makeText(UserMyDataActivity.this, mSuccessMessage, Toast.LENGTH_LONG).show();
                finish();
            } else
            {
                // On failure the screen stays open, so the user can correct the input and try
                // again.
                Toast.makeText(UserMyDataActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                ErrorDialogHelper.showErrorDialog(UserMyDataActivity.this, errorMessage);
            }
        }    
    }
    
}
