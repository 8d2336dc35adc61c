package net.galmevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric (its host here), starting the launcher activity of the
 * manifest, then a script of user actions from -Dlaunch.script, separated by ';':
 * click:ID, longclick:ID, menu:ID, type:ID=text, back, dump, shot:FILE.png.
 * Not matched by surefire's default includes; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private final Deque<Activity> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

	public static void main(String[] args) {
		System.setProperty("launch.script", String.join(";", args));
		JUnitCore.main(Launch.class.getName());
	}

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), -1);
		shadowOf(Looper.getMainLooper()).idle();
		follow();
		for (String step : System.getProperty("launch.script", "dump").split(";")) {
			step(step.trim());
			shadowOf(Looper.getMainLooper()).idle();
			follow();
		}
	}

	private void step(String step) throws Exception {
		Activity a = stack.peek();
		String cmd = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.substring(cmd.length() + (step.contains(":") ? 1 : 0));
		System.out.println("> " + step + "  [" + a.getClass().getSimpleName() + "]");
		switch (cmd) {
		case "click": click(find(arg)); break;
		case "longclick": find(arg).performLongClick(); break;
		case "menu": shadowOf(a).clickMenuItem(id(arg)); break;
		case "type": ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
		case "back":
			a.onBackPressed();
			// each activity here is its own task root, where the platform would not finish it;
			// in the app it lies above its caller, so Back finishes it
			if (!a.isFinishing() && stack.size() > 1) {
				a.finish();
			}
			break;
		case "dump": dump(root(), ""); break;
		case "shot":
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // lets animations end
			View v = root();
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

	/** Starts the activity an intent names, within the app; intents to other apps are only printed. */
	private void start(Intent intent, int requestCode) throws Exception {
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo ri = stack.isEmpty() ? null : stack.peek().getPackageManager().resolveActivity(intent, 0);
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
		stack.push(Robolectric.buildActivity(cls, intent).setup().get());
		requestCodes.push(requestCode);
		System.out.println("now in " + cls.getSimpleName());
	}

	/** Follows activities that were started, and goes back to the caller of one that finished. */
	private void follow() throws Exception {
		Activity a = stack.peek();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		if (next != null) {
			start(next.intent, next.requestCode);
		} else if (a.isFinishing() && stack.size() > 1) {
			stack.pop();
			int requestCode = requestCodes.pop();
			System.out.println("back in " + stack.peek().getClass().getSimpleName());
			if (requestCode >= 0) {
				shadowOf(stack.peek()).receiveResult(new Intent(a, a.getClass()), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
		} else {
			return;
		}
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** A view in a list row clicks its row, as a tap on it does. */
	private void click(View v) {
		View row = v;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
	}

	private View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : stack.peek().getWindow().getDecorView();
	}

	private int id(String name) {
		Context ctx = RuntimeEnvironment.getApplication();
		int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
		return id != 0 ? id : ctx.getResources().getIdentifier(name, "id", "android");
	}

	private View find(String name) {
		View v = root().findViewById(id(name));
		if (v == null) {
			v = stack.peek().getWindow().getDecorView().findViewById(id(name));
		}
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
