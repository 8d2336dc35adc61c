/*
 * Shows the user's current plan as HTML text, with a buy button, an intro button and a cancel
 * button that closes the screen. onCreate binds the views and then calls fillViewData.
 * fillViewData builds the text from Config.getMyPlan and a stored purchase message, and hides the
 * buy button on PREMIUM. The options menu offers two sync actions only while the user is signed in
 * to the cloud. Both sync actions end in a UIAsyncSynchronize callback that shows a toast or a
 * sign-in dialog and re-runs fillViewData to refresh the text.
 */
package net.galmevel.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.galmevel.Config;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.OnDoneListener;
import net.galmevel.cloud.UIAsyncSynchronize;
import net.galmevel.iab.ActivityPremiumIAB;
import net.galmevel.iab.IABTools;
import net.galmevel.iab.RestorePurchasesTask;

public class ActivityPremiumAbout extends AbstractHomeActivity
{
	/**
	 * Request code sent with the purchase screen intent in startActivityPurchasePro.
	 */
	private static final int ACTIVITY_PREMIUM_IAB = 1;

	TextView mTextHeader = null;
	ImageView mImageView = null;
	TextView mTextText = null;
	ImageButton mCancelButton = null;
	
	Button mBuyButton = null;
	Button mIntroButton = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	// The layout must be set before the findViewById lookups below. Those views must be bound
    	// before fillViewData, which writes to mTextText and mBuyButton.
    	Tools.adjustLayout(this, R.layout.act_premium_about);
        mTextText = (TextView)findViewById(R.id.textViewText);
        mCancelButton  = (ImageButton)findViewById(R.id.buttonCancel);
        mBuyButton  = (Button)findViewById(R.id.buttonBuy);
        mIntroButton  = (Button)findViewById(R.id.buttonIntro);
        
    	fillViewData();

        mCancelButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	finish();
			}
		});
        mBuyButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	startActivityPurchasePro();
			}
		});
        mIntroButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	startActivityIntro();
			}
		});
    }
	private void startActivityIntro()
	{
	    Intent i = new Intent(ActivityPremiumAbout.this, ActivityIntro.class);
	    startActivity(i);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_act_premium_about, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is about to show, so the sync items follow the current login
		// state.
		if (Cloud.isLoggedIn(this))
		{
			menu.findItem(R.id.menu_sync_account).setVisible(true);
			menu.findItem(R.id.menu_sync_notes).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.menu_sync_account).setVisible(false);
			menu.findItem(R.id.menu_sync_notes).setVisible(false);
		}
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_sync_account:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.show();
				// Restore runs first, and the account sync starts only in its done callback. The
				// sync passes the flags true, false, false, false, while the notes sync below
				// passes true for all four.
				new RestorePurchasesTask(this, dialog, new OnDoneListener()
					{
						public void onDone(Exception exception)
						{
							// warning:
							// if RestorePurchases fails, it still asks the server
							// for the Pro status
							new UIAsyncSynchronize(ActivityPremiumAbout.this, true, false, false, false, new UIAsyncSynchronize.OnDoneListener()
							{
								public void onDone(Cloud.CloudResult result)
								{
									// SUCCESS and the three connection failure cases both refresh
									// the text from stored values, and only their toast differs.
									// NO_LOGIN shows the sign-in dialog without refreshing.
									switch (result)
									{
										case NO_LOGIN:
											Cloud.showDialogPleaseSignIn(ActivityPremiumAbout.this);
											break;
										case SUCCESS:
											Toast.makeText(ActivityPremiumAbout.this, R.string.message_cloud_synced, Toast.LENGTH_LONG).show();
											try
											{
												// Any Throwable from the refresh is logged here so
												// it cannot escape the sync callback.
												fillViewData();
											}
											catch (Throwable e1)
											{
												Log.e("GalmeVel", "ActivityPremiumAbout: " + e1.toString());
											}
											break;
										case NO_AWS:
										case NO_INTERNET:
										case RETRY_AFTER_ERROR:
											Toast.makeText(ActivityPremiumAbout.this, R.string.message_cloud_no_connection, Toast.LENGTH_LONG).show();
											try
											{
												fillViewData();
											}
											catch (Throwable e1)
											{
												Log.e("GalmeVel", "ActivityPremiumAbout: " + e1.toString());
											}
											break;
										default:
											Log.e("GalmeVel", "unknown result: " + result);
											break;
									}
								}
							}, true).execute();
						}
					}
				).execute();
				// This runs as soon as the task has been started, not after it finishes. 5000 ms
				// later, without holding up the main thread, the dialog is closed if it is still
				// showing, whether or not restore and sync are done.
				try
				{
					// Called on the main thread right after the task starts, whatever its outcome.
					// A failure is printed and does not stop the dialog timeout below from being
					// scheduled.
					IABTools.restoreDbGooglePlayOrAmazonPurchases(this);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if (dialog.isShowing())
						{
							dialog.dismiss();
						}
					}
				}, 5000);
				return true;
			}
			case R.id.menu_sync_notes:
			{
				// Starts a sync directly, with no restore step and no progress dialog, passing
				// true for all four flags.
				new UIAsyncSynchronize(this, true, true, true, true, new UIAsyncSynchronize.OnDoneListener()
					{
						public void onDone(Cloud.CloudResult result)
						{
							switch (result)
							{
								case NO_LOGIN:
									Cloud.showDialogPleaseSignIn(ActivityPremiumAbout.this);
									break;
								case SUCCESS:
									Toast.makeText(ActivityPremiumAbout.this, R.string.message_cloud_synced, Toast.LENGTH_LONG).show();
									try
									{
										fillViewData();
									}
									catch (Throwable e1)
									{
										Log.e("GalmeVel", "ActivityPremiumAbout: " + e1.toString());
									}
									break;
								case NO_AWS:
								case NO_INTERNET:
								case RETRY_AFTER_ERROR:
									Toast.makeText(ActivityPremiumAbout.this, R.string.message_cloud_no_connection, Toast.LENGTH_LONG).show();
									try
									{
										fillViewData();
									}
									catch (Throwable e1)
									{
										Log.e("GalmeVel", "ActivityPremiumAbout: " + e1.toString());
									}
									break;
								default:
									Log.e("GalmeVel", "unknown result: " + result);
									break;
							}
						}
					}, true).execute();
				return true;
			}
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	private void fillViewData()
	{
    	// Stays empty if the plan matches no case, which leaves the text view blank.
    	String text = "";
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// The message is trimmed, each newline becomes a paragraph break, and one more break
    	// separates it from the plan text. Example: a stored 'Thanks\nEnjoy ' gives
    	// '<br><br>Thanks<br><br>Enjoy'. An empty message still appends '<br><br>'.
    	String sMessage = sharedPreferences.getString("purchase_message", "");
    	if (sMessage == null)
    	{
    		sMessage = "";
    	}
    	sMessage = "<br><br>" + sMessage.trim();
    	sMessage = sMessage.replace("\n", "<br><br>");
    	// FREE shows only its own text without the purchase message. PRO and PREMIUM append the
    	// message, and only PREMIUM hides the buy button.
    	switch (Config.getMyPlan(this))
    	{
    		case FREE:
    	    	text = getResources().getString(R.string.upgrade_about_text_free);
    	    	mBuyButton.setVisibility(View.VISIBLE);
    			break;
    		case PRO:
    	    	text = getResources().getString(R.string.preference_premium_summary_pro);
    	    	text += "<br><br>";
    	    	text += getResources().getString(R.string.upgrade_about_text_pro);
    	    	text += sMessage;
    	    	mBuyButton.setVisibility(View.VISIBLE);
    			break;
    		case PREMIUM:
    	    	text = getResources().getString(R.string.upgrade_about_text_premium);
    	    	text += "<br><br>";
    	    	text += getResources().getString(R.string.preference_premium_summary_premium);
    	    	text += sMessage;
    	    	mBuyButton.setVisibility(View.GONE);
    			break;
    	}
        // Without this, links in the HTML are drawn but do not respond to taps.
        mTextText.setMovementMethod(LinkMovementMethod.getInstance());
        mTextText.setText(Html.fromHtml(text));
	}
	private void startActivityPurchasePro()
	{
	    Intent i = new Intent(ActivityPremiumAbout.this, ActivityPremiumIAB.class);
	    startActivityForResult(i, ACTIVITY_PREMIUM_IAB);
	}
}
