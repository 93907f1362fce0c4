/*
 * The host stand-in: Robolectric stands in for an Android device. stubs/run-app starts this in a JVM of
 * its own; it runs the app in a Robolectric sandbox and does the device's part (the launcher intent,
 * network, install-time permissions, a device id, the clock, loopers running in real time, the app's
 * activities and services) and the web page's part (calls on the page's JavaScript bridge) and no more.
 * It reads one command a line from standard input and prints what the app does in answer, each line
 * starting with [app]; its own lines start with [host]. It is no test: surefire runs no class named Main.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceError;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ABBIEventType;
import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Main.PrintingWebView.class, Main.DeviceNotificationManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Main {
    static final String USAGE = "[host] commands: js METHOD [ARG...] | back | background | foreground | rotate | offline | online"
            + " | battery low|okay | deeplink URI | tap TEXT-OR-ID | touch X Y | drag X Y X2 Y2 | sensor accel|linear X Y Z COUNT | token | sdk goal NAME [K=V...]"
            + " | sdk iap [K=V...] | sdk purchase PRODUCT-ID [RESPONSE-CODE] | sdk user KEY VALUE | sdk var KEY VALUE | sdk flag N"
            + " | broadcast ACTION [KEY=VALUE...] | page finished | page error [CODE] | page go URL | type TEXT | answer VALUE | pick [FILE] | wait MS | shot FILE.png | quit";
    /** The name MainActivity gives the page's bridge (JSInterface.getJSInterfaceName()). */
    static final String BRIDGE = "NativeInterface";

    public static void main(String[] args) throws Exception {
        // For the app's sandbox, which has classes of its own: run-app's arguments, and where the app's data stays between starts.
        System.setProperty("launcher.options", String.join(" ", args));
        System.setProperty("launcher.data", "target/app-data");
        SdkServer server = SdkServer.start(Paths.get("stubs/server-data"));
        Result result = JUnitCore.runClasses(Main.class);
        for (Failure f : result.getFailures()) f.getException().printStackTrace();
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<Dialog> showing = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<View, String> overlaysShown = new IdentityHashMap<>();
    Application app;
    boolean front; // whether the top activity is resumed
    Activity waiting; // the activity waiting for another app's result, with its request code
    int waitingCode, startId;
    HandlerThread javaBridge; // the thread the page's calls run on
    /** How the app starts: from its launcher, or from a deep link (--deeplink URI); --offline starts it with the network off. */
    final List<String> options = Arrays.asList(System.getProperty("launcher.options", "").split(" "));
    /** Where the app's data (its preferences and files) stays between starts, as a device keeps it; none in a test. */
    final Path data = System.getProperty("launcher.data") == null ? null : Paths.get(System.getProperty("launcher.data"));

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device's id stays the same from one start to the next; the app's data of the last start is there again.
        String androidId = String.format("%016x", new SecureRandom().nextLong());
        if (data != null) {
            Path id = data.resolveSibling("device-id");
            if (Files.exists(id)) androidId = Files.readString(id);
            else Files.writeString(id, androidId);
            if (Files.isDirectory(data)) copy(data, app.getDataDir().toPath());
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION}) shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
        network(!options.contains("--offline"));
        ShadowAlarmManager.setAutoSchedule(true); // the device's alarms go off when due
        // The device's package manager shows the app the icon its manifest names (Robolectric's shows a default one).
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        // At application start, before any activity, the device creates the manifest's content providers.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        // The ad module's part (no ad module is in the app): it prints the SDK's ad broadcasts.
        IntentFilter ads = new IntentFilter("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
        ads.addAction("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                say("broadcast " + i.getAction() + " abbi.intent.data=" + i.getStringExtra("abbi.intent.data"));
            }
        }, ads);
        int link = options.indexOf("--deeplink") + 1;
        start((link > 0 ? link(options.get(link)) : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) input.add(l.trim());
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println(USAGE);
        idle(Duration.ZERO);
        for (String line; !(line = next()).equals("quit"); ) {
            if (line.isEmpty()) continue;
            try {
                command(line, line.split("\\s+"));
            } catch (Exception e) {
                Throwable t = e;
                while ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
                System.out.println("[host] " + line + ": " + t);
                t.printStackTrace();
            }
            idle(Duration.ZERO);
        }
        if (data == null) return;
        QueuedWork.waitToFinish(); // what the app saved with apply() reaches its files
        if (Files.exists(data)) try (Stream<Path> old = Files.walk(data)) {
            old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        copy(app.getDataDir().toPath(), data);
        System.out.println("[host] the app's data is kept in " + data + " for the next start");
    }

    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    void command(String line, String[] w) throws Exception {
        switch (w[0]) {
            case "js": js(line); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "background": toBack(); break;
            case "foreground": toFront(); break;
            case "rotate":
                RuntimeEnvironment.setQualifiers(app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "+port" : "+land");
                stack.get(stack.size() - 1).configurationChange();
                app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)); // as the system tells the app's receivers
                break;
            case "offline": case "online": network(w[0].equals("online")); break;
            case "battery": app.sendBroadcast(new Intent(w[1].equals("low") ? Intent.ACTION_BATTERY_LOW : Intent.ACTION_BATTERY_OKAY)); break;
            case "deeplink": start(link(w[1]), -1); break;
            case "tap": tap(line.substring(3).trim()); break;
            case "touch": drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
            case "drag": drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])); break;
            case "type": ((TextView) find(windows().get(0), v -> v instanceof EditText)).append(line.substring(4).trim()); break; // into the topmost window's text field
            // The page answers the last script the app gave the WebView (evaluateJavascript) with this value.
            case "answer": ((ShadowWebView) Shadow.extract(webView())).getLastEvaluatedJavascriptCallback().onReceiveValue(line.substring(6).trim()); break;
            case "sensor": {
                SensorManager sm = app.getSystemService(SensorManager.class);
                Sensor s = sm.getDefaultSensor(w[1].equals("accel") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_LINEAR_ACCELERATION);
                float[] xyz = {Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])};
                for (int k = Integer.parseInt(w[5]); k > 0; k--) {
                    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(xyz.clone())
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), s);
                    tick();
                }
                break;
            }
            case "page": page(w[1], w.length > 2 ? w[2] : String.valueOf(WebViewClient.ERROR_HOST_LOOKUP)); break;
            case "broadcast": { // as `am broadcast` sends one, with string extras
                Intent b = new Intent(w[1]);
                pairs(w, 2).forEach(b::putExtra);
                app.sendBroadcast(b);
                break;
            }
            case "token": startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName())); break;
            case "sdk": sdk(w); break;
            case "pick": pick(w.length > 1 ? new File(w[1]).getAbsoluteFile() : null); break;
            case "wait": for (int k = Integer.parseInt(w[1]) / 20; k > 0; k--) tick(); break;
            case "shot": shot(w[1]); break;
            default: System.out.println(USAGE);
        }
    }

    /** A link tapped in another app (a browser) that opens this app. */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The next line of input; until one comes, the app's loopers and threads run in real time. */
    String next() throws InterruptedException {
        for (String l; ; tick()) {
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("[host] the app's process ended");
                return "quit";
            }
            if ((l = input.poll()) != null) return l;
        }
    }

    void tick() throws InterruptedException {
        idle(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /** Runs what the main looper has due within this much more of the clock. */
    void idle(Duration d) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(d);
        } catch (RuntimeException e) {
            System.out.println("[app] crashed on its main thread: " + e);
            e.printStackTrace();
        }
        report();
    }

    static void say(String s) {
        System.out.println("[app] " + s);
    }

    /** Does the device's part for what the app asked, and prints what the app showed since the last call. */
    void report() {
        try {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                ShadowActivity.IntentForResult r = shadowOf(top()).peekNextStartedActivityForResult();
                int code = r != null && r.intent == i ? shadowOf(top()).getNextStartedActivityForResult().requestCode : -1;
                say("started activity " + i.toUri(0) + (i.getExtras() != null ? " extras " + i.getExtras() : "") + (code >= 0 ? " for result " + code : ""));
                start(i, code);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                say("started service " + i.toUri(0));
                startService(i);
            }
            // A finished activity is paused, the one beneath comes back, and only then the finished one is stopped and destroyed.
            for (int k = stack.size() - 1; k >= 0; k--) {
                if (!stack.get(k).get().isFinishing()) continue;
                ActivityController<? extends Activity> c = stack.remove(k);
                say("finished " + c.get().getClass().getName());
                Integer code = requestCodes.remove(c.get());
                if (k == stack.size() && front) c.pause();
                if (k == stack.size() && !stack.isEmpty()) {
                    front = false;
                    if (code != null && code >= 0) shadowOf(top()).callOnActivityResult(code, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    toFront();
                }
                end(c);
            }
            if (!stack.isEmpty() && shadowOf(top()).isTaskMovedToBack()) {
                ReflectionHelpers.setField(shadowOf(top()), "isTaskMovedToBack", false);
                say("moved its task to the back");
                toBack();
            }
        } catch (Exception e) {
            System.out.println("[host] could not do the device's part: " + e);
            e.printStackTrace();
        }
        for (Toast t : shadowOf(app).getShownToasts()) if (printed.add(t)) say("toast " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        // The library stand-ins log what the app hands them, as their servers would get it.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) if (l.tag.endsWith("StandIn") && printed.add(l)) say(l.tag + ": " + l.msg);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && showing.add(d)) say("dialog shown:" + texts(d.getWindow().getDecorView()));
            if (!d.isShowing() && showing.remove(d)) say("dialog dismissed");
        }
        List<View> overlays = overlays();
        for (View o : overlays) {
            String s = o.getClass().getSimpleName() + " at " + frame(o).toShortString() + (o.isShown() ? texts(o) : " hidden");
            if (o.isLaidOut() && !s.equals(overlaysShown.put(o, s))) say("window " + s);
        }
        for (View o : new ArrayList<>(overlaysShown.keySet()))
            if (!overlays.contains(o)) say("window removed: " + overlaysShown.remove(o));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (printed.add(n)) say("notification title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " ticker=" + n.tickerText + " icon=" + app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts an activity as the device does: one of the app's own on top of the others or into its single instance, another app's over this app. */
    void start(Intent i, int requestCode) throws Exception {
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        if (r == null || !r.activityInfo.packageName.equals(app.getPackageName())) {
            if (requestCode >= 0) {
                waiting = top();
                waitingCode = requestCode;
            }
            toBack();
            return;
        }
        ActivityInfo a = r.activityInfo;
        int at = -1;
        for (int k = 0; k < stack.size(); k++) if (stack.get(k).get().getClass().getName().equals(a.name)) at = k;
        // The one on top is paused first, and stopped only once the next one shows (not when that one finishes in its onCreate).
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (front) below.pause();
        front = false;
        if (at >= 0 && (a.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ? at == stack.size() - 1 : a.launchMode != ActivityInfo.LAUNCH_MULTIPLE)) {
            List<ActivityController<? extends Activity>> above = new ArrayList<>(stack.subList(at + 1, stack.size()));
            stack.removeAll(above);
            stack.get(at).newIntent(i);
            toFront();
            for (ActivityController<? extends Activity> o : above) end(o);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), new Intent(i).setClassName(a.packageName, a.name)).create();
        stack.add(c);
        requestCodes.put(c.get(), requestCode);
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
            front = true;
            if (below != null && state(below).equals("PAUSED")) below.stop();
        }
    }

    /** Where the host has brought an activity (Robolectric's controller keeps it): CREATED, RESUMED, PAUSED, STOPPED, ... */
    static String state(ActivityController<? extends Activity> c) {
        return ReflectionHelpers.getField(c, "currentState").toString();
    }

    /** An activity leaves: stopped if it was started, then destroyed. */
    static void end(ActivityController<? extends Activity> c) {
        if (state(c).equals("RESUMED")) c.pause();
        if (!state(c).matches("CREATED|STOPPED")) c.stop();
        c.destroy();
    }

    void toBack() {
        if (!front) return;
        stack.get(stack.size() - 1).pause().stop();
        front = false;
    }

    void toFront() {
        if (front) return;
        if (state(stack.get(stack.size() - 1)).equals("STOPPED")) stack.get(stack.size() - 1).restart();
        stack.get(stack.size() - 1).resume();
        front = true;
    }

    void startService(Intent i) throws Exception {
        ResolveInfo r = app.getPackageManager().resolveService(i, 0);
        if (r == null) return;
        ServiceController<? extends Service> c = services.get(r.serviceInfo.name);
        if (c == null) services.put(r.serviceInfo.name, c = Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class), i).create());
        c.withIntent(i).startCommand(0, ++startId);
    }

    void network(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent b = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!on) b.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        app.sendStickyBroadcast(b);
    }

    /** The windows on the screen, the topmost first: the top activity's showing dialogs, then the activity's. */
    List<View> windows() {
        List<View> w = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && activityOf(d.getContext()) == top()) w.add(0, d.getWindow().getDecorView());
        w.add(top().getWindow().getDecorView());
        return w;
    }

    static Activity activityOf(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The windows the app added itself over its activities and dialogs (system types, as the SDK's capture button), the topmost first. */
    List<View> overlays() {
        List<View> o = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) o.add(0, v);
        return o;
    }

    /** Where such a window is on the screen: its size, placed by its gravity and offsets. */
    Rect frame(View o) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) o.getLayoutParams();
        View screen = top().getWindow().getDecorView();
        Rect r = new Rect();
        Gravity.apply(lp.gravity, o.getWidth(), o.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()), lp.x, lp.y, r);
        return r;
    }

    /** A finger down at (x, y) on the screen, moved to (x2, y2) and lifted: a window of the app's own there takes it, else the top activity's. */
    void drag(float x, float y, float x2, float y2) throws InterruptedException {
        View window = top().getWindow().getDecorView();
        Rect at = new Rect();
        for (View o : overlays()) if (frame(o).contains((int) x, (int) y)) { window = o; at = frame(o); break; }
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int k = 0; k < 3; k++) {
            if (k == 1 && x == x2 && y == y2) continue;
            MotionEvent e = MotionEvent.obtain(t, t + 25 * k, actions[k], k == 0 ? x : x2, k == 0 ? y : y2, 0);
            e.offsetLocation(-at.left, -at.top); // in the window's coordinates; the raw ones stay the screen's
            until(e.getEventTime());
            window.dispatchTouchEvent(e);
        }
    }

    void key(int code) {
        View w = windows().get(0);
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    void touch(View window, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        until(t + 50);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The app's loopers and threads run, as `wait` lets them, until the clock reaches a gesture's next event, as between a device's events. */
    void until(long time) throws InterruptedException {
        while (SystemClock.uptimeMillis() < time) tick();
        idle(Duration.ZERO);
    }

    void tap(String s) throws Exception {
        for (View w : windows()) {
            View v = find(w, x -> x instanceof TextView && s.contentEquals(((TextView) x).getText()) || s.equals(idName(x)));
            if (v == null) continue;
            int[] at = new int[2];
            v.getLocationInWindow(at);
            touch(w, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
            return;
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (s.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                if (shadowOf(n.contentIntent).isActivityIntent()) shadowOf(top()).getNextStartedActivityForResult(); // no result goes back to the system
                return;
            }
        System.out.println("[host] nothing to tap: " + s);
    }

    static View find(View v, Predicate<View> p) {
        if (!v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), p);
            if (f != null) return f;
        }
        return null;
    }

    static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static String texts(View window) {
        StringBuilder s = new StringBuilder();
        find(window, v -> {
            if (v instanceof TextView && ((TextView) v).length() > 0) s.append(' ').append(idName(v) != null ? idName(v) : "text").append("=\"").append(((TextView) v).getText()).append('"');
            return false;
        });
        return s.toString();
    }

    WebView webView() {
        for (int k = stack.size() - 1; k >= 0; k--) {
            View v = find(stack.get(k).get().getWindow().getDecorView(), x -> x instanceof WebView);
            if (v != null) return (WebView) v;
        }
        throw new IllegalStateException("no WebView on the screen");
    }

    /** The web's part of a page load: the last URL given finishes loading, or fails in the main frame with an error code; or the page follows a link to a URL. */
    void page(String how, String arg) {
        WebView v = webView();
        PrintingWebView shadow = Shadow.extract(v);
        String url = how.equals("go") ? arg : shadow.page;
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (how.equals("finished")) shadow.getWebViewClient().onPageFinished(v, url);
        else if (how.equals("go") && !shadow.getWebViewClient().shouldOverrideUrlLoading(v, request)) {
            shadow.pushEntryToHistory(shadow.page = url); // the WebView loads it
            say("WebView went to " + url);
            shadow.getWebViewClient().onPageStarted(v, url, null);
        } else if (how.equals("error")) shadow.getWebViewClient().onReceivedError(v, request, new WebResourceError() {
            public int getErrorCode() { return Integer.parseInt(arg); }
            public CharSequence getDescription() { return "error " + arg; }
        });
    }

    /** The page calls a method of the app's bridge; the WebView runs it on a thread of its own. */
    void js(String line) throws Exception {
        String name = line.split("\\s+")[1];
        Object bridge = ((ShadowWebView) Shadow.extract(webView())).getJavascriptInterface(BRIDGE);
        Method m = Arrays.stream(bridge.getClass().getMethods()).filter(x -> x.getName().equals(name) && x.isAnnotationPresent(JavascriptInterface.class))
                .findFirst().orElseThrow(() -> new NoSuchMethodException(BRIDGE + "." + name));
        Class<?>[] t = m.getParameterTypes();
        String[] w = line.split("\\s+", t.length + 2); // the last argument takes the rest of the line
        Object[] args = new Object[t.length];
        for (int k = 0; k < t.length; k++) {
            String a = k + 2 < w.length ? w[k + 2] : ""; // a missing last argument is the empty string
            args[k] = t[k] == boolean.class ? (Object) Boolean.valueOf(a) : t[k] == int.class ? (Object) Integer.valueOf(a) : a;
        }
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
        if (javaBridge == null) (javaBridge = new HandlerThread("JavaBridge")).start(); // as the WebView's, a thread with a looper
        new Handler(javaBridge.getLooper()).post(call);
        while (!call.isDone()) tick();
        Object result = call.get();
        say("js " + name + (m.getReturnType() == void.class ? " done" : " -> " + result));
    }

    /** The SDK's public calls as an app makes them. */
    void sdk(String[] w) throws Exception {
        switch (w[1]) {
            case "goal": ABBI.Goal.track(w[2], pairs(w, 3)); break;
            case "iap": ABBI.IAP.track(pairs(w, 2)); break;
            case "purchase": {
                Intent result = new Intent().putExtra("RESPONSE_CODE", w.length > 3 ? Integer.parseInt(w[3]) : 0).putExtra("INAPP_DATA_SIGNATURE", "")
                        .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", w[2]).put("packageName", app.getPackageName()).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString());
                ABBI.sendEvent(ABBIEventType.IN_APP_BILLING.getValue(), result);
                break;
            }
            case "user": ABBI.User.set(w[2], w[3]); break;
            case "var": ABBI.setVariable(w[2], w[3]); break;
            case "flag": ABBI.setFlag(Integer.parseInt(w[2])); break;
            default: System.out.println(USAGE);
        }
    }

    static Map<String, String> pairs(String[] w, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = from; k < w.length; k++) m.put(w[k].split("=", 2)[0], w[k].contains("=") ? w[k].split("=", 2)[1] : "");
        return m;
    }

    /** Answers the file chooser the app started with this file, or cancels it (no file); when none is open, the page's file input opens one first. */
    void pick(File file) throws Exception {
        if (waiting == null) {
            WebView v = webView();
            ValueCallback<Uri[]> page = files -> say("page got files " + Arrays.toString(files));
            ((ShadowWebView) Shadow.extract(v)).getWebChromeClient().onShowFileChooser(v, page, new WebChromeClient.FileChooserParams() {
                public int getMode() { return MODE_OPEN; }
                public String[] getAcceptTypes() { return new String[] {""}; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
                public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
            });
            report();
        }
        if (file == null) shadowOf(waiting).callOnActivityResult(waitingCode, Activity.RESULT_CANCELED, null);
        else shadowOf(waiting).callOnActivityResult(waitingCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waiting = null;
        toFront();
    }

    void shot(String file) throws IOException {
        View v = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        List<View> windows = windows();
        for (int k = windows.size() - 1; k >= 0; k--) {
            View dv = windows.get(k);
            c.save();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        List<View> overlays = overlays();
        for (int k = overlays.size() - 1; k >= 0; k--) {
            if (!overlays.get(k).isShown()) continue;
            c.save();
            c.translate(frame(overlays.get(k)).left, frame(overlays.get(k)).top);
            overlays.get(k).draw(c);
            c.restore();
        }
        try (OutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("[host] wrote " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /** The notification manager as a device's: a null notification throws in the app's call, and nothing is posted. */
    @Implements(NotificationManager.class)
    public static class DeviceNotificationManager extends ShadowNotificationManager {
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, Objects.requireNonNull(notification));
        }
    }

    /** The WebView as Robolectric has it, printing each page and each script the app gives it. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        String page; // the last page, not script, the WebView was given
        @RealObject WebView real;

        /** Sized by its layout, as on a device (where the page's engine does it), so that touches on the screen reach the page. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            Shadow.directlyOn(real, View.class, "setMeasuredDimension", ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)), ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        /** The page takes every touch on it, as on a device, so that the WebView gets the rest of a gesture it was touched down on. */
        @Implementation(methodName = "onTouchEvent")
        protected boolean takeTouch(MotionEvent event) {
            return true;
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        /** A page goes into the history; a javascript: URL runs in the page and leaves its URL as it was. */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            say("WebView.loadUrl " + url + (headers != null && !headers.isEmpty() ? " headers " + headers : ""));
            if (url.startsWith("javascript:")) return;
            super.loadUrl(url, headers);
            pushEntryToHistory(page = url);
        }

        @Implementation
        protected void goBack() {
            super.goBack();
            say("WebView.goBack to " + (page = getUrl()));
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            page = url;
            say("WebView.postUrl " + url + " " + new String(postData, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            say("WebView.loadData " + mimeType + " " + data);
            super.loadData(data, mimeType, encoding);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            say("WebView.loadDataWithBaseURL " + baseUrl + " " + mimeType + " " + data);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            say("WebView.evaluateJavascript " + script);
            super.evaluateJavascript(script, callback);
        }
    }
}
