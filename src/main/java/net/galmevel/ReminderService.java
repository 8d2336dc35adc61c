/*
 * Service that refreshes reminder notifications every 15 minutes on a worker thread. Each refresh
 * posts one notification per note returned by the reminder query and cancels the ones whose note
 * is no longer returned. The worker lives in a static field, so onStartCommand can replace it and
 * notifyUpdateAfterChange can trigger a refresh from elsewhere. updateNotifications is
 * synchronized on the service, so a periodic refresh and one triggered from outside run one at a
 * time.
 */
package net.galmevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.galmevel.act.NoteDisplayActivity;

public class ReminderService extends Service {

	private NotificationManager mNM;
	/**
	 * Keys of the notifications this service has posted, used to avoid reposting and to find the
	 * ones to cancel.
	 */
	private ArrayList<NoteNotificationKey> activeNotifications = new ArrayList<NoteNotificationKey>();

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		activeNotifications = new ArrayList<NoteNotificationKey>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// only permit a single instance of the service thread
		if (thread != null) {
			// deactivate only clears the flag, so the old thread exits once its current sleep ends
			// and it checks the flag again.
			thread.deactivate();
		}

		thread = new ServiceThread();
		thread.start();

		// START_STICKY asks the system to restart the service if its process is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		thread.deactivate();
		removeAllNotifications();
	}

	/**
	 * Updates the reminder notifications if the service thread exists
	 */
	public static synchronized void notifyUpdateAfterChange() {
		if (thread != null) {
			// The refresh runs on the caller's thread, not on the worker.
			thread.updateNotificationAfterChange();
		}
	}

	public static boolean isRunning() {
		if (thread == null)
			return false;
		return thread.isAlive();
	}

	// thread that executes the service work
	private static ServiceThread thread;

	// thread for the ReminderService
	private class ServiceThread extends Thread {

		public ServiceThread() {
			active = false;
		}

		public void deactivate() {
			active = false;
		}

		public void updateNotificationAfterChange() {
			updateNotifications();
		}

		public void run() {
			active = true;
			while (active) {
				try {
					updateNotifications();
					// An interrupt only cuts the sleep short; the loop goes on as long as active
					// is true.
					sleep(15 * 60 * 1000); // milliseconds (every 15 mins)
				} catch (InterruptedException e) {
					// here, we deliberately do nothing
				}
			}
		}

		/**
		 * volatile so that deactivate, called from another thread, is seen by the running loop.
		 */
		private volatile boolean active = false;
	}

	private synchronized void updateNotifications() {
		DBA dba = new DBA(this);
		dba.openReadOnly();
		String currentTST = DateTimeFormat.formatDbTst(new Date());
		Cursor csr = dba.fetchNotesRemindersLE(currentTST, 0);

		// add new notifications and remember remaining (valid) ones to remove the rest
		ArrayList<Long> notificationIDsForValidNotesFromDB = new ArrayList<Long>();		
		if (csr.moveToFirst()) {
			while (csr.isAfterLast() == false) {
				long dbNoteID = csr.getLong(csr.getColumnIndex("_id"));
				notificationIDsForValidNotesFromDB.add(dbNoteID);
				Date reminderTime = DateTimeFormat.parseDbTst(csr.getString(csr
						.getColumnIndex("reminder_lcl")));
				Cursor noteCursor = dba.fetchNote(dbNoteID);
				String dbNoteTitle = noteCursor.getString(noteCursor.getColumnIndex("title"));
				noteCursor.close();
				NoteNotificationKey nnk = new NoteNotificationKey(dbNoteID, dbNoteTitle);
				// Equality covers id and title, so a note whose title changed is posted again
				// under the same id, replacing its old notification.
				if (activeNotifications.contains(nnk) == false) {
					activeNotifications.add(nnk);
					Notification n = new Notification(R.drawable.nm_notification, dbNoteTitle, reminderTime.getTime());
					Intent intent = new Intent(this, NoteDisplayActivity.class);
					Bundle b = new Bundle();
					b.putLong("_id", dbNoteID);
					b.putInt("MODE", NoteDisplayActivity.MODE_FROM_REMINDER_SERVICE);
					intent.putExtras(b);
					// The note id cast to int is the request code, keeping PendingIntents of
					// different notes apart even when their titles are the same.
					intent.setAction(dbNoteTitle);
					PendingIntent pi = PendingIntent.getActivity(this, (int) dbNoteID, intent, 0);
					n.setLatestEventInfo(this, dbNoteTitle, getResources().getString(R.string.reminder_note), pi);
					n.defaults |= Notification.DEFAULT_LIGHTS;
					// The note id, cast to int, is the notification id, which is also what cancel
					// uses below.
					mNM.notify((int) nnk.id, n);
				}
				csr.moveToNext();
			}
		}

		// remove remaining notifications (!note valid any more)
		for (Iterator<NoteNotificationKey> it = activeNotifications.iterator(); it.hasNext();) {
			NoteNotificationKey nnk = it.next();
			if (!notificationIDsForValidNotesFromDB.contains(nnk.id)) {
				mNM.cancel((int) nnk.id);
				it.remove();
			}
		}

		csr.close();
		dba.close();

		// Called at the end of every refresh.
		Tools.createDataRecoveryPoint(this);
	}

	private synchronized void removeAllNotifications() {
		for (NoteNotificationKey nnk : activeNotifications) {
			mNM.cancel((int) nnk.id);
		}
	}

	// not used for services
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class NoteNotificationKey {
		public long id;
		public String title;

		public NoteNotificationKey(long id, String title) {
			super();
			this.id = id;
			this.title = title;
		}

		@Override
		public boolean equals(Object o) {
			NoteNotificationKey nnk = (NoteNotificationKey) o;
			// Used by ArrayList.contains; equality needs both the same id and an equal title.
			return (this.id == nnk.id && this.title.equals(nnk.title));
		}
	}

}
