/*
 * Runs a store purchase refresh behind an optional progress dialog. The dialog shows first, the
 * background step starts the refresh and waits a fixed time, then the dialog is dismissed and the
 * listener called with null.
 */
package net.galmevel.iab;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.galmevel.R;
import net.galmevel.cloud.OnDoneListener;

public class RestorePurchasesTask extends AsyncTask<Void, Void, Void> {
    Context mContext;
    ProgressDialog mProgressDialog;    
    OnDoneListener mOnDoneListener;

    public RestorePurchasesTask( Context c, ProgressDialog pd, OnDoneListener onDoneListener ) {
	mContext = c;
	mProgressDialog = pd;
	mOnDoneListener = onDoneListener;
    }
    
    protected void onPreExecute(){
	if ( mProgressDialog != null ) {
	    mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
	    mProgressDialog.show();
	}
    }
    
    @Override 
    protected void onPostExecute(Void result) {
	if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
	    mProgressDialog.dismiss();	
	}
	if ( mOnDoneListener != null ) {
	    mOnDoneListener.onDone(null);
	}
    }
    
    @Override
    protected Void doInBackground(Void... arg0) {
	IABTools.restoreDbGooglePlayOrAmazonPurchases(mContext);
	// Give the IAB process 15 secs to complete.
	try {
	    // The refresh runs on its own, so this fixed wait alone delays onPostExecute; the Google
	    // Play task needs 8 seconds just to connect.
	    Thread.sleep(15000);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	return null;
    }

}
