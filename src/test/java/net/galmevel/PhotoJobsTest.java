package net.galmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import net.galmevel.act.NoteDisplayActivity;
import net.galmevel.act.NoteEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Photos, and the photo parts of sending a note and taking a shared text or image in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {

	/**
	 * The Robolectric application: every DBA, content resolver and file path in these tests is
	 * reached through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The device's media store, as far as the platform and the gallery need it: Intent hands a
	 * file:// camera output (targetSdk below 30) to its scan_file call and passes on the content
	 * Uri it returns; an image's Uri gives its file path (DATA) and opens the file.
	 */
	public static class DeviceMediaStore extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates and the test helpers see the same
		 * map; ownProcess clears it before each test. Keys are content Uris, values the files on
		 * disk behind them.
		 */
		static final Map<Uri, File> files = new HashMap<>();

		static Uri add(File f) {
			// The id is the map size plus one: after a clear the first file gets .../media/1 and
			// the second .../media/2. Ids stay distinct because entries are removed only by clear.
			Uri u = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(u, f);
			return u;
		}
		/**
		 * Ignores the method name and extras, treats arg as a file path, registers it and returns
		 * its new Uri under EXTRA_STREAM, as the class comment describes for a scanned camera
		 * output.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return b;
		}
		/**
		 * Opens the registered file in the mode string the resolver passes, parsed by
		 * ParcelFileDescriptor.parseMode (for example "r" or "w").
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Projection, selection and sort order are ignored. A registered Uri gives one row (file
		 * path, id); any other Uri gives an empty cursor rather than null, which is the case
		 * pickedImageTheMediaStoreDoesNotKnow_isAddedFromItsPath exercises.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID });
			if (files.containsKey(u)) c.addRow(new Object[] { files.get(u).getPath(), u.getLastPathSegment() });
			return c;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * Every Uri reports image/jpeg, whatever file it maps to.
		 */
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Insert, delete and update change nothing and report no rows; the tests only read and
		 * open files.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void ownProcess() {
		// one process per test: AsyncTasks that earlier tests left waiting (the purchase restore
		// sleeps 8 s) do not hold up this test's tasks
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		// each test has its own external storage: forget the folders seen
		for (String f : new String[] { "existsGalmeVelDir", "existsTempDir", "existsPhotoDir", "existsPreviewDir", "existsExportDir" }) {
			ReflectionHelpers.setStaticField(Tools.class, f, false);
		}
		// the device's media store
		DeviceMediaStore.files.clear();
		Robolectric.buildContentProvider(DeviceMediaStore.class).create("media");
	}

	private void idle() {
		// Runs what has been posted to the main looper so far, so handler work triggered by a
		// click or result is done before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap picture() {
		// A 640x480 solid blue bitmap; compressed as JPEG at quality 90, it gives every photo file
		// in these tests a non-empty body.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		return b;
	}

	/** What a camera app does with the output Uri it was given. */
	private void takePicture(IntentForResult camera) throws Exception {
		// The output Uri the app put into its capture intent; the JPEG must be there before
		// RESULT_OK is delivered, since the app reads that location on return.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
	}

	/**
	 * Consumes started-for-result intents in start order and drops those with another action (the
	 * permission request, for example); returns null when none match. Dropped intents are gone for
	 * later calls.
	 */
	private IntentForResult next(Activity a, String action) {
		IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (action.equals(r.intent.getAction())) return r;
		}
		return null;
	}

	/**
	 * The note's photo ids as DBA returns them; the tests index them p[0], p[1] in the order the
	 * photos were added.
	 */
	private long[] photos(long noteId) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		long[] p = dba.getPhotoIDsByNote(noteId);
		dba.close();
		return p;
	}

	private int noteCount() {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		// A null search counts every note. After MainActivity has run, the welcome note is already
		// one of them.
		Cursor c = dba.searchNotes(null);
		int n = c.getCount();
		c.close();
		dba.close();
		return n;
	}

	private NoteDisplayActivity show(long noteId) {
		// The display screen finds its note through the "_id" extra.
		Intent i = new Intent(ctx, NoteDisplayActivity.class).putExtra("_id", noteId);
		NoteDisplayActivity a = Robolectric.buildActivity(NoteDisplayActivity.class, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void photoNote() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// backing out of the camera makes no note
		shadowOf(main).clickMenuItem(R.id.new_photo_note);
		IntentForResult camera = next(main, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(1, noteCount()); // the welcome note

		shadowOf(main).clickMenuItem(R.id.new_photo_note);
		camera = next(main, MediaStore.ACTION_IMAGE_CAPTURE);
		// The picture is written first and RESULT_OK delivered after, so the app finds a complete
		// file when it handles the result.
		takePicture(camera);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();

		// On success the app is expected to open the new note's display screen for a result; its
		// "_id" extra identifies the note created.
		IntentForResult display = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NoteDisplayActivity.class.getName(), display.intent.getComponent().getClassName());
		long noteId = display.intent.getLongExtra("_id", -1);
		long[] p = photos(noteId);
		assertEquals(1, p.length);
		// The photo was stored under the app's own photo file name with content, and the camera's
		// temporary output file is gone.
		assertTrue(new File(Tools.getPhotoFileName(p[0])).length() > 0);
		assertFalse(new File(Camera.photoFileName()).exists());

		NoteDisplayActivity show = Robolectric.buildActivity(NoteDisplayActivity.class, display.intent).setup().get();
		idle();
		assertEquals("Photo", ((TextView) show.findViewById(R.id.noteDisplayTitle)).getText().toString());
		ImageView single = show.findViewById(R.id.single_photo_view);
		assertEquals(View.VISIBLE, single.getVisibility());
		assertNotNull(single.getDrawable());

		// thumbnails on the home screen, in the list and in the gallery
		ListView list = main.findViewById(R.id.note_list);
		// Lays out the list rows so getChildAt(0) exists; the new photo note is expected in the
		// first row.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("Photo", ((TextView) row.findViewById(R.id.note_title)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.photo_thumb)).getDrawable());
		shadowOf(main).clickMenuItem(R.id.notes_gallery);
		idle();
		android.widget.Gallery gallery = main.findViewById(R.id.note_gallery);
		// The gallery card is built straight from the adapter at position 0 instead of waiting for
		// layout.
		View card = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("Photo", ((TextView) card.findViewById(R.id.title)).getText().toString());
		android.view.ViewGroup frame = card.findViewById(R.id.photo_container);
		assertTrue(frame.getChildCount() > 0);
	}

	@Test
	public void addPhotos() throws Exception {
		DBA dba = new DBA(ctx);
		dba.openRW();
		long noteId = dba.createNote("Holiday", "", false);
		dba.close();
		NoteDisplayActivity show = show(noteId);

		// from the camera, after the storage permission is granted
		shadowOf(show).clickMenuItem(R.id.menu_add_photo_camera);
		// The first screen asked for is the storage permission request; granting in the shadow and
		// replaying its requestCode with PERMISSION_GRANTED lets the screen go on to the camera.
		IntentForResult ask = shadowOf(show).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		show.onRequestPermissionsResult(ask.requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		IntentForResult camera = next(show, MediaStore.ACTION_IMAGE_CAPTURE);
		takePicture(camera);
		shadowOf(show).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, photos(noteId).length);
		assertEquals(View.VISIBLE, show.findViewById(R.id.single_photo_view).getVisibility());

		// from the device's gallery
		File onDevice = new File(ctx.getExternalFilesDir(null), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(onDevice)) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(show).clickMenuItem(R.id.menu_add_photo_select);
		IntentForResult chooser = next(show, Intent.ACTION_CHOOSER);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The result comes back on the chooser's intent with a Uri registered in DeviceMediaStore,
		// so the app can both query its DATA path and open it.
		shadowOf(show).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(DeviceMediaStore.add(onDevice)));
		idle();
		long[] p = photos(noteId);
		assertEquals(2, p.length);
		// The second photo has the picked file's byte length, and the picked file is still on the
		// device.
		assertEquals(onDevice.length(), new File(Tools.getPhotoFileName(p[1])).length());
		assertTrue(onDevice.exists());
		GridView grid = show.findViewById(R.id.photo_gridview);
		// With one photo the single view shows; with two, the grid is visible and holds both.
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void pickedImageTheMediaStoreDoesNotKnow_isAddedFromItsPath() throws Exception {
		// Zero photos: an empty note to add to.
		long noteId = noteWithPhotos("Holiday", "", 0);
		NoteDisplayActivity show = show(noteId);
		File onDevice = new File(ctx.getExternalFilesDir(null), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(onDevice)) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(show).clickMenuItem(R.id.menu_add_photo_select);
		IntentForResult chooser = next(show, Intent.ACTION_CHOOSER);
		shadowOf(show).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media" + onDevice.getPath())));
		idle();
		long[] p = photos(noteId);
		assertEquals(1, p.length);
		assertEquals(onDevice.length(), new File(Tools.getPhotoFileName(p[0])).length());
	}

	private int rotation(long photoId) {
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		int r = dba.getPhotoRotation(photoId);
		dba.close();
		return r;
	}

	/** Long-presses a photo in the grid and picks an entry of its context menu. */
	private void photoMenu(GridView grid, int pos, String entry) {
		shadowOf(grid).populateItems();
		grid.getChildAt(pos).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no entry " + entry);
	}

	private long noteWithPhotos(String title, String text, int n) throws Exception {
		// One file, p.jpg, is rewritten with a fresh picture before each addPhotoToNote call; n =
		// 0 creates the note with no photos.
		File f = new File(ctx.getExternalFilesDir(null), "p.jpg");
		DBA dba = new DBA(ctx);
		dba.openRW();
		long noteId = dba.createNote(title, text, false);
		for (int i = 0; i < n; i++) {
			try (FileOutputStream out = new FileOutputStream(f)) {
				picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			dba.addPhotoToNote(noteId, f.getPath(), true);
		}
		dba.close();
		return noteId;
	}

	@Test
	public void photoGridBuildsMissingThumbnails() throws Exception {
		long noteId = noteWithPhotos("Holiday", "", 2);
		long[] p = photos(noteId);
		for (long id : p) new File(Tools.getPhotoSFileName(id)).delete(); // as after a restore
		// Each grid cell's first child is its ImageView; a bitmap must be present even though the
		// small files were deleted.
		GridView grid = show(noteId).findViewById(R.id.photo_gridview);
		shadowOf(grid).populateItems();
		for (int i = 0; i < p.length; i++) {
			ImageView cell = (ImageView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());
		}
	}

	@Test
	public void photoActions() throws Exception {
		long noteId = noteWithPhotos("Holiday", "", 2);
		long[] p = photos(noteId);
		NoteDisplayActivity show = show(noteId);
		GridView grid = show.findViewById(R.id.photo_gridview);

		photoMenu(grid, 1, "Show photo");
		Intent view = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals(Tools.getPhotoFileName(p[1]), view.getData().getPath());

		photoMenu(grid, 0, "Rotate photo");
		// Rotation finishes off the main thread: poll up to 100 times every 50 ms (5 s) until the
		// stored value is no longer 0, then expect exactly 90 for the first photo and no change to
		// the second.
		for (int i = 0; i < 100 && rotation(p[0]) == 0; i++) Thread.sleep(50);
		assertEquals(90, rotation(p[0]));
		assertEquals(0, rotation(p[1]));

		photoMenu(grid, 1, "Export to gallery");
		// Up to 200 rounds of 50 ms (10 s); idling each round lets the task's main-thread
		// completion run and show its toast.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) { // an AsyncTask
			Thread.sleep(50);
			idle();
		}
		assertEquals("Photo exported to the gallery", ShadowToast.getTextOfLatestToast());
		// The export is expected under the gallery export dir, named by the photo id plus ".jpg",
		// with the same byte length as the photo file.
		File exported = new File(Tools.getPhotoGalleryExportDir() + p[1] + ".jpg");
		assertEquals(new File(Tools.getPhotoFileName(p[1])).length(), exported.length());

		photoMenu(grid, 0, "Delete photo");
		// Confirms the delete dialog; afterwards only the second photo remains, so the screen
		// falls back from the grid to the single photo view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new long[] { p[1] }, photos(noteId));
		assertEquals(View.VISIBLE, show.findViewById(R.id.single_photo_view).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void firstStartOfAVersionRemovesLeftTempPhotos() throws Exception {
		File left = new File(android.os.Environment.getExternalStorageDirectory(), "picture.jpg");
		File other = new File(android.os.Environment.getExternalStorageDirectory(), "notes.txt");
		assertTrue(left.createNewFile());
		assertTrue(other.createNewFile());
		// Starting the home screen removes picture.jpg from the external storage root while the
		// other file there is kept.
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertFalse(left.exists());
		assertTrue(other.exists());
	}

	@Test
	public void sharedIntoTheApp() throws Exception {
		// text shared from another app
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Good read").putExtra(Intent.EXTRA_TEXT, "http://example.org/article");
		// Resolving through the package manager checks that the manifest sends a text/plain
		// ACTION_SEND to NoteDisplayActivity.
		ResolveInfo target = ctx.getPackageManager().resolveActivity(text, 0);
		assertEquals(NoteDisplayActivity.class.getName(), target.activityInfo.name);
		org.robolectric.android.controller.ActivityController<NoteDisplayActivity> screen =
				Robolectric.buildActivity(NoteDisplayActivity.class, text.setClassName(ctx, target.activityInfo.name)).setup();
		idle();
		NoteDisplayActivity show = screen.get();
		// MainActivity never ran in this test, so the one note counted is the one the share
		// created.
		assertEquals(1, noteCount());
		assertEquals("Good read", ((TextView) show.findViewById(R.id.noteDisplayTitle)).getText().toString());
		assertEquals("http://example.org/article", ((TextView) show.findViewById(R.id.noteDisplayText)).getText().toString());
		// A date picker dialog is opened for the shared note.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
		// turning the device re-creates the screen: it shows the same note, no second one
		screen.recreate();
		idle();
		assertEquals(1, noteCount());
		assertEquals("Good read", ((TextView) screen.get().findViewById(R.id.noteDisplayTitle)).getText().toString());

		// a picture shared from the gallery
		File onDevice = new File(ctx.getExternalFilesDir(null), "sunset.jpg");
		try (FileOutputStream out = new FileOutputStream(onDevice)) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, DeviceMediaStore.add(onDevice));
		assertEquals(NoteDisplayActivity.class.getName(), ctx.getPackageManager().resolveActivity(image, 0).activityInfo.name);
		show = Robolectric.buildActivity(NoteDisplayActivity.class, image.setClass(ctx, NoteDisplayActivity.class)).setup().get();
		idle();
		// The shared image makes a second note titled "Reminder" holding one copy of the picture,
		// announced by a toast.
		assertEquals("Picture received", ShadowToast.getTextOfLatestToast());
		assertEquals(2, noteCount());
		assertEquals("Reminder", ((TextView) show.findViewById(R.id.noteDisplayTitle)).getText().toString());
		long noteId = show.getIntent().getLongExtra("_id", -1);
		long[] p = photos(noteId);
		assertEquals(1, p.length);
		assertEquals(onDevice.length(), new File(Tools.getPhotoFileName(p[0])).length());
		assertEquals(View.VISIBLE, show.findViewById(R.id.single_photo_view).getVisibility());
	}

	@Test
	public void pictureHandedToANewNoteIsAddedOnSave() throws Exception {
		File onDevice = new File(ctx.getExternalFilesDir(null), "sunset.jpg");
		try (FileOutputStream out = new FileOutputStream(onDevice)) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, new Intent(ctx, NoteEditActivity.class)
				.putExtra(Intent.EXTRA_STREAM, DeviceMediaStore.add(onDevice))).setup().get();
		// Toasts are counted after setup, so the check after save sees exactly the toasts shown
		// during save.
		int toasts = ShadowToast.shownToastCount();
		((TextView) edit.findViewById(R.id.title)).setText("Sunset");
		edit.findViewById(R.id.title_bar_button_save).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Picture received", ShadowToast.getTextOfLatestToast());
		// The note exists once save has run and is the only one.
		assertEquals(1, noteCount());
	}

	@Test
	public void sendNoteWithPhotos() throws Exception {
		long noteId = noteWithPhotos("Holiday", "At the sea", 2);
		NoteDisplayActivity show = show(noteId);
		shadowOf(show).clickMenuItem(R.id.menu_send_note_email);
		// One ACTION_SEND_MULTIPLE of type image/jpeg carries the title as subject, the text, and
		// the photo files' Uris in the note's photo order.
		Intent send = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("Holiday", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("At the sea", send.getStringExtra(Intent.EXTRA_TEXT));
		java.util.ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		long[] p = photos(noteId);
		assertEquals(2, streams.size());
		assertEquals(Tools.getPhotoFileName(p[0]), streams.get(0).getPath());
		assertEquals(Tools.getPhotoFileName(p[1]), streams.get(1).getPath());
	}
}
