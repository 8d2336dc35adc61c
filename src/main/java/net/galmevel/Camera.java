package net.galmevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Camera {

	/**
	 * Starts the camera app, which writes the captured photo to photoFileName().
	 */
	public static void startActivityTakePhoto(Activity activity, int resultCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Little helper utility to forward resulting image
		// to a given filename:
		File picture = new File(photoFileName());
		if (picture.exists()) {
			picture.delete();
		}
		if (!picture.exists()) {
			try {
				picture.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Tools.recordStackTrace(activity, e);
				Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
				Tracker.trackError("startActivityTakePhoto: "+ e.toString());
			}
		}
		Uri outputUri = Uri.fromFile(picture);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

		try {
			activity.startActivityForResult(intent, resultCode);

		} catch (Exception e) {
			e.printStackTrace();
			Tools.recordStackTrace(activity, e);
			Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
			Tracker.trackError("Camera.takePhoto: " + e.toString());
		}
	}

	static String photoFileName () {
		return Tools.getGalmeVelTempDir() + "photo.jpg";
	}

	public static void handleActivityResult_addPhotoToNote_fromCamera(
			Context context, int resultCode, Intent data, long noteId) {
		Bitmap preview = null;
		if (resultCode == Activity.RESULT_OK) {
			if (data != null ) {	// <--- if camera is called using data...:
				Uri originalUri   = data.getData();

				if (originalUri != null) {
					// MediaStore unpacking:
					String photo_path  = null;
					String photo_id    = "photo_id_not_set";
					Cursor photo_cursor = null;

					try {
						String[] photo_data = {
								MediaStore.Images.ImageColumns.DATA,
								MediaStore.Images.ImageColumns._ID};
						photo_cursor = context.getContentResolver().query(
								originalUri, photo_data, null, null, null);
						photo_cursor.moveToFirst();
						photo_path = photo_cursor.getString(photo_cursor.getColumnIndexOrThrow(
								MediaStore.Images.ImageColumns.DATA));
						photo_id   = photo_cursor.getString(photo_cursor.getColumnIndexOrThrow(
								MediaStore.Images.ImageColumns._ID));
						photo_cursor.close();

						DBA dba = new DBA(context);
						dba.openRW();
						dba.addPhotoToNote(noteId, photo_path, false);
						dba.close();
					} catch (Exception e) {
						if (photo_cursor != null) photo_cursor.close();
						Tools.recordStackTrace(context, e);
						Tracker.trackError("Camera.addPhotoToNote1: "+ e.toString());
					}

					// delete picture from MediaStore
					try {
						context.getContentResolver().delete(originalUri, null, null);
						context.getContentResolver().delete(
								originalUri,
								BaseColumns._ID +"="+ photo_id.trim(),
								null);
					} catch (Exception e) {
						Tools.recordStackTrace(context, e);
						Tracker.trackError(
								"Camera.addPhotoToNote2: "+ e.toString());
					}

				} else {
					Bundle extras = null;
					Bitmap photo = null;
					long photoLength = (new File(photoFileName())).length();

					// do we already have a photo here?
					if (photoLength > 0) {
						// photo already in file - use that photo
						DBA dba = new DBA(context);
						dba.openRW();
						dba.addPhotoToNote(noteId, Camera.photoFileName(), true);
						dba.close();
					} else {
						Log.e("GalmeVel", "Photo not found, using preview data");
						// fall back to the preview bitmap from the extras
						extras = (data == null) ? null : data.getExtras();
						if (extras != null) {
							photo = (Bitmap) extras.get("data");
						}
						DBA dba = new DBA(context );
						dba.openRW();
						if (photo != null) {
							dba.addPhotoToNoteFromBitmap(noteId, photo);
						} else {
							Log.e("GalmeVel",
									"handleActivityResult_addPhotoToNote_fromCamera photo is null");
						}
						dba.close();
					}
				}
			} else {
				// no data returned, the photo is expected in photoFileName()
				DBA dba = new DBA(context);
				dba.openRW();
				dba.addPhotoToNote(noteId, Camera.photoFileName(), true);
				dba.close();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(context, R.string.cancelled, Toast.LENGTH_SHORT).show();
		}
	}

	public static void selectPhotoOnDevice(Activity activity, int resultCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		activity.startActivityForResult(
				Intent.createChooser(intent,
						activity.getResources().getString(
								R.string.menu_add_photo_select)),
				resultCode);
	}

	/**
	 * Try to open and add a photo from file system. This method is 
	 * called whenever a photo is added to a note and there is no photo
	 * captured live from camera.
	 */
	public static void handleActivityResult_addPhotoToNote_fromDevice(
			Activity activity, Intent data, long noteId) {

		// guard against missing result data
		if (data == null || data.getData() == null) {
			return;
		}

		Uri originalUri   = data.getData();
		// Uri.getPath() is only used as a fallback.
		String uriPath = originalUri.getPath();

		// Prefer the path known to the MediaStore.
		String photoloc = getPathMediaStore(originalUri, activity);

		DBA dba = new DBA(activity);
		dba.openRW();
		if (photoloc != null) {
			dba.addPhotoToNote(noteId, photoloc, false);
		} else {
			if (uriPath != null) {
				dba.addPhotoToNote(noteId, uriPath, false);
			} else {
				Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG)
						.show();
				Tracker.trackError("Camera.addSelectedPhoto(): null");
			}
		}
		dba.close();
	}

	/**
	 * Looks up the file path of the given Uri in the MediaStore.
	 *
	 * @return the file path, or null if the query returned no cursor, no row or no path column
	 */
	private static String getPathMediaStore (Uri uri, Activity activity) {
		String photoPath;

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(
				uri,
				proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (default)
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(
					MediaStore.Images.Media.DATA);
			photoPath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;

		} else {
			photoPath = null;
		}

		return photoPath;
	}
}
