/*
 * Keeps local notes, inbox notes, sharing records and queued actions in step with per-user note
 * boxes in the cloud, reached through the DataAccessObject held in mDao, and offers static helpers
 * for login state, connectivity and composite cloud IDs. Note cloud IDs have the form
 * user##device##noteId and photo IDs user/device##noteId##photoId, and several methods split them
 * back into parts. synchronizeWithCloud is the main entry point: it holds a lock on the Cloud
 * class and runs, in order, checkSetup, an optional user data fetch, a first-login matching pass
 * when last_cloud_sync is unset, queue processing, the note merge, and the inbox check. The note
 * merge in synchronizeNotes first applies cloud state to local rows by comparing changed
 * timestamps, then writes newer local notes back in shrinking batches with a bounded number of
 * retries. last_cloud_sync is stored only when note sync was requested and no step flagged an
 * error, so a failed run repeats its work on the next call.
 */
package net.galmevel.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galmevel.AdManager;
import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.DateTimeFormat;
import net.galmevel.Feature;
import net.galmevel.NotificationManagerComment;
import net.galmevel.NotificationManagerInbox;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.act.UserMyDataActivity;
import net.galmevel.cloud.parse.PushNotification;
import net.galmevel.cloud.parse.User;
import net.galmevel.cloud.parse.UserFetchTask;

/**
 * Instance methods need a logged-in user, because cloud IDs and box keys are built from
 * getMyUserID; the static helpers can be used without an instance.
 */
public class Cloud {
    /**
     * Separates the user ID from the device part in photo cloud IDs; in note cloud IDs it does not
     * appear, which is how the photo parsers tell the two kinds of ID apart.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Joins the parts of note cloud IDs and the trailing parts of photo IDs; String.split treats
     * it as a regex, and "##" has no special characters, so it matches literally.
     */
    private static final String KEY_SEPARATOR = "##";

    public static final String SHARED_WEB_LINK = "web_link";

    /**
     * RETRY_NETWORK_ERROR tells callers that a cloud call failed part way; queue processing then
     * keeps its entry and synchronizeWithCloud sets its error flag so last_cloud_sync is not
     * advanced.
     */
    public enum SyncResult {DONE_SUCCESS, RETRY_NETWORK_ERROR}

    /**
     * Carried by ConnectionException in this class: NO_LOGIN when no user ID is stored, NO_AWS
     * when checkSetup fails or a user row cannot be read, USER_UNKNOWN and USER_NOT_VERIFIED for a
     * missing or blocked share target, RETRY_AFTER_ERROR when a batch write leaves handles behind.
     */
    public enum CloudResult {SUCCESS, NO_INTERNET, NO_AWS, NO_LOGIN, USER_UNKNOWN, USER_NOT_VERIFIED, RETRY_AFTER_ERROR}

    /**
     * Number of notesWrite attempts in the write loop of synchronizeNotes, counting the first;
     * handles still failing after the third attempt make the sync return RETRY_NETWORK_ERROR.
     */
    private static final int DDB_MAX_RETRIES = 3;
    /**
     * Starting batch size for notesWrite; in synchronizeNotes it halves after each attempt that
     * leaves failures, so the sizes run 4, 2, 1.
     */
    private static final int DDB_DEFAULT_BATCH_SIZE = 4;

    /**
     * Shared instance from DataAccessObject.getInstance; all cloud reads, writes, removals and
     * photo calls in this class go through it.
     */
    DataAccessObject mDao;
    /**
     * Used for preferences, DBA instances, resources and push calls; every instance method reads
     * the current user ID from it.
     */
    Context mContext;

    /**
     * Reads ANDROID_ID from secure settings; it forms the middle part of note and photo cloud IDs,
     * so the same local note ID on two devices yields two different cloud IDs.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Example: "u1##d1##42" splits into three parts and returns "d1"; an ID with any other number
     * of parts returns null, and split drops trailing empty parts, so "u1##d1##" also gives null.
     */
    public static String getDeviceId_fromNoteCloudId(String cloudId) {
        String deviceId = null;
        String[] array = cloudId.split(KEY_SEPARATOR);
        if (array.length == 3) {
            deviceId = array[1];
        }
        return deviceId;
    }

    /**
     * Example: "u1/d1##42##7" splits on "##" into "u1/d1", "42", "7"; the first part splits on "/"
     * into "u1" and "d1", and "d1" is returned; any other shape returns null.
     */
    public static String getDeviceId_fromPhotoCloudId(String cloudId) {
        String deviceId = null;
        String[] array = cloudId.split(KEY_SEPARATOR);
        if (array.length == 3 && array[0].split(PATH_SEPARATOR).length == 2) {
            deviceId = array[0].split(PATH_SEPARATOR)[1];
        }
        return deviceId;
    }

    /**
     * Hands over to close when the object is collected; close has no body, so this has no effect
     * on the DAO or any database.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * An empty stored ID counts as logged out; getMyUserID is read twice, each time from the
     * default preferences. Unlike checkSetup, a blank ID of spaces counts as logged in here.
     */
    public static boolean isLoggedIn(Context context) {
        return getMyUserID(context) != null && getMyUserID(context).length() > 0;
    }

    /**
     * Null when the key was never written; callers that build cloud IDs trim this value, so they
     * need a non-null ID.
     */
    public static String getMyUserID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("my_user_id", null);
    }

    public static String getMyUserEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("my_user_email", null);
    }

    public static String getMyUserDisplayName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("my_user_display_name", null);
    }

    /**
     * Example: (" u1 ", "d1", 42) gives "u1##d1##42"; user and device are trimmed, the note ID is
     * appended as a decimal number, and both strings must be non-null since trim is called on
     * them.
     */
    public static String getNoteCloudId(String userCloudId, String deviceId, long noteId) {
        return userCloudId.trim() + KEY_SEPARATOR + deviceId.trim() + KEY_SEPARATOR + noteId;
    }

    /**
     * Returns the third part of a note cloud ID as a Long, or null when the ID does not have three
     * parts or that part is not a number; Long.parseLong on null throws NumberFormatException,
     * which the empty catch turns into a null result.
     */
    private static Long getNoteID_fromCloudId(String cloudId) {
        String noteId = null;
        String[] array = cloudId.split(KEY_SEPARATOR);
        if (array.length == 3) {
            noteId = array[2];
        }
        Long value = null;
        try {
            value = Long.parseLong(noteId);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * The first part of a note cloud ID names the owning user; synchronizeWithCloud uses it to
     * read an inbox note's original from the owner's box, and addCommentToLocalNote uses it to
     * decide between own notes and inbox.
     */
    public static String getUserFrom_fromCloudId(String noteCloudId) {
        String user = null;
        String[] array = noteCloudId.split(KEY_SEPARATOR);
        if (array.length == 3) {
            user = array[0];
        }
        return user;
    }

    /**
     * Only stores the context and the shared DAO; no network or database work happens here.
     */
    public Cloud(Context context) throws ConnectionException {
        mContext = context;
        mDao = DataAccessObject.getInstance(context);
    }

    public void close() {
    }

    /**
     * Removes everything tied to the signed-out account while keeping the user's own notes: inbox
     * notes, all user rows, all sharing data, and the cloud_id of each note. With cloud_id
     * cleared, the next login's synchronizeNotesAfterFirstLogin can match those notes to cloud
     * notes again, and synchronizeNotes builds a fresh ID for any left unmatched.
     */
    public static void afterLogoutCleanData(Context context) {
        DBA dba = new DBA(context);
        dba.openRW();

        //cleanup inbox
        ArrayList<Long> inboxNoteIDs = new ArrayList<Long>();
        // IDs are gathered first and deleted after the cursor is closed, so no rows are removed
        // while the cursor is still reading them.
        Cursor inboxNotes = dba.fetchNotesInbox(0);
        inboxNotes.moveToFirst();
        while (!inboxNotes.isAfterLast()) {
            long noteId = inboxNotes.getLong(inboxNotes.getColumnIndexOrThrow("_id"));
            inboxNoteIDs.add(noteId);
            inboxNotes.moveToNext();
        }
        inboxNotes.close();
        for (Long noteID : inboxNoteIDs) {
            try {
                // Each delete has its own try, so one failing note is logged and the rest are
                // still deleted.
                dba.deleteNoteRaw(noteID, context.getContentResolver());
            } catch (Exception e) {
                Log.e("GalmeVel", "delete inbox note: " + e.toString());
            }
        }

        //cleanup user table
        Cursor users = dba.fetchAllUsers();
        ArrayList<String> userClouds = new ArrayList<String>();
        users.moveToFirst();
        while (!users.isAfterLast()) {
            String cloudId = users.getString(users.getColumnIndexOrThrow("user"));
            userClouds.add(cloudId);
            users.moveToNext();
        }
        users.close();
        for (String userCloudID : userClouds) {
            dba.deleteUser(userCloudID);
        }

        //cleanup note sharing related
        dba.deleteAllNoteSharingData();

        // Unlike the two loops above, this writes while the cursor is open; it only updates the
        // cloud_id column and does not delete rows.
        Cursor notes = dba.fetchNotesAll(0);
        notes.moveToFirst();
        while (!notes.isAfterLast()) {
            // Only notes that had a cloud ID are updated, so notes never synced are left as they
            // are.
            if (notes.getString(notes.getColumnIndexOrThrow("cloud_id")) != null) {
                dba.updateNoteSetCloudID(notes.getLong(notes.getColumnIndexOrThrow("_id")), null);
            }
            notes.moveToNext();
        }
        notes.close();

        dba.close();
    }

    /**
     * AlertDialog needs a context that can host a window, such as an Activity; the OK button opens
     * UserMyDataActivity, and cancelling just closes the dialog since it is cancelable.
     */
    public static void showDialogPleaseSignIn(final Context fContext) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(fContext);
        dialog
                .setTitle(R.string.dialog_sign_up)
                .setMessage(R.string.dialog_user_please_sign_in)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent loginIntent = new Intent(fContext, UserMyDataActivity.class);
                                fContext.startActivity(loginIntent);
                            }
                        }
                );
        AlertDialog errorBox = dialog.create();
        errorBox.show();
    }

    /**
     * Only informs the user; the OK button dismisses the dialog and starts nothing.
     */
    public static void showDialogPleaseConfirmEmail(final Context _context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
        dialog
                .setTitle(R.string.dialog_sign_up)
                .setMessage(R.string.message_confirm_email)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
        AlertDialog errorBox = dialog.create();
        errorBox.show();
    }

    /**
     * Returns false when there is no connected, available active network; if the setting for
     * mobile data sync is off, it also needs Wi-Fi to be connected. Toasts appear only when
     * showDialogs is set, and a failure to show the first toast is logged rather than thrown.
     */
    public static boolean checkInternetAvailable(Context context, boolean showDialogs) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        boolean connectionAvailable = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
        if (!connectionAvailable) {
            if (showDialogs) {
                try {
                    Toast.makeText(context, R.string.message_cloud_no_internet, Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Log.e("GalmeVel", "checkInternetAvailable(): " + t.toString());
                }
            }
            return false;
        }
        // Config.syncUseMobileInternet false means the user limited sync to Wi-Fi; with an active
        // mobile connection and no Wi-Fi, this returns false.
        boolean forcedOffByHuman = !Config.syncUseMobileInternet(context);
        if (forcedOffByHuman && !conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            if (showDialogs) {
                Toast.makeText(context, R.string.message_cloud_no_wifi, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }


    /**
     * Checks in order: a non-blank user ID, then, when checkInternet is set, connectivity through
     * checkInternetAvailable with the same showDialog flag. An unverified email does not fail the
     * check; it starts a refresh and optionally shows a dialog, then returns true.
     */
    public static boolean checkSetup(Context context, boolean showDialog, boolean checkInternet) {
        if (getMyUserID(context) == null || getMyUserID(context).trim().length() == 0) {
            if (showDialog) {
                Cloud.showDialogPleaseSignIn(context);
            }
            if (Config.TESTMODE) {
                Log.i("GalmeVel", "getMyUserID()=null");
            }
            return false;
        }

        if (checkInternet) {
            if (!checkInternetAvailable(context, showDialog)) {
                return false;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("my_user_email_verified", false)) {
            (new UserFetchTask(context)).execute();
            if (showDialog) {
                Cloud.showDialogPleaseConfirmEmail(context);
            }
            Log.e("GalmeVel", "user email is not verified " + Cloud.getMyUserID(context));
            //don't return false
        }
        return true;
    }


    /**
     * Shares a local note with userTo: checks login and setup, then requires userTo to exist in
     * the local user table and not be blocked, then writes two cloud copies in one batch, one in
     * the sender's box and one in userTo's box. Only after both writes succeed are the local share
     * record and synced time set and a push sent. userFrom is not read here; the sender copy
     * always goes to the current user.
     */
    void shareNote(long noteId, String userFrom, String userTo) throws ConnectionException {
        if (getMyUserID(mContext) == null || getMyUserID(mContext).trim().length() == 0) {
            Log.e("GalmeVel", "Please set your user name to use cloud functions");
            throw new ConnectionException(CloudResult.NO_LOGIN, mContext.getResources().getString(R.string.dialog_user_please_sign_in));
        }

        // checkSetup runs without dialogs but with the internet check, so offline or Wi-Fi-only
        // conditions surface as NO_AWS here.
        if (!checkSetup(mContext, false, true)) {
            throw new ConnectionException(CloudResult.NO_AWS, null);
        }

        DBA dba = new DBA(mContext);
        dba.openReadOnly();
        Cursor userCursor = dba.fetchUser(userTo);
        // An empty result means userTo was never added as a contact, so sharing stops before any
        // cloud write.
        if (userCursor.getCount() == 0) {
            userCursor.close();
            dba.close();
            throw new ConnectionException(CloudResult.USER_UNKNOWN, userTo);
        }
        userCursor.moveToFirst();
        boolean isKnownUser = false;
        boolean isUserBlocked = false;
        try {
            // Compares the trimmed userTo with the stored user column; a row that does not match
            // exactly gives USER_UNKNOWN, and any column read failure becomes NO_AWS after the
            // finally block closes cursor and database.
            isKnownUser = userTo.trim().equals(userCursor.getString(userCursor.getColumnIndex("user")));
            isUserBlocked = userCursor.getInt(userCursor.getColumnIndexOrThrow("blocked")) != 0;
        } catch (Throwable t) {
            Log.e("GalmeVel", "shareNote() " + t.toString());
            throw new ConnectionException(CloudResult.NO_AWS, t.getMessage());
        } finally {
            if (!userCursor.isClosed()) {
                userCursor.close();
            }
            if (dba.isOpen()) {
                dba.close();
            }
        }
        if (!isKnownUser) {
            throw new ConnectionException(CloudResult.USER_UNKNOWN, userTo);
        }
        if (isUserBlocked) {
            throw new ConnectionException(CloudResult.USER_NOT_VERIFIED, userTo);
        }

        ArrayList<DataAccessObject.NoteHandle> handles = new ArrayList<DataAccessObject.NoteHandle>();
        handles.add(mDao.new NoteHandle(noteId).forUser(Cloud.getMyUserID(mContext)));
        handles.add(mDao.new NoteHandle(noteId).forUser(userTo));
        // notesWrite returns the handles it could not write; null or an empty list means both
        // copies were written, anything else throws RETRY_AFTER_ERROR before any local change.
        ArrayList<DataAccessObject.NoteHandle> failed = mDao.notesWrite(handles, DDB_DEFAULT_BATCH_SIZE);
        if (failed != null && failed.size() > 0) {
            Log.e("GalmeVel", "shareNote() not fully processed, " + failed.size() + " items not processed");
            throw new ConnectionException(CloudResult.RETRY_AFTER_ERROR, null);
        }

        dba = new DBA(mContext);
        dba.openRW();
        // The cloud ID is read before the local share update; a SQLException from that update is
        // only logged, so the push below is still sent with this ID.
        String noteCloudId = dba.getNoteCloudIdfromNoteId_MyNotes(noteId);
        try {
            dba.shareNoteWithUser(noteId, userTo);
            dba.updateNoteSetSynced(noteId);
        } catch (SQLException e) {
            Log.e("GalmeVel", "Note sharing incomplete: " + e.getMessage());
        } finally {
            dba.close();
        }

        PushNotification.sendNoteShared(mContext, noteCloudId, userTo);
    }

    /**
     * Returns the note's stored cloud ID, or builds one from the current user ID, device ID and
     * local note ID and stores it. Example: user "u1", device "d1", note 42 gives "u1##d1##42",
     * the same value synchronizeNotes builds for a note without an ID, so both paths agree. The
     * current user ID must be set, as getNoteCloudId trims it.
     */
    public static String getMyNoteCloudIdOrCreate(Context context, long noteId) {
        String noteCloudId = null;

        {
            DBA dba = new DBA(context);
            dba.openReadOnly();
            noteCloudId = dba.getNoteCloudIdfromNoteId_MyNotes(noteId);
            dba.close();
        }

        if (noteCloudId == null || noteCloudId.trim().length() == 0) {
            noteCloudId = Cloud.getNoteCloudId(getMyUserID(context), getDeviceId(context), noteId);
            DBA dba = new DBA(context);
            dba.openRW();
            dba.updateNoteSetCloudID(noteId, noteCloudId);
            dba.close();
            Log.i("GalmeVel", "found local note " + noteId + " w/o cloudId, set to " + noteCloudId);
        }

        return noteCloudId;
    }

    /**
     * Returns null when the note has no visible_public_id or no row exists; otherwise a URL made
     * of a fixed host, a "note" path segment and that ID.
     */
    public static String getWebLink(Context context, long noteId) {
        String url = null;

        DBA dba = new DBA(context);
        dba.openRW();
        Cursor note = dba.fetchNote(noteId);
        // For a cursor with no rows isAfterLast is true, so a missing note simply leaves url null.
        if (!note.isAfterLast()) {
            String id = note.getString(note.getColumnIndexOrThrow("visible_public_id"));
            if (id != null) {
                url = "http://web.sample-notes.example" + PATH_SEPARATOR + "note" + PATH_SEPARATOR + id;
            }
        }
        note.close();
        dba.close();

        return url;
    }

    /**
     * A note counts as shared when at least one share row exists for it or it has a
     * visible_public_id for a web link; either one alone is enough.
     */
    public static boolean isNoteShared(Context context, long noteId) {
        boolean isSharedWith = false;
        DBA dba = new DBA(context);
        dba.openRW();
        Cursor users = dba.fetchUsersSharedToByNoteId(noteId);
        if (users.getCount() > 0) {
            isSharedWith = true;
        }
        users.close();
        boolean isWebLinked = false;
        Cursor note = dba.fetchNote(noteId);
        if (!note.isAfterLast()) {
            String id = note.getString(note.getColumnIndexOrThrow("visible_public_id"));
            if (id != null) {
                isWebLinked = true;
            }
        }
        note.close();
        dba.close();

        return isSharedWith || isWebLinked;
    }

    /**
     * Runs once after login or a plan change: for each non-inbox cloud note, scans local notes
     * that have no cloud_id and adopts the cloud ID for any that match on owner, trimmed title,
     * trimmed description, reminder and photo count. Matching notes get synced 0 and changed one
     * less than the cloud value, so the following synchronizeNotes sees the cloud copy as newer
     * and pulls it instead of writing a duplicate.
     */
    private SyncResult synchronizeNotesAfterFirstLogin(ProxyNote[] cloudNotes) {
        Log.i("GalmeVel", "synchronizeNotesAfterFirstLogin() " + cloudNotes.length + " notes in cloud, checking/adding noteCloudId to local notes");
        DBA dba = new DBA(mContext);
        dba.openRW();
        // The cursor is read once and rewound for every cloud note, so the work grows with cloud
        // notes times local notes; rows updated during the loop keep their old cloud_id value in
        // this cursor.
        Cursor localNotes = dba.fetchNotesToSyncAll();

        for (ProxyNote cloudNote : cloudNotes) {
            if (cloudNote.isInboxNote()) {
                continue;
            }

            localNotes.moveToFirst();
            while (!localNotes.isAfterLast()) {
                String noteCloudId = localNotes.getString(localNotes.getColumnIndexOrThrow("cloud_id"));
                // Only local notes without a cloud ID take part; notes already linked are left to
                // synchronizeNotes.
                if (Tools.isEmpty(noteCloudId)) {
                    long noteId = localNotes.getLong(localNotes.getColumnIndexOrThrow("_id"));
                    String title = localNotes.getString(localNotes.getColumnIndexOrThrow("title"));
                    if (title != null) {
                        title = title.trim();
                    }
                    String description = localNotes.getString(localNotes.getColumnIndexOrThrow("description"));
                    if (description != null) {
                        description = description.trim();
                    }
                    String reminderStr = localNotes.getString(localNotes.getColumnIndexOrThrow("reminder_lcl"));
                    long reminder = 0l;
                    // reminder_lcl is a database timestamp string converted to epoch milliseconds;
                    // a null column leaves reminder at 0, which counts as no reminder.
                    if (reminderStr != null) reminder = DateTimeFormat.parseDbTst(reminderStr).getTime();
                    // Both empty counts as equal; otherwise the cloud title is trimmed and
                    // compared with the trimmed local title, so " Shop " and "Shop" match, while a
                    // null cloud title against a local "Shop" does not.
                    boolean titleEqual = (Tools.isEmpty(cloudNote.title) && Tools.isEmpty(title)) || (cloudNote.title != null && cloudNote.title.trim().equals(title));
                    boolean descriptionEqual = (Tools.isEmpty(cloudNote.text) && Tools.isEmpty(description)) || (cloudNote.text != null && cloudNote.text.trim().equals(description));
                    // equal if both reminders are unset/zero or both hold the same time
                    boolean reminderEqual = !((cloudNote.reminder != null && cloudNote.reminder.longValue() != 0 || reminder != 0)
                            && (cloudNote.reminder == null || !cloudNote.reminder.equals(reminder)));
                    // Photos are compared only by count, so two notes with the same text and the
                    // same number of different photos still match.
                    long[] photoIds = dba.getPhotoIDsByNote(noteId);
                    // All five conditions must hold. For reminders, null against 0 matches, 5000
                    // against 5000 matches, and 0 against 5000 does not. The owner check keeps
                    // notes that came from other users out of the match.
                    if (cloudNote.user.equals(Cloud.getMyUserID(mContext)) &&
                            titleEqual &&
                            descriptionEqual &&
                            reminderEqual &&
                            cloudNote.photoCloudIDs.length == photoIds.length) {
                        dba.updateNoteSetCloudID(noteId, cloudNote.noteCloudID);
                        dba.updateNoteSetSynced(noteId, 0);
                        if (cloudNote.changed != null) {
                            // Example: cloud changed 1000 stores 999 locally; in synchronizeNotes
                            // 1000 > 999 triggers the cloud-to-local update, and the local note is
                            // not pushed since 999 is not newer.
                            dba.updateNoteSetChanged(noteId, cloudNote.changed - 1);
                        }
                    }
                }
                localNotes.moveToNext();
            }
        }
        localNotes.close();
        dba.close();
        // No step here reports a network failure, so the caller's RETRY check after this call
        // never fires.
        return SyncResult.DONE_SUCCESS;
    }

    /**
     * Merges cloud notes with the local notes in localNotes in two passes. The first pass walks
     * the cloud notes: it removes those past the recycle-bin retention, pulls newer cloud versions
     * into local rows, and creates local rows for cloud notes missing locally, skipping senders
     * the user blocked. The second pass walks localNotes: it assigns missing cloud IDs, collects
     * write handles for own notes that are newer locally or absent in the cloud plus their shared
     * copies, and marks inbox notes absent in the cloud for local deletion. Writes are then
     * retried in shrinking batches, and the inbox deletions run only after every write succeeded.
     */
    private SyncResult synchronizeNotes(ProxyNote[] notes, Cursor localNotes) {
        Log.i("GalmeVel", "synchronizeNotes() " + notes.length + " notes in cloud");
        // Example: now 1,000,000 ms and a retention of 100,000 ms give a cutoff of 900,000; a
        // cloud note deleted at 850,000 is removed from the cloud, one deleted at 950,000 stays.
        long deletionCutoff = System.currentTimeMillis() - DBA.RECYCLE_BIN_RETENTION_TIME_MS;

        for (ProxyNote cloudNote : notes) {
            // A null or zero deleted value means the note is not in the recycle bin.
            if (cloudNote.deleted != null && cloudNote.deleted.longValue() != 0 && cloudNote.deleted <= deletionCutoff) {
                Log.i("GalmeVel", "note is over retention time in cloud recycle bin " + cloudNote.noteCloudID);
                try {
                    // A failed removal returns at once, so the rest of the cloud notes and the
                    // whole local pass wait for the next sync.
                    mDao.noteRemove(Cloud.getMyUserID(mContext), cloudNote.noteCloudID);
                } catch (ConnectionException e) {
                    Log.e("GalmeVel", "syncrhonizeNotes() " + e.getMessage());
                    saveErrorMessageToNote(mContext, "syncrhonizeNotes() " + e.getMessage());
                    return SyncResult.RETRY_NETWORK_ERROR;
                }

            } else {
                long localChanged = 0;
                long localSynced = 0;
                long localNoteID = -1;
                String localTitle = "";
                String localDescription = "";
                String localReminder = "";
                boolean existsLocally = false;
                // Opened per cloud note and closed at the end of this branch; the nested blocks
                // open their own writable DBA instances for writes.
                DBA dba = new DBA(mContext);
                dba.openReadOnly();
                Cursor localNote;
                // Inbox copies and own notes are looked up in different local sets, so the same
                // cloud ID is matched against the right kind of note.
                if (cloudNote.isInboxNote()) {
                    localNote = dba.fetchNotesInboxByCloudID(cloudNote.noteCloudID);
                } else {
                    localNote = dba.fetchNotesByCloudID(cloudNote.noteCloudID);
                }
                // Without a local row the defaults stay in place: changed 0 and note ID -1.
                if (localNote.getCount() > 0) {
                    existsLocally = true;
                    localNoteID = localNote.getLong(localNote.getColumnIndex("_id"));
                    localChanged = localNote.getLong(localNote.getColumnIndex("changed"));
                    localSynced = localNote.getLong(localNote.getColumnIndex("synced"));
                    localTitle = localNote.getString(localNote.getColumnIndex("title"));
                    localDescription = localNote.getString(localNote.getColumnIndex("description"));
                    localReminder = localNote.getString(localNote.getColumnIndex("reminder_lcl"));
                }
                localNote.close();

                if (existsLocally) {
                    // Only a strictly newer cloud timestamp updates local data; for example cloud
                    // 1000 against local 999 updates, 1000 against 1000 does nothing here, and the
                    // local pass decides whether to write.
                    if (cloudNote.changed > localChanged) {
                        if (localNoteID >= 0) {
                            //check if cloudNote.userFrom blocked by me
                            Cursor user = dba.fetchUser(cloudNote.userFrom().trim());
                            String noteUserFromCloudID = cloudNote.userFrom().trim();
                            boolean knownUser = user.getCount() > 0;
                            user.moveToFirst();
                            boolean isBlocked = !user.isAfterLast() ? user.getInt(user.getColumnIndexOrThrow("blocked")) > 0 : false;
                            user.close();
                            if (isBlocked) {
                                if (Config.TESTMODE) {
                                    Log.i("GalmeVel", "synchronizeNotes() local/inbox note not updated, user " + cloudNote.userFrom() + " is blocked");
                                }
                            } else {
                                //unknown user shares cloud note with me, add & re-load from cloud
                                if (cloudNote.isInboxNote() && !knownUser) {
                                    User.cloudAddFriend(mContext, noteUserFromCloudID, null);
                                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                                    query.whereEqualTo("objectId", noteUserFromCloudID);
                                    try {
                                        List<ParseUser> users = query.find();
                                        if (users.size() > 0) {
                                            ParseUser parseUser = users.get(0);
                                            DBA dba2 = new DBA(mContext);
                                            dba2.openRW();
                                            dba2.createUser(parseUser.getObjectId(), parseUser.getString("email"), parseUser.getString("displayName"));
                                            dba2.close();
                                        }
                                    } catch (Exception eParse) {
                                        Log.e("GalmeVel", "query+create user: " + eParse.getMessage());
                                    }
                                }

                                // The local row is overwritten with the cloud note's content; this
                                // Cloud instance is passed along for any further cloud work the
                                // update needs.
                                DBA.updateNote(localNoteID, cloudNote, this, mContext);

                                DBA dba2 = new DBA(mContext);
                                dba2.openRW();
                                // Marking the note synced after the update records that its
                                // current state came from the cloud.
                                dba2.updateNoteSetSynced(localNoteID);
                                dba2.close();
                                //inbox notification
                                if (cloudNote.isInboxNote()
                                        && localTitle != null && !localTitle.trim().equals(cloudNote.title.trim())
                                        && localDescription != null && !localDescription.trim().equals(cloudNote.text.trim())) {
                                    NotificationManagerInbox.get().showNotification(mContext);
                                }

                                if (cloudNote.isInboxNote()) {
                                    if (Config.TESTMODE) {
                                        Log.i("GalmeVel", "synchronizeNotes() cloud note is newer than local inbox note, update from cloud to local inbox " + cloudNote.noteCloudID + " from " + cloudNote.userFrom());
                                    }
                                } else if (Config.TESTMODE) {
                                    Log.i("GalmeVel", "synchronizeNotes() cloud note is newer than local note, update from cloud to local " + cloudNote.noteCloudID);
                                }
                            }
                        } else {
                            Log.e("GalmeVel", "synchronizeNotes() note " + cloudNote.noteCloudID + " exists locally but noteID<0");
                        }
                    } else {
                        if (Config.TESTMODE) {
                            Log.i("GalmeVel", "synchronizeNotes() noop cloud note.changed <= local note " + cloudNote.noteCloudID);
                        }
                    }

                } else {
                    // A cloud note already in the recycle bin is not recreated locally.
                    if (cloudNote.deleted != null && cloudNote.deleted != 0) {
                        if (Config.TESTMODE) {
                            Log.i("GalmeVel", "synchronizeNotes() cloud note already deleted, not created locally" + cloudNote.noteCloudID);
                        }
                    } else {
                        //check whether sharing user is blocked
                        Cursor user = dba.fetchUser(cloudNote.userFrom().trim());
                        String noteUserFromCloudID = cloudNote.userFrom().trim();
                        boolean knownUser = user.getCount() > 0;
                        user.moveToFirst();
                        boolean isBlocked = !user.isAfterLast() ? user.getInt(user.getColumnIndexOrThrow("blocked")) > 0 : false;
                        user.close();
                        if (isBlocked) {
                            if (Config.TESTMODE) {
                                Log.i("GalmeVel", "synchronizeNotes() local/inbox note not created, user " + cloudNote.userFrom() + " is blocked");
                            }
                        } else {
                            //new inbox note from cloud, inform network layer if unknown
                            if (cloudNote.isInboxNote() && !knownUser) {
                                User.cloudAddFriend(mContext, noteUserFromCloudID, null);
                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                query.whereEqualTo("objectId", noteUserFromCloudID);
                                try {
                                    List<ParseUser> users = query.find();
                                    if (users.size() > 0) {
                                        ParseUser parseUser = users.get(0);
                                        DBA dba2 = new DBA(mContext);
                                        dba2.openRW();
                                        dba2.createUser(parseUser.getObjectId(), parseUser.getString("email"), parseUser.getString("displayName"));
                                        dba2.close();
                                    }
                                } catch (Exception eParse) {
                                    Log.e("GalmeVel", "query+create user: " + eParse.getMessage());
                                }
                            }

                            // createNote returns the new local ID, which is then marked synced so
                            // the local pass does not write it straight back.
                            long noteId = DBA.createNote(cloudNote, this, mContext);

                            DBA dba2 = new DBA(mContext);
                            dba2.openRW();
                            dba2.updateNoteSetSynced(noteId);
                            dba2.close();
                            //inbox notification
                            if (cloudNote.isInboxNote()) {
                                NotificationManagerInbox.get().showNotification(mContext);
                            }
                            if (cloudNote.isInboxNote()) {
                                if (Config.TESTMODE) {
                                    Log.i("GalmeVel", "synchronizeNotes() inbox note created " + cloudNote.noteCloudID + " from " + cloudNote.userFrom());
                                } else if (Config.TESTMODE) {
                                    Log.i("GalmeVel", "synchronizeNotes() local note created " + cloudNote.noteCloudID);
                                }
                            }
                        }
                    }
                }

                dba.close();
            }
        }

        // cloud pass - sync local, create ddb notes
        ArrayList<Long> inboxNotesToDelete = new ArrayList<Long>();
        // A separate read-only DBA for the local pass; updateNoteSetCloudID below goes through
        // this same instance.
        DBA dba = new DBA(mContext);
        dba.openReadOnly();

        localNotes.moveToFirst();
        Log.i("GalmeVel", "synchronizeNotes() " + localNotes.getCount() + " local notes relevant for cloud sync");
        ArrayList<DataAccessObject.NoteHandle> notesToWrite = new ArrayList<DataAccessObject.NoteHandle>();

        while (!localNotes.isAfterLast()) {
            long noteID = localNotes.getLong(localNotes.getColumnIndex("_id"));
            long changed = localNotes.getLong(localNotes.getColumnIndex("changed"));
            long synced = localNotes.getLong(localNotes.getColumnIndex("synced"));
            String noteCloudId = localNotes.getString(localNotes.getColumnIndex("cloud_id"));

            // Inbox status comes from the database per note, because localNotes may hold own
            // notes, inbox notes or both.
            boolean isInboxNote = dba.isInboxNote(noteID);
            // An own note without a cloud ID gets user##device##noteId, as in
            // getMyNoteCloudIdOrCreate. An inbox note without one keeps a null ID, matches no
            // cloud note below, and so ends up in the local inbox deletion list.
            if (noteCloudId == null || noteCloudId.trim().length() == 0) {
                if (!isInboxNote) {
                    Log.i("GalmeVel", "found local note w/o cloudId " + noteID);
                    noteCloudId = Cloud.getNoteCloudId(Cloud.getMyUserID(mContext), Cloud.getDeviceId(mContext), noteID);
                    dba.updateNoteSetCloudID(noteID, noteCloudId);
                } else {
                    Tracker.trackError("found local inbox note w/o cloudId " + noteID);
                }
            }

            boolean existsInCloud = false;
            // Linear scan of all cloud notes for each local note; a note is found only when the
            // cloud IDs are exactly equal.
            for (ProxyNote cloudNote : notes) {
                if (noteCloudId != null && noteCloudId.equals(cloudNote.noteCloudID)) {
                    existsInCloud = true;
                    // Examples for an own note: local 1200 against cloud 1000 writes; local 1000
                    // against cloud 1000 with synced 0 writes; local 1000 against cloud 1000 with
                    // synced set does not; local 900 against 1000 does not, since the first pass
                    // already pulled the cloud version.
                    if (!isInboxNote &&
                            ((changed > cloudNote.changed
                                    ||
                                    (changed == cloudNote.changed && synced == 0)
                            )
                            )
                            ) {
                        // equal change timestamp but never synced: local state did not reach the cloud
                        if (changed == cloudNote.changed && synced == 0) {
                            Log.i("GalmeVel", "localNoteSynced==0 and equal change-tst, writing note to cloud again " + noteCloudId);
                        }
                        // The owner's copy goes to the current user's box;
                        // createHandlesToUpdateSharedNotes adds one handle per user the note is
                        // shared with, so all copies carry the same content.
                        notesToWrite.add(mDao.new NoteHandle(noteID).forUser(Cloud.getMyUserID(mContext)));
                        notesToWrite.addAll(createHandlesToUpdateSharedNotes(dba, noteID));
                    }
                }
            }

            // An own note missing from the cloud is written with all its shared copies; an inbox
            // note missing from the cloud means the sender removed it, so the local copy is
            // deleted later.
            if (!existsInCloud) {
                if (isInboxNote) {
                    if (Config.TESTMODE) {
                        Log.i("GalmeVel", "synchronizeNotes() local inbox note " + noteCloudId + " does not exist in cloud");
                    }
                    inboxNotesToDelete.add(noteID);
                } else {
                    if (Config.TESTMODE) {
                        Log.i("GalmeVel", "synchronizeNotes() local note " + noteCloudId + " does not exist in cloud");
                    }
                    if (isInboxNote) {
                        Tracker.trackError("re-writing inbox note to cloud");
                    }
                    notesToWrite.add(mDao.new NoteHandle(noteID).forUser(Cloud.getMyUserID(mContext)));
                    notesToWrite.addAll(createHandlesToUpdateSharedNotes(dba, noteID));
                }
            }
            localNotes.moveToNext();
        }
        dba.close();

        // Worked example: 10 handles, attempt 1 with batch 4 leaves 3 failed, attempt 2 with batch
        // 2 leaves 1, attempt 3 with batch 1 leaves 1, and the loop stops with RETRY_NETWORK_ERROR
        // after three attempts.
        ArrayList<DataAccessObject.NoteHandle> ddbWriteResult = new ArrayList<DataAccessObject.NoteHandle>();
        int retries = 0;
        int maxBatchSize = DDB_DEFAULT_BATCH_SIZE;
        // Only the handles returned as failed are retried. An exception keeps all handles of that
        // attempt for the next one.
        while (notesToWrite.size() > 0 && retries < DDB_MAX_RETRIES) {
            // The copy is made before the call, so if notesWrite throws, ddbWriteResult still
            // holds every handle of this attempt.
            ddbWriteResult = new ArrayList<DataAccessObject.NoteHandle>(notesToWrite);
            try {
                ddbWriteResult = mDao.notesWrite(notesToWrite, maxBatchSize);
            } catch (ConnectionException e) {
                Log.e("GalmeVel", "synchronizeNotes() " + e.toString());
            } catch (Throwable t) {
                Log.e("GalmeVel", "synchronizeNotes() " + t.toString());
            }
            notesToWrite.clear();
            // A null result from notesWrite counts as nothing failed, so notesToWrite stays empty
            // and the loop ends.
            if (ddbWriteResult != null) {
                notesToWrite.addAll(ddbWriteResult);
                ddbWriteResult.clear();
            }

            retries++;
            // Batch size shrinks and the pause via sleepSlowDown happens only when handles are
            // left for another attempt; the floor of 1 keeps the batch size valid.
            if (notesToWrite.size() > 0) {
                //gradual fallback in case of errors
                if (maxBatchSize > 1) {
                    maxBatchSize = maxBatchSize / 2;
                }
                if (maxBatchSize < 1) {
                    maxBatchSize = 1;
                }
                mDao.sleepSlowDown();
            }
        }
        // Handles still failing after the last attempt return RETRY_NETWORK_ERROR and skip the
        // inbox deletions below.
        if (notesToWrite.size() > 0) {
            Log.e("GalmeVel", "exceeded max ddb retries " + DDB_MAX_RETRIES);
            saveErrorMessageToNote(mContext, "exceeded max ddb retries " + DDB_MAX_RETRIES);
            return SyncResult.RETRY_NETWORK_ERROR;
        }

        //sync local inbox (delete deleted from local)
        if (inboxNotesToDelete.size() > 0) {
            dba = new DBA(mContext);
            dba.openRW();
            for (long noteID : inboxNotesToDelete) {
                try {
                    dba.deleteNoteRaw(noteID, mContext.getContentResolver());
                    Log.i("GalmeVel", "synchronizeNotes() local inbox note " + noteID + " deleted");
                } catch (Throwable t) {
                    Log.e("GalmeVel", "synchronizeNotes() local inbox note delete " + t.toString());
                }
            }
            dba.close();
        }

        return SyncResult.DONE_SUCCESS;
    }

    /**
     * Creates a visible note titled "Error" holding msg only in test mode; in other builds the
     * call does nothing.
     */
    public static void saveErrorMessageToNote(Context context, String msg) {

        if (Config.TESTMODE) {
            DBA dba = new DBA(context);
            dba.openRW();
            Log.e("GalmeVel", "created 'Error' note " + dba.createNote("Error", msg, false));
            dba.close();
        }

    }

    /**
     * Reads one note from the current user's box by its cloud ID and merges it against the local
     * inbox row with the same ID. If the cloud returns no note, the first pass does nothing and
     * the local pass finds the inbox row absent in the cloud and deletes it locally.
     */
    private SyncResult synchronizeOneInboxNote(String noteCloudId) {
        Log.i("GalmeVel", "synchronizeOneInboxNote() " + noteCloudId);
        ProxyNote[] cloudNote;
        try {
            cloudNote = mDao.noteRead(Cloud.getMyUserID(mContext), noteCloudId);
        } catch (WithUserMessageException e) {
            Log.e("GalmeVel", "synchronizeOneInboxNote() " + e.toString());
            saveErrorMessageToNote(mContext, "synchronizeOneInboxNote() " + e.toString());
            return SyncResult.RETRY_NETWORK_ERROR;
        }

        DBA dba = new DBA(mContext);
        dba.openReadOnly();
        Cursor localNotesCursor = dba.fetchNotesInboxByCloudID(noteCloudId);
        // The cursor and the DBA stay open during the merge and are closed after it returns.
        SyncResult result = synchronizeNotes(cloudNote, localNotesCursor);
        localNotesCursor.close();
        dba.close();
        return result;
    }

    /**
     * Same single-note merge as synchronizeOneInboxNote but against own notes; any Throwable,
     * including failures from inside synchronizeNotes, is logged and reported as
     * RETRY_NETWORK_ERROR so the queue entry stays.
     */
    SyncResult synchronizeOneMyNote(String noteCloudId) {
        try {
            if (Config.TESTMODE) {
                Log.i("GalmeVel", "synchronizeOneMyNote() " + noteCloudId);
            }
            ProxyNote[] cloudNote = mDao.noteRead(Cloud.getMyUserID(mContext), noteCloudId);

            DBA dba = new DBA(mContext);
            dba.openReadOnly();
            Cursor localNotesCursor = dba.fetchNotesByCloudID(noteCloudId);
            SyncResult result = synchronizeNotes(cloudNote, localNotesCursor);
            localNotesCursor.close();
            dba.close();

            return result;
        } catch (Throwable t) {
            Log.e("GalmeVel", "synchronizeOneMyNote() " + t.getMessage());
            saveErrorMessageToNote(mContext, "synchronizeOneMyNote() " + t.getMessage());
            return SyncResult.RETRY_NETWORK_ERROR;
        }
    }

    /**
     * Builds one write handle per user the note is shared with, using that user as the target box;
     * the owner's handle is added separately by callers. Returns an empty list when the note row
     * does not exist, so callers add no shared copies.
     */
    ArrayList<DataAccessObject.NoteHandle> createHandlesToUpdateSharedNotes(DBA dba, long noteId) {
        ArrayList<DataAccessObject.NoteHandle> handles = new ArrayList<DataAccessObject.NoteHandle>();

        Cursor localNote = dba.fetchNote(noteId);
        if (localNote.getCount() <= 0) {
            Log.e("GalmeVel", "updateSharedNotes() cannot find local note " + noteId);
            localNote.close();
            return handles;
        }
        localNote.close();

        Cursor existingUsers = dba.fetchUsersSharedToByNoteId(noteId);
        existingUsers.moveToFirst();
        while (!existingUsers.isAfterLast()) {
            String sharedWith = existingUsers.getString(existingUsers.getColumnIndex("user"));
            handles.add(mDao.new NoteHandle(noteId).forUser(sharedWith));
            existingUsers.moveToNext();
        }
        existingUsers.close();

        return handles;
    }


    /**
     * Sets the AdManager flag and removes both sync timestamps; with last_cloud_sync gone,
     * isSyncingPlanChange reports true and the next synchronizeWithCloud runs the first-login
     * matching pass. commit writes synchronously, so the reset is stored before this returns.
     */
    public static void resetSyncTimestampsAfterPlanChange(Context context) {
        AdManager.sBlockAdsAfterUpgradeTransaction = true;

        //overall cloud timestamp
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("last_cloud_sync");
        editor.remove("last_cloud_sync_check");
        editor.commit();
    }

    /**
     * Sets synced to 0 for every note from fetchNotesAll(1) and every photo of those notes; in
     * synchronizeNotes, notes whose changed time equals the cloud value are then written to the
     * cloud again.
     */
    public static void resetAllNoteSyncTimestamps(Context context) {
        DBA dba = new DBA(context);
        dba.openRW();
        Cursor notes = dba.fetchNotesAll(1);
        notes.moveToFirst();
        while (!notes.isAfterLast()) {
            dba.updateNoteSetSynced(notes.getLong(notes.getColumnIndexOrThrow("_id")), 0);
            // Photos are fetched per note with a new cursor, which is closed before moving on to
            // the next note.
            Cursor photos = dba.fetchPhotosByNoteId(notes.getLong(notes.getColumnIndexOrThrow("_id")));
            photos.moveToFirst();
            while (!photos.isAfterLast()) {
                long photoId = photos.getLong(photos.getColumnIndexOrThrow("_id"));
                dba.updatePhotoSetSynced(photoId, 0);
                photos.moveToNext();
            }
            photos.close();
            notes.moveToNext();
        }
        notes.close();
        dba.close();
    }

    /**
     * True only for a logged-in user whose two sync timestamps are both missing or zero, the state
     * left by resetSyncTimestampsAfterPlanChange.
     */
    public static boolean isSyncingPlanChange(Context context) {
        if (!Cloud.isLoggedIn(context)) {
            return false;
        } else {
            //overall cloud timestamp
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return (prefs.getLong("last_cloud_sync", 0) == 0) && (prefs.getLong("last_cloud_sync_check", 0) == 0);
        }
    }


    /**
     * Runs one full sync under a lock on the Cloud class, so calls from different instances never
     * overlap. The flags choose which steps run. Returns true only when no step set the error
     * flag; exceptions from the DAO reads outside the guarded blocks propagate to the caller.
     */
    public boolean synchronizeWithCloud(boolean syncMyUserData,
                                        boolean syncQueue,
                                        boolean syncMyNotes,
                                        boolean syncInboxNotes
    ) throws Exception {
        synchronized (Cloud.class) {
            // Setup is checked without dialogs but with the internet check; a failure returns
            // false before any cloud call.
            if (!checkSetup(mContext, false, true)) {
                if (Config.TESTMODE) {
                    Log.i("GalmeVel", "checkSetup()=false");
                }
                return false;
            }

            boolean error = false;
            ParseUser myUser = ParseUser.getCurrentUser();

            // A missing current user only skips the user data fetch; the note and queue steps
            // below still run.
            if (myUser == null) {
                Log.e("GalmeVel", "myUser is null");
            } else {
                if (syncMyUserData) {
                    try {
                        User.fetchMyUserDataFromCloud(mContext, myUser);
                    } catch (WithUserMessageException e) {
                        error = true;
                        saveErrorMessageToNote(mContext, "syncMyUser error: " + e.toString());
                    }
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            long lastSync = prefs.getLong("last_cloud_sync", 0);
            // A zero or missing last_cloud_sync marks the first sync after login or a plan change;
            // the matching pass runs before the queue and the regular note sync, which still
            // follow.
            if (lastSync <= 0) {
                //sync all not-yet-synced-yet data, triggered by first login/first sync-check after upgrade
                Log.i("GalmeVel", "first sync after login or plan change");
                ProxyNote[] cloudNotes = mDao.notesReadByBox(Cloud.getMyUserID(mContext));
                // The memory used by the fetched cloud notes is stored before the matching pass.
                mDao.storeMemoryUsedByNotes(cloudNotes);
                SyncResult result = synchronizeNotesAfterFirstLogin(cloudNotes);
                if (result == SyncResult.RETRY_NETWORK_ERROR) {
                    error = true;
                }
            }

            // Entries leave the queue under different rules: note updates and user changes only on
            // success; shares and unshares after any attempt that does not throw; photo deletions
            // once the photo is gone; comments and unknown actions at once. A ConnectionException
            // from shareNote or unshareNote is not caught per case, so it ends the loop, keeps
            // that entry and the ones after it, and is logged below.
            if (syncQueue) {
                //process queue & in case of no errors, remove entry from queue
                DBA dba = new DBA(mContext);
                dba.openReadOnly();
                try {
                    Queue.QueueEntry[] entries = Queue.getAll(mContext);
                    Log.i("GalmeVel", "processQueue " + entries.length + " entries");
                    for (int i = 0; i < entries.length; i++) {
                        Queue.QueueEntry entry = entries[i];
                        if (entry == null) {
                            Log.i("GalmeVel", "syncQueue() nothing to do");
                        }
                        Log.i("GalmeVel", "syncQueue() " + entry.action + " " + entry.paramCloudId);
                        switch (entry.action) {
                            case INBOX_NOTE_UPDATE:
                                // A blank cloud ID can never succeed, so that entry is removed
                                // instead of kept for retry.
                                if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                                    SyncResult result = synchronizeOneInboxNote(entry.paramCloudId);
                                    if (result == SyncResult.DONE_SUCCESS) {
                                        Queue.remove(mContext, entry.id);
                                    } else {
                                        Log.e("GalmeVel", "sync error, keeping queue entry for re-try");
                                    }
                                } else {
                                    Log.e("GalmeVel", "Invalid cloudId in queue: " + entry.paramCloudId);
                                    Queue.remove(mContext, entry.id);
                                }
                                break;
                            case MY_USER_CHANGED:
                                try {
                                    // The entry stays queued when the fetch throws
                                    // WithUserMessageException, so the next sync tries again.
                                    User.fetchMyUserDataFromCloud(mContext, ParseUser.getCurrentUser());
                                    Queue.remove(mContext, entry.id);
                                } catch (WithUserMessageException e) {
                                    Log.e("GalmeVel", "processQueue MY_USER_CHANGED: " + e.getMessage());
                                }
                                break;
                            case MY_NOTE_UPDATE:
                                SyncResult result = synchronizeOneMyNote(entry.paramCloudId);
                                if (result == SyncResult.DONE_SUCCESS) {
                                    Queue.remove(mContext, entry.id);
                                } else {
                                    Log.e("GalmeVel", "sync error, keeping queue entry for re-try");
                                }
                                break;
                            case NOTE_SHARE:
                                if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                                    try {
                                        // A missing own note makes this lookup throw
                                        // SQLiteDoneException; it is logged and the entry is still
                                        // removed below.
                                        long myNoteID = dba.getNoteIdfromCloudId_MyNotes(entry.paramCloudId);
                                        shareNote(myNoteID, entry.paramUserFrom, entry.paramUserTo);
                                    } catch (SQLiteDoneException e) {
                                        Log.e("GalmeVel", "processQueue cannot find noteId for cloudId " + entry.paramCloudId);
                                    }
                                } else {
                                    Log.e("GalmeVel", "Invalid noteCloudId in queue: " + entry.paramCloudId);
                                }
                                Queue.remove(mContext, entry.id);
                                break;
                            case NOTE_UNSHARE:
                                if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                                    try {
                                        long myNoteID = dba.getNoteIdfromCloudId_MyNotes(entry.paramCloudId);
                                        unshareNote(myNoteID, entry.paramUserFrom, entry.paramUserTo);
                                    } catch (SQLiteDoneException e) {
                                        Log.e("GalmeVel", "processQueue cannot find noteId for cloudId " + entry.paramCloudId);
                                    }
                                } else {
                                    Log.e("GalmeVel", "Invalid noteCloudId in queue: " + entry.paramCloudId);
                                }
                                Queue.remove(mContext, entry.id);
                                break;
                            case NOTE_UNSHARE_BY_RECEIVER:
                                if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                                    try {
                                        // The entry is removed only after unshareNoteByReceiver
                                        // returns; any exception keeps it for the next sync.
                                        unshareNoteByReceiver(entry.paramCloudId, entry.paramUserFrom, entry.paramUserTo);
                                        Queue.remove(mContext, entry.id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("GalmeVel", "NOTE_UNSHARE_BY_RECEIVER: " + e.toString());
                                    }
                                } else {
                                    Log.e("GalmeVel", "Invalid noteCloudId in queue: " + entry.paramCloudId + ", removing");
                                    Queue.remove(mContext, entry.id);
                                }
                                break;
                            case PHOTO_DELETE:
                                if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                                    // The entry goes when removal succeeds or when the photo turns
                                    // out not to exist; if the existence check itself fails, the
                                    // entry stays and the sync reports an error.
                                    if (mDao.s3PhotoRemove(entry.paramCloudId)) {
                                        Queue.remove(mContext, entry.id);
                                    } else {
                                        try {
                                            if (!mDao.s3PhotoExists(entry.paramCloudId)) {
                                                Queue.remove(mContext, entry.id);
                                            }
                                        } catch (Throwable t) {
                                            error = true;
                                        }
                                    }
                                }
                                break;
                            case NOTE_COMMENT:
                                // The entry is removed even when adding the comment fails, since
                                // addCommentToLocalNote logs errors instead of throwing.
                                addCommentToLocalNote(entry.paramCloudId, entry.paramComment, entry.paramUserCommenting, entry.paramCommentTime);
                                Queue.remove(mContext, entry.id);
                                break;
                            default:
                                Log.e("GalmeVel", "syncQueue() unknown action " + entry.action + ", removing item");
                                Queue.remove(mContext, entry.id);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GalmeVel", "syncQueue() error: " + e.toString());
                } finally {
                    dba.close();
                }

                // Any entry left after processing marks the sync as failed, which keeps
                // last_cloud_sync from advancing.
                if (Queue.getAll(mContext).length > 0) {
                    error = true;
                    if (Config.TESTMODE) {
                        Log.i("GalmeVel", "processQueue " + Queue.getAll(mContext).length + " entries left in queue for re-try");
                    }
                }
            }

            // Pending photo deletions are tried again before the note sync; queueEntries is a
            // snapshot taken here and is reused below to clear note updates.
            if (syncMyNotes) {
                //delete unused photos
                Queue.QueueEntry[] queueEntries = Queue.getAll(mContext);
                for (Queue.QueueEntry entry : queueEntries) {
                    if (entry != null && entry.action != null && entry.action.equals(Queue.Action.PHOTO_DELETE)) {
                        if (entry.paramCloudId != null && entry.paramCloudId.length() > 0) {
                            if (mDao.s3PhotoRemove(entry.paramCloudId)) {
                                Queue.remove(mContext, entry.id);
                            } else {
                                try {
                                    if (!mDao.s3PhotoExists(entry.paramCloudId)) {
                                        Queue.remove(mContext, entry.id);
                                    }
                                } catch (Throwable t) {
                                    error = true;
                                }
                            }
                        }
                    }
                }


                // Both branches read the user's whole cloud box; they differ only in which local
                // notes enter the local pass, fetchNotesToSyncAll or fetchNotesToSyncMinimum.
                if (Feature.fullCloudSyncEnabled(mContext)) {
                    Log.i("GalmeVel", "syncMyNotes, full sync");
                    ProxyNote[] cloudNotes = mDao.notesReadByBox(Cloud.getMyUserID(mContext));
                    mDao.storeMemoryUsedByNotes(cloudNotes);

                    DBA dba = new DBA(mContext);
                    dba.openReadOnly();
                    Cursor localNotesCursor = dba.fetchNotesToSyncAll();

                    SyncResult result = synchronizeNotes(cloudNotes, localNotesCursor);
                    if (result == SyncResult.RETRY_NETWORK_ERROR) {
                        Log.e("GalmeVel", "notes not synced");
                        error = true;
                    }
                    localNotesCursor.close();
                    dba.close();

                } else {
                    Log.i("GalmeVel", "syncMyNotes, minimum sync");
                    ProxyNote[] cloudNotes = mDao.notesReadByBox(Cloud.getMyUserID(mContext));
                    mDao.storeMemoryUsedByNotes(cloudNotes);

                    DBA dba = new DBA(mContext);
                    dba.openReadOnly();
                    Cursor localNotesCursor = dba.fetchNotesToSyncMinimum();

                    SyncResult result = synchronizeNotes(cloudNotes, localNotesCursor);
                    if (result == SyncResult.RETRY_NETWORK_ERROR) {
                        Log.e("GalmeVel", "notes not synced");
                        error = true;
                    }
                    localNotesCursor.close();
                    dba.close();
                }

                // After a clean note sync, the note updates queued before it are dropped, since the
                // sync has read those notes; other entries stay for the queue.
                if (!error) {
                    // Only entries in the snapshot from before the note sync are removed, so note
                    // updates queued while it ran stay for the next sync.
                    for (Queue.QueueEntry entry : queueEntries) {
                        if (entry.action == Queue.Action.MY_NOTE_UPDATE || entry.action == Queue.Action.INBOX_NOTE_UPDATE) {
                            Queue.remove(mContext, entry.id);
                        }
                    }
                }
            }

            // For each local inbox note, reads the original from the owner's box, named by the
            // user part of its cloud ID. An empty result means the owner no longer has it, so the
            // current user's cloud inbox copy is removed first and the local row afterwards.
            if (syncInboxNotes) {
                ArrayList<Long> nonexistentInboxNotes = new ArrayList<Long>();
                ArrayList<String> nonexistentInboxNotesCloudID = new ArrayList<String>();
                DBA dba = new DBA(mContext);
                dba.openReadOnly();
                Cursor localInboxNotesCursor = dba.fetchNotesInbox(0);
                localInboxNotesCursor.moveToFirst();
                Log.i("GalmeVel", "syncInboxCheckOriginal, " + localInboxNotesCursor.getCount() + " notes");
                while (!localInboxNotesCursor.isAfterLast()) {
                    String noteCloudId = localInboxNotesCursor.getString(localInboxNotesCursor.getColumnIndexOrThrow("cloud_id"));
                    // Exceptions from noteRead are not caught here and leave synchronizeWithCloud
                    // through its throws clause.
                    ProxyNote[] notes = mDao.noteRead(Cloud.getUserFrom_fromCloudId(noteCloudId), noteCloudId);
                    if (notes.length == 0) {
                        Tracker.trackError("Inbox note w/o original");
                        long noteId = localInboxNotesCursor.getLong(localInboxNotesCursor.getColumnIndexOrThrow("_id"));
                        Log.e("GalmeVel", "Inbox note w/o original " + noteCloudId + ", removing noteId " + noteId + " from local inbox");
                        nonexistentInboxNotes.add(noteId);
                        nonexistentInboxNotesCloudID.add(noteCloudId);
                    }
                    localInboxNotesCursor.moveToNext();
                }
                localInboxNotesCursor.close();
                dba.close();

                if (nonexistentInboxNotesCloudID.size() > 0) {
                    for (String noteCloudID : nonexistentInboxNotesCloudID) {
                        Log.i("GalmeVel", "syncInboxCheckOriginal: deleting cloud inbox " + noteCloudID);
                        mDao.noteRemove(Cloud.getMyUserID(mContext), noteCloudID);
                    }
                }
                // Local deletions run only after all cloud inbox copies were removed, and use a
                // separate writable DBA.
                if (nonexistentInboxNotes.size() > 0) {
                    dba = new DBA(mContext);
                    dba.openRW();
                    for (long noteId : nonexistentInboxNotes) {
                        Log.i("GalmeVel", "syncInboxCheckOriginal: deleting local inbox noteId " + noteId);
                        dba.deleteNoteRaw(noteId,mContext.getContentResolver());
                    }
                    dba.close();
                }

                // Photo cleanup and user stats run only when the inbox check was requested, after
                // it finished.
                mDao.s3PhotoCleanup();
                User.writeUserStatsToCloud(mContext);
            }

            //set last cloud synced
            if (syncMyNotes && !error) {
                prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_cloud_sync", System.currentTimeMillis());
                editor.putBoolean("device_sync_alarm_active", false);
                editor.commit();
                User.triggerCloudMemoryUsageCount(mContext);
            }

            Log.i("GalmeVel", "syncError=" + error);
            return !error;
        }
    }

    /**
     * Handles a receiver dropping a shared note: removes the copy in userTo's box, reads the
     * owner's copy from userFrom's box, drops userTo from its sharedWith list, sets changed to now
     * and writes it back, then pushes the change to the owner. With multiple devices, the current
     * user's other devices also get a push.
     */
    private void unshareNoteByReceiver(String noteCloudID, String userFrom, String userTo) throws ConnectionException {
        if (getMyUserID(mContext) == null || getMyUserID(mContext).trim().length() == 0) {
            Log.e("GalmeVel", "unshareNoteByReceiver(): please set your user name to use cloud functions");
            throw new ConnectionException(CloudResult.NO_LOGIN, mContext.getResources().getString(R.string.dialog_user_please_sign_in));

        } else if (noteCloudID != null) {
            // The receiver's copy is removed before the owner's note is read, so a failure after
            // this leaves the copy already gone.
            mDao.noteRemove(userTo, noteCloudID);

            ProxyNote[] result = null;
            try {
                result = mDao.noteRead(userFrom, noteCloudID);
            } catch (WithUserMessageException e) {
                Log.e("GalmeVel", "unshareNoteByReceiver() " + e.toString());
                throw new ConnectionException(CloudResult.NO_AWS, e.getMessage());
            }
            // Exactly one note is expected; an empty result is only logged and nothing is written.
            if (result.length == 1) {
                ProxyNote updatingNote = result[0];
                // Arrays.asList gives a fixed-size view, so a new list is built without userTo
                // instead of removing from it; for example ["a", "b"] with userTo "b" becomes
                // ["a"].
                List<String> sharedWithList = Arrays.asList(updatingNote.sharedWith);
                if (sharedWithList.indexOf(userTo) >= 0) {
                    List<String> copy = new ArrayList<>();
                    for (String item : sharedWithList) {
                        if (!item.equals(userTo)) {
                            copy.add(item);
                        }
                    }
                    sharedWithList = copy;
                } else {
                    Log.e("GalmeVel", userTo + " not found in sharedwith");
                }
                // The changed time is set even when userTo was not in the list, so the owner's
                // copy still counts as updated.
                updatingNote.sharedWith = sharedWithList.toArray(new String[sharedWithList.size()]);
                updatingNote.changed = System.currentTimeMillis();

                mDao.noteWrite(updatingNote);
                Log.i("GalmeVel", "unshareNoteByReceiver() removed " + userTo);
                PushNotification.sendMyNoteChanged(mContext, noteCloudID, userFrom, Cloud.getDeviceId(mContext));
                if (Config.hasMultipleDevices(mContext)) {
                    PushNotification.sendNoteShared(mContext, noteCloudID, Cloud.getMyUserID(mContext));
                }
            } else {
                Log.e("GalmeVel", "unshareNoteByReceiver(): ddb note not found");
            }

        } else {
            Log.i("GalmeVel", "unshareNoteByReceiver() noteCloudId is null");
        }
    }

    /**
     * The user part of the note's cloud ID decides whether the comment goes to an own note or an
     * inbox note, and only comments on own notes show a notification. Any failure, including a
     * note that cannot be found, is logged and not thrown.
     */
    void addCommentToLocalNote(String commentsNoteCloudID, String comment, String user, long timestamp) {
        String commentsNoteUserFrom = getUserFrom_fromCloudId(commentsNoteCloudID);
        boolean isMyNote = Cloud.getMyUserID(mContext).equals(commentsNoteUserFrom);

        DBA dba = new DBA(mContext);
        try {
            dba.openRW();
            long noteID = isMyNote ? dba.getNoteIdfromCloudId_MyNotes(commentsNoteCloudID) : dba.getNoteIdfromCloudId_Inbox(commentsNoteCloudID);
            dba.addCommentToNote(noteID, comment, user, timestamp);
            if (isMyNote) {
                NotificationManagerComment.get().showNotification(mContext);
            }
        } catch (Throwable t) {
            Log.e("GalmeVel", "addCommentToLocalNote(): " + t.toString());
        } finally {
            dba.close();
        }
    }

    /**
     * Removes userTo's cloud copy; with full cloud sync, the user's other devices are told of the
     * change when there are several, otherwise the copy in userFrom's box is removed as well. The
     * local share row is removed and synced set even when the note has no cloud ID, while a
     * ConnectionException from noteRemove skips that local update.
     */
    void unshareNote(long noteId, String userFrom, String userTo) throws ConnectionException {
        if (getMyUserID(mContext) == null || getMyUserID(mContext).trim().length() == 0) {
            Log.e("GalmeVel", "unshareNote(): please set your user name to use cloud functions");
            throw new ConnectionException(CloudResult.NO_LOGIN, mContext.getResources().getString(R.string.dialog_user_please_sign_in));
        }

        DBA dba = new DBA(mContext);
        dba.openReadOnly();
        String noteCloudID = dba.getNoteCloudIdfromNoteId_MyNotes(noteId);
        dba.close();

        if (noteCloudID != null) {
            mDao.noteRemove(userTo, noteCloudID);
            if (Feature.fullCloudSyncEnabled(mContext)) {
                if (Config.hasMultipleDevices(mContext)) {
                    PushNotification.sendMyNoteChanged(mContext, noteCloudID, Cloud.getMyUserID(mContext), Cloud.getDeviceId(mContext));
                }
            } else {
                mDao.noteRemove(userFrom, noteCloudID);
            }
        } else {
            Log.i("GalmeVel", "unshareNote() unknown note " + noteCloudID);
        }

        dba = new DBA(mContext);
        dba.openRW();
        dba.unshareNoteWithUser(noteId, userTo);
        dba.updateNoteSetSynced(noteId);
        dba.close();
    }

    /**
     * Collects every user the note is shared with, then unshares one by one; the try wraps the
     * whole loop, so the first failure stops the remaining unshares and is only logged.
     */
    void unshareNoteCompletely(Context context, long noteID) throws Exception {
        String myUserCloudID = Cloud.getMyUserID(context);

        ArrayList<String> usersShared = new ArrayList<String>();
        DBA dba = new DBA(context);
        dba.openReadOnly();
        Cursor userCursor = dba.fetchUsersSharedToByNoteId(noteID);
        userCursor.moveToFirst();
        while (!userCursor.isAfterLast()) {
            String toUser = userCursor.getString(userCursor.getColumnIndex("user"));
            usersShared.add(toUser);
            userCursor.moveToNext();
        }
        userCursor.close();
        dba.close();

        try {
            for (String user : usersShared) {
                unshareNote(noteID, myUserCloudID, user);
            }
        } catch (Exception e) {
            Log.e("GalmeVel", "unshareNoteCompletely(): " + e.toString());
        }
    }

    /**
     * Example: ("u1", "d1", 42, 7) gives "u1/d1##42##7"; user and device are trimmed and must be
     * non-null.
     */
    public static String getPhotoCloudId(String userCloudId, String deviceId, long noteId, long photoId) {
        return userCloudId.trim() + PATH_SEPARATOR + deviceId.trim() + KEY_SEPARATOR + noteId + KEY_SEPARATOR + photoId;
    }

    /**
     * Rebuilds a photo ID from a note cloud ID; "u1##d1##42" with photo 7 gives "u1/d1##42##7". A
     * malformed note ID makes the parsers return null, and string concatenation then inserts the
     * text "null" for those parts.
     */
    public static String getPhotoCloudId(String noteCloudID, long photoId) {
        return Cloud.getUserFrom_fromCloudId(noteCloudID) +
                PATH_SEPARATOR +
                Cloud.getDeviceId_fromNoteCloudId(noteCloudID) +
                KEY_SEPARATOR +
                Cloud.getNoteID_fromCloudId(noteCloudID) +
                KEY_SEPARATOR +
                photoId;
    }

    /**
     * Example: ("u1", "d1", 42) gives "u1/d1##42##", a prefix shared by every photo ID built by
     * getPhotoCloudId with the same inputs.
     */
    public static String getPhotoCloudId_prefixNoteID(String userCloudId, String deviceId, long noteId) {
        return userCloudId.trim() + PATH_SEPARATOR + deviceId.trim() + KEY_SEPARATOR + noteId + KEY_SEPARATOR;
    }

    /**
     * Example: "u1/d1##42##7" splits on "/" into "u1" and "d1##42##7", the second part into "d1",
     * "42", "7", giving "u1##d1##42". An extra "/" in the user or device part gives null, and a
     * non-numeric note part throws NumberFormatException.
     */
    public static String getNoteCloudID_fromPhotoCloudId(String photoCloudId) {
        String cloudID = null;
        String[] tok = photoCloudId.split(PATH_SEPARATOR);
        if (tok.length == 2) {
            String userFrom = tok[0];
            String[] tok2 = tok[1].split(KEY_SEPARATOR);
            if (tok2.length == 3) {
                String deviceId = tok2[0];
                String noteId = tok2[1];
                cloudID = Cloud.getNoteCloudId(userFrom, deviceId, Long.parseLong(noteId));
            }
        }
        return cloudID;
    }

    /**
     * Returns the part before "/", or null when the ID does not contain exactly one separator.
     */
    public static String getUser_fromPhotoCloudId(String photoCloudId) {
        String userFrom = null;
        String[] tok = photoCloudId.split(PATH_SEPARATOR);
        if (tok.length == 2) {
            userFrom = tok[0];
        }
        return userFrom;
    }


}
