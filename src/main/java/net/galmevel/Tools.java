/*
 * Static helpers shared across the app for external-storage paths, file I/O, one-time database and
 * photo upkeep, automatic recovery-point backups, and per-activity layout setup. The directory
 * getters build paths under the external storage root and remember in static flags that a folder
 * exists, so later calls skip the file system. The photo and backup file-name helpers build on
 * those getters. Layout helpers call newer platform methods by name through Reflection and log any
 * failure. Static fields carry state between calls: the cached theme color, the font factor, the
 * typeface, the location adapter and screen-size flags that adjustLayout sets and resizeTextField
 * reads.
 */
package net.galmevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.parse.User;

/**
 * Simple tools for Note Monger.
 */
public class Tools {
    /**
     *  Android 3.0 Version Honeycomb
     */
    public static final int VERSION_HONEYCOMB = 11;

    /**
     * Folder names joined under the external storage root; the photo and preview folders and the
     * temp folder sit inside the main folder.
     */
    private static String galmeVelDir = "GalmeVel";
    private static String tempDir = "temp";
    private static String photoDir = "fotos";
    private static String previewDir = "preview";

    /**
     * Per-process caches, one per folder, set to true once a getter has seen or created that
     * folder. After that the getter returns the path without touching the file system, so a folder
     * removed later is still reported as present until the process restarts.
     */
    private static boolean existsGalmeVelDir = false;
    private static boolean existsTempDir = false;
    private static boolean existsPhotoDir = false;
    private static boolean existsPreviewDir = false;
    private static boolean existsExportDir = false;

    /**
     * returns the path of the Note Monger directory, or null if it cannot be created
     */
    public static String getGalmeVelDir() {
        // The path ends with a separator, so callers append a bare file name, e.g. root +
        // "/GalmeVel/" + "x.zip".
        String lTestPath = Environment.getExternalStorageDirectory() + File.separator + galmeVelDir + File.separator;
        if (existsGalmeVelDir) {
            return lTestPath;
        }
        File lF = new File(lTestPath);
        // An existing plain file with the folder's name blocks creation, so null is returned
        // rather than a path that cannot hold files.
        if (lF.exists()) {
            if (lF.isDirectory()) {
                existsGalmeVelDir = true;
                return lTestPath;
            } else {
                Log.e("GalmeVel", "File with name " + lTestPath + " exists, cannot create directory. "
                        + "Please remove this file.");
                return null;
            }
        }
        // mkdir creates only this one level; the external storage root must already exist.
        if (lF.mkdir()) {
            existsGalmeVelDir = true;
            return lTestPath;
        } else {
            Log.e("GalmeVel", "Cannot create directory " + lTestPath + ", returning null");
            return null;
        }
    }

    /**
     * Checks the storage permission on API level 22 and above and requests it, if not yet granted.
     *
     * @return true, if the permission is granted
     */
    public static boolean hasStoragePermission(Activity pActivity, int pRequestCode) {
        // Returns false after starting the request, so the caller must wait for the activity's
        // permission result delivered with pRequestCode before touching external storage.
        Log.i("GalmeVel", "hasStoragePermission()");

        // Below API level 22 no runtime check is made and the permission is taken as granted.
        if (Build.VERSION.SDK_INT >= 22) {
            int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(pActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                Log.e("GalmeVel", "Permission not yet granted");
                requestPermissionExternalStorage(pActivity, pRequestCode);
                return false;
            } else {
                Log.e("GalmeVel", "Permission already granted");
                return true;
            }
        } else {
            Log.e("GalmeVel", "Permission already granted");
            return true;
        }
    }

    private static void requestPermissionExternalStorage(Activity pActivity, int pRequestCode) {
        // The request is made also after an earlier denial, so the platform shows its dialog again.
        ActivityCompat.requestPermissions(
                pActivity,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pRequestCode);
    }

    /**
     * returns the path of the temp directory, or null if it cannot be created
     */
    public static String getGalmeVelTempDir() {
        // Same lookup and caching as getGalmeVelDir, but for the temp folder inside the main
        // folder, guarded by its own flag existsTempDir.
        String lTestPath = Environment.getExternalStorageDirectory() + File.separator + galmeVelDir + File.separator + tempDir + File.separator;
        if (existsTempDir) {
            return lTestPath;
        }
        File lF = new File(lTestPath);
        if (lF.exists()) {
            if (lF.isDirectory()) {
                existsTempDir = true;
                return lTestPath;
            } else {
                Log.e("GalmeVel", "File with name " + lTestPath + " exists, cannot create directory. "
                        + "Please remove this file.");
                return null;
            }
        }
        // mkdir does not create parents, so the main folder is made first. The result is ignored:
        // if the main folder cannot be made, the mkdir below fails and null is returned.
        getGalmeVelDir();
        if (lF.mkdir()) {
            existsTempDir = true;
            return lTestPath;
        } else {
            Log.e("GalmeVel", "Cannot create directory " + lTestPath);
            return null;
        }
    }

    /**
     * returns the path of the photo directory, or null if it cannot be created
     */
    public static String getGalmeVelPhotoDir() {
        // Same pattern as the temp folder, for full-size photos, with its own flag existsPhotoDir.
        String lTestPath = Environment.getExternalStorageDirectory() + File.separator + galmeVelDir + File.separator + photoDir + File.separator;
        if (existsPhotoDir) {
            return lTestPath;
        }
        File lF = new File(lTestPath);
        if (lF.exists()) {
            if (lF.isDirectory()) {
                existsPhotoDir = true;
                return lTestPath;
            } else {
                Log.e("GalmeVel", "File with name " + lTestPath + " exists, cannot create directory. "
                        + "Please remove this file.");
                return null;
            }
        }
        // The main folder is created first because mkdir below creates only the last path level.
        getGalmeVelDir();
        if (lF.mkdir()) {
            existsPhotoDir = true;
            return lTestPath;
        } else {
            Log.e("GalmeVel", "Cannot create directory " + lTestPath);
            return null;
        }
    }

    /**
     * returns the path of the preview directory, or null if it cannot be created
     */
    public static String getGalmeVelPreviewDir() {
        // Same pattern again, for the preview images written by the getPhoto*FileName helpers,
        // with its own flag existsPreviewDir.
        String lTestPath = Environment.getExternalStorageDirectory() + File.separator + galmeVelDir + File.separator + previewDir + File.separator;
        if (existsPreviewDir) {
            return lTestPath;
        }
        File lF = new File(lTestPath);
        if (lF.exists()) {
            if (lF.isDirectory()) {
                existsPreviewDir = true;
                return lTestPath;
            } else {
                Log.e("GalmeVel", "File with name " + lTestPath + " exists, cannot create directory. "
                        + "Please remove this file.");
                return null;
            }
        }
        // Parent folder first, as in the other sub-folder getters.
        getGalmeVelDir();
        if (lF.mkdir()) {
            existsPreviewDir = true;
            return lTestPath;
        } else {
            Log.e("GalmeVel", "Cannot create directory " + lTestPath);
            return null;
        }
    }

    /**
     * Resolves the public pictures folder, appends "Note Monger", and creates it if needed. Both
     * the field DIRECTORY_PICTURES and getExternalStoragePublicDirectory are looked up by name, so
     * any failure, such as a missing member, lands in the catch and the DCIM folder on external
     * storage is used instead.
     */
    public static String getPhotoGalleryExportDir() {
        String lTestPath = null;
        try {
            String lStrDirectoryPictures
                    = (String) Reflection.getStaticAttribute(Environment.class, "DIRECTORY_PICTURES");
            File lTestFile = (File) Reflection.invokeStaticMethod(Environment.class, "getExternalStoragePublicDirectory",
                    new Class[] { String.class }, new String[] { lStrDirectoryPictures });
            lTestPath = lTestFile.getAbsolutePath();
        } catch (Throwable t) {
            Log.w("GalmeVel", "cannot get gallery dir: " + t.toString());
        }
        if (lTestPath == null) {
            lTestPath = Environment.getExternalStorageDirectory() + File.separator + "DCIM";
        }
        // The suffix is appended before the cache check, so the returned path always carries the
        // same sub-folder and trailing separator.
        lTestPath += File.separator + "Note Monger" + File.separator;

        if (existsExportDir) {
            return lTestPath;
        }
        File lF = new File(lTestPath);
        if (lF.exists()) {
            if (lF.isDirectory()) {
                existsExportDir = true;
                return lTestPath;
            } else {
                Log.e("GalmeVel", "File with name " + lTestPath + " exists, cannot create directory. "
                        + "Please remove this file.");
                return null;
            }
        }
        // mkdirs, unlike the other getters, also creates any missing parent folders of the export
        // path.
        if (lF.mkdirs()) {
            existsExportDir = true;
            return lTestPath;
        } else {
            Log.e("GalmeVel", "Cannot create directory " + lTestPath);
            return null;
        }
    }

    /**
     * getBackupZipFileName and getRecoveryPointFileName below build their paths the same way and
     * share this behavior.
     */
    public static String getExportXMLFileName() {
        // If getGalmeVelDir returns null, string concatenation turns this into a path starting
        // with "null".
        return getGalmeVelDir() + Config.EXPORT_XML_FILE_NAME;
    }

    public static String getBackupZipFileName() {
        return getGalmeVelDir() + Config.BACKUP_FILE_NAME;
    }

    /**
     * The file written by createDataRecoveryPoint and offered for restore by
     * handleExistingRecoveryPoint.
     */
    public static String getRecoveryPointFileName() {
        return getGalmeVelDir() + Config.AUTO_BACKUP_FILE_NAME;
    }

    /**
     * Get name of the temporary photo file
     * @return complete file name
     */
    public static String getTempPhotoFileName() {
        // A single fixed temp name: each writer overwrites it, so only one photo can pass through
        // it at a time; migratePhotos uses it one photo after another.
        return getGalmeVelTempDir() + Config.TEMP_PHOTO_FILE_NAME;
    }

    /**
     * get filename of the picture
     * @param pPhotoId  PHOTO id
     * @return complete file name
     */
    public static String getPhotoFileName(long pPhotoId) {
        // Full-size photos are keyed only by the photo id, e.g. id 42 gives photo folder +
        // "picture_42.jpg". checkAndFixLostPhotos checks for this exact name.
        return getGalmeVelPhotoDir() + "picture_" + pPhotoId + ".jpg";
    }

    /**
     * get filename for the small preview of the picture
     * @param pPhotoId  PHOTO id
     * @return complete file name
     */
    public static String getPhotoSFileName(long pPhotoId) {
        // The three preview sizes differ only in the suffix before ".jpg" (".s", ".m", ".xs"), so
        // all previews of one photo share the prefix "picture_<id>".
        return getGalmeVelPreviewDir() + "picture_" + pPhotoId + ".s.jpg";
    }

    /**
     * get filename for the medium preview of the picture
     * @param pPhotoId  PHOTO id
     * @return complete file name
     */
    public static String getPhotoMFileName(long pPhotoId) {
        return getGalmeVelPreviewDir() + "picture_" + pPhotoId + ".m.jpg";
    }

    /**
     * get filename for the x-small preview of the picture
     * @param pPhotoId  PHOTO id
     * @return complete file name
     */
    public static String getPhotoXSFileName(long pPhotoId) {
        return getGalmeVelPreviewDir() + "picture_" + pPhotoId + ".xs.jpg";
    }

    /**
     * Copy a file (via read/write)
     * @param pSrcFileName
     * @param pDstFileName
     * @throws IOException
     */
    public static void copyFile(String pSrcFileName, String pDstFileName) throws IOException {
        // FileOutputStream truncates an existing destination, so the copy replaces it rather than
        // appending.
        File lSrcFile = new File(pSrcFileName);
        File lDstFile = new File(pDstFileName);
        InputStream in = new FileInputStream(lSrcFile);
        OutputStream out;
        // If the destination cannot be opened, the already open source stream is closed before the
        // exception is passed on.
        try {
            out = new FileOutputStream(lDstFile);
        } catch (IOException e) {
            in.close();
            throw(e);
        }
        // Transfer bytes from in to out
        byte[] lBuffer = new byte[1024];
        int len;
        try {
            // read returns -1 at end of file; the "> 0" test also ends the loop then. Each pass
            // moves at most 1024 bytes.
            while ((len = in.read(lBuffer)) > 0) {
                out.write(lBuffer, 0, len);
            }
        } catch (IOException e) {
            in.close();
            out.close();
            // forward
            throw(e);
        }
        in.close();
        out.close();
    }

    /**
     * Write array of bytes to file
     * @param pFileName
     * @param pSource
     * @throws IOException
     */
    public static void writeFile(String pFileName, byte[] pSource) throws IOException {
        // Opening the output truncates any existing file, so pSource replaces the whole content.
        File lDstFile = new File(pFileName);
        OutputStream out = new FileOutputStream(lDstFile);
        InputStream lIn = new ByteArrayInputStream(pSource);
        // Transfer bytes from in to out
        byte[] lBuffer = new byte[10240];
        int len;
        try {
            // Copies the array through a 10 KB buffer; an empty pSource writes an empty file.
            while ((len = lIn.read(lBuffer)) > 0) {
                out.write(lBuffer, 0, len);
            }
        } catch (IOException e) {
            lIn.close();
            out.close();
            // forward
            throw(e);
        }
        lIn.close();
        out.close();
    }

    /**
     * Read file into array of bytes.
     * @param pFilePath
     * @return content of the file
     * @throws IOException if the file does not exist
     */
    public static byte[] readFile(String pFilePath) throws IOException {
        File lFile = new File(pFilePath);
        // A missing path or a directory both give an IOException with the path in the message, so
        // callers can treat "absent" and "not a file" alike.
        if (!((lFile != null) && (lFile.exists()) && (lFile.isFile()))) {
            throw(new IOException(pFilePath + " not found"));
        }
        // The buffer is pre-sized to the file length plus 2, so a file read in one go never needs
        // the buffer to grow. The int cast assumes files under 2 GB.
        int lInitial = (int) lFile.length();
        lInitial += 2;
        InputStream in = new FileInputStream(lFile);
        ByteArrayOutputStream lOut = new ByteArrayOutputStream(lInitial);
        // consume bytes until len is end of file
        byte[] lBuffer = new byte[10240];
        int len;
        // Reads until read returns -1 (or 0); the result holds exactly the bytes read, not the
        // pre-sized capacity.
        while ((len = in.read(lBuffer)) > 0) {
            lOut.write(lBuffer, 0, len);
        }
        in.close();
        lOut.flush();
        return lOut.toByteArray();
    }

    /**
     * Split bytearray and returns one of those parts, it is the responsability of a caller
     * side the correctness of the counter (pPartCounter).
     * @param pSource byte array
     * @param pPartSize size of the part
     * @param pPartCounter starts with 0
     * @return part
     */
    public static byte[] splitArray(byte[] pSource, int pPartSize, int pPartCounter) {
        // The returned array always has pPartSize bytes, even for the last, shorter part; its
        // unused tail stays zero, so the caller must track the real length.
        byte[] lPart = new byte[pPartSize];
        int lIndexStart = pPartCounter * pPartSize;
        int lIndexEnd = (pPartCounter + 1) * pPartSize;
        // Worked example: 2500 bytes, part size 1000. Counter 0 and 1 copy 1000 bytes each from
        // offsets 0 and 1000; counter 2 has end 3000 > 2500, so 2500 % 1000 = 500 bytes are copied
        // from offset 2000.
        if (lIndexEnd > pSource.length) {
            lIndexEnd = pSource.length % pPartSize; // last
        } else {
            lIndexEnd = pPartSize; // first ... previous-to-last
        }
        System.arraycopy(pSource, lIndexStart, lPart, 0, lIndexEnd);
        return lPart;
    }

    /**
     * Write file back to folder und delete them from the internal storage afterwards
     */
    public static void checkAndFixDB(Context pCntxt, SharedPreferences pSharedPreferences) {
        PackageInfo lPI = null;
        try {
            // Package info supplies the versionCode that gates the one-time cleanup below.
            lPI = pCntxt.getPackageManager().getPackageInfo(pCntxt.getPackageName(), 0);
        } catch (Exception e) {
            Log.e("GalmeVel", "Package info not available: " + e.toString());
        }
        // execute code only once per version
        int lLastDbCleanup = pSharedPreferences.getInt(Config.PREF_LAST_DB_CLEANUP_EXECUTED_AT_VERSION_NUMBER, 0);
        if (lLastDbCleanup < lPI.versionCode) {
            // Temp files are removed first, then the photo migration starts. migratePhotos returns
            // at once and does its work on a thread, so the version is stored before that work has
            // finished.
            removeTempPhotoFiles(pCntxt);
            migratePhotos(pCntxt);
            SharedPreferences.Editor editor = pSharedPreferences.edit();
            editor.putInt(Config.PREF_LAST_DB_CLEANUP_EXECUTED_AT_VERSION_NUMBER, lPI.versionCode);
            editor.commit();
        }
        // check for .nomedia file and creates them if they do not exist
        boolean lNoMediaFileCreated = pSharedPreferences.getBoolean(Config.PREF_NOMEDIA_FILE_CREATED,  false);
        if (!lNoMediaFileCreated) {
            try {
                Log.i("GalmeVel", "creating .nomedia files");
                File f;
                // Each file is created only if missing, so repeated runs do no harm.
                f = new File(Tools.getGalmeVelDir() + ".nomedia");
                if (!f.exists()) {
                    f.createNewFile();
                }
                f = new File(Tools.getGalmeVelPhotoDir() + ".nomedia");
                if (!f.exists()) {
                    f.createNewFile();
                }
                f = new File(Tools.getGalmeVelPreviewDir() + ".nomedia");
                if (!f.exists()) {
                    f.createNewFile();
                }
                // The flag is saved only after all three files succeed; any exception skips it, so
                // the next call tries again.
                SharedPreferences.Editor editor = pSharedPreferences.edit();
                editor.putBoolean(Config.PREF_NOMEDIA_FILE_CREATED, true);
                editor.commit();
            } catch (Exception e) {
                Log.e("GalmeVel", ".nomedia not created: " + e.getMessage());
            }
        }
    } // checkAndFixDB()

    private final static void migratePhotos(final Context pCntxt) {
        // Indeterminate progress dialog shown on the caller's thread while the worker below runs;
        // the worker dismisses it when done.
        final ProgressDialog lPd = ProgressDialog.show(
                pCntxt,                                        // context
                "",                                              // title
                pCntxt.getResources().getString(R.string.message_please_wait),  // message
                true);                                          // indeterminate
        final DBA lDBANote = new DBA(pCntxt);
        // Moves photos stored by the older scheme into JPEG files in the photo folder, one note at
        // a time, on a background thread.
        Thread lThread = new Thread() {
            public void run() {
                lDBANote.openReadOnly();
                Cursor lNotesCursor = lDBANote.fetchNotesAll(0);
                // cursor starts before the first row, so moveToNext() visits every note
                while(lNotesCursor.moveToNext()) {
                    long lNoteId = lNotesCursor.getLong(lNotesCursor.getColumnIndex("_id"));
                    long[] lPhotoIds = lDBANote.getPhotoIDsByNote(lNoteId);
                    for (long lPhotoId : lPhotoIds) {
                        // Photos with no old bitmap are skipped, so photos already migrated or
                        // stored only as files are left alone.
                        Bitmap lBitmap = lDBANote.depricated___getBitmapOld(lPhotoId);
                        if (lBitmap != null) {
                            try {
                                // Each bitmap goes first into the shared temp file at JPEG quality
                                // 100, then is copied to its final name, and the temp file is
                                // deleted again.
                                String lFileNameSrc = getTempPhotoFileName();
                                File file = new File(lFileNameSrc);
                                file.delete();
                                FileOutputStream fos = new FileOutputStream(lFileNameSrc);
                                lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                // copy file content to final destination
                                copyFile(lFileNameSrc, getPhotoFileName(lPhotoId));
                                file = new File(lFileNameSrc);
                                file.delete();

                                // remove the old photo file from the internal storage
                                String lFileName = "PHOTO_" + lPhotoId;
                                pCntxt.deleteFile(lFileName);

                            } catch (Exception e) {
                                Log.e("GalmeVel", e.toString());
                            }
                        }
                    } // while more blobs
                } // while more notes
                lNotesCursor.close();
                lDBANote.close();
                File lPath = pCntxt.getFilesDir();
                // After migration, any zero-length "PHOTO_" files left in the app's internal files
                // folder are deleted; non-empty ones stay.
                for (int i = 0; i < lPath.listFiles().length; i++) {
                    File file1 = lPath.listFiles()[i];
                    if ((file1.length() == 0) && (file1.getName().startsWith("PHOTO_"))) {
                        file1.delete();
                    }
                }
                lPd.dismiss();
            }
        };
        lThread.start();
    }

    private static void removeTempPhotoFiles(Context pCntxt) {
        // filter for file names starting with 'picture'
        FilenameFilter lFileNameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if ((name != null) && (name.startsWith(Config.TEMP_PHOTO_FILE_PREFIX))) {
                    return true;
                }
                return false;
            }
        };
        // Only the top level of the external storage root is searched, not the app folders. list
        // returns null when the root cannot be read, which the check below skips.
        String[] lFileNames = Environment.getExternalStorageDirectory().list(lFileNameFilter);
        if (lFileNames != null) {
            for (String lFileName : lFileNames) {
                if (lFileName != null) {
                    new File(Environment.getExternalStorageDirectory(), lFileName).delete();
                }
            }
        }
    } // removeTempPhotoFiles()

    /**
     * Check first, if there is in any case a handler for that intent.
     * @param pCntxt
     * @param pIntentName
     * @return
     */
    public static boolean isIntentAvailable(Context pCntxt, String pIntentName) {
        // Resolves the action name against installed activities with MATCH_DEFAULT_ONLY and
        // returns true if at least one can take it, so callers can avoid starting an intent
        // nothing handles.
        final PackageManager packageManager = pCntxt.getPackageManager();
        final Intent intent = new Intent(pIntentName);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * returns the filename of the file resolved by the content resolver, beginning with slash '/'
     * @param pContentResolver
     * @param pPhotoURI
     * @return
     */
    public static String getFileNameFromMediaStoreURI(ContentResolver pContentResolver, Uri pPhotoURI) {
        // Asks the content resolver for the DATA column of the given media URI and returns the
        // value from the first row as a file path.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = pContentResolver.query(pPhotoURI, filePathColumn, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read; a URI matching several rows still yields one path.
        cursor.moveToFirst();
        String lFileName = cursor.getString(columnIndex);
        cursor.close();
        return lFileName;
    }

    /**
     * check if a photo assigned to notes is lost on the file system and delete its reference in the db
     * @param pContext
     */
    public static void checkAndFixLostPhotos(Context pContext) {
        // Stops early when the main folder cannot be found or created, so missing storage is never
        // mistaken for missing photos; deleting all photo references there would lose data.
        if (getGalmeVelDir() == null) {
            Log.e("GalmeVel", "getGalmeVelDir() is null");
            return;
        } else {
            // getGalmeVelDir is called again here but hits its cache, so no folder is created
            // twice.
            File lGalmeVelDir = new File(getGalmeVelDir());
            // check if this directory exists (SD-card found)
            if (!lGalmeVelDir.exists() || !lGalmeVelDir.isDirectory()) {
                Log.e("GalmeVel", "Note Monger directory not found ("+getGalmeVelDir()+"), is the SD-card in your device?");
                return; // quit here, SD-Card does not exist
            }
        }
        DBA lDBANote = new DBA(pContext);
        lDBANote.openRW();
        // Visits every note returned by fetchNotesAll(0), checks each attached photo id against
        // its file name from getPhotoFileName, and deletes the database reference when the file is
        // missing.
        Cursor lNotesCursor = lDBANote.fetchNotesAll(0);
        lNotesCursor.moveToFirst();
        while (lNotesCursor.isAfterLast() == false) {
            long lNoteId = lNotesCursor.getLong(lNotesCursor.getColumnIndex("_id"));
            // now fetch pictures
            long[] lPhotoIds = lDBANote.getPhotoIDsByNote(lNoteId);
            for (long lPhotoId : lPhotoIds) {
                File lFile = new File(Tools.getPhotoFileName(lPhotoId));
                // Only the full-size file is checked; missing previews alone do not remove a
                // photo.
                if (!lFile.exists()) {
                    // photo file is missing, remove reference
                    lDBANote.deletePhoto(lPhotoId, pContext.getContentResolver());
                    String lNoteTitle = lNotesCursor.getString(lNotesCursor.getColumnIndex("title"));
                    Log.e("GalmeVel", "Found note '" + lNoteTitle + "' with empty photo file (photo ID " + lPhotoId +
                            "), removed this photo reference.");
                }
            }
            lNotesCursor.moveToNext();
        } // while more active notes
        lNotesCursor.close();
        lDBANote.close();
    } // checkAndFixLostPhotos()

    /**
     * presents error dialog with default translation
     * @param pContext
     * @param pErrorMsg
     */
    public static void showErrorDialog(Context pContext, String pErrorMsg) {
        // Builds a cancelable dialog with a localized "error" title and a single OK button that
        // just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pContext.getResources().getString(R.string.error))
        .setMessage(pErrorMsg)
        .setCancelable(true)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The error is also reported to Tracker after the dialog is shown. Any Throwable from
        // reporting is caught and logged, so tracking problems never hide the dialog.
        AlertDialog alert = builder.create();
        // show dialog
        alert.show();
        // report error
        try { Tracker.trackError(pErrorMsg); } catch (Throwable t) { Log.e("GalmeVel", t.toString()); }
    }

    /**
     * Makes at most one automatic backup per day to the recovery-point file, using the day stored
     * in shared preferences.
     */
    public static void createDataRecoveryPoint(Context pContext) {
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        // fetch SharedPreferences of last backup day, e.g. 2012-10-08
        String lGalmeVelLastBackup = lSharedPreferences.getString(Config.PREF_LAST_AUTO_BACKUP_DAY, null);
        // create TST of today, format 2012-10-09
        String lToday = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        // compare date TST, create backup at most once per day
        if ((lGalmeVelLastBackup == null) || (lGalmeVelLastBackup.compareTo(lToday) < 0)) {
            // skip the backup if there is at most one note
            DBA lDBANote = new DBA(pContext);
            lDBANote.openReadOnly();
            Cursor lNoteCursor = lDBANote.fetchNotesAll(0);
            // An empty database does not overwrite the recovery point either.
            boolean lEnoughNotesForBackup = lNoteCursor.getCount() > 1;
            lNoteCursor.close();
            lDBANote.close();
            // The day is saved only when a backup is started, so a day skipped for too few notes
            // is checked again on the next call.
            if (lEnoughNotesForBackup) {
                // save new SharedPreferences for today
                SharedPreferences.Editor lGalmeVelEditor = lSharedPreferences.edit();
                lGalmeVelEditor.putString(Config.PREF_LAST_AUTO_BACKUP_DAY, lToday);
                lGalmeVelEditor.commit();
                XMLSerializerBackground lSerializer = new XMLSerializerBackground(pContext);
                // Overwrites the recovery point file named by getRecoveryPointFileName.
                lSerializer.backupAllNotes(false, false, Tools.getRecoveryPointFileName());
            }
        }
    }

    /**
     * Offers to restore the notes from an existing recovery point
     * @param fContext
     */
    public static void handleExistingRecoveryPoint(final Context fContext) {
        // The dialog is shown only if a recovery point file exists; its last-modified time is
        // shown to the user as the backup date.
        final File lRecoveryFile = new File(getRecoveryPointFileName());
        if (lRecoveryFile.exists()) {
            // format date for message
            String lFormattedDate = DateTimeFormat.formatBackupDate(new Date(lRecoveryFile.lastModified()));
            String lMessage = String.format(fContext.getResources().getString(R.string.recovery_point_found), lFormattedDate);
            AlertDialog.Builder builder = new AlertDialog.Builder(fContext);
            builder.setTitle(fContext.getResources().getString(R.string.welcome_title))
                    .setMessage(lMessage)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // "No" just closes the dialog and leaves the file in place.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // "Yes" restores all notes from the recovery point through
                        // XMLSerializerUI.
                        public void onClick(DialogInterface dialog, int id) {
                            XMLSerializerUI lSerializer = new XMLSerializerUI(fContext);
                            lSerializer.restoreFromFile(false, getRecoveryPointFileName());
                        }
                    });

            AlertDialog alert = builder.create();
            // show dialog
            alert.show();
        }
    }

    /**
     * Force invalidation of options menu by calling invalidateOptionsMenu(), but do this only
     * if device is Honeycomb (or newer) Version (SDKversion >= 11)
     * @param pActivity calling Activity
     */
    public static void updateActionBar(Activity pActivity) {
        // invalidateOptionsMenu is called by name so the method is looked up only at runtime, on
        // levels that have it; failures are logged and ignored.
        if (Build.VERSION.SDK_INT >= Tools.VERSION_HONEYCOMB) {
            try {
                Reflection.invokeMethod(pActivity, "invalidateOptionsMenu", null, null);
            } catch (Exception e) {
                Log.e("GalmeVel", "error invoking method: " + e.toString());
            }
        }
    }

    /**
     * Calls Window.setUiOptions by name with SPLIT_ACTION_BAR_WHEN_NARROW. No version check is
     * made here, so on levels without the method the failure is only logged.
     */
    public static void enableSplitActionBar(Activity pActivity) {
        Window lWnd = pActivity.getWindow();
        final int SPLIT_ACTION_BAR_WHEN_NARROW = 0x01;
        try {
            Reflection.invokeMethod(lWnd, "setUiOptions", new Class[] {int.class}, new Object[] {SPLIT_ACTION_BAR_WHEN_NARROW});
        } catch (Exception e) {
            Log.e("GalmeVel", "setUiOptions() " + e.getMessage());
        }
    }

    /**
     * On Honeycomb or newer, every visible menu item is set to show as an action with text when
     * there is room; hidden items are left alone.
     */
    public static void fixMenu(Activity pActivity, Menu pMenu) {
        if (Build.VERSION.SDK_INT >= Tools.VERSION_HONEYCOMB) {
            for (int i=0; i < pMenu.size(); i++) {
                MenuItem lItem = pMenu.getItem(i);
                if (lItem.isVisible()) {
                    final int MenuItem_SHOW_AS_ACTION_IF_ROOM = 0x01;
                    final int MenuItem_SHOW_AS_ACTION_WITH_TEXT = 0x04;
                    try { // setShowAsAction(int)
                        // The two flags are added, 0x01 + 0x04 = 5, which gives the same value as
                        // OR-ing them since they share no bits.
                        Reflection.invokeMethod(lItem, "setShowAsAction",
                                new Class[] {int.class}, new Object[] {MenuItem_SHOW_AS_ACTION_IF_ROOM+MenuItem_SHOW_AS_ACTION_WITH_TEXT});
                    } catch (Exception e) {
                        Log.e("GalmeVel", "error invoking method: " + e.toString());
                    }
                } // if item is visible
            } // for .. all items
        } // if
    }

    /**
     * Theme background color as a lowercase hex string, read once per process; null until the
     * first successful read.
     */
    private static String sThemeBackgroundColor = null;
    /**
     * Makes sure an unexpected background color is reported to Tracker only once per process.
     */
    private static boolean sTrackedUnknownBackgroundColor = false;
    /**
     * background image is set according to the used theme (color)
     * @param pActivity
     */
    public static void adjustNoteBackgroundImage(Activity pActivity, View pView) {
        // The theme color is read only on the first call. If the read fails, the value stays null
        // and the read is tried again on the next call.
        if (sThemeBackgroundColor == null) {
            try {
                final TypedArray lTypedArray = pActivity.getTheme().obtainStyledAttributes(
                        new int[] {
                                android.R.attr.colorBackground,
                                android.R.attr.textColorPrimary
                        });
                // Only index 0 (colorBackground) is used; white is the default if the theme lacks
                // it. Integer.toHexString gives e.g. 0xFFF3F3F3 as "fff3f3f3".
                int lBackgroundColor = lTypedArray.getColor(0, 0xFFFFFFFF);
                lTypedArray.recycle();
                sThemeBackgroundColor = Integer.toHexString(lBackgroundColor);
                // report new color code value
                if (!sThemeBackgroundColor.equals("ffffffff") && !sThemeBackgroundColor.equals("fff3f3f3")
                        && !sThemeBackgroundColor.equals("ffefefef") && !sTrackedUnknownBackgroundColor) {
                    Tracker.trackError("unknown bg-color #" + sThemeBackgroundColor);
                    sTrackedUnknownBackgroundColor = true;
                }
            } catch (Exception e) {
                Log.e("GalmeVel", "Tools.adjustNoteBackgroundImage(): " + e.toString());
            }
        }
        // select background image according to the theme
        View lView = pView.findViewById(R.id.llMain);
        if (lView != null) {
            Configuration lConfig = pActivity.getResources().getConfiguration();
            int lLayout = lConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // The paper background is changed only on extra-large screens; other sizes keep the
            // layout's own background.
            if (lLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                try {
                    // llMain is cast to LinearLayout; a different view type throws and is caught
                    // and logged below.
                    LinearLayout lLayout1 = (LinearLayout) lView;
                    // Holo with dark action bar
                    if (sThemeBackgroundColor.equals("fff3f3f3")) {
                        // paper background image
                        lLayout1.setBackgroundResource(R.drawable.bg_note_f3f3f3);
                    }
                    // Holo
                    else if (sThemeBackgroundColor.equals("ffefefef")) {
                        // paper background image
                        lLayout1.setBackgroundResource(R.drawable.bg_note_efefef);
                    } // ffefefef - Holo
                    else {
                        // paper background image
                        lLayout1.setBackgroundResource(R.drawable.bg_note_ffffff);
                    }
                } catch (Exception e) {
                    Log.e("GalmeVel", "error in adjusting note background:" + e.toString());
                }
            } // XLARGE
        } // llMain found
    }
    /**
     * Shows the title-bar variant of a button when the layout has one, wires both variants to the
     * same listeners, and returns the views that were found.
     */
    public static ArrayList<View> adjustTitleButton(Activity pActivity, int pDividerId, int pTitleBarButtonId,
                                                    int pLayoutButtonId, View.OnClickListener pOnClickListener, View.OnLongClickListener pOnLongClickListener) {
        View lDivider = null;
        // The divider is looked up only on Honeycomb or newer, so on older levels it is never
        // shown or returned.
        if (Build.VERSION.SDK_INT >= Tools.VERSION_HONEYCOMB) {
            lDivider = pActivity.findViewById(pDividerId);
            if (lDivider != null) {
                lDivider.setVisibility(View.VISIBLE);
            }
        }

        Button lTitleBarButton = (Button)pActivity.findViewById(pTitleBarButtonId);
        if (lTitleBarButton != null) {
            lTitleBarButton.setVisibility(View.VISIBLE);
            // align the sync layout vertically centered to the right
            ViewGroup.LayoutParams layoutParams = pActivity.findViewById(R.id.llIncSyncCloud).getLayoutParams();
            try {
                Reflection.setAttribute(layoutParams, "gravity", Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            } catch (Exception e) {
                Log.e("GalmeVel", "Tool.adjustTitleButton()" + e.toString());
            }
            // Setting the params again makes the view pick up the changed gravity on its next
            // layout pass.
            pActivity.findViewById(R.id.llIncSyncCloud).setLayoutParams(layoutParams);
        }

        Button lLayoutButton = (Button)pActivity.findViewById(pLayoutButtonId);
        if (lLayoutButton != null) {
            // The layout button is shown only when no title bar button exists. Otherwise it starts
            // hidden.
            if (lTitleBarButton == null) {
                lLayoutButton.setVisibility(View.VISIBLE);
            } else {
                lLayoutButton.setVisibility(View.GONE);
            }
        }

        // The same click and long-click listeners serve both buttons, so callers handle either one
        // in a single place.
        if (lTitleBarButton != null) {
            lTitleBarButton.setOnClickListener(pOnClickListener);
            lTitleBarButton.setOnLongClickListener(pOnLongClickListener);
        }
        if (lLayoutButton != null) {
            lLayoutButton.setOnClickListener(pOnClickListener);
            lLayoutButton.setOnLongClickListener(pOnLongClickListener);
        }
        // The list holds only the views that were found, in this order: title bar button, layout
        // button, divider. The divider is included only on Honeycomb or newer.
        ArrayList<View> lViews = new ArrayList<View>();
        if (lTitleBarButton != null) {
            lViews.add(lTitleBarButton);
        }
        if (lLayoutButton != null) {
            lViews.add(lLayoutButton);
        }
        if (lDivider != null) {
            lViews.add(lDivider);
        }
        return lViews;
    } // adjustTitleButton()

    /**
     * Sets the theme, shows the layout, configures the custom ActionBar or titlebar
     * and adjusts the margins according to the screen size.
     * @param fActivity
     * @param pLayout
     */
    public static void adjustLayout(final Activity fActivity, final int pLayout) {
        // adjust layout for every android >= honeycomb
        boolean lHoneycomb = true;
        // On Honeycomb or newer, sets the Holo Light theme and configures the action bar; older
        // levels use a custom title bar set up below.
        if (Build.VERSION.SDK_INT >= Tools.VERSION_HONEYCOMB) {
            // set theme -> Theme_Holo_Light
            try {
                // The theme id is read by field name through reflection, so the lookup happens
                // only at runtime; a value of 0 or less is treated as not found.
                int lThemeLight = android.R.style.class.getField("Theme_Holo_Light").getInt(android.R.style.class);
                if (lThemeLight > 0) {
                    // The theme is set before setContentView below, as a theme applied later does
                    // not change views already inflated.
                    fActivity.setTheme(lThemeLight);
                } else {
                    Log.e("GalmeVel", "cannot find Theme_Holo_Light: int value = " + lThemeLight);
                }
            } catch (Exception e) {
                Log.e("GalmeVel", "cannot find Theme_Holo_Light: " + e.toString());
            }
            // show "up button/logo" depending on starting activity (main = no up button/logo)
            try {
                Object actionBar = Reflection.invokeMethod(fActivity, "getActionBar", new Class[] {},new Object[] {});
                // Only the listed activities show the home logo; every other activity skips this
                // block but still gets the title change below.
                if ((fActivity.getClass() == net.galmevel.MainActivity.class) || (fActivity.getClass() == net.galmevel.act.NoteDisplayActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.NoteEditActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.ActivityPremiumAbout.class)
                        || (fActivity.getClass() == net.galmevel.iab.ActivityPremiumIAB.class)
                        || (fActivity.getClass() == net.galmevel.act.TagEditActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.TagListActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.UserLoginActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.UserMyDataActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.UserSignUpActivity.class)
                        || (fActivity.getClass() == net.galmevel.act.SettingsActivity.class)) {
                    final boolean VALUE_DISPLAY_SHOW_HOME_ENABLED = true;
                    Reflection.invokeMethod(actionBar, "setDisplayShowHomeEnabled", new Class[] {boolean.class}, new Object[] { VALUE_DISPLAY_SHOW_HOME_ENABLED });
                    // no up-navigation for main
                    if (fActivity.getClass() != net.galmevel.MainActivity.class) {
                        final boolean VALUE_DISPLAY_HOME_AS_UP_ENABLED = true;
                        Reflection.invokeMethod(actionBar, "setDisplayHomeAsUpEnabled", new Class[] {boolean.class}, new Object[] { VALUE_DISPLAY_HOME_AS_UP_ENABLED });
                    }
                }
                // The standard title text is hidden for every activity; the custom sync view below
                // takes its place.
                final boolean VALUE_DISPLAY_SHOW_TITLE_ENABLED = false;
                Reflection.invokeMethod(actionBar, "setDisplayShowTitleEnabled", new Class[] {boolean.class}, new Object[] { VALUE_DISPLAY_SHOW_TITLE_ENABLED });
                // A separate try so that a failure in the custom view only logs and does not undo
                // the title setting made above.
                try { // errors that this may be disabled, but then continue
                    final boolean VALUE_DISPLAY_SHOW_CUSTOM_ENABLED = true;
                    Reflection.invokeMethod(actionBar, "setDisplayShowCustomEnabled", new Class[] {boolean.class}, new Object[] { VALUE_DISPLAY_SHOW_CUSTOM_ENABLED });
                    // set custom view for the actionbar
                    final int Method_setCustomView_layout_res = R.layout.inc_sync_cloud;
                    // inc_sync_cloud becomes the action bar's custom view; adjustTitleButton later
                    // repositions its llIncSyncCloud layout.
                    Reflection.invokeMethod(actionBar, "setCustomView", new Class[] {int.class}, new Object[] { Method_setCustomView_layout_res });
                } catch (Exception e) {
                    Log.e("GalmeVel", "error invoking method: " + e.toString());
                }
            } catch (Exception e) {
                Log.e("GalmeVel", "error invoking method: " + e.toString());
            }
        } else {
            lHoneycomb = false;
        }
        // set layout depending on version of sdk
        if (!lHoneycomb) {
            // use titlebar for Android < 3.0
            fActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            // set content of note list
            fActivity.setContentView(pLayout);
            // The custom title layout can only be set after the content view exists.
            fActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
            // Title image(logo)
            ImageView lTitleImage = (ImageView)fActivity.findViewById(R.id.title_bar_nm_icon);
            Plan lPlan = Config.getMyPlan(fActivity);
            // Any plan other than FREE switches the title icon to the pro image.
            if (lPlan != Plan.FREE) {
                lTitleImage.setImageResource(R.drawable.nm_icon_title_pro);
            }
            // hide search
            fActivity.findViewById(R.id.title_bar_button_search).setVisibility(View.GONE);
        } else {
            // set content of note list
            fActivity.setContentView(pLayout);
        }
        // hide sync progress bar
        if (fActivity.findViewById(R.id.titleProgressBarSync) != null) {
            // The sync progress bar and refresh button start hidden; the refresh button may be
            // shown again below.
            fActivity.findViewById(R.id.titleProgressBarSync).setVisibility(View.GONE);
        }
        // hide refresh button
        if (fActivity.findViewById(R.id.titleButtonRefreshSync) != null) {
            fActivity.findViewById(R.id.titleButtonRefreshSync).setVisibility(View.GONE);
        }
        // remove not needed spinner, never used
        if (fActivity.findViewById(R.id.spinner_actionbar) != null) {
            fActivity.findViewById(R.id.spinner_actionbar).setVisibility(View.GONE);
        }
        // hide new and save buttons in the titlebar
        if (fActivity.findViewById(R.id.title_bar_button_new) != null) {
            fActivity.findViewById(R.id.title_bar_button_new).setVisibility(View.GONE);
        }
        if (fActivity.findViewById(R.id.title_bar_button_save) != null) {
            fActivity.findViewById(R.id.title_bar_button_save).setVisibility(View.GONE);
        }
        // On Honeycomb or newer the save button gets the gray background; on older levels its
        // divider is hidden instead.
        if (Build.VERSION.SDK_INT >= Tools.VERSION_HONEYCOMB) {
            if (fActivity.findViewById(R.id.title_bar_button_save) != null) {
                fActivity.findViewById(R.id.title_bar_button_save).setBackgroundResource(R.drawable.nm_button_gray);
            }
        } else {
            if (fActivity.findViewById(R.id.title_bar_button_save_divider) != null) {
                fActivity.findViewById(R.id.title_bar_button_save_divider).setVisibility(View.GONE);
            }
        }

        // check on last cloud sync
        final SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fActivity);
        long lLastSync = lSharedPreferences.getLong(Config.PREF_LAST_CLOUD_SYNC, 0);
        // The refresh button shows only on the main screen, for a logged-in user with full cloud
        // sync enabled, when the last sync is more than 90,000,000 ms ago (90,000,000 / 3,600,000
        // = 25 hours). A stored value of 0 (never synced) always passes the time test.
        if (   (fActivity.getClass() == net.galmevel.MainActivity.class)
            && Cloud.isLoggedIn(fActivity) && Feature.fullCloudSyncEnabled(fActivity)
            && ((System.currentTimeMillis() - lLastSync) > 90000000L)) { // 25 hours
            // show refresh button
            if (fActivity.findViewById(R.id.titleButtonRefreshSync) != null) {
                fActivity.findViewById(R.id.titleButtonRefreshSync).setVisibility(View.VISIBLE);
            }
        } else {
            if (fActivity.findViewById(R.id.titleButtonRefreshSync) != null) {
                fActivity.findViewById(R.id.titleButtonRefreshSync).setVisibility(View.GONE);
            }
        }

        // main activity has no back button in a titlebar
        if (fActivity.getClass() == net.galmevel.MainActivity.class) {
            // MainActivity hides the title-bar back button; other activities show it and close
            // themselves on click.
            if (fActivity.findViewById(R.id.title_bar_button_back) != null) {
                fActivity.findViewById(R.id.title_bar_button_back).setVisibility(View.GONE);
            }
        } else {
            if (fActivity.findViewById(R.id.title_bar_button_back) != null) {
                fActivity.findViewById(R.id.title_bar_button_back).setVisibility(View.VISIBLE);
                fActivity.findViewById(R.id.title_bar_button_back).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fActivity.finish();
                    }
                });
            }
        }

        Configuration lConfig = fActivity.getResources().getConfiguration();
        // Screen-size flags are recomputed on every call and kept in static fields for
        // resizeTextField and later code.
        sScreenLarge = (lConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        sScreenXlarge = (lConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        // The XX flag is set when either side is at least 1280 pixels and is never cleared
        // afterwards in this class.
        if ((fActivity.getResources().getDisplayMetrics().widthPixels >= 1280) || (fActivity.getResources().getDisplayMetrics().heightPixels >= 1280)) {
            sScreenXXlarge = true;
        }
        // resize at runtime depending on screen size
        if (sScreenLarge || sScreenXlarge) {
            // Worked example: extra-large, 800 wide by 1280 high in portrait gives margins 1280/20
            // = 64 vertical and 800/20 = 40 horizontal; a large screen of the same size would get
            // 42 and 26 using /30.
            int lHeight = fActivity.getResources().getDisplayMetrics().heightPixels;
            int lWidth = fActivity.getResources().getDisplayMetrics().widthPixels;
            int lMarginV = lHeight / 30;
            int lMarginH = lWidth / 30;
            if (sScreenXlarge) {
                lMarginV = lHeight / 20;
                lMarginH = lWidth / 20;
            }
            // in landscape mode, increase horizontal margin
            int lOrientation = fActivity.getResources().getConfiguration().orientation;
            // In landscape, e.g. 1280 wide extra-large, the horizontal margin 1280/20 = 64 becomes
            // 96.
            if (lOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 1.5 -> 50% wider on each side
                lMarginH = (int) (lMarginH * 1.5);
            }
            // resize llMain
            View lView = fActivity.findViewById(R.id.llMain);
            if (lView != null) {
                try {
                    // New LinearLayout params replace the view's existing params, so any weight or
                    // gravity set in XML is dropped; MATCH_PARENT keeps the view filling its
                    // parent inside the margins.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(lMarginH, lMarginV, lMarginH, lMarginV);
                    ((LinearLayout) lView).setLayoutParams(layoutParams);
                } catch (Throwable e) {
                    Log.e("GalmeVel", "adjustLayout().llMain " + e.toString());
                }
            }
            // llButtonsMain
            lView = fActivity.findViewById(R.id.llButtonsMain);
            if (lView != null) {
                try {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(lMarginH, lMarginV, lMarginH, lMarginV);
                    // The button bar keeps its content size and is centered within its margins.
                    layoutParams.gravity = Gravity.CENTER;
                    ((LinearLayout) lView).setLayoutParams(layoutParams);
                } catch (Throwable e) {
                    Log.e("GalmeVel", "adjustLayout().llButtonsMain " + e.toString());
                }
            }
            // pick_tag
            lView = fActivity.findViewById(R.id.pick_tag);
            if (lView != null) {
                try {
                    // The tag picker spans the width but keeps its own height.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(lMarginH, lMarginV, lMarginH, lMarginV);
                    ((Spinner) lView).setLayoutParams(layoutParams);
                } catch (Throwable e) {
                    Log.e("GalmeVel", "adjustLayout().pick_tag " + e.toString());
                }
            }
            // note_list
            lView = fActivity.findViewById(R.id.note_list);
            if (lView != null) {
                try {
                    // A cast to ListView fails for a different view type; the Throwable is caught
                    // and logged like the others.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(lMarginH, lMarginV, lMarginH, lMarginV);
                    ((ListView) lView).setLayoutParams(layoutParams);
                } catch (Throwable e) {
                    Log.e("GalmeVel", "adjustLayout().pick_tag " + e.toString());
                }
            }
        } // LARGE or XLARGE screen
    }

    /**
     * Inserts eight sample notes through DBA, three of them with a reminder, into a database
     * opened for writing.
     */
    public static void createDemoData(Context pCntxt) {
        DBA lDBANote = new DBA(pCntxt);
        lDBANote.openRW();

        String lNoteTitle = "grandma's pancake recipe";
        String lNoteText =
                "1.5 cups of flour\n" +
                        "3.5 tablespoons baking powder\n" +
                        "1 teaspoon salt\n" +
                        "1tblspoon white sugar\n" +
                        "1 1/4 cups of milk\n" +
                        "3 tablespoons butter melted\n" +
                        "1large egg";
        boolean lFavorite = false;
        lDBANote.createNote(lNoteTitle, lNoteText, lFavorite);

        // create realistic examples
        long lNoteId = lDBANote.createNote("birthday present for mom", "buy new Dan Brown book", false);
        // The timestamp string comes from DateTimeFormat.formatDbTst; the same value is reused for
        // all three reminders.
        String lTst = DateTimeFormat.formatDbTst(2011, 12, 1, 0, 0);
        lDBANote.addReminderToNoteNew(lNoteId, lTst);

        lNoteId = lDBANote.createNote("get eggs & milk", "", false);
        lTst = DateTimeFormat.formatDbTst(2011, 12, 1, 0, 0);
        lDBANote.addReminderToNoteNew(lNoteId, lTst);

        lDBANote.createNote("tax deduction form", "always use #491, never-ever use #501", false);

        lDBANote.createNote("names in Lisa's family", "mom: Andrea\ndad: Mike\nlittle girl:Sue\nother girl: Pam", false);

        lDBANote.createNote("call landlord", "when will they fix the door?", false);

        lDBANote.createNote("get flowers", "like these", false);

        lNoteId = lDBANote.createNote("PIN, work password, Login name", "", false);
        lTst = DateTimeFormat.formatDbTst(2011, 12, 1, 0, 0);
        lDBANote.addReminderToNoteNew(lNoteId, lTst);

        lDBANote.close();
    }

    /**
     * Adds ten generated notes, titled "Test note 1" to "Test note 10".
     */
    public static void createMassData(Context pCntxt) {
        DBA lDBANote = new DBA(pCntxt);
        lDBANote.openRW();

        Cursor lUserCursor = lDBANote.fetchAllUsers();
        lUserCursor.moveToFirst();
        String lUserName = null;
        if (lUserCursor.isAfterLast() == false) {
            lUserName = lUserCursor.getString(lUserCursor.getColumnIndexOrThrow("user"));
        }
        lUserCursor.close();

        String lNoteTitle = "Test note";
        String lNoteText =
                "This data is generated.\n" +
                 "Note text";
        boolean lFavorite = false;

        for (int i=1; i<=10; i++) {
            String lNoteSpecificTitle = lNoteTitle+" "+i;
            String lNoteSpecificText = lNoteText + " " + i + "\nblah\nblah\nblah";
            lDBANote.createNote(lNoteSpecificTitle, lNoteSpecificText, lFavorite);
        }
        lDBANote.close();
    }

    public static void deleteMassData(Context pCntxt) {
        DBA lDBANote = new DBA(pCntxt);
        lDBANote.openRW();

        ArrayList<Long> lNotes = new ArrayList<Long>();
        // Finds notes through the same marker text that createMassData puts at the start of each
        // generated note.
        Cursor lGeneratedDataNotes = lDBANote.searchNotes("This data is generated.");
        // All ids are collected and the cursor closed before anything is deleted, so no row is
        // removed while the cursor is still reading the result.
        lGeneratedDataNotes.moveToFirst();
        while (!lGeneratedDataNotes.isAfterLast()) {
            lNotes.add(lGeneratedDataNotes.getLong(lGeneratedDataNotes.getColumnIndexOrThrow("_id")));
            lGeneratedDataNotes.moveToNext();
        }
        lGeneratedDataNotes.close();
        Iterator<Long> lIter = lNotes.iterator();
        while (lIter.hasNext()) {
            long lNoteId = lIter.next();
            // Deletion goes through DBA.deleteNote with the content resolver, the same call path
            // used for single-note deletes.
            lDBANote.deleteNote(lNoteId, pCntxt.getContentResolver());
        }
        lDBANote.close();
    }

    public static boolean encryptedNoteExists(Context pCntxt) {
        DBA lDBANote = new DBA(pCntxt);
        lDBANote.openReadOnly();

        Cursor lEncryptedNotes = lDBANote.fetchNotesEncrypted();
        lEncryptedNotes.moveToFirst();
        // True if the encrypted-notes query returns at least one row.
        boolean lEncryptedNoteExists = (!lEncryptedNotes.isAfterLast());
        lEncryptedNotes.close();
        lDBANote.close();
        return lEncryptedNoteExists;
    }

    public static void initLocAdapter(Context pContext) {
        // Each call makes a new adapter and replaces the stored one without stopping the previous
        // instance's updates.
        mAbstractLocAdapter = new net.galmevel.loc.LocAdapter(pContext);
    }

    public static AbstractLocAdapter getLocAdapterInstance() {
        // Returns null until initLocAdapter has been called.
        return mAbstractLocAdapter;
    }

    /**
     * Does nothing when no adapter has been created, so it can be called in any state.
     */
    public static void locStopUpdates() {
        if (mAbstractLocAdapter != null) {
            mAbstractLocAdapter.stopUpdates();
        }
    }
    private static AbstractLocAdapter mAbstractLocAdapter = null; // instance

    /**
     * For development only, show stack trace of current thread to standard error.
     */
    public static void printCurrentStackTrace() {
        // The stack is captured from a new Throwable, so its first entry is this method itself.
        StackTraceElement[] lCurrentStack = (new Throwable()).getStackTrace();
        for (StackTraceElement e : lCurrentStack) {
            System.err.println(e + "\n");
        }
    }

    public static String formatBytesSizeForDisplay(long pBytesSize) {
        // Three ranges: under 100 bytes shows the fixed text "0.1kb", under 256,000 bytes shows
        // kilobytes, and anything larger shows megabytes.
        if (pBytesSize < 100) {
            return "0.1kb";
        } else if (pBytesSize < (256 * 1000)) {
            return (toKb(pBytesSize));
        } else {
            return (toMb(pBytesSize));
        }
    }

    public static String toKb(long pBytesSize) {
        // One decimal is taken from the remainder and truncated, not rounded: 1536 bytes gives
        // remainder 512, 512 * 10 / 1024 = 5, so "1.5kb"; 2047 bytes gives "1.9kb".
        long lRemainder = pBytesSize % 1024;
        String lFormatted;
        if (lRemainder == 0) {
            lFormatted = pBytesSize/1024 + ".0";
        } else {
            long lFrontSign = (lRemainder * 10) / 1024;
            lFormatted = (pBytesSize)/1024 + "." + lFrontSign;
        }
        lFormatted += "kb";
        return (lFormatted);
    }

    public static String toMb(long pBytesSize) {
        // Same truncation with 1024 * 1024: 300,000 bytes gives 0 whole and 3,000,000 / 1,048,576
        // = 2, so "0.2mb"; 1,572,864 bytes gives "1.5mb".
        long lRemainder = pBytesSize % (1024 * 1024);
        String lFormatted;
        if (lRemainder == 0) {
            lFormatted = pBytesSize/1024/1024 + ".0";
        } else {
            long lFrontSign = (lRemainder * 10) / (1024 * 1024);
            lFormatted = (pBytesSize)/1024/1024 + "." + lFrontSign;
        }
        lFormatted += "mb";
        return (lFormatted);
    }

    public static boolean isEmpty(String text) {
        // Null, the empty string and text made only of whitespace all count as empty.
        if (text == null) {
            return true;
        }
        if (text.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Store an error record in parse.com (TESTMODE only)
     * @param t Throwable
     */
    public static void recordStackTrace(Context pContext, Throwable t) {
        // Returns at once unless TESTMODE is set, so in normal builds no record is ever sent.
        if (!Config.TESTMODE) {
            return;
        }
        StringWriter lStackTraceWriter = new StringWriter();
        try {
            // The trace is written into a string first; if that fails the string stays empty and
            // an empty record is still sent.
            t.printStackTrace(new PrintWriter(lStackTraceWriter));
        } catch (Exception e) {
            if (Config.TESTMODE) {
                e.printStackTrace();
            }
        }
        try {
            // Parse is set up before the object is created; the record is of class "error" with
            // the trace in a "stacktrace" field, saved in the background.
            User.initParse(pContext);
            // put stacktrace to parse.com
            ParseObject lParseObj = new ParseObject("error");
            String lStackTrace = lStackTraceWriter.toString();
            lParseObj.put("stacktrace", lStackTrace);
            lParseObj.saveInBackground();
        } catch (Throwable t1) {
            Tracker.trackError("recordStackTrace " + t1.toString());
        }
    }

    /**
     * Font scale factor shared by every call; null until the first call of resizeTextField reads
     * it.
     */
    public static Float sFontResize;
    /**
     * Resize font according to preferences settings
     * @param pCntxt
     * @param pTextField
     */
    public static void resizeTextField(Context pCntxt, TextView pTextField) {
        // only the first call to this method needs to read the sharedpreference
        if (sFontResize == null) {
            SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pCntxt);
            try {
                // The preference holds the factor as a string, e.g. "1.2". Text that does not
                // parse falls back to 1.0, as does a value of 0 or below.
                sFontResize = Float.parseFloat(lSharedPreferences.getString("text_size",  "1.0"));
                if (sFontResize <= 0) {
                    Log.w("GalmeVel", "Text resize is zero, using 1 for fallback.");
                    sFontResize = 1.0f;
                }
            } catch (Exception e) {
                sFontResize = 1.0f;
            }
            // On screens flagged as XX large the factor is raised by 10%, e.g. 1.2 becomes 1.32.
            // The flag is set by adjustLayout, so it counts only if adjustLayout ran before this
            // first read.
            if (sScreenXXlarge) {
                sFontResize *= 1.1f;
            }
        }
        // The current pixel size is multiplied, e.g. 30 px at 1.32 becomes 39.6 px; calling this
        // twice on the same view scales it twice.
        float lTextSize = pTextField.getTextSize();
        pTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, lTextSize * sFontResize);
    }

    public static void adjustTypeface(Context pCntxt, TextView pTextField) {
        // Reapplies the view's own current typeface, so the font stays as it was.
        pTextField.setTypeface(pTextField.getTypeface());
    }

    /**
     * Lazily loaded font from the app's assets, created on first request and reused afterwards.
     */
    public static Typeface sTypeface1 = null;
    private static Typeface getTypeface1(Context pContext) {
        if (sTypeface1 != null) {
            return sTypeface1;
        }
        sTypeface1 = Typeface.createFromAsset(pContext.getAssets(), "fonts/Note_this.ttf");
        return sTypeface1;
    }

    /**
     * Copy text into clipboard and show toast.
     * @param pContext
     * @param pText
     */
    public static void sendTextToClipboard(Context pContext, String pText) {
        // The system clipboard service is cast to the older android.text.ClipboardManager type,
        // which only offers setText; a toast then tells the user the copy happened.
        ClipboardManager lClipboard = (ClipboardManager) pContext.getSystemService(Context.CLIPBOARD_SERVICE);
        lClipboard.setText(pText);
        Toast.makeText(pContext, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
    }

    /**
     * Package-private screen-size flags written by adjustLayout; sScreenXXlarge is read by
     * resizeTextField when it first computes the font factor.
     */
    static boolean sScreenLarge, sScreenXlarge, sScreenXXlarge;

}// Tools class
