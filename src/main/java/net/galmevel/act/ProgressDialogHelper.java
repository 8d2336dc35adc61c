/*
 * Shows a modal "please wait" ProgressDialog and dismisses it later. Each call to show builds a
 * new dialog, and hide dismisses only the most recent one, if it is still showing.
 */
package net.galmevel.act;

import android.app.ProgressDialog;
import android.content.Context;

import net.galmevel.R;
import net.galmevel.Tracker;

public class ProgressDialogHelper {
	Context mContext;
	ProgressDialog mProgressDialog;

	public ProgressDialogHelper(Context context) {
		mContext = context;
	}

	public void show() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(
				R.string.message_please_wait));
		// Any failure while showing is reported to Tracker instead of being thrown to the caller.
		try {
			mProgressDialog.show();
		} catch (Throwable e) {
			Tracker.trackError("ErrorDialogHelper_" + e.getMessage());

		}
	}

	public void hide() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
