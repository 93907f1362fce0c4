package abbi.io.abbisdk.bl.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.ai.poker.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import abbi.io.abbisdk.*;
import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SdkServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void triggeredPromotionsAreStoredAndTheirHeartbeatScheduled() throws Exception {
        ActivityController<MainActivity> activity = start(null);
        String stored = app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0).getString("abbi.io.local_notifications.promotions", "");
        assertTrue(stored, stored.contains("\"promotion_id\":110") && stored.contains("\"promotion_id\":112"));
        ABLocalNotificationsBackgroundService service = runService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        heartbeat();
        assertEquals(1, alarms.getScheduledAlarms().size());   // re-armed
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
        // no heartbeat for three periods: the service calls for the promotions
        activity.pause().stop();
        service.periodicTaskReceiver.lastHeartBeatTime -= 3 * ABLocalNotificationsPeriodicTaskReceiver.heartBeatIntervalMs;
        await(() -> shadowOf(notifications).size() == 3);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        app.getSharedPreferences(PreferenceStore.sdkPrefsName, 0).edit().remove("abbi.io.local_notifications.promotions").commit();
        heartbeat();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void inTheBackgroundEachPassingPromotionIsPostedOnceAndCountedAsShown() throws Exception {
        start(new String[]{"rtapi.acme.example/api/promotions.json", "sessions_cnt) > 1", "sessions_cnt) > 9"}).pause().stop();
        runService();
        heartbeat();
        await(() -> requests("\"type\":\"promo_imp\"") == 2 && shadowOf(notifications).size() == 2);
        heartbeat();
        Thread.sleep(1000);
        idle();
        assertEquals(2, requests("\"type\":\"promo_imp\""));
        assertEquals(1, requests("\"type\":\"promo_imp\"", "\"promotion_id\":110"));
        assertEquals(1, requests("\"type\":\"promo_imp\"", "\"promotion_id\":111"));
        assertEquals(2, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(110);
        assertEquals(com.ai.poker.R.drawable.ic_push_notification_white, n.getSmallIcon().getResId());
        assertEquals("Your seat is waiting", n.tickerText.toString());
        assertEquals("Come back to the tables", shadowOf(n).getContentTitle());
        assertEquals("A free-roll starts in ten minutes.", shadowOf(n).getContentText());
    }

    @Test
    public void eachTapSendsItsPromotionsClickOnceAndOpensItsCallToAction() throws Exception {
        start(null).pause().stop();
        runService();
        heartbeat();
        await(() -> shadowOf(notifications).size() == 3);
        // this device has a settings app and a browser, and no store app
        shadowOf(app).checkActivities(true);
        install(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.poker888.GP")).addCategory(Intent.CATEGORY_DEFAULT));
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.poker888.GP")));
        for (int id : new int[]{110, 110, 111, 112}) {
            shadowOf(notifications).getNotification(id).contentIntent.send();
            idle();
        }
        await(() -> requests("\"type\":\"promo_clk\"", "\"promotion_id\":112", "\"cta_id\":1121") == 1);
        assertEquals(1, requests("\"type\":\"promo_clk\"", "\"promotion_id\":111", "\"cta_id\":1111"));
        assertEquals(1, requests("\"type\":\"promo_clk\"", "\"promotion_id\":110", "\"cta_id\":1101"));
        assertEquals(3, requests("\"type\":\"promo_clk\""));
        List<String> opened = new ArrayList<>();   // the last one first
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            opened.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getDataString());
        assertEquals(Arrays.asList("VIEW http://play.google.com/store/apps/details?id=com.poker888.GP",
                "APPLICATION_DETAILS_SETTINGS package:com.poker888.GP", "VIEW poker888://lobby", "VIEW poker888://lobby"), opened);
    }

    @Test
    public void aLocalNotificationPreviewIsPostedAtOnceMarkedAsAPreview() throws Exception {
        // the preview and its content go base64-encoded
        Base64.Encoder base64 = Base64.getEncoder();
        String content = base64.encodeToString(Files.readAllBytes(Paths.get("stubs/server-data/rtapi.acme.example/api/promotions/110.json")));
        String preview = base64.encodeToString(new JSONObject().put("cls", "LOCAL_NOTIFICATION").put("content", content).toString().getBytes());
        start(new String[]{"rtapi.acme.example/api/promotions.json", "\"preview\": \"\"", "\"preview\": \"" + preview + "\""});
        Notification n = shadowOf(notifications).getNotification(-1);
        assertEquals("[PREVIEW] Your seat is waiting", n.tickerText.toString());
        assertEquals("[PREVIEW] Come back to the tables", shadowOf(n).getContentTitle());
    }

    @Test
    public void theSessionReportsWhetherNotificationsAreAllowed() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        start(null);
        assertEquals(1, requests("\"type\":\"session_started\"", "\"is_push_enabled\":\"false\""));
    }

    /** A fresh process, as on a device: Robolectric keeps static fields from test to test. */
    private static void freshSdk() throws Exception {
        Field instance = LocalNotificationsService.class.getDeclaredField("instance"), running = LocalNotificationsService.class.getDeclaredField("running");
        instance.setAccessible(true);
        running.setAccessible(true);
        if (instance.get(null) != null) running.set(instance.get(null), false);   // its thread ends
        for (Class<?> c : new Class<?>[]{AbbiCore.class, Session.class, SessionTracker.class, PreferenceStore.class, PromotionManager.class,
                PromotionFilter.class, LocalNotificationManager.class, LocalNotificationsService.class, PromotionClickHandler.class,
                RealtimeSampler.class, BroadcastHub.class, ImageCache.class, UserPlaceStore.class, ShakeController.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getType() == Application.class)) {
                    f.setAccessible(true);
                    if (!Modifier.isFinal(f.getModifiers())) {
                        f.set(null, null);
                        continue;
                    }
                    java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
                    k.setAccessible(true);
                    Object fresh = k.newInstance();
                    for (Field g : c.getDeclaredFields())
                        if (!Modifier.isStatic(g.getModifiers())) {
                            g.setAccessible(true);
                            g.set(f.get(null), g.get(fresh));
                        }
                }
        AnalyticsTracker.resetInstance();
        Field depth = SessionTracker.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        depth.set(null, 0);
    }

    /** Starts the app from its launcher on the server stand-in's data (edited by {@code edit}: file, from, to). */
    private ActivityController<MainActivity> start(String[] edit) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        freshSdk();
        Path data = Files.createTempDirectory("server-data"), from = Paths.get("stubs/server-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p)) {
                    Path to = data.resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
        }
        // TODO drop: uploading the icon throws in this host before the SDK initializes
        Path headers = data.resolve("rtapi.acme.example/api/promotions.json.headers");
        Files.write(headers, new String(Files.readAllBytes(headers)).replace("x-abbi-cba", "#").getBytes());
        if (edit != null) {
            Path file = data.resolve(edit[0]);
            Files.write(file, new String(Files.readAllBytes(file)).replace(edit[1], edit[2]).getBytes());
        }
        server = SdkServer.start(data);
        Robolectric.setupContentProvider(com.urbanairship.TakeOffProvider.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
        await(() -> shadowOf(notifications).size() > 0 || shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ABLocalNotificationsBackgroundService.class.getName())));
        return activity;
    }

    /** An app on the device takes {@code intent}. */
    private void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "app" + intent.getAction();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The system starts the service that PromotionManager asked for. */
    private ABLocalNotificationsBackgroundService runService() {
        return Robolectric.buildService(ABLocalNotificationsBackgroundService.class).create().startCommand(0, 1).get();
    }

    /** The heartbeat alarm goes off. */
    private void heartbeat() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK works on threads of its own: runs the main looper until {@code done} holds (at most 15 s). */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.call());
    }

    private int requests(String... parts) {
        return (int) server.requests.stream().filter(r -> Stream.of(parts).allMatch(r::contains)).count();
    }
}
