/*
 * Two smoke tests on the app as its manifest declares it: the launcher entry must open a screen
 * with a visible note list and a visible, non-empty filter spinner, and every declared activity
 * must get through create, start and resume without throwing. Both resolve activities by class
 * name through activityClass; the second seeds one note so the two note screens get a real id, and
 * gathers every failure before reporting them together.
 */
package net.galmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsHomeScreen() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Null when no activity in the manifest has the launcher intent filter, which the next
		// assertion reports.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertNotNull("manifest names no launcher activity", launch);
		Activity home = Robolectric.buildActivity(activityClass(launch.getComponent().getClassName()), launch)
				.setup().get();
		// Idling runs the work posted during startup before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = home.findViewById(R.id.note_list);
		Spinner spinner = home.findViewById(R.id.spinner_actionbar);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue("the filter spinner is empty", spinner.getCount() > 0);
	}

	@Test
	public void everyActivityOpens() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DBA dba = new DBA(ctx);
		dba.openRW();
		// The note's id is passed as "_id" to the screens that show or edit a note.
		long noteId = dba.createNote("Shopping", "milk", false);
		dba.close();

		ActivityInfo[] activities = ctx.getPackageManager()
				.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> failed = new ArrayList<>();
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName(ctx, info.name);
			// Only these two screens get the note id; the others start with an empty intent.
			if (info.name.endsWith(".NoteDisplayActivity") || info.name.endsWith(".NoteEditActivity")) {
				intent.putExtra("_id", noteId);
			}
			try {
				Robolectric.buildActivity(activityClass(info.name), intent).setup();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				Throwable cause = e;
				// Walks down the cause chain but stops at a Resources.NotFoundException, so a
				// missing resource is reported by its own message and other failures by their root
				// cause.
				while (cause.getCause() != null && !(cause instanceof Resources.NotFoundException)) {
					cause = cause.getCause();
				}
				failed.add(info.name + ": " + cause);
			}
		}
		// Guards against the loop passing with almost nothing checked if few activities were
		// found.
		assertTrue(activities.length > 10);
		if (!failed.isEmpty()) {
			fail("activities that cannot open: " + failed);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			// The cast is unchecked; a class that is not an Activity would only fail when it is
			// built.
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(name, e);
		}
	}
}
