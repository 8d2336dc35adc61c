package net.galmevel.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.galmevel.R;
import net.galmevel.Tracker;
import net.galmevel.cloud.parse.ParseError;

public class ErrorDialogHelper
{
	public static void showErrorDialog(final Context context, String error)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setTitle(R.string.dialog_didnt_work)
			.setIcon(R.drawable.ic_menu_stop)
			.setCancelable(true)
		;
		// A null or empty error leaves the dialog with only a title and an icon.
		if (error != null && error.length() > 0)
		{
			builder.setMessage(ParseError.fixMessage(context, error));
		}
	    final AlertDialog dialog = builder.create();
	    dialog.setButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialogInterface, int i)
	            {
	            	dialog.dismiss(); 		
	            }
	        }
	    );
		// Any Throwable from show is reported through Tracker with its message instead of reaching
		// the caller.
		try
		{
			dialog.show();
		}
		catch (Throwable t)
		{
			Tracker.trackError("ErrorDialogHelper_" + t.getMessage());
		}
	}
}
