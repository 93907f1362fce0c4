/*
 * Drives a chain of one-shot alarms that hands stored promotions to LocalNotificationManager.
 * restartHeartBeat schedules a wakeup alarm heartBeatIntervalMs ahead unless one looks pending or
 * the battery flag in the SDK preferences is false. When that alarm fires, onReceive calls
 * doPeriodicTask, which forwards the promotions JSON and reschedules, or cancels once none remain.
 * Battery-low and battery-okay broadcasts toggle the same flag and cancel or restart the chain.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.LocalNotificationManager;
import abbi.io.abbisdk.SdkLogger;
import abbi.io.abbisdk.PreferenceStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

public class ABLocalNotificationsPeriodicTaskReceiver extends BroadcastReceiver {
    /**
     * The delay from scheduling to firing is 45 000 ms. The field is static, so one value serves
     * every receiver instance and is read each time an alarm is set.
     */
    public static long heartBeatIntervalMs = 45 * 1000;

    /**
     * Set to the current time on every restart, and to -1 when doPeriodicTask stops the chain
     * because no promotions are stored.
     */
    public long lastHeartBeatTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SdkLogger.logWithPriority("===ABLocalNotificationsPeriodicTaskReceiver : " + intent.getAction(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.INFO);
            // Returns early on a missing or empty action, which also keeps the equals calls below
            // from running on null.
            if (intent.getAction() == null || "".equals(intent.getAction())) return;

            SharedPreferences prefs = context.getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE);

            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                // Clearing the flag makes this receiver's later restartHeartBeat calls skip
                // scheduling until battery-okay arrives, though a service start sets the flag to
                // true again.
                prefs.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", false).apply();
                cancelHeartBeat(context);
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                prefs.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
                restartHeartBeat(context);
            } else if (intent.getAction().equals("abbi.io.app.PERIODIC_TASK_HEART_BEAT")) {
                doPeriodicTask(context);
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }

    private void doPeriodicTask(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE);
            // An absent key parses as an empty object and takes the cancel branch. Malformed JSON
            // throws into the catch below, which neither reschedules nor cancels, so the chain
            // ends with the alarm that just fired.
            JSONObject promotions = new JSONObject(prefs.getString("abbi.io.local_notifications.promotions", "{}"));
            SdkLogger.logWithTag("===ABLocalNotificationMgr : doPeriodicTask() , data size [" + promotions.length() + "]", LocalNotificationManager.class.getName());

            if (promotions != null && promotions.length() != 0) {
                LocalNotificationManager.getInstance(context.getApplicationContext()).setPromotions(promotions);
                // The alarm is one-shot, set rather than repeating, so each tick has to schedule
                // the next one here.
                restartHeartBeat(context);
            } else {
                lastHeartBeatTime = -1L;
                cancelHeartBeat(context);
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed to onStartCommand.run " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
        }
    }

    /**
     * re/start the task repeating alarm, called from broadcast receivers and service
     */
    public void restartHeartBeat(Context context) {
        try {
            lastHeartBeatTime = System.currentTimeMillis();
            SharedPreferences prefs = context.getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE);
            // Defaults to true, so scheduling works before any battery broadcast or service start
            // has written the flag.
            boolean isBatteryOk = prefs.getBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true);

            // check whether the alarm is already scheduled
            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            // With FLAG_NO_CREATE the call returns null instead of creating a PendingIntent, so a
            // non-null result is taken as an alarm already pending and no second one is set.
            boolean isAlarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
            SdkLogger.logWithTag("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , isAlarmUp [" + isAlarmUp + "] , isBatteryOk [" + isBatteryOk + "]", LocalNotificationManager.class.getName());

            if (isBatteryOk && !isAlarmUp) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                // Elapsed-realtime time counts from boot, including sleep, and the WAKEUP type
                // wakes the device. For example, an elapsedRealtime of 1 000 000 gives a trigger
                // at 1 045 000.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartBeatIntervalMs, pendingIntent);
                SdkLogger.logWithTag("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , alarm schedule !!", LocalNotificationManager.class.getName());
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }

    /**
     * stop / cancel the task repeating alarm
     */
    public static void cancelHeartBeat(Context context) {
        try {
            SdkLogger.logWithTag("===ABLocalNotificationsPeriodicTaskReceiver : stop", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");
            // Cancel finds the alarm only if this intent matches the scheduled one in component,
            // action and request code 0, so both places must change together.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }
}
