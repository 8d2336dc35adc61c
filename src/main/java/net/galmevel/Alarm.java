/*
 * Schedules note reminders with AlarmManager, receives them as a broadcast and turns due reminders
 * into notifications. createAlarm reads a note's reminder date through DBA and sets an RTC alarm
 * whose PendingIntent is keyed by the note id. When that alarm fires, onReceive refreshes the
 * notification and, for a reminder with a time of day, opens NoteDisplayActivity as a pop-up.
 * Config.SWITCH_NOTIFICATION_INBOX_STYLE chooses between one notification per note, with id
 * (int)noteId, and a single summary of the due reminders, with id -1. The per-note path records
 * posted ids in sActiveReminderNotifications so a later refresh can skip them.
 */
package net.galmevel;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.galmevel.act.NoteDisplayActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class Alarm extends BroadcastReceiver {

	// extra holding the creation time of the alarm intent
	private static final String ALARM_CREATED = "ALARM_CREATED";
	/**
	 * Note ids with a per-note notification posted in this process. It is created lazily, appended
	 * to by updateReminderNotification and read by updateAllDueReminderNotifications.
	 */
	static JSONArray sActiveReminderNotifications;

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing id extra yields -1, and only non-negative ids lead to any work.
		final long noteId = intent.getLongExtra(BaseColumns._ID, -1);
		@SuppressWarnings("unused")
		final long alarmCreated = intent.getLongExtra(ALARM_CREATED, -1);

		if (noteId >= 0) {
			// open activity display to show pop-up on screen
			String title=null;
			Date date=null;

			final DBA dba = new DBA(context);
			dba.openReadOnly();
			Cursor note = dba.fetchNote(noteId);
			// If the note no longer exists, title and date stay null, so no pop-up opens and the
			// per-note path posts nothing.
			if (note.moveToFirst()) {
				String reminderString = 
						note.getString(note.getColumnIndexOrThrow("reminder_lcl"));
				if (reminderString!=null && reminderString.length()>0) {
					date = DateTimeFormat.parseDbTst(reminderString);
				}
				title = note.getString(note.getColumnIndexOrThrow("title"));
			}
			note.close();			
			dba.close();

			// create a notification to be displayed in the list view (regardless of the timing);
			// it sounds only for a reminder with a time of day
			updateReminderNotification(context, noteId, date!=null && (date.getHours()!=0 || date.getMinutes()!=0));

			// A stored time of exactly 00:00 marks a date-only reminder. A reminder at 14:30 asks
			// for sound and opens a pop-up with HOUR 14 and MINUTE 30, while one at 00:00 only
			// refreshes the notification silently.
			if (date!=null && ( date.getHours()!=0 || date.getMinutes()!=0) ) {
				Intent activityIntent = new Intent(Intent.ACTION_MAIN);                    
				activityIntent.setClass(context, NoteDisplayActivity.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.putExtra(BaseColumns._ID, noteId);
				activityIntent.putExtra("TITLE", title);
				activityIntent.putExtra("SHOW_ALARM", true);
				activityIntent.putExtra("HOUR", date.getHours());
				activityIntent.putExtra("MINUTE", date.getMinutes());
				context.startActivity(activityIntent);
			}
		}
	}

	/**
	 * Cancels the scheduled alarm and clears the note's notification before scheduling from the
	 * value now stored, so the schedule follows the current reminder.
	 */
	public static void updateAlarm(Context context, long noteId) {
		removeAlarm(context, noteId);
		createAlarm(context, noteId);
	}
	/**
	 * buildPendingIntent yields an intent with the same component and request code as the
	 * scheduled one, and extras take no part in matching, so cancel finds it.
	 */
	private static void removeAlarm(Context context, long noteId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = buildPendingIntent(context, noteId);
		am.cancel(pi);
		removeReminderNotification(context, noteId, false);
	} 
	/**
	 * A null reminder date means there is no reminder, and nothing is scheduled or shown.
	 */
	static void createAlarm(Context context, long noteId) {
		Date date = DBA.getReminderByNoteId(context, noteId);				
		if (date!=null) {
			// A reminder due 5 seconds from now, or already past, is not scheduled and gets an
			// immediate silent notification instead.
			if (date.getTime() > System.currentTimeMillis()+10000) { // make sure at least 10 seconds timeout
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pi = buildPendingIntent(context, noteId);
				am.set(AlarmManager.RTC, date.getTime(), pi);
			} else {
				updateReminderNotification(context, noteId, false); // time already lapsed, just notify
			}
		}
	}
	/**
	 * Returns true only for a reminder whose time is not 00:00 and that lies more than one second
	 * ahead. Null and date-only reminders give false.
	 */
	private static boolean needsSound(Date date) {
		// no sound is date is null or no time is set
		boolean sound = false;
		if (date==null) return false;
		
		if (date.getHours() == 0 && date.getMinutes() == 0) { return false; }
		
		// sound if reminder lies in the future
		if (date.getTime() > System.currentTimeMillis()+1000) { 
			sound = true;
		}
		return sound;
	}
	/**
	 * The note id cast to int is the request code, giving one PendingIntent per note. With flags
	 * 0, an existing matching PendingIntent is returned unchanged and keeps its earlier
	 * ALARM_CREATED value.
	 */
	static PendingIntent buildPendingIntent(Context context, long noteId) {
		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra(BaseColumns._ID, noteId);
		intent.putExtra(ALARM_CREATED, System.currentTimeMillis());
		return PendingIntent.getBroadcast(context, (int)noteId, intent, 0);
	}
	/**
	 * In inbox mode the summary is rebuilt from the database instead of cancelling one entry. The
	 * inbox code passes forceAll to cancel its own summary here; without it, the call would loop
	 * back into the inbox code endlessly.
	 */
	static void removeReminderNotification(Context context, long noteId, boolean forceAll) {
		if (Config.SWITCH_NOTIFICATION_INBOX_STYLE && !forceAll) {
			updateReminderNotificationInboxStyle(context, false);
		} else {
			NotificationManager nm = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel((int)noteId);			
			SamsungTouchwiz.updateBadgeForReminders(context);
		}
	}
	/**
	 * Reposts the notification with playSound false, so it stays visible but silent.
	 */
	public static void notificationStopSound(Context context, long noteId) {
		updateReminderNotification(context, noteId, false);
	}
	/**
	 * In per-note mode, this posts a notification for each note that fetchNotesRemindersLE returns
	 * for the current time and that sActiveReminderNotifications does not yet hold. The badge then
	 * shows the number of all returned notes.
	 */
	public static void updateAllDueReminderNotifications(Context context) {

		if (Config.SWITCH_NOTIFICATION_INBOX_STYLE) {
			updateReminderNotificationInboxStyle(context, false);
		} else {
			
			// see if any note was found, if so, recreate notficiation
			if (sActiveReminderNotifications==null) {
				sActiveReminderNotifications = new JSONArray();
			}
			DBA dba = new DBA(context);
			dba.openReadOnly();
			Cursor notes = dba.fetchNotesRemindersLE(DateTimeFormat.formatDbTst(new Date()),0);
			for (notes.moveToFirst(); !notes.isAfterLast(); notes.moveToNext()) {
				final long noteId = notes.getLong(notes.getColumnIndexOrThrow(BaseColumns._ID));
				if (!contains(sActiveReminderNotifications, noteId)) {
					updateReminderNotification(context, noteId, false);
				}
			}
			// update badge, count num of due reminders
			SamsungTouchwiz.setBadge(context, notes.getCount());
			notes.close();
			dba.close();
		}
	}

	/**
	 * The old notification is cancelled and the note is read again. A new notification is posted
	 * only when the note has both a title and a parseable reminder date.
	 */
	private static void updateReminderNotification(Context context, long noteId, boolean playSound) {

		if (Config.SWITCH_NOTIFICATION_INBOX_STYLE) {
			updateReminderNotificationInboxStyle(context, playSound);
			
		} else {
		
			removeReminderNotification(context, noteId, false);

			//
			// retrieve the note
			//
			final DBA dba = new DBA(context);
			dba.openReadOnly();
			Cursor note = dba.fetchNote(noteId);

			String title=null;
			Date date=null;
			int rating=0;
			if (note.moveToFirst()) {
				title = note.getString(note.getColumnIndexOrThrow("title"));
				String reminderString = 
						note.getString(note.getColumnIndexOrThrow("reminder_lcl"));
				if (reminderString!=null && reminderString.length()>0) {
					date = DateTimeFormat.parseDbTst(reminderString);
				}
				rating = 
						note.getInt(note.getColumnIndexOrThrow("rating"));
			}
			note.close();
			dba.close();

			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			//
			// build the pending intent
			//
			if (title != null && date!=null) {

				Intent intent = new Intent(context, NoteDisplayActivity.class);
				Bundle bundle=new Bundle();                                      
				bundle.putLong(BaseColumns._ID, noteId);                     
				bundle.putInt("MODE", NoteDisplayActivity.MODE_FROM_REMINDER_SERVICE);                     
				intent.putExtras(bundle);                                        
				intent.setAction(Alarm.class.getName());
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)noteId, intent, 0);

				//
				// create notification 
				//

				String contentTitle;
				// With a time of day, the short localized time is prefixed: at 14:30 the title
				// "Call" becomes "2:30 PM Call" in a US English locale.
				if (date.getHours()!=0 || date.getMinutes()!=0) {
					contentTitle=SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date.getTime())
							+ " " + title;
				} else {
					contentTitle=title;
				}
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.nm_notification)
				.setContentTitle(contentTitle)
				.setContentText(context.getResources().getString(R.string.reminder_note))
				.setContentIntent(pendingIntent)
				// due date
				.setWhen(date.getTime())
				.setPriority(rating);

				Log.e("GalmeVel", "alarm=" + DateTimeFormat.formatDbTst(date) + " now="+DateTimeFormat.formatDbTst(new Date(System.currentTimeMillis())));

				// Sound needs the reminder_sound preference, a time of day and playSound together.
				// A custom choice uses the stored URI, or the default notification sound when none
				// is stored.
				if (sp.getBoolean("reminder_sound", false) 
						&& date!=null
						&& (date.getHours()!=0 || date.getMinutes()!=0)
						&& playSound) {

					if (sp.getString("reminder_sound_custom", "default").equals("custom")) {
						mBuilder.setSound(Uri.parse(sp.getString("reminder_sound_custom_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
					} else {
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}					
				}

				//
				// show the notification
				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify((int)noteId, mBuilder.build());   
				if (sActiveReminderNotifications == null) {
					sActiveReminderNotifications = new JSONArray();
				}
				sActiveReminderNotifications.put(noteId);
			}
		}

	}

	/**
	 * Builds one summary for the due reminders. It lists titles, stamps the earliest reminder
	 * time, counts notes for the badge and text, and then either posts the summary under id -1 or
	 * cancels it.
	 */
	private static void updateReminderNotificationInboxStyle(Context context, boolean loud) {

		//
		// create notification 
		//
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.nm_notification)
		.setContentTitle(context.getResources().getString(R.string.note_monger));

		// If expanded style is not supported by the native or compat notification classes,
		// this constructor creates a pre-expansion style instance.
		NotificationCompat.InboxStyle inboxStyle =
				new NotificationCompat.InboxStyle();

		//
		// retrieve the note(s)
		//
		final DBA dba = new DBA(context);
		dba.openReadOnly();
		Cursor note = dba.fetchNotesRemindersLE(DateTimeFormat.formatDbTst(new Date()),0);
		int count = note.getCount();
		String title = null;
		Date date = null;
		
		// count restarts at 1 and rises with each row, so only the first five rows can add a line.
		// After the loop it holds rows plus one: three due notes leave count at 4.
		for (note.moveToFirst(), count=1; !note.isAfterLast(); note.moveToNext(), count++) {
			final long noteId = note.getLong(note.getColumnIndexOrThrow(BaseColumns._ID));
			title = note.getString(note.getColumnIndexOrThrow("title"));
			String reminderString = 
					note.getString(note.getColumnIndexOrThrow("reminder_lcl"));
			if (reminderString!=null && reminderString.length()>0) {
				Date d = DateTimeFormat.parseDbTst(reminderString);
				// Keeps the earliest parsed reminder: with 09:00 then 08:15, date ends at 08:15.
				if (date==null) {
					if (d!=null) {
						date = d;
					}
				} else {
					if (d!=null && d.before(date)) {
						date = d;
					}
				}
				if (count<=5) {
					inboxStyle.addLine(title);
				}
			}
		}
		// update badge
		SamsungTouchwiz.setBadge(context, note.getCount());

		// subtext
		mBuilder.setContentText(context.getResources().getString(R.string.reminder_notes, note.getCount()));

		// inbox-style		
		inboxStyle.setBigContentTitle(context.getResources().getString(R.string.note_monger));
		String summary = context.getResources().getString(R.string.reminder_notes, note.getCount());
		inboxStyle.setSummaryText(summary);

		note.close();
		dba.close();
		
		mBuilder.setStyle(inboxStyle);
		
		// when
		if (date!=null) {
			mBuilder.setWhen(date.getTime());
		}
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// 
		// intent
		//
		long noteId = -1;
		Intent intent = new Intent(context, MainActivity.class);
		Bundle bundle=new Bundle();                                      
		bundle.putLong(BaseColumns._ID, noteId);                     
		bundle.putInt("ACTION", MainActivity.ACTION_SHOW_DUE_REMINDERS);
		intent.putExtras(bundle);                                        
		intent.setAction(Alarm.class.getName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)noteId, intent, 0);
		mBuilder.setContentIntent(pendingIntent);

		// Unlike the per-note path, no time-of-day check applies; loud plus the preference is
		// enough for sound.
		if (loud && sp.getBoolean("reminder_sound", false)) {
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(sp.getString("reminder_sound_custom", "default").equals("custom") ? Uri.parse(sp.getString("reminder_sound_custom_uri", sound.toString())) : sound);
		}

		//
		// show the notification
		//
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// count above 1 means at least one due note. With none, the summary is cancelled through
		// the forceAll branch.
		if (count>1) {
			mNotificationManager.notify((int)noteId, mBuilder.build());   
		} 
		else 
		{
			removeReminderNotification(context, noteId, true);
		}
	}


	/**
	 * Linear scan of the array; a JSONException ends the scan and yields false.
	 */
	static boolean contains(JSONArray array, long value) {
		try {
			for (int i=0; i<array.length(); i++) {
				if (array.getLong(i)==value) return true;
			}
		} catch (JSONException e) {
		}
		return false;
	}



}
