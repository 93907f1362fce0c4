/*
 * Keeps the local-notification heartbeat running from a sticky started service. Each start sets
 * the battery flag to true in the SDK preferences and registers the application with ABBI. It then
 * asks its periodic-task receiver to schedule the first alarm and gets the
 * LocalNotificationsService instance tied to that receiver. Binding is not supported, and
 * returning START_STICKY asks the system to recreate the service after it is killed.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.LocalNotificationsService;
import abbi.io.abbisdk.SdkLogger;
import abbi.io.abbisdk.PreferenceStore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ABLocalNotificationsBackgroundService extends Service {
    ABLocalNotificationsPeriodicTaskReceiver periodicTaskReceiver = new ABLocalNotificationsPeriodicTaskReceiver();
    private final long heartBeatPeriod = 1L;
    LocalNotificationsService notificationScheduler ;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLogger.logWithTag("===ABLocalNotificationsBackgroundService : onStartCommand" , ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);

        // The flag is set before restartHeartBeat reads it, so a service start schedules the alarm
        // even after a battery-low broadcast cleared the flag.
        getApplicationContext().getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE).edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
        ABBI.setApp(getApplication());
        // start first heart beat
        periodicTaskReceiver.restartHeartBeat(getApplication());
        notificationScheduler = LocalNotificationsService.getInstance(ABBI.getApp().getApplicationContext() , periodicTaskReceiver);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
