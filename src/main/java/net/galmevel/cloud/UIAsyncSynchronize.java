/*
 * Runs one cloud synchronization off the UI thread and reports a Cloud.CloudResult back on it.
 * onPreExecute optionally shows a progress dialog and records the start time. doInBackground
 * builds a Cloud, initializes Parse and calls synchronizeWithCloud with the four flags given to
 * the constructor. onPostExecute dismisses the dialog, calls the listener and logs the elapsed
 * time.
 */
package net.galmevel.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.galmevel.Config;
import net.galmevel.R;
import net.galmevel.cloud.parse.User;

public class UIAsyncSynchronize extends AsyncTask<Void, Void, Cloud.CloudResult> {
	final static String TAG = "UIAsyncSynchronize"; 
	
	
	boolean syncMyUser;
	boolean processQueue;
	boolean syncMyNotes;
	boolean syncInboxCheckOriginal;
	Context mContext;
	OnDoneListener mOnDoneListener;
	ProgressDialog progressDialog;
	long startTime = 0;

	public UIAsyncSynchronize(Context context, // Activity context! 
			final boolean mySyncUser, final boolean myProcessQueue, final boolean mySyncMyNotes, 
			final boolean myCheckInboxOnlyCheckOriginals, OnDoneListener onDoneListener, 
			final boolean showProgress) {
		mContext = context;
		mOnDoneListener = onDoneListener;
		syncMyUser = mySyncUser;
		processQueue = myProcessQueue;
		syncInboxCheckOriginal = myCheckInboxOnlyCheckOriginals;
		syncMyNotes = mySyncMyNotes;
		if(showProgress)
			progressDialog = new ProgressDialog(mContext);
	}

	
	/**
	 * Inside this class this nested interface shadows the package-level OnDoneListener, so the
	 * constructor takes a listener that receives the result rather than an Exception.
	 */
	public interface OnDoneListener {
		public void onDone(Cloud.CloudResult result);
	}

	@Override
	protected void onPreExecute() {
		if(progressDialog!=null) {
			progressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
			progressDialog.show();
		}
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onPostExecute(Cloud.CloudResult result) {
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (mOnDoneListener!=null) {
			mOnDoneListener.onDone(result);
		}

		// Whole seconds by integer division, e.g. 2500 ms logs 2.
		long timeDiff = (System.currentTimeMillis() - startTime) / 1000L;
		Log.i("GalmeVel", "sync finished in " + timeDiff + "sec with " + result.toString());
	}

	@Override
	protected Cloud.CloudResult doInBackground(Void... params) {
		Cloud cloud;
		// If the connection fails, the result carried by the exception is returned before the try
		// below, so close() only runs on a Cloud that was created.
		try {
			cloud = new Cloud(mContext);
		} catch (ConnectionException e) {
			if (Config.TESTMODE) {
				e.printStackTrace();
			}
			Log.e(TAG, e.toString());
			return e.result;
		}
		
		User.initParse(mContext);
				
		// try synchronize
		try {
			boolean result = cloud.synchronizeWithCloud(syncMyUser, processQueue, syncMyNotes, syncInboxCheckOriginal);
			// A false return becomes RETRY_AFTER_ERROR, and any exception other than
			// ConnectionException becomes NO_AWS.
			if (result) {
				return Cloud.CloudResult.SUCCESS;
			} else {
				Log.e( TAG, "UIAsyncSynchronize, want to retry after error");
				return Cloud.CloudResult.RETRY_AFTER_ERROR;
			}
		} catch(ConnectionException e) {
			Cloud.saveErrorMessageToNote(mContext, "UIAsyncSynchronize e2 " + e.getMessage());
			if (Config.TESTMODE) {
				e.printStackTrace();
			}
			Log.e(TAG, "ConnectionException " + e.getMessage());
			return e.result;
		} catch (Exception e) {
			Cloud.saveErrorMessageToNote(mContext, "UIAsyncSynchronize e " + e.getMessage());
			if (Config.TESTMODE) {
				e.printStackTrace();
			}
			Log.e(TAG, "Exception " + e.getMessage());
			return Cloud.CloudResult.NO_AWS;
		} finally {
			cloud.close();
		}
	}

}
