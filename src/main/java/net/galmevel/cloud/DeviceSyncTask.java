package net.galmevel.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.Feature;
import net.galmevel.cloud.parse.PushNotification;
import net.galmevel.cloud.parse.User;

//---------------------------------------------------------------
public class DeviceSyncTask extends AsyncTask<Void, Void, Void> {
    Context mContext;
    int mRetryCount = 0;

    public DeviceSyncTask(Context context, int callerRetryCount) {
        mContext = context;
        mRetryCount = callerRetryCount;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Collects my changed unsynced notes, syncs them, and schedules a retry with a longer interval
     * when anything is left unpublished.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Log.i("GalmeVel", "DeviceSyncTask retry=" + mRetryCount);

        // check cloud setup
        if (!Cloud.checkSetup(mContext, false, false)) {
            if (Config.TESTMODE) {Log.i("GalmeVel", "DeviceSyncTask doing nothing, cloud is not set up");}
            // do not retry, not enabled
            return (null);
        }

        // initialize library
        User.initParse(mContext);

        // go through all changed notes and collect their cloud ids
        ArrayList<String> allNotes = new ArrayList<>();
        DBA db = new DBA(mContext); // fetch changed notes
        db.openReadOnly();
        Cursor allMyNotesCursor = db.fetchNotesMyChangedNotSynced();
        Log.v("GalmeVel", "DeviceSyncTask found " + allMyNotesCursor.getCount() + " notes");
        for (allMyNotesCursor.moveToFirst(); !allMyNotesCursor.isAfterLast(); allMyNotesCursor.moveToNext()) {
            String noteCloudId = allMyNotesCursor.getString(allMyNotesCursor.getColumnIndexOrThrow("cloud_id"));
            Long noteId = allMyNotesCursor.getLong(allMyNotesCursor.getColumnIndexOrThrow("_id"));
            // A note without a cloud id gets one only if it is shared or full cloud sync is on;
            // otherwise it is skipped and never retried here.
            if (noteCloudId == null) {
                if (Cloud.isNoteShared(mContext, noteId) || Feature.fullCloudSyncEnabled(mContext)) {
                    noteCloudId = Cloud.getMyNoteCloudIdOrCreate(mContext, allMyNotesCursor.getLong(allMyNotesCursor.getColumnIndexOrThrow("_id")));
                }
            }
            if (noteCloudId != null) {
                allNotes.add(noteCloudId);
            }
        }
        allMyNotesCursor.close();
        db.close();

        // sync with cloud through send queue, but only if cloud checks ok
        if ( allNotes.size() > 0 ) {
            if (Cloud.checkInternetAvailable(mContext, false)) {
                db = new DBA(mContext);
                db.openReadOnly();
                try {
                    boolean anyShared = false;
                    boolean allSyncsOk = true;
                    boolean anySynced = false;
                    Cloud cloud = new Cloud(mContext);
                    for (String noteCloudId : allNotes) {
                        // check if note is set up for sharing
                        Cursor usersSharedToCursor = db.fetchUsersSharedToByNoteId(db.getNoteIdfromCloudId_MyNotes(noteCloudId));
                        // Shared notes are not synced directly: one share per receiver is queued
                        // and the queue is sent afterwards.
                        if (usersSharedToCursor.getCount() > 0) {
                            // queue up available shares
                            usersSharedToCursor.moveToFirst();
                            while (!usersSharedToCursor.isAfterLast()) {
                                String sharedNoteTo = usersSharedToCursor.getString(usersSharedToCursor.getColumnIndexOrThrow("user"));
                                Queue.add_NOTE_SHARE(mContext, noteCloudId, Cloud.getMyUserID(mContext), sharedNoteTo);
                                usersSharedToCursor.moveToNext();
                            }
                            anyShared = true;
                        }
                        else {
                            // sync all unsynced notes, incl. photos
                            Cloud.SyncResult sr = cloud.synchronizeOneMyNote(noteCloudId);
                            if (sr == Cloud.SyncResult.DONE_SUCCESS) {
                                anySynced = true;
                            }
                            else {
                                allSyncsOk = false;
                            }
                        }
                        usersSharedToCursor.close();
                    }

                    boolean deviceSyncFinished = false;

                    if (anyShared) {
                        try {
                            // sync queued shares
                            boolean allSharesOk = cloud.synchronizeWithCloud(false, true, false, false);
                            // Finished only if the queued shares and every direct sync succeeded.
                            if (allSharesOk) {
                                deviceSyncFinished = allSyncsOk;
                            }
                        }
                        catch (Exception e) {
                            // failed at queued shares, not fatal
                        }
                    }
                    else {
                        deviceSyncFinished = allSyncsOk;
                    }

                    // synced notes? sync other devices
                    if (Config.hasMultipleDevices(mContext)) {
                        // Other devices are told only when at least one direct sync succeeded; all
                        // collected note ids are sent, not just the synced ones.
                        if (anySynced) {
                            // push my note changes to my own devices
                            PushNotification.sendMyNotesChanged(mContext, allNotes, Cloud.getMyUserID(mContext), Cloud.getDeviceId(mContext));
                            // remember last sync
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                            editor.putLong("last_my_devices_sync", System.currentTimeMillis());
                            editor.commit();
                        }
                    }

                    // if not all of the changes were published, plan the next sync task
                    if (!deviceSyncFinished) {
                        DeviceSync.thereIsUnsyncedData_withRetryCount(mContext, mRetryCount + 1); // enforce alarm system to schedule task again
                    }
                }
                catch (ConnectionException cx) {
                    String error = "DeviceSyncTask " + cx.getMessage();
                    Log.e("GalmeVel", error);
                    // A connection error always schedules a retry with the next longer interval.
                    DeviceSync.thereIsUnsyncedData_withRetryCount(mContext, mRetryCount + 1); // enforce alarm to schedule task again
                }
                db.close();
            }
            else {
                // off-line: retry later with a longer interval
                DeviceSync.thereIsUnsyncedData_withRetryCount(mContext, mRetryCount + 1); // enforce alarm system to schedule task again
            }
        }
        else {
            // nothing to sync, do not retry
            return (null);
        }
        return (null);
    }

    @Override
    protected void onPostExecute(Void result) {
        // planning done in the tail of doInBackground()
    }
}
