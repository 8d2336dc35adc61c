/*
 * On start-up, opens the database read-only and closes it again, reporting any failure to Tracker,
 * then calls User.initParse.
 */
package net.galmevel;

import android.app.Application;

import net.galmevel.cloud.parse.User;

public class AppNM extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();

		DBA dba = null; 
		try {
			dba = new DBA(this);
			dba.openReadOnly();
		} catch (Throwable e) {
			Tracker.trackError("AppNM.open "+e.toString());
		}
		try {
			dba.close(); 
		} catch (Throwable e) {
			Tracker.trackError("AppNM.close "+e.toString());
		}
		User.initParse(this);
    }

}
