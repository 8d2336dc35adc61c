/*
 * Implements the cloud note and photo operations on Parse: notes are rows of a "notes" class keyed
 * by user and notekey, and photos are rows of a "photos" class keyed by photokey that point to an
 * uploaded ParseFile. Writing runs from notesWrite, which gives photos and notes missing cloud ids
 * in the local database, to noteWrite for each note. noteWrite first passes each photo to
 * photoCheckSyncUploadIfNeeded, then creates or updates the note row and drops cloud photos the
 * note no longer lists. Reads return matching note rows as ProxyNote arrays, and s3PhotoDownloadOk
 * pulls one photo into the temp file and records it locally as synced. Local state lives in DBA,
 * opened in short read-only or read-write spans around the network calls.
 */
package net.galmevel.cloud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.galmevel.Config;
import net.galmevel.DBA;
import net.galmevel.Feature;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.cloud.parse.ParseError;

//---------------------------------------------------------------
// wrapper around Parse's SDK
public class DataAccessObjectParse extends DataAccessObject {

    /*package*/static String parseFileName(String photoCloudId) {
        // Builds the upload file name by turning each '/' and '#' of the cloud id into '_', so
        // "u/d#7" becomes "photo_u_d_7.jpg"; a null id throws NullPointerException.
        return "photo_" + photoCloudId.replace("/", "_").replace("#", "_") + ".jpg";
    }

    public DataAccessObjectParse(Context context) throws ConnectionException {
        super(context);
    }

    @Override
    public ProxyNote[] noteRead(final String userId, final String noteKey) throws WithUserMessageException {
        // Matches every row whose user and notekey both equal the arguments; if several match, all
        // of them are returned.
        ParseQuery<ParseObject> query = new ParseQuery<>("notes");
        query.whereEqualTo("user", userId);
        query.whereEqualTo("notekey", noteKey);
        try {
            List<ParseObject> serverNotes = query.find();
            if (serverNotes != null && Config.TESTMODE) {
                Log.v("GalmeVel", "noteRead() " + serverNotes.size() + " for " + userId + " " + noteKey);
            }
            // Loads the fields of any returned rows that came back without data, before they are
            // converted.
            ParseObject.fetchAllIfNeeded(serverNotes);
            return (ProxyNote.createFromParseObjects(serverNotes));
        } catch (ParseException e) {
            Tracker.trackError("noteRead() " + e.toString());
            throw new WithUserMessageException(ParseError.fixMessage(mContext, e.toString()));
        }
    }

    @Override
    public ProxyNote[] notesReadByBox(final String userId) throws WithUserMessageException {
        ParseQuery<ParseObject> query = new ParseQuery<>("notes");
        query.whereEqualTo("user", userId);
        // Rows beyond the first 900 are not returned.
        query.setLimit(900);
        try {
            List<ParseObject> serverNotes = query.find();
            // At 800 or more rows an error is tracked while there is still room below the 900 cap.
            if (serverNotes.size() >= 800) {
                Tracker.trackError("more than 800 notes in cloud");
            }
            Log.i("GalmeVel", "notesReadByBox() " + serverNotes.size() + " notes, limit=" + query.getLimit());
            ParseObject.fetchAllIfNeeded(serverNotes);
            return (ProxyNote.createFromParseObjects(serverNotes));
        } catch (ParseException e) {
            // Unlike noteRead, a failure here is not tracked, only rethrown.
            throw new WithUserMessageException(ParseError.fixMessage(mContext, e.toString()));
        }
    }

    /**
     * Works in two passes over the list, then uploads. The first pass gives each photo of the
     * current user's notes a cloud id if it has none; the second gives each note a cloud id if it
     * has none and collects it. Only after both passes does each collected note go through
     * noteWrite, in list order.
     */
    @Override
    public ArrayList<NoteHandle> notesWrite(List<NoteHandle> notes, int maxBatchSize) throws ConnectionException {
        // assign missing photo cloud ids
        DBA dba = new DBA(mContext);
        // Read-only handle for the photo scan; each id write opens its own read-write handle.
        dba.openReadOnly();
        for (NoteHandle n : notes) {
            // Photos of notes addressed to other users are left without new ids here.
            if (n.forUser.equals(Cloud.getMyUserID(mContext))) { // my notes only!
                for (long pId : dba.getPhotoIDsByNote(n.localNoteId)) {
                    Cursor photo = dba.fetchPhoto(pId);
                    if (photo.moveToFirst()) { // only if the id exists in MD
                        // A null or blank cloud id counts as missing; the id is built from the
                        // note's cloud id (or, for a note without one, from the parts the second
                        // pass builds it of) and the local photo id.
                        if (photo.getString(photo.getColumnIndexOrThrow("cloud_id")) == null
                                || photo.getString(photo.getColumnIndexOrThrow("cloud_id")).trim().length() == 0) {
                            DBA dbrw = new DBA(mContext);
                            dbrw.openRW();
                            // Read before the second pass may create the note's id, which is why
                            // the fallback builds the photo id from user, device and local note id
                            // instead.
                            String noteCloudId = dbrw.getNoteCloudIdfromNoteId_MyNotes(n.localNoteId);
                            dbrw.updatePhotoSetCloudID(
                                    pId,
                                    noteCloudId == null || noteCloudId.trim().length() == 0
                                            ? Cloud.getPhotoCloudId(n.forUser, Cloud.getDeviceId(mContext), n.localNoteId, pId)
                                            : Cloud.getPhotoCloudId(noteCloudId, pId));
                            // Closed per photo, so no read-write handle stays open across
                            // iterations.
                            dbrw.close();
                        }
                    }
                    // The cursor is closed whether or not the photo row existed.
                    photo.close();
                }
            }
        }
        dba.close();

        // find cloud ids, set/change them when needed
        ArrayList<NoteHandle> needToUpload = new ArrayList<>();
        // One note at a time, each with its own read-only handle and cursor.
        for (NoteHandle n : notes) {
            Cursor nc = null;
            try {
                String thisCloudId;
                dba = new DBA(mContext);
                dba.openReadOnly();
                nc = dba.fetchNote(n.localNoteId);
                nc.moveToFirst();
                // A note id missing from the database gives an empty cursor, which sits after the
                // last row.
                if (nc.isAfterLast()) {
                    // do not upload, since cannot get the cloud id
                    Log.e("GalmeVel", "writeNoteToCloud() cannot find noteId " + n.localNoteId);
                    // close
                    nc.close();
                    dba.close();
                    // Ends the whole call at the first missing note, so nothing in the list is
                    // uploaded, while cloud ids already created for earlier notes stay in the
                    // database.
                    return new ArrayList<>();
                } else {
                    thisCloudId = nc.getString(nc.getColumnIndexOrThrow("cloud_id"));
                    // A null or blank id is replaced by one built from the note's user, this
                    // device and the local note id, and stored before any upload.
                    if (thisCloudId == null || thisCloudId.trim().length() == 0) {
                        // generate missing cloud id
                        thisCloudId = Cloud.getNoteCloudId(n.forUser, Cloud.getDeviceId(mContext), n.localNoteId);
                        DBA dbrw = new DBA(mContext);
                        dbrw.openRW();
                        dbrw.updateNoteSetCloudID(n.localNoteId, thisCloudId);
                        dbrw.close();
                        if (Config.TESTMODE) {
                            Log.i("GalmeVel", "writeNoteToCloud() #" + n.localNoteId + " cloudId was empty, now " + thisCloudId);
                        }
                    }
                    // ready to upload
                    needToUpload.add(n);
                }
                nc.close();
                dba.close();
                // NOTE: close dba before using proxyNote (handle) to upload
                // downside: if writesingle fails, cloud id is set in M even if not uploaded to cloud
            } catch (Throwable e) {
                Log.e("GalmeVel", "parseWriteNoteToCloud() " + e.toString());
                if (nc != null) {
                    nc.close();
                }
                dba.close();
                throw new ConnectionException(Cloud.CloudResult.NO_AWS, e.getMessage());
            }
        }
        Log.i("GalmeVel", "writeNoteToCloud() " + needToUpload.size() + " notes");
        // perform write
        for (NoteHandle n : needToUpload) {
            // load proxy object to sync changes
            ProxyNote proxyNote = new ProxyNote(n.localNoteId, mContext);
            proxyNote.user = n.forUser;
            noteWrite(proxyNote);
        }
        return null;
    }

    /**
     * Uploads one note: its photos first, then the note row. It looks up the row by user and
     * notekey, deletes cloud photos the row lists that the note no longer has, and updates that
     * row or creates a new one. After a successful save, a note that is not an inbox note is
     * marked synced locally.
     */
    @Override
    public void noteWrite(final ProxyNote proxyNote) throws ConnectionException {
        // A blank user is only reported; the write goes on with it.
        if (proxyNote.user == null || proxyNote.user.trim().length() == 0) {
            Tracker.trackError("DAO Parse proxyNote.user is null");
        }

        // sync any new photos
        for ( String p : proxyNote.photoCloudIDs ) {
            // photoCheckSyncUploadIfNeeded returns nothing, so a photo that fails to upload does
            // not stop the note save.
            photoCheckSyncUploadIfNeeded(p);
        }

        // check if exists
        ParseObject uploadNote = null;
        ParseQuery<ParseObject> query = new ParseQuery<>("notes");
        query.whereEqualTo("user", proxyNote.user);
        query.whereEqualTo("notekey", proxyNote.noteCloudID);
        try {
            List<ParseObject> serverNotes = query.find();
            if (serverNotes.size() > 0) {
                // With duplicates, the first row returned is the one updated; the others are only
                // reported.
                uploadNote = serverNotes.get(0);
                uploadNote.fetchIfNeeded();
                if (serverNotes.size() > 1) {
                    Tracker.trackError("found >1 notes for " + proxyNote.user + " " + proxyNote.noteCloudID);
                }
            }
        } catch (ParseException e) {
            Tracker.trackError("noteWrite() " + e.toString());
            throw new ConnectionException(Cloud.CloudResult.NO_AWS, e.toString());
        }

        if (Config.TESTMODE) {
            if (uploadNote != null) {
                Log.i("GalmeVel", "updating note " + proxyNote.user + " " + proxyNote.noteCloudID + " ...");
            }
            else {
                Log.i("GalmeVel", "creating note " + proxyNote.user + " " + proxyNote.noteCloudID + " ...");
            }
        }

        if (uploadNote != null) {
            // detach any removed photos/photokey, make sure that 'uploadNote' points to good data
            String oldPhotos[] = ProxyNote.getStringsFromJSONArray(uploadNote, "photos");
            // A stored row without a photos list skips the removal step.
            if (oldPhotos != null) {
                for (String oldPhotoId : oldPhotos) {
                    boolean oldPhotofound = false;
                    for (String newPhotoId : proxyNote.photoCloudIDs) {
                        // Each old id is compared with every new id; only ids absent from the new
                        // list are removed.
                        if (oldPhotoId.equals(newPhotoId)) {
                            oldPhotofound = true;
                        }
                    }
                    if (!oldPhotofound) {
                        if (Config.TESTMODE) {Log.i("GalmeVel", "photo is not in updated cloud note, removing " + oldPhotoId);}
                        // The boolean result is dropped, so a failed removal does not stop the
                        // save.
                        s3PhotoRemove(oldPhotoId); // ideally remove photos after saving note
                    }
                }
            }
            // save note
            proxyNote.updateIntoParseObject(uploadNote);
        } else {
            // No existing row, so a new ParseObject is built from the note.
            uploadNote = proxyNote.toNewParseObject();
        }

        // Opened only after the save succeeds, so a failed save leaves the local sync state
        // unchanged.
        DBA dba = new DBA(mContext);

        try {
            uploadNote.save();
            dba.openRW();
            if (!proxyNote.isInboxNote()) { // only when final write to cloud succeeded
                // local note may not exist in upload by receiver
                try {
                    // The local id is looked up by cloud id among the user's own notes; a missing
                    // row raises SQLiteDoneException, which is logged and tolerated.
                    dba.updateNoteSetSynced(dba.getNoteIdfromCloudId_MyNotes(proxyNote.noteCloudID));
                } catch (SQLiteDoneException sx) {
                    if (Config.TESTMODE) {
                        Log.e("GalmeVel", "noteWrite(): cannot find " + proxyNote.noteCloudID + " (uploadByReceiver?)");
                    }
                }
            }
            dba.close();
        } catch (ParseException e) {
            // Closed only if it was opened before the failure.
            if (dba.isOpen()) {
                dba.close();
            }
            Tracker.trackError("noteWrite() " + e.toString());
            throw new ConnectionException(Cloud.CloudResult.NO_AWS, e.toString());
        }

        if (Config.TESTMODE) {
            Log.i("GalmeVel", "...done");
        }
    }

    /**
     * Uploads one photo when its local synced value is 0: it reads the file, saves it as a
     * ParseFile, saves a photos row linking photokey, file and size, and then marks the local
     * photo synced. The high-res feature picks the original file; otherwise the M file, created if
     * needed, is used. A missing row, a read error or a Parse failure ends the call without
     * marking the photo synced.
     */
    @Override
    public void photoCheckSyncUploadIfNeeded(final String thisPhotoCloudId) {
        DBA dba = new DBA(mContext);
        dba.openReadOnly();
        Cursor photoCursor = dba.fetchPhotoByCloudID(thisPhotoCloudId);
        photoCursor.moveToFirst();
        if (photoCursor.isAfterLast()) {
            // upload with "unshare" can have a missing photo in the local DB
            photoCursor.close();
            dba.close();
            Log.e("GalmeVel", "photoCheckSyncUploadIfNeeded() can't find " + thisPhotoCloudId + ", not uploading (unshareByReceiver?)");
            return;
        }
        Long photoLocalId = photoCursor.getLong(photoCursor.getColumnIndexOrThrow("_id"));
        Long photoUploadLocalTS = photoCursor.getLong(photoCursor.getColumnIndexOrThrow("synced"));
        photoCursor.close();
        // A synced value of 0 marks a photo that still has to be uploaded.
        Boolean isUpload = (photoUploadLocalTS == null || photoUploadLocalTS == 0);
        String sizesDisplay;
        String fromFile;
        if (Feature.highResFotosCloudEnabled(mContext)) {
            fromFile = Tools.getPhotoFileName(photoLocalId);
        } else {
            dba.checkOrCreatePhotoFileM(photoLocalId);
            fromFile = Tools.getPhotoMFileName(photoLocalId);
        }
        dba.close();
        // The size label is taken before reading, for use in the out-of-memory reports.
        sizesDisplay = Tools.formatBytesSizeForDisplay((new File(fromFile)).length());

        // not uploaded yet?
        if (isUpload) {
            byte photoData[] = null;
            try {
                // Running out of memory on the original file falls back once to the smaller M
                // file; if that fails too, photoData stays null and the photo is not sent.
                photoData = Tools.readFile(fromFile);
            } catch (OutOfMemoryError e) {
                if (Feature.highResFotosCloudEnabled(mContext)) { // switch to emergency M mode
                    try {
                        dba.checkOrCreatePhotoFileM(photoLocalId);
                        fromFile = Tools.getPhotoMFileName(photoLocalId);
                        photoData = Tools.readFile(fromFile);
                        Tracker.trackError("OOM reading orig photo " + sizesDisplay + ", doing M " + thisPhotoCloudId);
                    } catch (Throwable ex) {
                        Tracker.trackError("OOM reading M photo " + Tools.toMb((new File(fromFile)).length()) + " after orig " + thisPhotoCloudId);
                    }
                } else {
                    Tracker.trackError("OOM reading M photo(" + sizesDisplay + ") " + thisPhotoCloudId);
                }
            } catch (IOException e) {
                // if photo cannot be loaded from disk, we should let the user try to get the note offline (no reason to panic/show error message/fix forever)
                Log.e("GalmeVel", "DAOParse: " + e.toString());
                return;
            }
            // Null or empty data skips the upload and leaves the photo unsynced.
            if (photoData != null && photoData.length > 0) {
                try {
                    // The file is saved first so the photos row can reference it.
                    ParseFile parseImageFile = new ParseFile(parseFileName(thisPhotoCloudId), photoData);
                    parseImageFile.save();
                    if (Config.TESTMODE) {
                        Log.i("GalmeVel", "uploaded photo " + Tools.formatBytesSizeForDisplay(photoData.length));
                    }
                    ParseObject parsePhoto = new ParseObject("photos");
                    parsePhoto.put("photokey", thisPhotoCloudId);
                    parsePhoto.put("file", parseImageFile);
                    parsePhoto.put("size", photoData.length);
                    if (0L != photoData.length) {
                        parsePhoto.put("sizeRaw", 0L);
                    }
                    parsePhoto.save();
                } catch (com.parse.ParseException e) {
                    Tracker.trackError("Parse.uploadFoto" + e.toString());
                    // A failure after the file save leaves the uploaded file without a photos row
                    // and the local photo unsynced.
                    return;
                }
                DBA dbrw = new DBA(mContext);
                dbrw.openRW();
                // Marked synced only after both saves succeed.
                dbrw.updatePhotoSetSynced(photoLocalId);
                dbrw.close();
            } else {
                Log.e("GalmeVel", "zero data for photo " + fromFile);
            }
        }
    }

    @Override
    public void sleep() {
        // dummy
    }

    @Override
    public void sleepSlowDown() {
        // dummy
    }

    /**
     * Deletes the first note row for user and notekey. For the current user's own note it first
     * deletes every photos row whose photokey the note lists; other users' notes keep their
     * photos. A note that is not found is only logged.
     */
    @Override
    public void noteRemove(final String user, final String noteKey) throws ConnectionException {
        ParseQuery<ParseObject> query = new ParseQuery<>("notes");
        query.whereEqualTo("user", user);
        query.whereEqualTo("notekey", noteKey);
        List<ParseObject> serverNotes;
        ParseObject noteObj;
        try {
            serverNotes = query.find();
            if (serverNotes.size() > 0) {
                noteObj = serverNotes.get(0);
            }
            else {
                noteObj = null;
            }
            if (serverNotes.size() > 1) {
                Log.w("GalmeVel", "noteRemove(): " + serverNotes.size() + " for " + user + " " + noteKey + ", removing only first entry");
            }
        } catch (ParseException e) {
            throw new ConnectionException(Cloud.CloudResult.NO_AWS, e.toString());
        }
        if (noteObj == null) {
            Log.w("GalmeVel", "noteRemove() " + noteKey + " not found");
        } else {
            try {
                noteObj.fetchIfNeeded();
                // remove existing note photos only(!) if the note is my note
                if (user.equals(Cloud.getMyUserID(mContext))) {
                    if (noteObj.getString("photos") != null) {
                        String [] found_photos = ProxyNote.fromJSONArray(noteObj.getString("photos"));
                        // Photo rows are gathered across all ids and deleted in one deleteAll
                        // call, so a failed lookup throws before anything is deleted.
                        List<ParseObject> deleteList = new ArrayList<>();
                        for ( String pCloudId : found_photos ) {
                            ParseQuery<ParseObject> query_pp = new ParseQuery<ParseObject>("photos");
                            query_pp.whereEqualTo("photokey", pCloudId);
                            try {
                                List<ParseObject> pl = query_pp.find();
                                if (pl.size() == 0) {
                                    Log.e("GalmeVel", "delete note, photo not found " + pCloudId);
                                } else {
                                    // Every row with the key is added, so duplicate photo rows are
                                    // deleted too.
                                    deleteList.addAll(pl);
                                }
                            } catch (com.parse.ParseException pe) {
                                throw new ConnectionException(Cloud.CloudResult.NO_AWS, pe.toString());
                            }
                        }
                        Log.v("GalmeVel", "deleting " + deleteList.size() + " photos");
                        ParseObject.deleteAll(deleteList);
                    }
                }
                else {
                    // removing an inbox note
                    Log.v("GalmeVel", "removing inbox note, not removing any photos");
                }
                Log.v("GalmeVel", "deleting note from cloud " + user + " " + noteKey);
                // The note row goes after its photos; if photo deletion throws, the note stays.
                noteObj.delete();

            } catch (ParseException e) {
                Tracker.trackError("error in removing note from cloud");
                throw new ConnectionException(Cloud.CloudResult.NO_AWS, e.toString());
            }
        }
    }

    /**
     * Schedules deleteEventually for every photos row with the key and returns true once the query
     * succeeds, even when nothing matched; only a query or fetch failure gives false.
     */
    @Override
    public boolean s3PhotoRemove(final String photoCloudId) {
        // todo : ideally pass full exception to caller so that it can move the photo to the queue
        ParseQuery<ParseObject> query = new ParseQuery<>("photos");
        query.whereEqualTo("photokey", photoCloudId);
        try {
            List<ParseObject> serverPhotos = query.find();
            ParseObject.fetchAllIfNeeded(serverPhotos);
            if (serverPhotos.size() == 0) {
                Log.e("GalmeVel", "DAOParse: cannot remove photo " + photoCloudId);
            }
            for(ParseObject p : serverPhotos){
                p.deleteEventually();
            }
            return true;
        } catch (com.parse.ParseException e) {
            return false;
        }
    }

    @Override
    public boolean s3PhotoExists(final String photoCloudId) throws Throwable {
        // True only when at least one row matches and each matching row's file reports
        // isDataAvailable; no rows or a Parse failure give false.
        ParseQuery<ParseObject> query = new ParseQuery<>("photos");
        query.whereEqualTo("photokey", photoCloudId);
        try {
            List<ParseObject> serverPhotos = query.find();
            ParseObject.fetchAllIfNeeded(serverPhotos);
            if (serverPhotos.size() == 0) {
                return false;
            } else {
                boolean allPhotosExist = true;
                for (ParseObject p : serverPhotos) {
                    if (!p.getParseFile("file").isDataAvailable()) {
                        allPhotosExist = false;
                    }
                }
                return (allPhotosExist);
            }
        } catch (com.parse.ParseException e) {
            return false;
        }
    }

    /**
     * Downloads the first matching photo into the temp file, then adds it to the note with the given
     * change time.
     */
    @Override
    public boolean s3PhotoDownloadOk(final String photoCloudId, final long noteId, final long changedMS) {
        if (Config.TESTMODE) {Log.i("GalmeVel", "start s3PhotoDownloadOk(), photoCloudId=" + photoCloudId);}
        // download photo
        long start = System.currentTimeMillis();
        ParseQuery<ParseObject> query = new ParseQuery<>("photos");
        query.whereEqualTo("photokey", photoCloudId);
        try {
            List<ParseObject> serverPhotos = query.find();
            // Duplicates are reported, and the first row is used.
            if (serverPhotos.size() > 1) {
                Tracker.trackError("more than 1 photo for " + photoCloudId);
            }
            // No row means false, with nothing written locally.
            if (serverPhotos.size() < 1) {
                return false;
            } else {
                try {
                    ParseObject p = serverPhotos.get(0);
                    p.fetchIfNeeded();
                    p.fetch();
                    ParseFile photoFile = p.getParseFile("file");
                    // getData loads the whole file into memory.
                    byte[] data = photoFile.getData();
                    if (Config.TESTMODE) {Log.v("GalmeVel", "s3PhotoDownloadOk() done, photoCloudId=" + photoCloudId + " data=" + data.length);}
                    // write photo of file
                    Tools.writeFile(Tools.getTempPhotoFileName(), data);
                    // stats
                    long diff = (System.currentTimeMillis() - start) / 1000L;
                    // diff is in whole seconds, so a download under 1 s gives diff 0 and speed 0;
                    // 2,000,000 bytes in 4 s gives 2,000,000 / 4 / 1000 = 500.
                    long speed = diff > 0 ? data.length / diff / 1000L : 0L; // kb/s
                    if (Config.TESTMODE) {Log.v("GalmeVel", "image " + photoCloudId + " downloaded (" + Tools.toKb(data.length) + " in " + diff + "sec, " + speed + "kb/s)");}
                    // add local db instance
                    DBA dbrw = new DBA(mContext);
                    dbrw.openRW();
                    // The new local photo is added from the temp file with the given change time,
                    // then given the cloud id so later syncs match it.
                    long newPhotoId = dbrw.addPhotoToNote(noteId, Tools.getTempPhotoFileName(), true, changedMS);
                    dbrw.updatePhotoSetCloudID(newPhotoId, photoCloudId);
                    // marked as synced - here the photo is already uploaded
                    dbrw.updatePhotoSetSynced(newPhotoId);
                    dbrw.close();
                    return true;
                } catch (com.parse.ParseException e) {
                    Tracker.trackError("photo not downloaded " + e.toString());
                    return false;
                } catch (IOException e) {
                    Tracker.trackError("photo not downloaded " + e.toString());
                    return false;
                }
            }
        } catch (com.parse.ParseException e) {
            Tracker.trackError("photo not downloaded " + e.toString());
            return false;
        }
    }

    /**
     * Nothing is cleaned up on Parse.
     */
    @Override
    public void s3PhotoCleanup() {
    }

}
