package net.galmevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Show the end user license agreement.
 */
class Eula {

	/**
	 * Displays the EULA if necessary.
	 * 
	 * @param activity
	 *            The Activity to manage showing, accepting, and canceling the
	 *            Eula
	 * @return Whether the user has agreed to the EULA
	 */
	static boolean check(final Activity activity) {
		DBA dba = new DBA(activity);
		dba.openReadOnly();
		Long oldAccepted = dba.getSettingLong("EULA_ACCEPTED");
		dba.close();

		// check if user has accepted
		if (oldAccepted == null) {
			// --- show dialog, wait for result ---
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							accept(activity);
						}
					});
			builder.setNegativeButton(R.string.eula_decline,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							decline(activity);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					decline(activity);
				}
			});
			builder.setMessage("eula");
			builder.create().show();
			// --- show dialog, wait for result ---
			return false;
		}

		return true;
	}

	/**
	 * Click on accept.
	 */
	private static void accept(Activity activity) {
		DBA dba = new DBA(activity);
		dba.openRW();
		dba.setSetting("EULA_ACCEPTED", System.currentTimeMillis());
		dba.close();
	}

	/**
	 * Click on decline.
	 */
	private static void decline(Activity activity) {
		activity.finish();
	}
}
