package net.galmevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric (its host here), starting the launcher activity of the
 * manifest on a device with an ANDROID_ID, then a script of user actions from -Dlaunch.script,
 * separated by ';': click:ID, longclick:ID, tap:TEXT, menu:ID, type:ID=text, allow, deny, back,
 * dump, shot:FILE.png. Each activity that is started is followed, and the activity lifecycle is
 * driven as the platform does.
 * Not matched by surefire's default includes; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launch.ManagedDialogs.class)
public class Launch {

	/**
	 * The host's Activity.removeDialog forgets the dialog but leaves it showing; the platform dismisses it.
	 * The host's Back ends an activity past its own finish(); the platform calls it (a screen may ask first).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected void onBackPressed() {
			realActivity.finish();
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			try {
				dismissDialog(id);
			} catch (IllegalArgumentException e) {
				// no dialog under that id
			}
			super.removeDialog(id);
		}
	}

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	private final Set<PermissionsRequest> answered = new HashSet<>();

	public static void main(String[] args) {
		System.setProperty("launch.script", String.join(";", args));
		JUnitCore.main(Launch.class.getName());
	}

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// every device has one; the cloud code names the device by it
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID,
				String.format("%016x", new SecureRandom().nextLong()));
		start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), -1);
		settle();
		follow();
		for (String step : System.getProperty("launch.script", "dump").split(";")) {
			if (stack.isEmpty()) {
				System.out.println("the app has ended; left: " + step);
				continue;
			}
			step(step.trim());
			settle();
			follow();
		}
	}

	/**
	 * Waits as a user does, while the clock runs: until the app's background tasks are done and
	 * nothing reaches the main thread for a second, at most a minute.
	 */
	private void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		CountDownLatch tasks = new CountDownLatch(0);
		for (int still = 0; still < 20 && System.currentTimeMillis() < end; ) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getCount() > 0;
			if (tasks.getCount() == 0) {
				tasks = new CountDownLatch(1);
				AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			still = busy ? 0 : still + 1;
			Thread.sleep(50);
		}
	}

	private void step(String step) throws Exception {
		Activity a = stack.peek().get();
		String cmd = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.substring(cmd.length() + (step.contains(":") ? 1 : 0));
		System.out.println("> " + step + "  [" + a.getClass().getSimpleName() + "]");
		switch (cmd) {
		case "click": click(find(arg)); break;
		case "longclick": longClick(find(arg)); break;
		case "tap": tap(arg); break;
		case "menu": menu(a, arg); break;
		case "type": ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
		case "allow": case "deny": answer(cmd.equals("allow")); break;
		case "back":
			Dialog d = dialog();
			if (d != null) {
				// the dialog on top takes the key, and only a cancelable one goes
				d.onBackPressed();
				System.out.println(d.isShowing() ? "the dialog stays" : "the dialog is gone");
				break;
			}
			// an activity lies above its caller, and the first one ends the app
			a.onBackPressed();
			break;
		case "dump": dump(root(), ""); break;
		case "shot":
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // lets animations end
			View v = root();
			// a removed row is kept to draw its animation, and the host ends animations undrawn
			first(v, view -> {
				if (view instanceof ViewGroup) {
					((ViewGroup) view).clearDisappearingChildren();
				}
				return false;
			});
			Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream(arg)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + arg);
			break;
		default: throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/**
	 * Starts the activity an intent names, within the app, pausing and stopping its caller;
	 * intents to other apps are only printed.
	 */
	private void start(Intent intent, int requestCode) throws Exception {
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo ri = stack.isEmpty() ? null : stack.peek().get().getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
		}
		if (c == null) {
			System.out.println("started outside the app: " + intent);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
		ActivityController<? extends Activity> caller = stack.peek();
		if (caller != null) {
			caller.pause();
		}
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.push(requestCode);
		if (caller != null) {
			caller.stop();
		}
		System.out.println("now in " + cls.getSimpleName());
	}

	/**
	 * Follows activities that were started; one that finished is paused, stopped and destroyed,
	 * and its caller restarted, given its result and resumed.
	 */
	private void follow() throws Exception {
		Activity a = stack.peek().get();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		if (next != null) {
			start(next.intent, next.requestCode);
		} else if (a.isFinishing()) {
			stack.pop().pause().stop().destroy();
			int requestCode = requestCodes.pop();
			if (stack.isEmpty()) {
				System.out.println("the app has ended");
				return;
			}
			ActivityController<? extends Activity> caller = stack.peek().restart();
			if (requestCode >= 0) {
				shadowOf(caller.get()).receiveResult(new Intent(a, a.getClass()), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			caller.resume();
			System.out.println("back in " + caller.get().getClass().getSimpleName());
		} else {
			return;
		}
		settle();
		follow();
	}

	/** A view with its own click listener is clicked itself; another view in a list row taps its row. */
	private void click(View v) {
		View row = v.hasOnClickListeners() ? null : row(v);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
	}

	/**
	 * A view in a list row long-presses its row as the list does, under a finger that touches the
	 * list (item long-click listener, then the list's context menu); another view is long-pressed
	 * itself, which opens the context menu registered for it.
	 */
	private void longClick(View v) {
		View row = row(v);
		if (row == null) {
			v.performLongClick();
			return;
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		touch(list, row, MotionEvent.ACTION_DOWN);
		list.showContextMenuForChild(row);
		touch(list, row, MotionEvent.ACTION_CANCEL);
	}

	private void touch(View list, View row, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The row of a list that holds a view, or null. */
	private View row(View v) {
		View row = v;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row.getParent() instanceof AdapterView ? row : null;
	}

	/**
	 * Taps the shown view that shows the text (or names it for accessibility), else the entry of
	 * a shown list or spinner that shows it, scrolling to it first.
	 */
	private void tap(String text) {
		View v = first(root(), view -> shows(view, text));
		if (v != null) {
			click(v);
			return;
		}
		int[] found = { -1 };
		AdapterView<?> list = (AdapterView<?>) first(root(), view -> view instanceof AdapterView
				&& (found[0] = position((AdapterView<?>) view, text)) >= 0);
		if (list == null) {
			System.out.println("nothing shows " + text);
			return;
		}
		int pos = found[0];
		list.setSelection(pos);
		if (!(list instanceof Spinner)) {
			shadowOf(Looper.getMainLooper()).idle(); // lays the list out at the entry
			list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		}
	}

	/** The first visible view, in drawing order, that the test matches. */
	private View first(View v, Predicate<View> match) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Matches the text as the user sees it, without leading and trailing spaces. */
	private static boolean shows(View v, String text) {
		return v instanceof TextView ? text.equals(((TextView) v).getText().toString().trim())
				: v.getContentDescription() != null && text.equals(v.getContentDescription().toString().trim());
	}

	/** The position of the entry that shows the text, as the list or the spinner's drop-down draws it. */
	private int position(AdapterView<?> list, String text) {
		for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++) {
			View entry = list instanceof Spinner ? ((Spinner) list).getAdapter().getDropDownView(pos, null, list)
					: list.getAdapter().getView(pos, null, list);
			if (first(entry, view -> shows(view, text)) != null) {
				return pos;
			}
		}
		return -1;
	}

	/** Selects an item only if the options menu, as the activity creates and prepares it, shows it. */
	private void menu(Activity a, String name) {
		Menu menu = new MenuBuilder(a);
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
			menu.clear();
		}
		MenuItem item = shown(menu, id(name));
		if (item == null) {
			System.out.println("the menu does not show " + name);
		} else {
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
	}

	private MenuItem shown(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.isEnabled()) {
				if (item.getItemId() == id) {
					return item;
				}
				MenuItem inner = item.hasSubMenu() ? shown(item.getSubMenu(), id) : null;
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** Answers the last permission prompt of the activities here, as the platform's prompt does. */
	private void answer(boolean allow) {
		for (ActivityController<? extends Activity> c : stack) {
			PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
			if (request != null && answered.add(request)) {
				if (allow) {
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
				}
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				System.out.println((allow ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions));
				c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				return;
			}
		}
		System.out.println("no permission prompt");
	}

	/** The showing dialog of the activity on top, else that activity's window. */
	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
	}

	/** The last shown dialog that still shows over the activity on top, or null. */
	private Dialog dialog() {
		Activity a = stack.peek().get();
		IBinder appToken = a.getWindow().getAttributes().token, windowToken = a.getWindow().getDecorView().getWindowToken();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			IBinder token = d.getWindow().getAttributes().token;
			if (d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE && token != null && (token == appToken || token == windowToken)) {
				return d;
			}
		}
		return null;
	}

	private int id(String name) {
		Context ctx = RuntimeEnvironment.getApplication();
		int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
		return id != 0 ? id : ctx.getResources().getIdentifier(name, "id", "android");
	}

	/** The first shown view with the id, in the dialog on top or else in the activity. */
	private View find(String name) {
		int id = id(name);
		View v = first(root(), view -> view.getId() == id);
		if (v == null) {
			throw new IllegalArgumentException("no view " + name);
		}
		return v;
	}

	private void dump(View v, String indent) {
		String name = "";
		try {
			name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			// a view id that no resource names
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v.getVisibility() == View.VISIBLE) {
			System.out.println(indent + v.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
		}
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
