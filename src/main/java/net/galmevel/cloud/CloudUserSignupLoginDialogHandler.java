/*
 * Builds and shows a cancelable sign-in dialog whose body is an inflated layout with sign-up and
 * login buttons. The dialog is created before the buttons get listeners, so each listener can
 * capture it and dismiss it on click.
 */
package net.galmevel.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import net.galmevel.R;

/**
 * Package: net.galmevel.cloud
 * Class: CloudUserSignupLoginDialogHandler
 * <br />
 * Shows the sign up / login dialog.
 *
 */
public class CloudUserSignupLoginDialogHandler {

	public static void showDialogFirstLogin(Context context) {
		// The same dialog theme wraps the context here and in the builder, so the custom view and
		// the dialog frame share styling.
		View v = View.inflate(new ContextThemeWrapper(context, R.style.NMDialog), R.layout.act_user_mydata, null);
		Button buttonSignup = (Button) v.findViewById(R.id.buttonSignUp);
		Button buttonLogin = (Button) v.findViewById(R.id.buttonLogin);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.NMDialog));
		builder
			.setView(v)
			.setCancelable(true)
			.setIcon(R.drawable.ic_menu_allfriends)
			.setTitle(R.string.dialog_user_please_sign_in)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing to do
				}
			});
		// Final so the anonymous button listeners below can reference it, which is why they are
		// attached only after create().
		final AlertDialog fDialog = builder.create();
		
		buttonSignup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fDialog.dismiss();
				Log.e("TODO", "sign up");
			}
		});
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fDialog.dismiss();
				Log.e("TODO", "login");
			}
		});
		
		fDialog.show();
	}
}
