package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.ai.poker.ui.activities.MainActivity;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/** The app run from its launcher against the server stand-in, each launch as a new process of the same device would. */
class SdkRun implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final SdkServer server;
    final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    ActivityController<MainActivity> activity;

    SdkRun(Path data) throws Exception {
        server = SdkServer.start(data);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The device's part: its package manager shows the manifest's icon, and it has a linear-acceleration sensor.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        Robolectric.setupContentProvider(com.urbanairship.TakeOffProvider.class);
    }

    /** A copy of the server's data that a test may edit. */
    static Path copy() throws Exception {
        Path to = Files.createTempDirectory("server-data");
        launcher.Main.copy(Paths.get("stubs/server-data"), to);
        return to;
    }

    static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(from, text.contains(from));
        Files.writeString(file, text.replace(from, to));
    }

    /** Ends the running activity, then starts the app anew from its launcher with the SDK's state as a new process has it. */
    void launch() throws Exception {
        if (activity != null) activity.pause().stop().destroy();
        if (ReflectionHelpers.getStaticField(SessionTracker.class, "instance") != null) app.unregisterActivityLifecycleCallbacks(SessionTracker.getInstance());
        for (Class<?> c : new Class<?>[] {AbbiCore.class, Session.class, SessionTracker.class, PreferenceStore.class, UserPlaceStore.class, PromotionFilter.class, HttpRequestTask.class,
                ImageCache.class, ShakeController.class})
            for (String field : new String[] {"instance", "application", "apiKey"})
                if (Stream.of(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(field) && Modifier.isStatic(f.getModifiers()))) ReflectionHelpers.setStaticField(c, field, null);
        ReflectionHelpers.setStaticField(SessionTracker.class, "sessionDepth", 0);
        // The local notifications' singletons, the last process's watchdog thread (it ends) and preview.
        Object watchdog = ReflectionHelpers.getStaticField(LocalNotificationsService.class, "instance");
        if (watchdog != null) ReflectionHelpers.setField(watchdog, "running", false);
        ReflectionHelpers.setStaticField(LocalNotificationsService.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalNotificationManager.class, "instance", null);
        resetFlags();
        AnalyticsTracker.resetInstance();
        // The promotions' singletons (the final ones take a new one's fields), with the last decider and sampler's thread ended, and their flags.
        PromotionDecider decider = ReflectionHelpers.getField(RealtimeSampler.getInstance(), "promotionDecider");
        if (decider != null) decider.unregisterEvents();
        // The last process's worker ends its due work (the background's stopSampling) on its own fields before they are replaced.
        BackgroundWorker worker = RealtimeSampler.getInstance().getRealtimeData();
        worker.quitThread();
        ReflectionHelpers.<Thread>getField(worker, "thread").join(5000);
        for (Object single : new Object[] {PromotionManager.getInstance(), RealtimeSampler.getInstance(), PromotionClickHandler.getInstance()}) {
            Object fresh = ReflectionHelpers.callConstructor(single.getClass());
            for (java.lang.reflect.Field f : single.getClass().getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())) ReflectionHelpers.setField(single, f.getName(), ReflectionHelpers.getField(fresh, f.getName()));
        }
        ReflectionHelpers.setStaticField(abbi.io.abbisdk.bl.promotions.ABPromotionLoader.class, "isPromotionLoaded", false);
        ReflectionHelpers.setStaticField(PromotionFragment.class, "visible", false);
        PromotionDecider.promoId = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
    }

    /** The launcher starts MainActivity, which starts the SDK; its screen is laid out. */
    MainActivity launchShown() throws Exception {
        launch();
        MainActivity shown = activity.visible().get();
        // Robolectric's WebView has no engine to take the frame its layout gives it: it is given here.
        View web = shown.findViewById(com.ai.poker.R.id.webView);
        ReflectionHelpers.setField(web, "mRight", ((View) web.getParent()).getWidth());
        ReflectionHelpers.setField(web, "mBottom", ((View) web.getParent()).getHeight());
        return shown;
    }

    /** Whether the promotion's filter passes, as the decider evaluates it. */
    static boolean passes(String promotionId) {
        try {
            return PromotionFilter.getInstance().evaluateFilterSync(promotionId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the flags change, as a new process has it. */
    private static void resetFlags() {
        SdkLogger.loggingEnabled = SdkLogger.toastEnabled = PromotionDecider.limitsDisabled = false;
        PromotionDecider.simulateEnabled = true;
        ReflectionHelpers.setField(RealtimeSampler.getInstance(), "bypassAlgo", false);
        ReflectionHelpers.setStaticField(ABHttpClient.class, "protocol", "https://");
        for (String api : new String[] {"stats", "rtApi", "dtApi"})
            ReflectionHelpers.setStaticField(ABHttpClient.class, api + "Host", api.toLowerCase() + ".acme.example/api/");
    }

    /** The requests that hold all these texts, once there are at least n of them. */
    List<String> await(int n, String... texts) throws Exception {
        List<String> found = new ArrayList<>();
        until(() -> {
            found.clear();
            for (String r : new ArrayList<>(server.requests)) if (Stream.of(texts).allMatch(r::contains)) found.add(r);
            return found.size() >= n;
        });
        return found;
    }

    String await(String... texts) throws Exception {
        return await(1, texts).get(0);
    }

    /** Lets the app's threads and main looper run until the condition holds. */
    void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
        }
        fail("waited in vain; the server got:\n" + String.join("\n", server.requests));
    }

    /** A finger's tap on the activity's window at these coordinates. */
    static void tap(Activity activity, float x, float y) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() > end);
    }

    @Override
    public void close() throws Exception {
        if (activity != null) activity.pause().stop().destroy();
        resetFlags();
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        server.stop();
    }
}
