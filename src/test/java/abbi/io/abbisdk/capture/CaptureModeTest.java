/*
 * Robolectric tests of an app launched with capture mode switched on by a server response header.
 * The SDK's background sampling must stop, and a floating button must open a menu. Each capture or
 * recording must post exactly one report, or none when cancelled. Setup serves an edited copy of
 * the server data, clears three SDK singletons and launches MainActivity, waiting for the button.
 * The helpers find overlay windows, dispatch touches and dialog clicks, idling the main looper
 * after each, and parse reports out of the server's recorded requests.
 */
package abbi.io.abbisdk.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ai.poker.R;
import com.ai.poker.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import abbi.io.abbisdk.AbbiCore;
import abbi.io.abbisdk.CaptureButton;
import abbi.io.abbisdk.RealtimeSampler;
import abbi.io.abbisdk.SessionTracker;
import abbi.io.abbisdk.ShakeController;
import abbi.io.abbisdk.BackgroundWorker;
import sdkserver.SdkServer;

/** Capture mode as the server turns it on (x-abbi-capture), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
// The JDK's own TLS talks to the server stand-in; with Robolectric's conscrypt provider it fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CaptureModeTest {
    /**
     * Started anew in setup and stopped after each test; its requests list is what reports()
     * parses.
     */
    private SdkServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startAppInCaptureMode() throws Exception {
        // A copy of the server data with capture mode on (and no icon upload, which has nothing to do with it).
        Path data = Files.createTempDirectory("capture-data"), src = Paths.get("stubs/server-data");
        // The walk lists the source root first, mapped to the temp directory itself, and parents
        // before children, so each directory exists before files go into it.
        try (Stream<Path> files = Files.walk(src)) {
            // The cast makes the stream usable in a for-each loop, while try-with-resources still
            // closes the walk.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, data.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path headers = data.resolve("rtapi.acme.example/api/promotions.json.headers");
        // Literal text swaps: dropping the leading '#' turns the capture header on, and adding one
        // turns the other header off.
        Files.writeString(headers, Files.readString(headers).replace("#x-abbi-capture:", "x-abbi-capture:").replace("x-abbi-cba:", "#x-abbi-cba:"));
        server = SdkServer.start(data);
        // The SDK's singletons outlive a test; each test starts it afresh, as a new process would.
        for (Class<?> c : new Class<?>[]{AbbiCore.class, SessionTracker.class, ShakeController.class}) {
            // A renamed or missing field throws NoSuchFieldException here, failing setup instead
            // of silently keeping a previous test's instance.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Robolectric.setupContentProvider(com.urbanairship.TakeOffProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        // Setup polls for the button's window, so every test begins with it on screen; waitFor
        // fails setup if it never appears.
        waitFor(() -> button() != null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * At most 400 rounds of idling the main looper and sleeping 50 ms, about 20 seconds; idling
     * runs posted main-thread work, and the sleep gives background threads time.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<View> windows() {
        // Every view added through the window manager, which is where the capture button and
        // banner windows are found.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static CaptureButton button() {
        for (View v : windows())
            if (v instanceof CaptureButton) return (CaptureButton) v;
        return null;
    }

    /** The status banner's label: the second child of a window other than the capture button. */
    private static TextView banner() {
        TextView banner = null;
        for (View v : windows())
            if (!(v instanceof CaptureButton) && v instanceof ViewGroup && ((ViewGroup) v).getChildAt(1) instanceof TextView)
                banner = (TextView) ((ViewGroup) v).getChildAt(1);
        return banner;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0, event time now, no meta state, with x and y in the view's own coordinates;
        // idling then runs anything the touch posted, such as showing a dialog.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the button's menu and picks an item; returns the menu. */
    private static AlertDialog pick(String item) {
        // Touch coordinates are relative to the view, so this tap works wherever the button was
        // dragged.
        tap(button(), 5, 5);
        AlertDialog menu = dialog();
        assertEquals("What would you like to do?", shadowOf(menu).getTitle());
        shadowOf(menu).clickOnItem(List.of(shadowOf(menu).getItems()).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static void name(String name) {
        // Breadth-first walk of the dialog's view tree: children are appended while the loop runs,
        // so size() is read again each pass.
        List<View> views = new ArrayList<>(List.of(dialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) ((EditText) views.get(i)).setText(name);
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
        }
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    /** The capture reports the server got, each the "data" its body holds. */
    private List<JSONObject> reports() {
        List<JSONObject> reports = new ArrayList<>();
        for (String r : new ArrayList<>(server.requests))
            if (r.startsWith("POST stats.acme.example /api/captures"))
                for (String line : r.split("\n"))
                    if (line.startsWith("{")) try {
                        reports.add(new JSONObject(line).getJSONObject("data"));
                    } catch (JSONException e) {
                        throw new AssertionError(line, e);
                    }
        return reports;
    }

    private JSONObject report() throws InterruptedException {
        // Waits for the first report, then requires it to be the only one, so a duplicate post
        // fails; reports() is re-parsed on every call.
        waitFor(() -> !reports().isEmpty());
        assertEquals(1, reports().size());
        return reports().get(0);
    }

    @Test
    public void captureModeStopsSamplingAndShowsADraggableButton() throws Exception {
        // Reads the private thread field of the sampler's realtime data worker; the test goes on
        // only once capture mode has let that thread end.
        Field worker = BackgroundWorker.class.getDeclaredField("thread");
        worker.setAccessible(true);
        Thread sampler = (Thread) worker.get(RealtimeSampler.getInstance().getRealtimeData());
        waitFor(() -> !sampler.isAlive());
        CaptureButton button = button();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // The pointer moves 80 right and 50 down between down and up; x 80 and y 150 are where
        // that drag must leave the button's window.
        touch(button, MotionEvent.ACTION_MOVE, 90, 60);
        touch(button, MotionEvent.ACTION_UP, 90, 60);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(80, at.x);
        assertEquals(150, at.y);
        assertNull("a drag opens no menu", dialog());
        // A tap with no move between down and up opens the menu, with three items in this order.
        tap(button, 90, 60);
        assertArrayEquals(new CharSequence[]{"Capture Screen", "Capture Element", "Record Walk-Thru"}, shadowOf(dialog()).getItems());
    }

    @Test
    public void captureScreenAsksANameAndSendsAViewReport() throws Exception {
        pick("Capture Screen");
        // Choosing an item replaces the menu with a naming dialog; the name typed into its field
        // becomes the report's name.
        assertEquals("Enter your screen name", shadowOf(dialog()).getTitle());
        name("Lobby");
        click(DialogInterface.BUTTON_POSITIVE);
        JSONObject report = report();
        assertEquals("view", report.getString("category"));
        assertEquals("Lobby", report.getString("name"));
        assertEquals("MainActivity", report.getString("value"));
        assertEquals(1, report.getInt("type"));
    }

    @Test
    public void captureElementSendsTheTouchedWebViewPoint() throws Exception {
        pick("Capture Element");
        // In element mode a single down event on the WebView is enough; the point becomes
        // client_ctx as x, a hyphen and y, so (120, 45) gives 120-45.
        touch(webView(), MotionEvent.ACTION_DOWN, 120, 45);
        assertEquals("Element Captured", shadowOf(dialog()).getTitle());
        name("Table");
        click(DialogInterface.BUTTON_POSITIVE);
        JSONObject report = report();
        assertEquals("element", report.getString("category"));
        assertEquals("Table", report.getString("name"));
        assertEquals("120-45", report.getString("client_ctx"));
    }

    /** Plays the page: a tap asks it for the element at the touched point, and it names one. */
    private void tapElement(int x, int y, String label) {
        // The tap must make the SDK ask the page for the element at exactly the tapped point; the
        // test answers that script's callback with JSON naming the element.
        tap(webView(), x, y);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("elementFromPoint(" + x + "," + y + ")"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"element\":{\"id\":\"" + label + "\"},\"desc\":{\"label\":\"" + label + "\",\"type\":\"click\"}}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordWalkThruRecordsEachTouchAndSendsTheSteps() throws Exception {
        pick("Record Walk-Thru");
        TextView banner = banner();
        assertNotNull("status banner", banner);
        // The page has the element scripts the SDK injected.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        // The banner shows the label of the last element recorded.
        tapElement(120, 45, "Seat 3");
        assertEquals("Seat 3", banner.getText().toString());
        tapElement(200, 300, "Deal");
        tap(button(), 5, 5);
        assertEquals("Walk-Thru Recorded", shadowOf(dialog()).getTitle());
        name("Join a table");
        click(DialogInterface.BUTTON_POSITIVE);
        JSONObject report = report();
        assertEquals("walkthrough", report.getString("category"));
        assertEquals("Join a table", report.getString("name"));
        assertEquals(3, report.getInt("type"));
        // client_ctx here is an array of steps in tap order, and each step's artifact_data
        // contains its element's label.
        JSONArray steps = report.getJSONArray("client_ctx");
        assertEquals(2, steps.length());
        assertEquals("Seat 3", steps.getJSONObject(0).getString("artifact_label"));
        assertEquals("Deal", steps.getJSONObject(1).getString("artifact_label"));
        assertTrue(steps.getJSONObject(1).getString("artifact_data").contains("Deal"));
    }

    /** A recording's mapping of the views ends with it, also when its activity came to the front again meanwhile. */
    @Test
    public void anEndedRecordingTakesNoMoreTapsAfterItsActivityResumed() throws Exception {
        pick("Record Walk-Thru");
        TextView banner = banner();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        tap(button(), 5, 5);
        // A view added after the button tap ended the recording; tapping it must leave the banner
        // empty, as it was before any element was recorded.
        TextView added = new TextView(activity);
        added.setText("Fold");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(added);
        shadowOf(Looper.getMainLooper()).idle();
        tap(added, 5, 5);
        assertEquals("", banner.getText().toString());
    }

    @Test
    public void aWebViewThatLeavesItsWindowIsNoLongerGivenTheElementScripts() throws Exception {
        pick("Record Walk-Thru");
        WebView web = webView();
        // The page doesn't have the element scripts yet: they go in again, and are asked for again.
        android.webkit.ValueCallback<String> asked = shadowOf(web).getLastEvaluatedJavascriptCallback();
        asked.onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.webkit.ValueCallback<String> askedAgain = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // A different callback object shows a fresh evaluation happened within the 100 ms of
        // looper time advanced.
        assertNotSame(asked, askedAgain);
        ((ViewGroup) web.getParent()).removeView(web);
        askedAgain.onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Once the WebView is off its window, the same null answer brings no new evaluation, so
        // the last callback stays the same object.
        assertSame(askedAgain, shadowOf(web).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void dialogsShowOneAtATimeAndCancelSendsNothing() throws Exception {
        tap(button(), 5, 5);
        AlertDialog menu = dialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(menu.isShowing());
        menu = pick("Capture Screen");
        assertFalse("the name dialog takes the menu's place", menu.isShowing());
        assertTrue(dialog().isShowing());
        // The neutral button cancels each naming dialog in turn: after a screen, after an element
        // touch, and after a recorded walk-through.
        click(DialogInterface.BUTTON_NEUTRAL);
        pick("Capture Element");
        touch(webView(), MotionEvent.ACTION_DOWN, 120, 45);
        click(DialogInterface.BUTTON_NEUTRAL);
        pick("Record Walk-Thru");
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        tapElement(120, 45, "Seat 3");
        tap(button(), 5, 5);
        click(DialogInterface.BUTTON_NEUTRAL);
        tap(button(), 5, 5);
        assertEquals("back to the menu", "What would you like to do?", shadowOf(dialog()).getTitle());
        // Gives any stray report a second to reach the server before checking that none arrived.
        Thread.sleep(1000);
        assertTrue(reports().isEmpty());
    }
}
