/*
 * Shows the upgrade screen and runs in-app purchases through either Amazon's PurchasingManager or
 * the bound Google Play billing service, chosen by Amazon.isAmazon(). onCreate finds the views,
 * opens a read-only DBA and either registers an Amazon observer or binds the billing service,
 * whose connection callback fills mServiceGooglePlay. The main buy button expands into
 * plan-specific option buttons; each option either starts an Amazon purchase request or asks the
 * bound service for a buy intent and launches it with REQUEST_CODE_GOOGLEPLAY. The result returns
 * in onActivityResult, which writes the purchase to the local database, sends it to the cloud
 * orders, tracks it and shows a confirmation dialog. fillViewData switches between the upgrade
 * text and a syncing indicator while a plan change is syncing.
 */
package net.galmevel.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.GUID;
import net.galmevel.Plan;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.PlanPurchaseConsts;
import net.galmevel.cloud.parse.Orders;

/**
 * One onClick handles all four buy buttons by comparing the clicked view with each field; the
 * cancel button uses its own listener that only finishes the activity.
 */
public class ActivityPremiumIAB extends Activity implements View.OnClickListener
{
    private static final String TAG = "ActivityPremiumIAB";

    /**
     * Wall-clock milliseconds captured when the activity object is constructed, before onCreate
     * runs.
     */
    final long startGooglePlayConnect = System.currentTimeMillis();

    /**
     * Ids passed to showDialog and dispatched in onCreateDialog; they must stay distinct because
     * the framework caches one dialog per id.
     */
    private static final int DIALOG_CANNOT_CONNECT_GOOGLE_PLAY_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_PURCHASED_PRO = 3;
    private static final int DIALOG_PURCHASED_PREMIUM = 4;
    private static final int DIALOG_CONSUME_PRO = 5;

    /**
     * Passed to startIntentSenderForResult for every Google Play purchase and matched in
     * onActivityResult; any other request code only reaches the logging default branch.
     */
    private static final int REQUEST_CODE_GOOGLEPLAY = 101;

    private ImageView mImageUpgrade;
    private TextView mTextUpgrade;
    private ProgressBar mProgressSyncing;
    private TextView mTextSyncing;

    private Button mBuyButton;
    private Button mBuyButtonPro;
    private Button mBuyButtonPremiumMonth;
    private Button mBuyButtonPremiumYear;

    /**
     * Opened read-only in onCreate and closed in onDestroy; it is also read from the background
     * thread started by initializeOwnedItems. Purchase writes in onActivityResult use a separate
     * read-write DBA instead.
     */
    private DBA mDBA;

    /**
     * Set only on Amazon builds, once in onCreate and again in every onStart, each time to a newly
     * registered observer.
     */
    AmazonButtonClickerObserver mAmazonButtonClickerObserver;

    /**
     * Loaded in onCreate and started on each option button that expandBuyButtons makes visible.
     */
    Animation mAnimationFadeIn;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Tools.adjustLayout(this, R.layout.act_premium_iab);

        mImageUpgrade = (ImageView) findViewById(R.id.imageUpgrade);
        mTextUpgrade = (TextView) findViewById(R.id.textViewUpgrade);
        mProgressSyncing = (ProgressBar) findViewById(R.id.progressBarSyncingUpgrade);
        mTextSyncing = (TextView) findViewById(R.id.textViewSyncingUpgrade);

        mBuyButton = (Button) findViewById(R.id.buttonBuy);
        mBuyButtonPro = (Button) findViewById(R.id.buttonBuyPro);
        mBuyButtonPremiumMonth = (Button) findViewById(R.id.buttonBuyPremiumMonth);
        mBuyButtonPremiumYear = (Button) findViewById(R.id.buttonBuyPremiumYear);

        mCancelButton = (ImageButton) this.findViewById(R.id.buttonCancel);

        // Needs the upgrade and syncing views looked up just above; the same refresh runs again
        // from setupWidgets, onResume, onPause and after a purchase result, so the screen follows
        // Cloud.isSyncingPlanChange.
        fillViewData();

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Opened before setupWidgets and before onStart, whose background query reads through this
        // instance.
        mDBA = new DBA(this);
        mDBA.openReadOnly();

        setupWidgets();

        mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // On Amazon builds no billing service is bound, so mGooglePlaySserviceIsBound stays false
        // and onDestroy skips the unbind.
        if (Amazon.isAmazon())
        {
            mAmazonButtonClickerObserver = new AmazonButtonClickerObserver(this);
            PurchasingManager.registerObserver(mAmazonButtonClickerObserver);
        }
        else
        {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the bind intent explicit, which newer Android versions
            // require for bindService.
            serviceIntent.setPackage("com.android.vending");
            // bindService only reports whether binding started; the service object arrives later
            // in onServiceConnected, so a buy click before then finds mServiceGooglePlay null and
            // shows the cannot-connect dialog.
            mGooglePlaySserviceIsBound = bindService(serviceIntent, mServiceConnGooglePlay, Context.BIND_AUTO_CREATE);
        }

        // Revenue-opportunity tracking is skipped in test mode; the option-button clicks follow
        // the same rule.
        if (!Config.TESTMODE) Tracker.trackRevenueOpportunityEvent(TAG);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Starts a new background thread on every onStart, including each return to the screen.
        initializeOwnedItems();

        // On the first start this is a second registration after the one in onCreate; the field
        // then refers to the newer observer.
        if (Amazon.isAmazon())
        {
            mAmazonButtonClickerObserver = new AmazonButtonClickerObserver(this);
            PurchasingManager.registerObserver(mAmazonButtonClickerObserver);
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mDBA.close();

        // only unbind when the Google Play service was bound in onCreate
        if (mGooglePlaySserviceIsBound && mServiceConnGooglePlay != null) unbindService(mServiceConnGooglePlay);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any non-OK result, whatever the request code, shows the cancelled toast and returns
        // before the final fillViewData.
        if (resultCode != Activity.RESULT_OK)
        {
            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try
        {
            switch (requestCode)
            {
                case REQUEST_CODE_GOOGLEPLAY:
                {
                    // Runs before the result is parsed, so it happens even when no purchase can be
                    // read from the data.
                    Config.resetProLicenseBuffer();
                    GooglePlay.PurchaseResult purchaseResult = GooglePlay.getPurchaseResult(data);
                    if (purchaseResult != null)
                    {
                        // A separate read-write connection is opened for this single update and
                        // closed right after, because mDBA was opened read-only.
                        DBA dba = new DBA(this);
                        dba.openRW();

                        // The purchase state arrives as an integer and is mapped to
                        // IABConsts.PurchaseState before it is stored together with order id,
                        // product id, time, payload and token.
                        dba.IABupdatePurchase(
                              purchaseResult.orderId,
                              purchaseResult.productId,
                              IABConsts.PurchaseState.valueOf(purchaseResult.purchaseState.intValue()),
                              purchaseResult.purchaseTime,
                              purchaseResult.developerPayload,
                              purchaseResult.purchaseToken);

                        dba.close();

                        // The same purchase is sent to the cloud as a one-element list marked with
                        // the source "GooglePlay", its state converted through PlanPurchaseConsts.
                        ArrayList<Orders.CloudOrder> orders = new ArrayList<Orders.CloudOrder>();
                        orders.add(new Orders.CloudOrder("GooglePlay",
                                                  purchaseResult.orderId,
                                                  purchaseResult.purchaseTime.longValue(),
                                                  purchaseResult.productId,
                                                  PlanPurchaseConsts.convertFromGooglePlay(this,
                                                          IABConsts.PurchaseState.valueOf(purchaseResult.purchaseState.intValue())),
                                                  purchaseResult.developerPayload,
                                                  purchaseResult.purchaseToken));

                        Orders.updateCloudOrders(this, orders);

                        // Only the PURCHASED state is reported to Tracker; other states are still
                        // stored locally and sent to the cloud above.
                        if (IABConsts.PurchaseState.valueOf(purchaseResult.purchaseState.intValue()) == IABConsts.PurchaseState.PURCHASED)
                            Tracker.trackPurchase(this, purchaseResult.orderId, purchaseResult.productId, 5.0, 1L);

                        // Called after the local and cloud updates, so the plan change can be
                        // synced again; fillViewData at the end then shows the syncing indicator
                        // if Cloud reports one.
                        Cloud.resetSyncTimestampsAfterPlanChange(this);

                        // The dialog is picked by product id and both dialogs finish the activity
                        // on OK; a product id matching neither shows no dialog and the screen
                        // stays open.
                        if (SKU.isProProductId(purchaseResult.productId))
                            showDialog(DIALOG_PURCHASED_PRO);
                        else if (SKU.isPremiumProductId(purchaseResult.productId))
                            showDialog(DIALOG_PURCHASED_PREMIUM);
                    }
                    else
                    {
                        Tracker.trackError("ActivityPremiumIAB_result_null");
                    }

                    // Runs for both a parsed and an unreadable result, so local purchases are
                    // restored even when the result was null.
                    IABTools.restoreDbGooglePlayOrAmazonPurchases(this);

                    break;
                }

                default:
                {
                    Log.i("GalmeVel", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Log.e("GalmeVel", "ActivityPremiumIAB_" + t.getMessage());
        }

        // Refreshes the upgrade or syncing views to reflect the purchase just processed.
        fillViewData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Collapsing on pause means that a return to the screen shows only the single buy button
        // again.
        collapseBuyButtons();
        fillViewData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        fillViewData();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            case DIALOG_CANNOT_CONNECT_GOOGLE_PLAY_ID:
            {
                // Both service-error dialogs share createDialog, which finishes the activity on
                // OK.
                return createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
            }
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
            {
                return createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
            }
            case DIALOG_PURCHASED_PREMIUM:
            {
                builder.setTitle(R.string.great)
                       .setMessage(R.string.purchased_premium_short)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               ActivityPremiumIAB.this.finish();
                           }
                       });
                return builder.create();
            }
            case DIALOG_PURCHASED_PRO:
            {
                builder.setTitle(R.string.great)
                       .setMessage(R.string.purchased_pro_short)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               ActivityPremiumIAB.this.finish();
                           }
                       });
                return builder.create();
            }
            // Shown by the pro button when the billing service returns no buy intent; Yes calls
            // GooglePlay.consumePRO and confirms with a toast, No only dismisses.
            case DIALOG_CONSUME_PRO:
            {
                builder.setTitle(R.string.iab_product_upgrade_to_pro)
                       .setMessage(R.string.consume_pro_message)
                       .setCancelable(true)
                       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                           }
                       })
                       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               GooglePlay.consumePRO(ActivityPremiumIAB.this);
                               Toast.makeText(ActivityPremiumIAB.this, R.string.consume_pro_message_done, Toast.LENGTH_LONG)
                                    .show();
                           }
                       });
                return builder.create();
            }
        }

        return null;
    }

    /**
     * Builds a non-cancelable dialog whose OK finishes the activity and whose Learn more button
     * opens the localized market help page in a viewer.
     */
    private Dialog createDialog(int titleId, int messageId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleId)
               .setMessage(messageId)
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       finish();
                   }
               })
               .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       String url = ActivityPremiumIAB.this.getString(R.string.market_help_url);
                       // Fills the language and region placeholders from the device locale before
                       // the string is parsed as a Uri.
                       url = replaceLanguageAndRegion(url);
                       Uri uri = Uri.parse(url);
                       Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                       startActivity(intent);
                   }
               });
        return builder.create();
    }

    /**
     * Toggles between the upgrade image and text and the syncing progress and text; exactly one
     * pair is visible after each call.
     */
    private void fillViewData()
    {
        String googlePlayInstructions = this.getResources().getString(R.string.upgrade_text_googleplay);
        String coinbaseInstructions = this.getResources().getString(R.string.upgrade_text_coinbase);

        // The string resource is parsed as HTML so its markup is rendered in the text view.
        mTextUpgrade.setText(Html.fromHtml(googlePlayInstructions));

        // While Cloud reports a plan-change sync, the progress pair replaces the upgrade pair.
        if (Cloud.isSyncingPlanChange(this))
        {
            mImageUpgrade.setVisibility(View.GONE);
            mTextUpgrade.setVisibility(View.GONE);

            mProgressSyncing.setVisibility(View.VISIBLE);
            mTextSyncing.setVisibility(View.VISIBLE);
        }
        else
        {
            mImageUpgrade.setVisibility(View.VISIBLE);
            mTextUpgrade.setVisibility(View.VISIBLE);

            mProgressSyncing.setVisibility(View.GONE);
            mTextSyncing.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces every %lang% and %region% with the lower-cased language and country of the default
     * locale; for an en_US locale, "help?hl=%lang%&gl=%region%" becomes "help?hl=en&gl=us". A
     * locale without a country yields an empty region, and a URL without placeholders is returned
     * unchanged.
     */
    private String replaceLanguageAndRegion(String url)
    {
        if (url.contains("%lang%") || url.contains("%region%"))
        {
            Locale current = Locale.getDefault();
            url = url.replace("%lang%", current.getLanguage().toLowerCase()).replace("%region%",
                                                                                     current.getCountry().toLowerCase());
        }

        return url;
    }

    /**
     * Leaves only the main buy button visible and enabled; the three option buttons are hidden
     * until expandBuyButtons shows them, and all four share this activity as their click listener.
     */
    private void setupWidgets()
    {
        // buy page
        fillViewData();

        mBuyButton.setEnabled(true);
        mBuyButton.setOnClickListener(this);

        mBuyButtonPro.setEnabled(true);
        mBuyButtonPro.setVisibility(View.GONE);
        mBuyButtonPro.setOnClickListener(this);

        mBuyButtonPremiumMonth.setEnabled(true);
        mBuyButtonPremiumMonth.setVisibility(View.GONE);
        mBuyButtonPremiumMonth.setOnClickListener(this);

        mBuyButtonPremiumYear.setEnabled(true);
        mBuyButtonPremiumYear.setVisibility(View.GONE);
        mBuyButtonPremiumYear.setOnClickListener(this);
    }

    /**
     * Restores the state that setupWidgets set up: the main button shown and the three option
     * buttons hidden.
     */
    private void collapseBuyButtons()
    {
        mBuyButton.setVisibility(View.VISIBLE);
        mBuyButtonPro.setVisibility(View.GONE);
        mBuyButtonPremiumMonth.setVisibility(View.GONE);
        mBuyButtonPremiumYear.setVisibility(View.GONE);
    }

    /**
     * Hides the main button and shows only the options above the current plan: FREE shows all
     * three, PRO shows the two premium ones, PREMIUM shows none. A plan value matching none of
     * these leaves the option buttons as they were, with the main button hidden.
     */
    private void expandBuyButtons()
    {
        mBuyButton.setVisibility(View.GONE);

        // Config.getMyPlan is read again for each comparison, up to three times per call.
        if (Config.getMyPlan(this) == Plan.FREE)
        {
            mBuyButtonPro.setVisibility(View.VISIBLE);
            mBuyButtonPro.startAnimation(mAnimationFadeIn);

            mBuyButtonPremiumMonth.setVisibility(View.VISIBLE);
            mBuyButtonPremiumMonth.startAnimation(mAnimationFadeIn);

            mBuyButtonPremiumYear.setVisibility(View.VISIBLE);
            mBuyButtonPremiumYear.startAnimation(mAnimationFadeIn);
        }
        else if (Config.getMyPlan(this) == Plan.PRO)
        {
            mBuyButtonPro.setVisibility(View.GONE);

            mBuyButtonPremiumMonth.setVisibility(View.VISIBLE);
            mBuyButtonPremiumMonth.startAnimation(mAnimationFadeIn);

            mBuyButtonPremiumYear.setVisibility(View.VISIBLE);
            mBuyButtonPremiumYear.startAnimation(mAnimationFadeIn);
        }
        else if (Config.getMyPlan(this) == Plan.PREMIUM)
        {
            mBuyButtonPro.setVisibility(View.GONE);
            mBuyButtonPremiumMonth.setVisibility(View.GONE);
            mBuyButtonPremiumYear.setVisibility(View.GONE);
        }
    }

    private void prependLogEntry(CharSequence cs)
    {
        SpannableStringBuilder contentsClone = new SpannableStringBuilder(cs);
        contentsClone.append('\n');
    }

    /**
     * The product name is wrapped in bold tags and parsed as HTML, while the activity text is
     * appended as plain text after it.
     */
    private void logProductActivity(String product, String activity)
    {
        SpannableStringBuilder contentsClone = new SpannableStringBuilder();
        contentsClone.append(Html.fromHtml("<b>" + product + "</b>: "));
        contentsClone.append(activity);
        prependLogEntry(contentsClone);
    }

    /**
     * Runs the purchased-items query off the UI thread; the thread shares mDBA with the UI thread.
     */
    private void initializeOwnedItems()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                doInitializeOwnedItems();
            }
        });
        t.start();
    }

    /**
     * Reads the "_id" column of every purchased row into a set of SKUs; a null cursor returns at
     * once.
     */
    private void doInitializeOwnedItems()
    {
        Cursor c = mDBA.IABqueryAllPurchasedItems();
        if (c == null)
        {
            return;
        }

        Set<String> ownedSkus = new HashSet<String>();
        try
        {
            // getColumnIndexOrThrow throws if the column is absent; the finally block still closes
            // the cursor and the exception ends the background thread.
            int skuColumn = c.getColumnIndexOrThrow("_id");
            while (c.moveToNext())
            {
                ownedSkus.add(c.getString(skuColumn));
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * RemoteException from getBuyIntent and SendIntentException from launching the purchase screen
     * are reported to Tracker; any other exception is not caught here.
     */
    @Override
    public void onClick(View button)
    {
        try
        {

            if (button == mBuyButton)
            {
                // The main button only reveals the options; no purchase starts from it.
                expandBuyButtons();
            }
            else if (button == mBuyButtonPro)
            {
                if (!Config.TESTMODE) Tracker.trackRevenueOpportunityEvent("mBuyButtonPro");

                if (IABConsts.DEBUG) Log.d(TAG, "buying: upgrade_to_pro_version");

                if (Amazon.isAmazon())
                {
                    // Amazon purchases report back through the registered observer, not through
                    // onActivityResult.
                    PurchasingManager.initiatePurchaseRequest("upgrade_to_pro_version");
                }
                else if (!mGooglePlaySserviceIsBound || mServiceGooglePlay == null)
                {
                    // Reached when binding failed, when the service has not connected yet, or
                    // after onServiceDisconnected cleared it.
                    showDialog(DIALOG_CANNOT_CONNECT_GOOGLE_PLAY_ID);
                }
                else
                {
                    // Requests a purchase with billing API version 3, this package, the SKU and
                    // type "inapp"; the GUID.create8() value is the developer payload that later
                    // returns in purchaseResult.developerPayload.
                    Bundle buyIntentBundle = mServiceGooglePlay.getBuyIntent(3,
                                                                             getPackageName(),
                                                                             "upgrade_to_pro_version",
                                                                             "inapp",
                                                                             GUID.create8());

                    // The pending intent is read from the "BUY_INTENT" key of the returned bundle
                    // and is null when the service offers no purchase screen; for the pro item
                    // that case leads to the consume dialog.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    if (pendingIntent == null)
                    {
                        showDialog(DIALOG_CONSUME_PRO);
                    }
                    else
                    {
                        // Opens the Google Play purchase screen with REQUEST_CODE_GOOGLEPLAY so
                        // its outcome lands in onActivityResult; the fill-in intent is empty and
                        // no flags are set.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                   REQUEST_CODE_GOOGLEPLAY,
                                                   new Intent(),
                                                   0,
                                                   0,
                                                   0);

                    }

                }
            }
            else if (button == mBuyButtonPremiumMonth)
            {
                if (!Config.TESTMODE) Tracker.trackRevenueOpportunityEvent("mBuyButtonPremiumMonth");

                if (IABConsts.DEBUG) Log.d(TAG, "buying: subscribe_premium_by_month");

                // The premium purchase continues only when Cloud.checkSetup returns true;
                // otherwise the click does nothing more here.
                if (Cloud.checkSetup(this, true, false))
                {

                    if (Amazon.isAmazon())
                    {
                        PurchasingManager.initiatePurchaseRequest("subscribe_premium_by_month");
                    }
                    else if (!mGooglePlaySserviceIsBound || mServiceGooglePlay == null)
                    {
                        showDialog(DIALOG_CANNOT_CONNECT_GOOGLE_PLAY_ID);
                    }
                    else
                    {
                        // The same buy-intent request as for pro, with the monthly SKU; this also
                        // uses type "inapp".
                        Bundle buyIntentBundle = mServiceGooglePlay.getBuyIntent(3,
                                                                                 getPackageName(),
                                                                                 "subscribe_premium_by_month",
                                                                                 "inapp",
                                                                                 GUID.create8());

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        // no purchase screen (e.g. already owned): nothing is bought
                        if (pendingIntent == null)
                            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
                        else
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                   REQUEST_CODE_GOOGLEPLAY,
                                                   new Intent(),
                                                   0,
                                                   0,
                                                   0);
                    }
                }
            }
            else if (button == mBuyButtonPremiumYear)
            {
                if (!Config.TESTMODE) Tracker.trackRevenueOpportunityEvent("mBuyButtonPremiumYear");

                if (IABConsts.DEBUG) Log.d(TAG, "buying: subscribe_premium_by_year");

                // Same setup check as the monthly option.
                if (Cloud.checkSetup(this, true, false))
                {

                    if (Amazon.isAmazon())
                    {
                        PurchasingManager.initiatePurchaseRequest("subscribe_premium_by_year");
                    }
                    else if (!mGooglePlaySserviceIsBound || mServiceGooglePlay == null)
                    {
                        showDialog(DIALOG_CANNOT_CONNECT_GOOGLE_PLAY_ID);
                    }
                    else
                    {
                        // The same buy-intent request with the yearly SKU and a new developer
                        // payload.
                        Bundle buyIntentBundle = mServiceGooglePlay.getBuyIntent(3,
                                                                                 getPackageName(),
                                                                                 "subscribe_premium_by_year",
                                                                                 "inapp",
                                                                                 GUID.create8());

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        // no purchase screen (e.g. already owned): nothing is bought
                        if (pendingIntent == null)
                            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
                        else
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                   REQUEST_CODE_GOOGLEPLAY,
                                                   new Intent(),
                                                   0,
                                                   0,
                                                   0);
                    }
                }
            }

        }
        catch (RemoteException e)
        {
            // The tag prefix lets the error report show which screen failed.
            Tracker.trackError(TAG + "_" + e.getMessage());
        }
        catch (IntentSender.SendIntentException e)
        {
            Tracker.trackError(TAG + "_" + e.getMessage());
        }
    }

    /**
     * Maps a product id to an Amazon request id; written by amazonStoreRequestId.
     */
    public Map<String, String> mAmazonRequestIds;
    /**
     * Set through setAmazonCurrentUser and read through getAmazonCurrentUser.
     */
    String mAmazonCurrentUser;

    public String getAmazonCurrentUser()
    {
        return mAmazonCurrentUser;
    }

    public void setAmazonCurrentUser(String currentUserId)
    {
        Log.e(TAG, "setAmazonCurrentUser " + currentUserId);
        mAmazonCurrentUser = currentUserId;
    }

    /**
     * A later request for the same product id replaces the stored request id.
     */
    private void amazonStoreRequestId(String productId, String amazonRequestId)
    {
        mAmazonRequestIds.put(productId, amazonRequestId);
    }

    public void amazonUpdateUI()
    {
    }

    /**
     * Re-enables only the main buy button; the option buttons keep their own state.
     */
    public void amazonEnableBuyButton()
    {
        mBuyButton.setEnabled(true);
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every Google Play
     * buy path checks it before calling getBuyIntent.
     */
    IInAppBillingService  mServiceGooglePlay;
    /**
     * Created with the activity and passed both to bindService in onCreate and to unbindService in
     * onDestroy, so the same instance must be used for both.
     */
    ServiceConnection     mServiceConnGooglePlay = new ServiceConnection()
                                                 {
                                                     @Override
                                                     public void onServiceDisconnected(ComponentName name)
                                                     {
                                                         // Clearing the reference sends later buy clicks to
                                                         // the cannot-connect dialog; the dialog shown here
                                                         // finishes the activity on OK.
                                                         mServiceGooglePlay = null;
                                                         showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                                                     }

                                                     @Override
                                                     public void onServiceConnected(ComponentName name,
                                                                                    IBinder service)
                                                     {
                                                         // Wraps the raw binder in the billing interface used
                                                         // by the buy handlers.
                                                         mServiceGooglePlay = IInAppBillingService.Stub.asInterface(service);
                                                         // A missing button field is reported to Tracker
                                                         // instead of causing a NullPointerException inside
                                                         // the callback.
                                                         if (mBuyButton == null)
                                                             Tracker.trackError("ActivityPremiumIAB.mBuyButton==null");
                                                         else
                                                             mBuyButton.setEnabled(true);
                                                     }
                                                 };

    TextView mTextHeader                        = null;
    /**
     * Assigned in onCreate; its listener finishes the activity.
     */
    ImageButton mCancelButton                   = null;

    /**
     * Holds the result of bindService and stays false on Amazon builds; onDestroy unbinds only
     * when it is true, and the buy handlers also require it.
     */
    boolean mGooglePlaySserviceIsBound          = false;
}
