/*
 * Schedules a single pending device-sync alarm whose delay grows with the retry count: 3, 10, then
 * 60 minutes, or just over a second for SYNC_NOW. A preference flag, set here and cleared by
 * DeviceSyncAlarm when the alarm fires, makes calls during a pending alarm do nothing, and nothing
 * is scheduled unless the cloud setup check passes.
 */
package net.galmevel.cloud;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//---------------------------------------------------------------
// schedules device sync alarms, with longer intervals on each retry
public class DeviceSync {

    public static void thereIsUnsyncedData(Context context) {
        thereIsUnsyncedData_withRetryCount(context, 0);
    }

    public static void thereIsUnsyncedData_syncNow(Context context) {
        thereIsUnsyncedData_withRetryCount(context, SYNC_NOW);
    }

    static final int SYNC_NOW = -1;
    static final long INTERVAL_MINUTES_FIRST_TRY = 3;
    static final long INTERVAL_MINUTES_SECOND_TRY = 10;
    static final long INTERVAL_MINUTES_THIRD_TRY = 60;

    public static void thereIsUnsyncedData_withRetryCount(Context context, int retryCount) {
        if (Cloud.checkSetup(context, false, false)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean isSyncAlarmActiveAlready = prefs.getBoolean("device_sync_alarm_active", false);
            if ( !isSyncAlarmActiveAlready ) {
                long syncInXminutes = 0;
                // A negative count other than SYNC_NOW matches no branch and keeps the delay at 0.
                if (retryCount == SYNC_NOW) {
                    syncInXminutes = 0;
                }
                else if (retryCount == 0) {
                    syncInXminutes = INTERVAL_MINUTES_FIRST_TRY;
                }
                else if (retryCount == 1) {
                    syncInXminutes = INTERVAL_MINUTES_SECOND_TRY;
                }
                else if (retryCount >= 2) {
                    syncInXminutes = INTERVAL_MINUTES_THIRD_TRY;
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Retry 1 gives 10 minutes, so the alarm is due 600,000 + 1,000 ms from now.
                long alarmNotifyTs = System.currentTimeMillis() + syncInXminutes * 60 * 1000 + 1000;
                alarmManager.set(AlarmManager.RTC, alarmNotifyTs, DeviceSyncAlarm.buildPendingIntent(context, retryCount));
                // remember alarm setup
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("device_sync_alarm_active", true);
                editor.commit();
            }
        }
    }
}
