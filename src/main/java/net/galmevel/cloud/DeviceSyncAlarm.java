package net.galmevel.cloud;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeviceSyncAlarm extends BroadcastReceiver {

    // incoming alarms
    static final String PARAM_ALARM_TYPE = "ALARM_TYPE";
    static final String PARAM_RETRY = "RETRY";
    static final String DEVICE_SYNC = "DEVICE_SYNC";
    /**
     * A fixed request code and intent give one PendingIntent, so a new alarm replaces any earlier
     * one, and its extras replace the earlier ones.
     */
    static final int REQUEST_CODE = -327843;

    @Override
    public void onReceive(Context context, Intent intent) {
            String alarmType = intent.getStringExtra(PARAM_ALARM_TYPE);
            if (DEVICE_SYNC.equals(alarmType)) {

                // A missing extra counts as the first try.
                int retryCount = intent.getIntExtra(PARAM_RETRY, 0);

                // remember that alarm has gone off
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Cleared before the task runs; otherwise the retry the task may schedule would be
                // skipped as an alarm already active.
                editor.putBoolean("device_sync_alarm_active", false);
                editor.commit();

                DeviceSyncTask task = new DeviceSyncTask(context, retryCount);
                task.execute(); // also schedules a retry if failed
            }
    }

    static PendingIntent buildPendingIntent(Context context, int retryCount) {
        Intent intent = new Intent(context, DeviceSyncAlarm.class);
        intent.putExtra(DeviceSyncAlarm.PARAM_ALARM_TYPE, DeviceSyncAlarm.DEVICE_SYNC);
        intent.putExtra(DeviceSyncAlarm.PARAM_RETRY, retryCount);
        return (PendingIntent.getBroadcast(context, DeviceSyncAlarm.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
