/*
 * Robolectric tests of triggered promotions shown as local notifications. Each test starts the app
 * on recorded data, then drives the background service, its heartbeat alarm and notification taps
 * by hand. It checks the stored preferences, alarms, posted notifications and the impression and
 * click events sent. start fills the fields run, alarms and notifications that the helpers below
 * use, and close ends the run after each test.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;
import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;

/** Triggered promotions (110-112 in the server stand-in's data) as local notifications, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalNotificationsTest {
    /**
     * IMP and CLK match impression and click event bodies; PROMOTIONS is the preferences key under
     * which triggered promotions are stored.
     */
    static final String IMP = "\"type\":\"promo_imp\"", CLK = "\"type\":\"promo_clk\"", PROMOTIONS = "abbi.io.local_notifications.promotions";
    /**
     * Set by start, or directly in one test, and closed by close.
     */
    SdkRun run;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Test
    public void triggeredPromotionsAreStoredAndTheirHeartbeatKeptWhileAnyIsLeft() throws Exception {
        start(ABBITest.DATA);
        // The key is spelled out here; it has the same value as PROMOTIONS.
        String stored = run.app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0).getString("abbi.io.local_notifications.promotions", "");
        assertTrue(stored, stored.contains("\"promotion_id\":110") && stored.contains("\"promotion_id\":112"));
        ABLocalNotificationsBackgroundService service = runService();
        // Running the service arms a wakeup alarm on elapsed time.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        heartbeat();
        assertEquals(1, alarms.getScheduledAlarms().size());   // armed again
        // A low battery must cancel the alarm.
        run.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        run.until(() -> alarms.peekNextScheduledAlarm() == null);
        // in the background, no heartbeat for three periods: the service calls for the promotions
        run.activity.pause().stop();
        ABLocalNotificationsPeriodicTaskReceiver receiver = ReflectionHelpers.getField(service, "periodicTaskReceiver");
        // Moves the last heartbeat back three intervals, so the service counts them as missed.
        receiver.lastHeartBeatTime -= 3 * ABLocalNotificationsPeriodicTaskReceiver.heartBeatIntervalMs;
        run.until(() -> posted(110, 111, 112));
        // An okay battery must arm the alarm again.
        run.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        run.until(() -> alarms.peekNextScheduledAlarm() != null);
        // With nothing stored, a heartbeat must not arm the alarm again.
        run.app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0).edit().remove("abbi.io.local_notifications.promotions").commit();
        heartbeat();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theWatchdogThatFoundNoPromotionsRunsAgainWithTheNextServiceStart() throws Exception {
        start(ABBITest.DATA);
        // The watchdog samples every 200 ms here; finally restores 10000.
        ReflectionHelpers.setStaticField(LocalNotificationsService.class, "sampleInterval", 200L);
        try {
            run.activity.pause().stop();
            SharedPreferences prefs = run.app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0);
            String stored = prefs.getString(PROMOTIONS, "");
            prefs.edit().remove(PROMOTIONS).commit();
            // No heartbeat for three periods while none is stored: the watchdog finds nothing.
            missHeartbeats(runService());
            run.settle(1000);
            // Stored again, as the next data dispatch does, which starts the service again.
            run.app.getSystemService(NotificationManager.class).cancelAll();
            prefs.edit().putString(PROMOTIONS, stored).commit();
            missHeartbeats(runService());
            run.until(() -> posted(110, 111, 112));
        } finally {
            // The watchdog ends after its last sample, here rather than in the next test.
            ReflectionHelpers.setField(ReflectionHelpers.getStaticField(LocalNotificationsService.class, "instance"), "running", false);
            run.settle(1000);
            // Restored only after running is false and a second has passed.
            ReflectionHelpers.setStaticField(LocalNotificationsService.class, "sampleInterval", 10000L);
        }
    }

    @Test
    public void dataWhereNoPromotionTriggersDropsTheStoredOnesAndTheirHeartbeat() throws Exception {
        start(ABBITest.DATA);
        runService();
        JSONObject data = new JSONObject(Files.readString(ABBITest.DATA.resolve("rtapi.acme.example/api/promotions.json")));
        // Data whose "*" list is empty must remove the stored promotions and the alarm.
        PromotionManager.getInstance().setPromoData(data.put("*", new JSONArray()));
        assertFalse(run.app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0).contains(PROMOTIONS));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void inTheBackgroundEachPassingPromotionIsPostedOnceAndCountedAsShown() throws Exception {
        Path data = SdkRun.copy();
        // Raises a sessions-count threshold so one promotion no longer passes; 112 is checked as
        // not posted below.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "sessions_cnt) > 1", "sessions_cnt) > 9");
        start(data);
        run.activity.pause().stop();
        runService();
        heartbeat();
        // The first heartbeat must bring two impressions.
        run.await(2, IMP);
        // A second heartbeat and a second of waiting, after which no impression may have been
        // added.
        heartbeat();
        run.settle(1000);
        assertEquals(1, run.await(1, IMP, "\"promotion_id\":110").size());
        assertEquals(1, run.await(1, IMP, "\"promotion_id\":111").size());
        // await(n, ...) waits for at least n matches and returns all of them, so 2 means no third
        // impression.
        assertEquals(2, run.await(1, IMP).size());
        assertTrue(posted(110, 111));
        assertNull(notifications.getNotification(112));
        Notification n = notifications.getNotification(110);
        assertEquals(R.drawable.ic_push_notification_white, n.getSmallIcon().getResId());
        assertEquals("Your seat is waiting", n.tickerText.toString());
        assertEquals("Come back to the tables", shadowOf(n).getContentTitle());
        assertEquals("A free-roll starts in ten minutes.", shadowOf(n).getContentText());
    }

    @Test
    public void eachTapSendsItsPromotionsClickOnceAndOpensItsCallToAction() throws Exception {
        start(ABBITest.DATA);
        run.activity.pause().stop();
        runService();
        heartbeat();
        run.until(() -> posted(110, 111, 112));
        // this device has a settings app and a browser, and no store app
        shadowOf(run.app).checkActivities(true);
        install(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.poker888.GP")).addCategory(Intent.CATEGORY_DEFAULT));
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.poker888.GP")));
        // 110 is tapped twice but must yield only one click.
        for (int id : new int[]{110, 110, 111, 112})
            notifications.getNotification(id).contentIntent.send();
        run.await(CLK, "\"promotion_id\":112", "\"cta_id\":1121");
        run.await(CLK, "\"promotion_id\":111", "\"cta_id\":1111");
        run.await(CLK, "\"promotion_id\":110", "\"cta_id\":1101");
        run.settle(500);
        assertEquals(3, run.await(1, CLK).size());
        List<String> opened = new ArrayList<>();   // the last one first
        for (Intent i; (i = shadowOf(run.app).getNextStartedActivity()) != null; )
            opened.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getDataString());
        // The store link opens as the http URL the browser takes.
        assertEquals(Arrays.asList("VIEW http://play.google.com/store/apps/details?id=com.poker888.GP",
                "APPLICATION_DETAILS_SETTINGS package:com.poker888.GP", "VIEW poker888://lobby", "VIEW poker888://lobby"), opened);
    }

    @Test
    public void aLocalNotificationPreviewIsPostedAtOnceMarkedAsAPreview() throws Exception {
        // the preview and its content go base64-encoded
        Base64.Encoder base64 = Base64.getEncoder();
        String content = base64.encodeToString(Files.readAllBytes(ABBITest.DATA.resolve("rtapi.acme.example/api/promotions/110.json")));
        // The preview names its class LOCAL_NOTIFICATION and nests promotion 110's own data,
        // itself base64.
        String preview = base64.encodeToString(new JSONObject().put("cls", "LOCAL_NOTIFICATION").put("content", content).toString().getBytes());
        Path data = SdkRun.copy();
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "\"preview\": \"\"", "\"preview\": \"" + preview + "\"");
        start(data);
        // A preview is posted under id -1.
        run.until(() -> posted(-1));
        Notification n = notifications.getNotification(-1);
        assertEquals("[PREVIEW] Your seat is waiting", n.tickerText.toString());
        assertEquals("[PREVIEW] Come back to the tables", shadowOf(n).getContentTitle());
    }

    @Test
    public void theSessionReportsWhetherNotificationsAreAllowed() throws Exception {
        run = new SdkRun(ABBITest.DATA);
        // Posting notifications is denied for the app's uid.
        shadowOf(run.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_POST_NOTIFICATION, run.app.getApplicationInfo().uid, run.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        run.launch();
        // The flag is sent as the string "false".
        run.await("\"type\":\"session_started\"", "\"is_push_enabled\":\"false\"");
    }

    @After
    public void close() throws Exception {
        // Guarded because a test can fail before run is set.
        if (run != null) run.close();
    }

    /** Starts the app on this data until the data is dispatched: the background service asked for, or a preview posted. */
    void start(Path data) throws Exception {
        run = new SdkRun(data);
        alarms = shadowOf(run.app.getSystemService(AlarmManager.class));
        notifications = shadowOf(run.app.getSystemService(NotificationManager.class));
        run.launch();
        // Either case ends the wait: a preview posted, or the background service started.
        run.until(() -> posted(-1) || shadowOf(run.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ABLocalNotificationsBackgroundService.class.getName())));
    }

    /** Notifications of other runs' late threads may stand beside these: Robolectric keeps one list for all. */
    boolean posted(int... ids) {
        // Every id must have a notification; with no ids the check passes.
        return Arrays.stream(ids).allMatch(id -> notifications.getNotification(id) != null);
    }

    /** The system runs the service that was asked for. */
    ABLocalNotificationsBackgroundService runService() {
        // Start command with flags 0 and start id 1.
        return Robolectric.buildService(ABLocalNotificationsBackgroundService.class).create().startCommand(0, 1).get();
    }

    /** The heartbeat alarm goes off. */
    void heartbeat() throws Exception {
        // Fires the next alarm and gives its receiver 100 ms.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run.settle(100);
    }

    /** The service's heartbeat was last seen three periods ago. */
    static void missHeartbeats(ABLocalNotificationsBackgroundService service) {
        ReflectionHelpers.<ABLocalNotificationsPeriodicTaskReceiver>getField(service, "periodicTaskReceiver").lastHeartBeatTime -= 3 * ABLocalNotificationsPeriodicTaskReceiver.heartBeatIntervalMs;
    }

    /** An app on the device takes this intent. */
    void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Package and class both named "app" plus the action, enough for the intent to resolve.
        info.activityInfo.packageName = info.activityInfo.name = "app" + intent.getAction();
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
