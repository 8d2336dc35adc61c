/*
 * Two helpers for note completion. isReminderNote reads a note's reminder_lcl column and is true
 * only when it holds a non-empty value; a missing note gives false. showToastDone shows a custom
 * toast and counts completions per calendar day in the default preferences. On the first
 * completion of a new day the count resets to 1 and the layout's default message stays. From the
 * second completion on, the done_today string is shown with the count; for example, the third
 * completion today shows 3.
 */
package net.galmevel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RetentionHelper {

	public static boolean isReminderNote(Context c, long rowId) {
		boolean result = false;
		DBA dba = new DBA(c);
		dba.openReadOnly();
		Cursor noteCursor = dba.fetchNote(rowId);
		noteCursor.moveToFirst();
		String reminderLcl = null;
		if (!noteCursor.isAfterLast()) {
			reminderLcl = noteCursor.getString(noteCursor.getColumnIndexOrThrow("reminder_lcl"));
		}
		noteCursor.close();
		dba.close();
		if (reminderLcl != null && reminderLcl.length() > 0) result = true;
		return result;
	}
	
	public static void showToastDone(Activity activity) {
		View layout = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_ll_main));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The yyyy-MM-dd string is the day key; a new day is detected simply because the stored
		// string no longer matches.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(new Date());
		String lastCheckDate = prefs.getString("done_today_date", "");
		SharedPreferences.Editor editor = prefs.edit();
		int doneTodayCount = 1;
		if (!today.equals(lastCheckDate)) {
			editor.putString("done_today_date", today);
			editor.putInt("done_today_count", doneTodayCount);
		} else {
			doneTodayCount = prefs.getInt("done_today_count", 0);
			doneTodayCount++;
			editor.putInt("done_today_count", doneTodayCount);
		}
		// commit writes synchronously, so the next call sees the updated count.
		editor.commit();

		if (doneTodayCount > 1) {
			TextView tv = (TextView) layout.findViewById(R.id.textViewDoneMessage);
			if (tv != null) {
				String s = activity.getResources().getString(R.string.done_today);
				s = String.format(s, Integer.valueOf(doneTodayCount));
				tv.setText(s);
			}
		}
		
		Toast toast = new Toast(activity);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
}
