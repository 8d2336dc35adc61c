/*
 * Exports every note, tag, photo reference and reminder from the database into an XML file, and
 * optionally packs that file with the photo files into an uncompressed zip. It also unpacks such a
 * zip, reads the XML with a pull parser and merges the notes into the database, skipping notes
 * that already exist. The public entry points prepare mProgressDialog and start an
 * ImportExportThread, which does all file and database work off the caller's thread. Progress,
 * text and errors are reported as Message objects that the subclass creates and delivers through
 * obtainMessage and sendMessage. Writer and parser share the element and attribute constants, so a
 * file is only read back correctly when both sides use the same names and the same photo mode.
 */
package net.galmevel;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class handles the import and export to/from XML files. It also can
 * handle the compression and decompression for the zip file. This class is used
 * to read the file and restore it to the database or to export the notes in the
 * database into an XML file.<br>
 * XML structure:<br>
 * <pre>
 * &lt;?xml version='1.0' encoding='UTF-8' standalone='yes' ?&gt;
 * &lt;tags&gt;
 *   &lt;tag name="tag1"/&gt;
 *   &lt;tag name="tag2"/&gt;
 * &lt;/tags&gt;
 * &lt;notes count=&quot;2&quot;&gt;
 * &lt;note id=&quot;1&quot; prio=&quot;3&quot;&gt;
 * &lt;taggedwith&gt;tag1&lt;/taggedwith&gt;
 * &lt;title&gt;title of note&lt;/title&gt;
 * &lt;text&gt;note text here...&lt;/text&gt;
 * &lt;photo id=&quot;1&quot; rotate=&quot;270&quot;&gt;
 *   &lt;datablock number=&quot;...&quot;&gt;&lt;![CDATA[Base64 encoded text...]]&gt;&lt;/datablock&gt;
 * &lt;/photo&gt;
 * &lt;reminder timestamp=&quot;timestamp_of_reminder&quot;/&gt;
 * &lt;/note&gt;
 * &lt;note id=&quot;2&quot; prio=&quot;2&quot;&gt;
 * &lt;taggedwith&gt;tag1&lt;/taggedwith&gt;
 * &lt;taggedwith&gt;tag2&lt;/taggedwith&gt;
 * &lt;title&gt;The second note&lt;/title&gt;
 * &lt;text&gt;some more text&lt;/text&gt;
 * &lt;/note&gt;
 * &lt;/notes&gt;
 * </pre>
 * The datablock elements are only written when the photos are embedded into the XML file.
 */
public abstract class XMLSerializer {

    /**
     * Number of raw photo bytes read per datablock when photos are embedded: 102400 bytes, which
     * Base64 turns into about 136 KB of CDATA text per block.
     */
    private static final int FOTO_BLOCK_SIZE = 100 * 1024;

    /**
     * Action codes passed to ImportExportThread; run() dispatches on them, and any other value is
     * only logged.
     */
    public static final int ACTION_EXPORT = 1;
    public static final int ACTION_IMPORT = 2;

    /**
     * Element and attribute names are shared by the writer and the parser, so changing one changes
     * both sides; files written with other names are not recognised on import.
     */
    private static final String XMLTAG_REMINDER = "reminder";
    private static final String XMLTAG_TAG = "tag";
    private static final String XMLTAG_TEXT = "text";
    private static final String XMLTAG_TITLE = "title";
    private static final String XMLTAG_TAGS = "tags";
    private static final String XMLTAG_NOTES = "notes";
    private static final String XMLTAG_NOTE = "note";
    private static final String XMLTAG_PHOTO = "photo";
    private static final String XMLTAG_DATA_BLOCK = "datablock";
    private static final String XMLTAG_TAGGED_WITH = "taggedwith";
    private static final String XMLATT_COUNT = "count";
    private static final String XMLATT_ID = "id";
    private static final String XMLATT_NAME = "name";
    private static final String XMLATT_PRIO = "prio";
    private static final String XMLATT_ROTATE = "rotate";
    private static final String XMLATT_NUMBER = "number";
    private static final String XMLATT_TST = "timestamp";
    /**
     * Used both as the buffer size of the zip streams and as the size of the copy buffers, 32768
     * bytes.
     */
    private static final int ZIP_BLOCK_SIZE = 32768;

    /**
     * Values for Message.what handed to sendMessage: MSG_MAX carries the progress maximum in arg1,
     * MSG_PROGRESS the current value, and MSG_SET_MESSAGE and MSG_ERROR carry text in obj.
     * MSG_DONE is not a what code; it is sent as arg1 of a MSG_PROGRESS message to mark the end of
     * an import or export.
     */
    protected static final int MSG_DONE = -1;
    protected static final int MSG_PROGRESS = 1;
    protected static final int MSG_MAX = 2;
    protected static final int MSG_SET_MESSAGE = 3;
    protected static final int MSG_ERROR = 4;
    protected static final int MSG_NOTIFICATION_SHOW_BACKUP = 5;

    /**
     * Passed to the serializer's startDocument on export and to the pull parser's setInput on
     * import.
     */
    public static final String ENCODING = "UTF-8";

    public static final int NOTIFICATION_ID_BACKUP = 99999999;


    /** Reference to the Context we're operating in */
    Context mContext;

    /**
     * Built by backupAllNotes and restoreFromFile; it is null after a backup started without
     * progress, so code using it must check for null.
     */
    ProgressDialog mProgressDialog;

    /**
     * Looked up once in the constructor from the context's notification service.
     */
    NotificationManager mNotificationManager;


    /**
     * Create a new XML importer/exporter
     * @param context The context for the operation
     */
    public XMLSerializer(Context context) {
        this.mContext = context;
        // The context must already be usable here, since the notification service is fetched
        // immediately.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Checks if a tag exists and adds it to the database if it doesn't.
     * @param tag The new tag
     */
    private static void checkAndStoreTag(Context context, String tag) {
        // Opens its own read-write DBA on each call and closes it at the end, so every restored
        // tag costs one open and close.
        DBA db = new DBA(context);
        db.openRW();
        Cursor cursor = db.fetchAllTags();
        // On an empty tag table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the tag is created.
        cursor.moveToFirst();
        boolean tagExists = false;
        while (!cursor.isAfterLast()) {
            String testTag = cursor.getString(cursor.getColumnIndex("tag"));
            // Both sides are trimmed and compared ignoring case, so " Work" matches an existing
            // "work" and is not created again; the loop still runs over all remaining tags after a
            // match.
            if (tag.trim().equalsIgnoreCase(testTag.trim())) tagExists = true;
            cursor.moveToNext();
        }
        cursor.close();
        if (tagExists) {
            Log.i("GalmeVel", "Restore: tag '" + tag + "' already exists on device");
        } else {
            // The tag is stored exactly as received, without the trimming used for the comparison.
            db.createTag(tag);
            Log.i("GalmeVel", "Restore: tag '" + tag + "' restored");
        }
        db.close();
    }


    /**
     * Checks if a note with the same title and text exists. If it doesn't we store it as new note, otherwise
     * its tags, reminders and new photos are added to the existing note.
     * Returns 1 if the note was stored to the database or new photos were added to it
     */
    private static int checkAndStoreNote(Context context, NotePOJO pojo, boolean photosIntoXML) {

        // Returns 1 when a new note was created or at least one photo was added to an existing
        // note, and 0 otherwise; the import loop adds these up into its restored count.
        long lId = 0;
        String sTitle = "";
        String sDescription = "";
        boolean noteExists = false;
        int iReturn = 0;

        DBA db = new DBA(context);
        db.openRW();
        // searchNotes only narrows the candidates; a match still needs the trimmed title and the
        // trimmed text to be exactly equal, case-sensitive, unlike the tag check. If several rows
        // match, the id of the last one is used.
        Cursor cursor = db.searchNotes(pojo.title.trim());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            sTitle = cursor.getString(cursor.getColumnIndex("title"));
            sDescription = cursor.getString(cursor.getColumnIndex("description"));
            if (sTitle.trim().equals(pojo.title.trim()) && sDescription.trim().equals(pojo.text.trim())) {
                noteExists = true;
                lId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (noteExists) {
            Log.i("GalmeVel", "Restore: note '" + pojo.title.trim() + "' already exists");

            // add and restore (if necessary) tags
            for (String receivedTag : pojo.tags) {
                // A tag is linked only when getTagIdByName finds it (id 0 or more); the import
                // creates tags from the tags section, which precedes the notes, so tags listed
                // there are present by the time a note refers to them.
                long tagId = db.getTagIdByName(receivedTag);
                if (tagId >= 0) {
                    db.addTagToNote(lId, tagId);
                }
            }

            // add and restore (if necessary) reminders
            for (String reminder : pojo.reminders) {
                // Each reminder string is handed on unchanged; any filtering of reminders already
                // on the note is left to addReminderToNoteNew.
                db.addReminderToNoteNew(lId, reminder);
            }

            // add and restore (if necessary) photos
            long[] photoIds = db.getPhotoIDsByNote(lId);
            if (photosIntoXML) {
                // Embedded mode: the temp files were assembled from datablocks and are named by
                // their index within the note; skipped files are not deleted here.
                for (String photoFile : pojo.photoTempFiles) {
                    File tempFoto = new File(photoFile);
                    boolean isNewFoto = true;
                    for (long oldPhotoId : photoIds) {
                        File oldFoto = new File(Tools.getPhotoFileName(oldPhotoId));
                        if (tempFoto.length() == oldFoto.length()) isNewFoto = false;
                    }
                    if (isNewFoto) { // add new foto
                        db.addPhotoToNote(lId, photoFile, true);
                        Log.i("GalmeVel", "Restore: added photo to existing note '" + pojo.title.trim() + "'");
                        iReturn = 1;
                    }
                }
            } else {
                // Zip mode: the temp path is rebuilt from the exported photo id, which is the same
                // name the zip entry was extracted to, so both must keep using the prefix, id and
                // ".jpg".
                for (Long photoId : pojo.tmpPhotoIDs) {
                    String photoFile = Tools.getGalmeVelTempDir() + File.separator + Config.EXPORT_PHOTO_FILE_PREFIX + photoId + ".jpg";
                    File tempFoto = new File(photoFile);
                    boolean isNewFoto = true;
                    for (long oldPhotoId : photoIds) {
                        File oldFoto = new File(Tools.getPhotoFileName(oldPhotoId));
                        if (tempFoto.length() == oldFoto.length()) isNewFoto = false;
                    }
                    if (isNewFoto) { // add new foto
                        long newPhotoId = db.addPhotoToNote(lId, photoFile, true);
                        // photoRotateSettings is keyed by the exported id, and the rotation is
                        // applied to the id the database assigns to the new copy.
                        if (pojo.photoRotateSettings.get(photoId) != null) db.updatePhotoSetRotation(newPhotoId, pojo.photoRotateSettings.get(photoId));
                        Log.i("GalmeVel", "Restore: added photo to existing note '" + pojo.title.trim() + "'");
                        iReturn = 1;
                    } else { // remove temp foto file if it's not going to be added
                        File tempFotoFile = new File(photoFile);
                        // A skipped extracted file is deleted so it does not remain in the temp
                        // directory.
                        if (tempFotoFile.exists()) tempFotoFile.delete();
                    }
                }
            }

        } else {
            Log.i("GalmeVel", "Restoring: note '" + pojo.title.trim() + "' not found in db, restore from file");
            // New note path: the note is created, then tags, rating, reminders and photos are
            // attached, without the size check used for existing notes.
            long noteId = db.createNote(pojo.title, pojo.text, false);
            for (String receivedTag : pojo.tags) {
                long tagId = db.getTagIdByName(receivedTag);
                if (tagId >= 0) db.addTagToNote(noteId, tagId);
            }
            // prio stays null when the note element had no prio attribute or one that failed to
            // parse, and the rating is then left as createNote set it.
            if (pojo.prio != null) db.updateNoteSetRating(noteId, pojo.prio);
            for (String reminder : pojo.reminders) {
                db.addReminderToNoteNew(noteId, reminder);
            }
            if (photosIntoXML) {
                for (String photo : pojo.photoTempFiles) {
                    db.addPhotoToNote(noteId, photo, true);
                }
            } else {
                for (Long photoId : pojo.tmpPhotoIDs) {
                    // Every listed photo is added from its extracted temp file, with the saved
                    // rotation applied to the new photo id.
                    long newPhotoId = db.addPhotoToNote(noteId, Tools.getGalmeVelTempDir() + File.separator + Config.EXPORT_PHOTO_FILE_PREFIX + photoId + ".jpg", true);
                    if (pojo.photoRotateSettings.get(photoId) != null) db.updatePhotoSetRotation(newPhotoId, pojo.photoRotateSettings.get(photoId));
                    Log.i("GalmeVel", "Restore: added photo to existing note '" + pojo.title.trim() + "'");
                }
            }
            iReturn = 1;
        }
        db.close();
        return iReturn;
    }


    /**
     * Checks whether a file lies within the given directory.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The base is canonicalised and ends with a separator, so a resolved path must lie under
        // it: with base "/data/tmp", "/data/tmp/../other.jpg" resolves to "/data/other.jpg" and
        // fails, and the added separator keeps "/data/tmpx/a.jpg" from matching as well.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * Decode a Base64 text and append it to a file.
     *
     * @param sCDATA The encoded data
     * @param sFileName The filename of the last block part file
     */
    private static void appendCDATAtoFile(String sCDATA, String sFileName) {
        // Blocks of one photo arrive in order and each is decoded and written at the current end
        // of the file, so blocks 0, 1 and 2 of a photo fill its bytes in sequence; the caller
        // deletes an old file of the same name at the photo's start tag so the data is not
        // appended to it.
        File file = new File(sFileName);
        if (!file.exists()) {
            try {
                // A failed creation is only logged; opening the RandomAccessFile in "rw" mode
                // below also creates a missing file.
                file.createNewFile();
            } catch (Exception e) {
                Log.e("GalmeVel", sFileName + " cannot be created: " + e.toString());
            }
        }
        RandomAccessFile rFile = null;
        try {
            rFile = new RandomAccessFile(file, "rw");
            byte[] decodedBytes = Base64.decode(sCDATA);
            long longlength = rFile.length();
            // Seeking to the current length is what makes each call append instead of overwriting
            // the previous block.
            rFile.seek(longlength);
            rFile.write(decodedBytes);
            rFile.close();
        } catch (IOException e1) {
            Log.e("GalmeVel", "Error writing CDATA to file " + sFileName + ": " + e1.toString());
        }
        if (rFile != null) {
            try {
                rFile.close();
            } catch (IOException e1) {
                Log.e("GalmeVel", "Error writing CDATA to file " + sFileName + ": " + e1.toString());
            }
        }
    }


    /**
     * This will export all the data of the database into an xml file in a background thread.
     *
     * @param showNotification If a notification is shown during the backup
     * @param showProgress If a progress dialog is created
     * @param fileName The name of the zip file, or null to write only the xml file
     */
    public void backupAllNotes(boolean showNotification, boolean showProgress, String fileName) {
        // The dialog is configured with the title, wait text and a progress of 0 but is not shown
        // here; without progress the field is reset to null.
        if (showProgress) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(R.string.preference_backup_title);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
        } else {
            mProgressDialog = null;
        }
        // Returns at once; the export runs on the new thread and reports back only through
        // messages. A null fileName writes just the XML file, any other value also builds the zip.
        new ImportExportThread(mContext, ACTION_EXPORT, showNotification, fileName).start();
    }


    /**
     * Always creates the progress dialog; fileName must be the zip to read, since the thread opens
     * it directly and a null or missing file ends in an MSG_ERROR message.
     */
    public void restoreFromFile(boolean showNotification, String fileName) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.preference_restore_title);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        new ImportExportThread(mContext, ACTION_IMPORT, showNotification, fileName).start();
    }


    /**
     * Both are called from the worker thread, so an implementation that updates the UI has to pass
     * the message on to the UI thread, for example through a Handler.
     */
    protected abstract Message obtainMessage();
    protected abstract void sendMessage(Message message);


    /**
     * This Thread class will import or export the XML file in the background.
     */
    private class ImportExportThread extends Thread {
        /**
         * mState becomes STATE_DONE when either operation finishes; setState lets other code
         * change it.
         */
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;

        int mState;
        /**
         * Chooses between embedding photos as Base64 datablocks in the XML and storing them as
         * separate zip entries. Export and import of the same file need the same value, because
         * the import reads datablocks only when it is true.
         */
        boolean mPhotosIntoXML = false;
        int mAction;
        /**
         * The thread keeps its own context, which shadows the outer field of the same name inside
         * this class.
         */
        Context mContext;
        boolean mShowNotification;
        boolean mZipFile;
        String mZipFileName;


        /**
         * Main constructor of the class
         * @param context The context for the thread
         * @param action ACTION_EXPORT or ACTION_IMPORT
         * @param showNotification If a notification is shown during the operation
         * @param zipFileName The name of the zip file (if required, otherwise null)
         */
        ImportExportThread(Context context, int action, boolean showNotification, String zipFileName) {
            mContext = context;
            mAction = action;
            mShowNotification = showNotification;
            // Export builds the zip only when a file name was given; import needs the name in any
            // case.
            if (zipFileName == null) mZipFile = false; else mZipFile = true;
            mZipFileName = zipFileName;
        }

        /**
         * Run method of the thread, differentiates between import end export
         */
        @Override
        public void run() {
            switch (mAction) {
                case ACTION_EXPORT:
                    exportToFile();
                    break;
                case ACTION_IMPORT:
                    importZipFile();
                    break;
                default:
                    Log.e("GalmeVel", "unknown action in XMLSerializer");
                    break;
            }
        }

        /**
         * This method will unzip the zip file pointed to in mZipFileName and import the notes of its
         * xml file into the database. If a note with the same title and text exists, it will not be
         * created again, otherwise it is created in the database.
         */
        public void importZipFile() {
            String sMessage = null;
            ZipInputStream zis = null;
            BufferedOutputStream dest = null;
            FileInputStream f = null;
            try {
                {
                    // A maximum of 1 is sent first as a placeholder; it is replaced by the count
                    // attribute once the notes element is read.
                    Message msg = obtainMessage();
                    msg.what = MSG_MAX;
                    msg.arg1 = 1;
                    sendMessage(msg);
                }

                {
                    Message msg = obtainMessage();
                    msg.what = MSG_PROGRESS;
                    msg.arg1 = 0;
                    sendMessage(msg);
                }

                if (mShowNotification) {
                    Message msg = obtainMessage();
                    msg.what = MSG_NOTIFICATION_SHOW_BACKUP;
                    sendMessage(msg);
                }

                // delete existing xml file
                File oldXMLFile = new File(Tools.getExportXMLFileName());
                // The old XML is removed first so that a zip without the XML entry fails when the
                // file is opened for parsing, instead of silently re-reading an earlier export.
                if (oldXMLFile.exists()) oldXMLFile.delete();

                File zipFile = new File(mZipFileName); // the zip file
                FileInputStream fis = new FileInputStream(zipFile);
                BufferedInputStream bis = new BufferedInputStream(fis, ZIP_BLOCK_SIZE);
                zis = new ZipInputStream(bis);
                ZipEntry entry;
                // The XML entry goes to the export XML path, entries starting with the photo
                // prefix go to the temp directory under their own name, and all other entries are
                // skipped.
                while ((entry = zis.getNextEntry()) != null) {
                    int count;
                    byte[] buffer = new byte[ZIP_BLOCK_SIZE];
                    String outputFile = "";
                    if (entry.getName().equals(Config.EXPORT_XML_FILE_NAME)) outputFile = Tools.getExportXMLFileName();
                    if (entry.getName().startsWith(Config.EXPORT_PHOTO_FILE_PREFIX)) {
                        outputFile = Tools.getGalmeVelTempDir() + File.separator + entry.getName();
                        // Entry names are resolved before writing, and an entry that would land
                        // outside the temp directory aborts the whole import through the catch
                        // below.
                        if (!isInsideDir(new File(Tools.getGalmeVelTempDir()), new File(outputFile))) {
                            throw new IOException("zip entry " + entry.getName() + " points outside of " + Tools.getGalmeVelTempDir());
                        }
                    }
                    if (outputFile.length() == 0) continue; // an entry the backup does not write is skipped
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    dest = new BufferedOutputStream(fos, buffer.length);
                    // zis.read returns -1 at the end of the current entry, so each output file
                    // receives only that entry's bytes.
                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        dest.write(buffer, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
                zis.close();
                fis.close();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace awareness on, the attributes are looked up with the empty
                // namespace "", which matches the way the exporter writes them.
                factory.setNamespaceAware(true);
                XmlPullParser xrp = factory.newPullParser();
                f = new FileInputStream(Tools.getExportXMLFileName());
                xrp.setInput(f, XMLSerializer.ENCODING);
                // the data structure/POJO to store the note from the XML file
                NotePOJO pojo = new NotePOJO();
                int notesTotal = 0;
                int notesAdded = 0;

                while (true) {
                    // nextToken is used instead of next so that CDATA sections come back as
                    // separate CDSECT events, which the datablock handling depends on.
                    int eventType = xrp.nextToken();

                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = xrp.getName();
                        String cData;
                        // Tags are stored as soon as their element is read; exported files list
                        // them before any note refers to them.
                        if (tagName.equalsIgnoreCase(XMLTAG_TAG)) {
                            cData = xrp.getAttributeValue("", XMLATT_NAME);
                            if (cData != null) checkAndStoreTag(mContext, cData);
                        } else if (tagName.equalsIgnoreCase(XMLTAG_NOTES)) {
                            String countString = xrp.getAttributeValue("", XMLATT_COUNT);
                            int count = 0;
                            try {
                                // A missing count makes parseInt(null) throw, and the maximum then
                                // stays at 0.
                                count = Integer.parseInt(countString);
                            } catch (Exception e) {
                                // ignored, use 0 notes total
                            }
                            Message msg = obtainMessage();
                            msg.what = MSG_MAX;
                            msg.arg1 = count;
                            sendMessage(msg);
                        } else if (tagName.equalsIgnoreCase(XMLTAG_NOTE)) {
                            // Each note starts with a fresh NotePOJO; the previous note was
                            // already stored at its end tag, so its temp files can be removed now.
                            pojo.deleteTempFiles(); // remove previous note's picture files
                            pojo = new NotePOJO();
                            cData = xrp.getAttributeValue("", XMLATT_PRIO);
                            if (cData != null && cData.length() > 0) {
                                try {
                                    pojo.prio = Integer.parseInt(cData);
                                } catch (NumberFormatException nfe) {
                                    Log.e("GalmeVel", "error in XML attr prio "+nfe.toString());
                                }
                            }
                        } else if (tagName.equalsIgnoreCase(XMLTAG_TITLE)) {
                            // nextText reads up to and consumes the end tag, so no END_TAG event
                            // is seen for title, text or taggedwith.
                            pojo.title = xrp.nextText();
                        } else if (tagName.equalsIgnoreCase(XMLTAG_TEXT)) {
                            pojo.text = xrp.nextText();
                        } else if (tagName.equalsIgnoreCase(XMLTAG_TAGGED_WITH)) {
                            // here we just store the tag name in order to put in into this notes tag field later
                            pojo.tags.add(xrp.nextText());
                        } else if (tagName.equalsIgnoreCase(XMLTAG_REMINDER)) {
                            String reminderString = xrp.getAttributeValue("", XMLATT_TST);
                            // The timestamp attribute is added as read, including null when it is
                            // missing.
                            pojo.reminders.add(reminderString);
                        } else if (tagName.equalsIgnoreCase(XMLTAG_PHOTO)) {
                            String idString = xrp.getAttributeValue("", XMLATT_ID);
                            // A missing or non-numeric id throws here, which ends the whole import
                            // through the outer catch.
                            long id = Long.parseLong(idString);
                            pojo.tmpPhotoIDs.add(id);
                            try {
                                // if there is a rotation in the xml photo tag, apply it to the new file
                                String rotationString = xrp.getAttributeValue("", XMLATT_ROTATE);
                                // A missing rotate attribute makes parseInt(null) throw; this is
                                // caught and logged, and the photo is kept without a rotation.
                                Integer rotation = Integer.parseInt(rotationString);
                                if (rotation != null) pojo.photoRotateSettings.put(id, rotation);
                            } catch (Exception e) {
                                Log.e("GalmeVel", "error reading photo tag: "+e.toString());
                            }
                            if (mPhotosIntoXML) {
                                // remove temp file for consistent file naming!
                                File f1 = new File(Tools.getGalmeVelTempDir() + "/" + Config.EXPORT_PHOTO_FILE_PREFIX + pojo.photoTempFiles.size() + ".jpg");
                                if (f1.exists()) f1.delete();
                            }
                        } else if (tagName.equalsIgnoreCase(XMLTAG_DATA_BLOCK) && mPhotosIntoXML) {
                            // Only the token right after the datablock start tag is checked; if it
                            // is not a CDATA section, for example whitespace, that block is not
                            // written.
                            eventType = xrp.nextToken();
                            if (eventType == XmlPullParser.CDSECT) {
                                XMLSerializer.appendCDATAtoFile(xrp.getText(), Tools.getGalmeVelTempDir() + "/" + Config.EXPORT_PHOTO_FILE_PREFIX + pojo.photoTempFiles.size() + ".jpg");
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String endTagName = xrp.getName();
                        // The note is stored only at its end tag, once all child elements are
                        // collected; progress then reports the number of notes processed so far.
                        if (endTagName.equalsIgnoreCase(XMLTAG_NOTE)) {
                            notesTotal++;
                            notesAdded += checkAndStoreNote(mContext, pojo, mPhotosIntoXML);
                            Message msg = obtainMessage();
                            msg.what = MSG_PROGRESS;
                            msg.arg1 = notesTotal;
                            sendMessage(msg);
                        } else if (endTagName.equalsIgnoreCase(XMLTAG_PHOTO) && mPhotosIntoXML) {
                            // add the temp file to the pojos temp files
                            pojo.photoTempFiles.add(Tools.getGalmeVelTempDir() + "/" + Config.EXPORT_PHOTO_FILE_PREFIX + pojo.photoTempFiles.size() + ".jpg");
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break; // while (true)
                    }
                }
                Log.i("GalmeVel", "Restore: " + notesTotal + " notes checked, " + notesAdded + " notes restored");
                // The last note has no following note start tag, so its temp files are removed
                // here.
                pojo.deleteTempFiles();
                f.close();

            } catch (Exception e) {
                // Any exception during unzipping or parsing ends the import; notes and tags stored
                // before that point remain in the database.
                sMessage = "Error reading xml file " + Tools.getExportXMLFileName() + ": " + e.toString();
                Log.e("GalmeVel", sMessage);
                try {
                    if (zis != null) zis.close();
                    if (f != null) f.close();
                    if (dest != null) dest.close();
                } catch (IOException e1) {
                    Log.e("GalmeVel", "Error closing files of the restore: " + e1.toString());
                }
            }

            // The error is sent before the done message, so the receiver knows the outcome when
            // the done signal arrives.
            if (sMessage != null && !sMessage.equals("")) {

                Message msg = obtainMessage();
                msg.what = MSG_ERROR;
                msg.obj = sMessage;
                sendMessage(msg);
            }
            Message msg = obtainMessage();
            msg.what = MSG_PROGRESS;
            // The done signal is a MSG_PROGRESS message with arg1 MSG_DONE (-1) and is sent
            // whether the import succeeded or failed.
            msg.arg1 = MSG_DONE;
            sendMessage(msg);
            mState = STATE_DONE;
        }


        /**
         * This will export all the data of the database into an xml file
         */
        public void exportToFile() {
            mState = STATE_RUNNING;

            String sMessage = null;

            // Runs before the database is opened and counted.
            Tools.checkAndFixLostPhotos(mContext);

            List<Long> pictureIDs = new ArrayList<Long>();

            // initialize and open
            DBA db = new DBA(mContext);
            db.openReadOnly();
            Cursor cursor = db.fetchNotesAll(0);

            cursor.moveToFirst();
            long notesCount = cursor.getCount();
            // One progress step is counted per note and, when photos become separate zip entries,
            // one per photo: 10 notes and 4 photos give a maximum of 14.
            long totalItemsToExport = notesCount;
            if (!mPhotosIntoXML) {
                totalItemsToExport = totalItemsToExport + db.getNumberOfPhotos();
            }
            {
                Message msg = obtainMessage();
                msg.what = MSG_MAX;
                msg.arg1 = (int) totalItemsToExport;
                sendMessage(msg);
            }
            {
                Message msg = obtainMessage();
                msg.what = MSG_PROGRESS;
                msg.arg1 = 0;
                sendMessage(msg);
            }
            if (mShowNotification) {
                Message msg = obtainMessage();
                msg.what = MSG_NOTIFICATION_SHOW_BACKUP;
                sendMessage(msg);
            }
            cursor.moveToFirst();

            FileWriter fw = null;
            RandomAccessFile rFile = null;
            // If the indentation feature cannot be set, this is logged and the file is written
            // without indentation.
            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (Exception e) {
                // ignore if module is not able to do without indenting...
                Log.e("GalmeVel", "XML feature http://xmlpull.org/v1/doc/features.html#indent-output not working: " + e.toString());
            }

            // BEGIN writing xml file
            try {
                // The XML is always written to the export XML path first; the zip, if requested,
                // is built from that file afterwards.
                fw = new FileWriter(Tools.getExportXMLFileName());
                serializer.setOutput(fw);
                serializer.startDocument(ENCODING, true);
                // First write all the known tags
                serializer.startTag("", XMLTAG_TAGS);
                Cursor tagsCursor = db.fetchAllTags();
                tagsCursor.moveToFirst();
                while (!tagsCursor.isAfterLast()) {
                    String sTag = tagsCursor.getString(tagsCursor.getColumnIndex("tag"));
                    // A null tag is written as an empty name attribute.
                    if (sTag == null) sTag = "";
                    serializer.startTag("", XMLTAG_TAG);
                    serializer.attribute("", XMLATT_NAME, "" + sTag);
                    serializer.endTag("", XMLTAG_TAG);
                    tagsCursor.moveToNext();
                }
                tagsCursor.close();
                serializer.endTag("", XMLTAG_TAGS);
                serializer.startTag("", XMLTAG_NOTES);
                // The import uses this count as its progress maximum.
                serializer.attribute("", XMLATT_COUNT, "" + cursor.getCount());

                while (!cursor.isAfterLast()) {

                    Message msg = obtainMessage();
                    msg.what = MSG_PROGRESS;
                    // Progress uses the zero-based cursor position, so the first note reports 0
                    // and the last reports count minus 1.
                    msg.arg1 = cursor.getPosition();
                    sendMessage(msg);

                    // here read the data from the note in the database
                    long lId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String sTitle = cursor.getString(cursor.getColumnIndex("title"));
                    String sText = cursor.getString(cursor.getColumnIndex("description"));
                    String sReminderLocal = cursor.getString(cursor.getColumnIndex("reminder_lcl"));
                    Integer prio = cursor.getInt(cursor.getColumnIndexOrThrow("rating"));

                    serializer.startTag("", XMLTAG_NOTE);
                    serializer.attribute("", XMLATT_ID, "" + lId);
                    if (prio != null) {
                        serializer.attribute("", XMLATT_PRIO, prio.toString());
                    }

                    for (String sTag : db.getTagsByNoteId(lId)) {
                        serializer.startTag("", XMLTAG_TAGGED_WITH);
                        serializer.text(sTag);
                        serializer.endTag("", XMLTAG_TAGGED_WITH);
                    }
                    serializer.startTag("", XMLTAG_TITLE);
                    serializer.text(sTitle);
                    serializer.endTag("", XMLTAG_TITLE);

                    serializer.startTag("", XMLTAG_TEXT);
                    serializer.text(sText);
                    serializer.endTag("", XMLTAG_TEXT);

                    long[] picIds = db.getPhotoIDsByNote(lId);
                    int counter = 0;
                    if (picIds.length > 0) {
                        for (long id : picIds) {
                            // Photo ids are collected for the zip step, which copies each photo
                            // file into the archive.
                            pictureIDs.add(id);
                            serializer.startTag("", XMLTAG_PHOTO);
                            serializer.attribute("", XMLATT_ID, ""+id);
                            // The rotation is always written, so the import can reapply it to the
                            // restored photo.
                            serializer.attribute("", XMLATT_ROTATE, ""+db.getPhotoRotation(id));
                            if (mPhotosIntoXML) {
                                // add the picture into as a CDSECT, for this we must encode in Base64
                                File f = new File(Tools.getPhotoFileName(id));
                                long fotoLength = f.length();
                                rFile = new RandomAccessFile(f, "r");
                                boolean allWritten = false;
                                counter = 0;
                                while (!allWritten) {
                                    int iBlockSize;
                                    if (counter + FOTO_BLOCK_SIZE < fotoLength) {
                                        iBlockSize = FOTO_BLOCK_SIZE;
                                    } else {
                                        // The last block takes only the bytes that remain, 45200
                                        // in the example above.
                                        iBlockSize = (int) fotoLength-counter;
                                    }
                                    byte[] sBlock = new byte[iBlockSize];
                                    rFile.seek(counter);
                                    int iReadBytes = rFile.read(sBlock, 0, iBlockSize);
                                    if (iReadBytes > 0) {
                                        counter += iReadBytes;
                                        serializer.startTag("", XMLTAG_DATA_BLOCK);
                                        // The block number is the start offset divided by the
                                        // block size, 0 for bytes 0 to 102399, 1 for the next
                                        // block, and so on.
                                        serializer.attribute("", XMLATT_NUMBER, "" + ((counter - iReadBytes) / FOTO_BLOCK_SIZE));
                                        serializer.cdsect(Base64.encode(sBlock));
                                        serializer.endTag("", XMLTAG_DATA_BLOCK);
                                        // write the output stream to the file which is already opened
                                        serializer.flush();
                                        fw.flush();
                                        // The loop stops once all bytes are read, or when a read
                                        // returns no data.
                                        if (counter >= fotoLength) allWritten = true;
                                    } else {
                                        allWritten = true;
                                    }
                                    // add some progress messages...
                                    msg = obtainMessage();
                                    msg.what = MSG_SET_MESSAGE;
                                    // The percentage uses integer division: after the first block
                                    // of a 250000-byte photo, 102400 * 100 / 250000 gives 40%,
                                    // then 81%, then 100%.
                                    msg.obj = mContext.getResources().getString(R.string.message_please_wait) + " (" + mContext.getResources().getString(R.string.button_main_new_photo) + " " + (counter * 100 / fotoLength) + "%)";
                                    sendMessage(msg);
                                }
                                rFile.close();
                                msg = obtainMessage();
                                msg.what = MSG_SET_MESSAGE;
                                msg.obj = mContext.getResources().getString(R.string.message_please_wait);
                                sendMessage(msg);
                            }
                            serializer.endTag("", XMLTAG_PHOTO);
                        }
                    }

                    // A reminder element is written only for a non-empty local reminder value, and
                    // the value is trimmed.
                    if (sReminderLocal != null && sReminderLocal.length() > 0) {
                        serializer.startTag("", XMLTAG_REMINDER);
                        serializer.attribute("", XMLATT_TST, ""+sReminderLocal.trim());
                        serializer.endTag("", XMLTAG_REMINDER);
                    }

                    serializer.endTag("", XMLTAG_NOTE);
                    cursor.moveToNext();
                    // write the output stream to the file which is already opened
                    serializer.flush();
                    fw.flush();
                } // end while cursor

                serializer.endTag("", XMLTAG_NOTES);
                serializer.endDocument();
                fw.close();

            } catch (Exception e) {
                // On failure the XML file may be incomplete; the zip step below still runs and
                // packs whatever was written.
                sMessage = "Error writing xml file " + Tools.getExportXMLFileName() + ": " + e.toString();
                Log.e("GalmeVel", sMessage);
                try {
                    if (rFile != null) rFile.close();
                    if (fw != null) fw.close();
                } catch (IOException e1) {
                    Log.e("GalmeVel", "Error closing files of the export: " + e1.toString());
                }
            }

            // The cursor and database are closed after the XML step whether it succeeded or not.
            cursor.close();
            db.close();

            // zip file
            if (mZipFile) {
                ZipOutputStream zos = null;
                BufferedInputStream bf = null;
                try {
                    File file = new File(mZipFileName); // the zip file
                    FileOutputStream fos = new FileOutputStream(file);
                    zos = new ZipOutputStream(new BufferedOutputStream(fos, ZIP_BLOCK_SIZE));
                    // Level 0 stores every entry uncompressed.
                    zos.setLevel(0); // no compression
                    ZipEntry entry;
                    // The entry name must be Config.EXPORT_XML_FILE_NAME, because the import
                    // recognises only that name and the photo prefix.
                    entry = new ZipEntry(Config.EXPORT_XML_FILE_NAME);
                    zos.putNextEntry(entry);
                    FileInputStream origin = new FileInputStream(Tools.getExportXMLFileName());
                    bf = new BufferedInputStream(origin, ZIP_BLOCK_SIZE);
                    int count;
                    byte buffer[] = new byte[ZIP_BLOCK_SIZE];
                    while ((count = bf.read(buffer, 0, ZIP_BLOCK_SIZE)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                    zos.closeEntry();
                    zos.flush();
                    bf.close();
                    // add all the picture files
                    if (!mPhotosIntoXML) {
                        int counter = 0;
                        for (Long id : pictureIDs){
                            // The entry name is the prefix plus the photo id plus ".jpg", the same
                            // name checkAndStoreNote rebuilds from the photo's id attribute after
                            // extraction.
                            entry = new ZipEntry(Config.EXPORT_PHOTO_FILE_PREFIX + id + ".jpg");
                            zos.putNextEntry(entry);
                            origin = new FileInputStream(Tools.getPhotoFileName(id));
                            bf = new BufferedInputStream(origin, ZIP_BLOCK_SIZE);
                            while ((count = bf.read(buffer, 0, ZIP_BLOCK_SIZE)) != -1) {
                                zos.write(buffer, 0, count);
                            }
                            zos.closeEntry();
                            zos.flush();
                            bf.close();
                            counter++;
                            {
                                Message msg = obtainMessage();
                                msg.what = MSG_PROGRESS;
                                // Photo progress continues after the notes: with 10 notes, the
                                // first photo reports 11.
                                msg.arg1 = (int) notesCount + counter;
                                sendMessage(msg);
                            }
                        }
                    }
                    zos.close();
                    // remove the xml file
                    File fileToRemove = new File(Tools.getExportXMLFileName());
                    // The XML file is removed only after the zip was written without error; on
                    // failure it stays on disk.
                    fileToRemove.delete();
                } catch (Exception e) {
                    // The zip error text is appended to any message left by the XML step.
                    sMessage += " error creating zip file: " + e.toString();
                    Log.e("GalmeVel", sMessage);
                    try {
                        if (bf != null) bf.close();
                        if (zos != null) zos.close();
                    } catch (IOException e1) {
                        Log.e("GalmeVel", "Error closing files of the zip file: " + e1.toString());
                    }
                }
                File zipFile = new File(mZipFileName); // the zip file
                // The size is logged even when building the zip failed.
                long kbytes = zipFile.length() / 1024;
                Log.i("GalmeVel", "Backup done (" + kbytes + "kb in file " + mZipFileName +")");
            } else {
                // do not create a zip file when backing up just to a text file...
                File xmlFile = new File(Tools.getExportXMLFileName()); // the xml text file
                long kbytes = xmlFile.length() / 1024;
                Log.i("GalmeVel", "Export done (" + kbytes + "kb in file " + Tools.getExportXMLFileName() + ")");
            }
            if (sMessage != null && !sMessage.equals("")) {
                Message msg = obtainMessage();
                msg.what = MSG_ERROR;
                msg.obj = sMessage;
                sendMessage(msg);
            }
            // The backup timestamp is saved only when no error occurred, for zip and XML-only
            // exports alike.
            if (sMessage == null) {
                // store timestamp of last zip file backup
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(Config.PREF_LAST_BACKUP_ZIP_CREATED, System.currentTimeMillis());
                editor.commit();
            }
            Message msg = obtainMessage();
            msg.what = MSG_PROGRESS;
            // The done signal is sent after any error message, as in the import.
            msg.arg1 = MSG_DONE;
            sendMessage(msg);

            mState = STATE_DONE;
        }

        /**
         * Overwrites the state that both operations set to STATE_DONE when they finish.
         */
        public void setState(int iState) {
            mState = iState;
        }
    }
}
