/*
 * Handles the action bar home item for subclasses. MainActivity opens its user screen through a
 * reflective call, any other activity finishes, and both cases consume the event.
 */
package net.galmevel.act;

import android.app.Activity;
import android.util.Log;
import android.view.MenuItem;

import net.galmevel.MainActivity;
import net.galmevel.Reflection;

public abstract class AbstractHomeActivity extends Activity {
	public static final int ANDROID_R_ID_HOME = android.R.id.home;
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (this.getClass() == MainActivity.class) {
				// the main activity opens the user screen instead of finishing
				try {
					// Any exception from the reflective call is logged and swallowed, and the item
					// still counts as handled.
					Reflection.invokeMethod(this, "startActivityMyUser", new Class[]{}, new Object[]{});
				} catch (Exception ex) {
					Log.e("GalmeVel", "AbstractHomeActivity "+ex.toString());
				}
			} else {
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
