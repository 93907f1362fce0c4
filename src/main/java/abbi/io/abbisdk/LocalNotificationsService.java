/*
 * Runs a background watchdog thread that, every sampleInterval milliseconds, checks whether the
 * periodic-task receiver's heartbeat has gone stale. If it has, the thread reloads the stored
 * local-notification promotions into LocalNotificationManager. getInstance starts one thread per
 * instance and replaces an instance whose loop has stopped, and the loop stops once the stored
 * promotion set is found empty.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class LocalNotificationsService implements Runnable {
    private static volatile long sampleInterval = 10000; // 10 sec
    private static volatile LocalNotificationsService instance;

    private JSONObject cachedData = null;
    /**
     * Volatile so that getInstance, called on another thread, sees when the loop has stopped and
     * creates a fresh watchdog.
     */
    private volatile boolean running = true;
    private ABLocalNotificationsPeriodicTaskReceiver receiver;
    private Context context;

    private static String receiverAction = "abbi.action.local_notification.BroadcastReceiver";

    public static synchronized LocalNotificationsService getInstance(Context context,
                                                                     ABLocalNotificationsPeriodicTaskReceiver receiver) {
        // A watchdog that found no promotions has ended its thread: the next start gets a new one.
        if (instance == null || !instance.running) {
            instance = new LocalNotificationsService();
            // Context and receiver are assigned before the thread starts, so run never sees them
            // unset.
            instance.context = context;
            instance.receiver = receiver;
            Thread watchdogThread = new Thread(instance);
            // As a daemon, the thread doesn't keep the process alive.
            watchdogThread.setDaemon(true);
            watchdogThread.setPriority(Thread.MAX_PRIORITY);
            watchdogThread.start();
        }
        return instance;
    }

    private LocalNotificationsService() {

    }

    public void doSample() {

        try {
            Log.d(getClass().getName(), "ABLocalNotificationsBackgroundService doSample");
            SdkLogger.logWithPriority("ABLocalNotificationsBackgroundService doSample", getClass().getName(), Log.INFO);
            JSONObject promotions = null;
            // A heartbeat is stale after more than three heartbeat intervals: with a 60000 ms
            // interval and a beat at time T, samples after T+180000 reload. A negative
            // lastHeartBeatTime prevents any reload.
            if (receiver.lastHeartBeatTime >= 0 && System.currentTimeMillis() > receiver.lastHeartBeatTime + ABLocalNotificationsPeriodicTaskReceiver.heartBeatIntervalMs * 3L) {
                try {
                    SharedPreferences settings = context.getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE);
                    // A missing preference yields {}, which counts as empty and stops the
                    // watchdog.
                    promotions = new JSONObject(settings.getString("abbi.io.local_notifications.promotions", "{}"));
                    SdkLogger.logWithTag("===ABLocalNotificationsBackgroundService : doSample() , data size [" + promotions.length() + "]", LocalNotificationManager.class.getName());
                    if (promotions == null || promotions.length() == 0) {
                        // Clearing running ends the loop after this sample, and the next
                        // getInstance starts a new thread.
                        running = false;
                        return;
                    }
                    LocalNotificationManager.getInstance(context.getApplicationContext()).setPromotions(promotions);

                } catch (Exception e) {
                    SdkLogger.logException(e);
                    SdkLogger.logWithPriority("==ERR Failed to onStartCommand.run " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
                }
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR ABLocalNotificationsBackgroundService doSample " + e.getLocalizedMessage(), getClass().getName(), Log.INFO);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Sleeps before the first sample, so nothing is read during the first interval; an
                // interrupt is logged and the loop goes on.
                Thread.sleep(sampleInterval);
                doSample();
            } catch (Exception e) {
                SdkLogger.logException(e);
                SdkLogger.logWithPriority("==ERR Failed to ABLocalNotificationsPeriodicTaskReceiverWatcher.run " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
            }
        }
    }
}
