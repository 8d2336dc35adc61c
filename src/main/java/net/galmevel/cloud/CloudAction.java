package net.galmevel.cloud;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.galmevel.DBA;

/**
 * Package: net.galmevel.cloud
 * Class: CloudAction
 * <br />
 * Provide actions or sequence of actions to be performed.
 *
 */
public class CloudAction {

    /**
     * clean up data needed when switching a user
     * delete all inbox notes and write null for cloudId in all notes that have one (removing their sharings too)
     *
     * @param context
     */
    public static void switchUserAdjustNoteData(Context context) {
        // delete notes addresed in inbox
        DBA dba = new DBA(context);
        // Opened read-write because both passes delete or update rows. It is closed only after
        // both passes finish.
        dba.openRW();

        ArrayList<Long> ids = new ArrayList<Long>();

        // Ids are gathered first and the cursor is closed before any note is deleted, so no row is
        // removed while the cursor still walks the inbox result.
        Cursor c = dba.fetchNotesInbox(0);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            ids.add(c.getLong(c.getColumnIndex("_id")));
            c.moveToNext();
        }
        c.close();

        for (Long id : ids) {
            // A failing delete is logged and skipped, and the remaining inbox notes are still
            // removed.
            try {
                dba.deleteNoteRaw(id, context.getContentResolver());
                Log.v("CloudAction.switchUser", "removing inbox note " + id);
            } catch (Exception e) {
                Log.e("CloudAction.switchUser", "note not deleted (id=" + id + ")" + e.toString());
            }
        }

        // reset cloudId for all notes where set
        c = dba.fetchNotesWithCloudIdSet();
        // Inbox notes were already deleted above, so this pass only resets notes that stay on the
        // device.
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            long id = c.getLong(c.getColumnIndex("_id"));
            // remove sharings
            Cursor cSharings = dba.fetchUsersSharedToByNoteId(id);
            cSharings.moveToFirst();
            while (cSharings.isAfterLast() == false) {
                dba.unshareNoteWithUser(id, cSharings.getString(cSharings.getColumnIndexOrThrow("user")));
                Log.v("CloudAction.switchUser", "removed sharing " + id + " to " + cSharings.getString(cSharings.getColumnIndexOrThrow("user")));
                cSharings.moveToNext();
            }
            cSharings.close();

            // remove cloud id
            dba.updateNoteSetCloudID(id, null);
            Log.v("CloudAction.switchUser", "cloudId of note " + id + " is reset");
            c.moveToNext();
        }
        c.close();

        dba.close();
    }

    public static void OLD_shareNote(Context context, long noteId, String user, String shareWithUser) throws ConnectionException {
        Cloud cloud = new Cloud(context);
        cloud.shareNote(noteId, user, shareWithUser);
        cloud.close();
    }

    public static void OLD_unshareNote(Context context, long noteId, String user, String unshareWithUser) throws ConnectionException {
        Cloud cloud = new Cloud(context);
        cloud.unshareNote(noteId, user, unshareWithUser);
        cloud.close();
    }
}
