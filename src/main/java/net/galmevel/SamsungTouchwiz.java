package net.galmevel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;

/**
 * The count badge on the app icon of the TouchWiz launcher. The launcher listens for the
 * broadcast; without such a launcher nobody receives it and nothing happens.
 */
public class SamsungTouchwiz {

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	/**
	 * Sets the badge to the number of due reminders, counted as Alarm counts them.
	 */
	public static void updateBadgeForReminders(Context context) {
		DBA dba = new DBA(context);
		dba.openReadOnly();
		Cursor notes = dba.fetchNotesRemindersLE(DateTimeFormat.formatDbTst(new Date()),0);
		int count = notes.getCount();
		notes.close();
		dba.close();
		setBadge(context, count);
	}

	public static void setBadge(Context context, int count) {
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", MainActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
