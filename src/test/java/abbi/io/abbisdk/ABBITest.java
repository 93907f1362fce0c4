/*
 * Robolectric tests that launch MainActivity and judge the SDK by the request lines and bodies the
 * server side recorded, as SdkRun exposes them. Each test opens an SdkRun over a data directory:
 * DATA as it is, or a directory from SdkRun.copy that the test first changes with SdkRun.edit or
 * by rewriting JSON. The test then launches, waits with await, until or settle for the requests or
 * state it expects, and sometimes reads or sets SDK singletons through ReflectionHelpers. The
 * try-with-resources closes each run before the next test.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.SdkRun.passes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.webkit.WebView;

import com.ai.poker.R;
import com.ai.poker.ui.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The SDK as the app starts it (MainActivity -> ABBI.start), judged by what the server stand-in received. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ABBITest {
    /**
     * Start of the request line for the promotions list; the startsWith filters below count these
     * requests by it.
     */
    static final String PROMOTIONS = "GET rtapi.acme.example /api/promotions?";
    /**
     * The unchanged data directory, used as is by tests that change nothing and also read by
     * LocalNotificationsTest.
     */
    static final Path DATA = Paths.get("stubs/server-data");

    @Test
    public void startAsksWithTheKeyThenFetchesEachPromotionAndRunsItsMode() throws Exception {
        Path data = SdkRun.copy();
        // The data's only change here: the promotions reply loses its headers file.
        Files.delete(data.resolve("rtapi.acme.example/api/promotions.json.headers"));
        try (SdkRun run = new SdkRun(data)) {
            AtomicInteger fetched = new AtomicInteger();
            BroadcastHub.BroadcastListener listener = (key, value) -> fetched.incrementAndGet();
            // Counts every DATA_FETCHED broadcast during the run.
            BroadcastHub.getInstance().register(listener, "walkme.sdk.DATA_FETCHED");
            run.launch();
            String first = run.await(PROMOTIONS);
            // The first promotions request must carry the key and secret header and mark the user
            // as new, with the flag sent as the quoted string "true".
            assertTrue(first, first.contains("X-ABBI-KEY (key;secret): exampleAppKey;exampleAppSecret") && first.contains("\"is_new_user\":\"true\""));
            // Ids 101 to 110 are each fetched on their own path and awaited in turn.
            for (int id = 101; id <= 110; id++) run.await("GET rtapi.acme.example /api/promotions/" + id + "?");
            // Waits for a first broadcast, then a further second, so that a second broadcast would
            // be counted before the check that there was exactly one.
            run.until(() -> fetched.get() > 0);
            run.settle(1000);
            assertEquals(1, fetched.get());
            BroadcastHub.getInstance().unregister(listener);
        }
    }

    @Test
    public void aDecimalMedianALiteralLabelAndAnAdaptiveIconLetTheSdkStart() throws Exception {
        Path data = SdkRun.copy();
        // A median with a fraction, 60.5 in place of 60, must not stop the start.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "\"sd_median\": \"60\"", "\"sd_median\": \"60.5\"");
        try (SdkRun run = new SdkRun(data)) {
            // labelRes 0 leaves the label to nonLocalizedLabel, so the app name sent must be the
            // literal Cardroom.
            run.app.getApplicationInfo().labelRes = 0;
            run.app.getApplicationInfo().nonLocalizedLabel = "Cardroom";
            // The app icon is an adaptive drawable of two solid color layers rather than a bitmap.
            shadowOf(run.app.getPackageManager()).setApplicationIcon(run.app.getPackageName(), new AdaptiveIconDrawable(new ColorDrawable(0xff0b5d2a), new ColorDrawable(0xffffffff)));
            run.launch();
            // The second request for the promotions is the SDK's, once the reply enabled it.
            run.await(2, PROMOTIONS, "\"appn\":\"Cardroom\"");
        }
    }

    @Test
    public void getValuesReachTheServerWhole() throws Exception {
        Path data = SdkRun.copy();
        // A header value with spaces and an ampersand.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json.headers"), "x-abbi-ucls: regular", "x-abbi-ucls: gold & silver");
        try (SdkRun run = new SdkRun(data)) {
            run.launch();
            // The value must appear in the JSON body unchanged and directly followed by
            // session_id.
            run.await(PROMOTIONS, "\"user_cls\":\"gold & silver\",\"session_id\"");
        }
    }

    @Test
    public void aDisabledSdkShutsDownAndSendsNothingMore() throws Exception {
        Path data = SdkRun.copy();
        // The promotions reply now turns the SDK off.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "\"enabled\": true", "\"enabled\": false");
        try (SdkRun run = new SdkRun(data)) {
            run.launch();
            run.await(PROMOTIONS);
            run.settle(2000);
            // Requests counted once the SDK has had two seconds to act on the reply.
            int sent = run.server.requests.size();
            // A full trip to the background and back.
            run.activity.pause().stop().restart().resume();
            run.settle(1500);
            List<String> all = run.server.requests;
            // Exactly one promotions request overall, and no request after the count taken before
            // the trip; the second assert compares sizes, so its message lists any extra requests.
            assertEquals(all.toString(), 1, all.stream().filter(r -> r.startsWith(PROMOTIONS)).count());
            assertEquals(all.subList(sent, all.size()).toString(), sent, all.size());
        }
    }

    @Test
    public void theSessionSendsItsEventsWithNewUserViewsAndPlace() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            // This user was seen on this network at this time of day more than twice, on another day.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            // DAY is 2 on the 1st of the month and 1 on any other day, so it never equals today; 3
            // is the count under the current day part.
            JSONObject seen = new JSONObject().put(SdkUtils.getDayPart(), 3).put("DAY", today == 1 ? 2 : 1);
            // Stored under network NA in the app key's preferences before launch, so it is already
            // there when the SDK starts.
            run.app.getSharedPreferences("abbi.io.app.exampleAppKey", 0).edit().putString("user_place", new JSONObject().put("NA", seen).toString()).commit();
            run.launch();
            // On the first start is_new_user is a JSON boolean, while the second launch below must
            // send the string "false".
            run.await("\"type\":\"session_started\"", "\"is_new_user\":true");
            run.await("\"type\":\"app_entered_fg\"");
            // The expected place is decided by SdkUtils.isWorkingHours when this line runs.
            String place = SdkUtils.isWorkingHours() ? "WORK" : "HOME";
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"MainActivity\"", "\"from_view\":\"AB_START\"", "\"place\":\"" + place + "\"");
            run.activity.pause().stop();
            run.await("\"type\":\"app_entered_bg\"");
            // A second launch in the same run must start a new session that treats the user as
            // known.
            run.launch();
            run.await("\"type\":\"session_started\"", "\"is_new_user\":\"false\"");
        }
    }

    @Test
    public void theSessionEndsOnceEachResumedActivityHasStopped() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            run.await("\"type\":\"app_entered_fg\"");
            // Resumed again without a stop, then a second instance of the activity opens and the first stops before it.
            run.activity.pause().resume().pause();
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create().start().resume();
            // Stopping the first instance leaves the second resumed, so app_entered_bg must not be
            // sent until the second stops as well.
            run.activity.stop();
            second.pause().stop();
            run.await("\"type\":\"app_entered_bg\"");
            // Destroyed so the extra instance does not outlive the run.
            second.destroy();
        }
    }

    @Test
    public void goalsAndPurchasesReachTheServer() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            // Goal.track, sendGoal with null attributes and IAP.track must all produce goal
            // events; IAP's goal_id and ext_data pass into its event.
            ABBI.Goal.track("deposit", Map.of("amount", "50"));
            ABBI.sendGoal("signup", null);
            ABBI.IAP.track(Map.of("goal_id", "chips", "ext_data", "100"));
            // RESPONSE_CODE 0 with purchase data and a signature must come out as Purchased,
            // quantity 1, error NO; code 1 alone must come out as 1:User Canceled with error YES.
            ABBI.sendEvent(ABBIEventType.IN_APP_BILLING.getValue(), new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"chips_100\"}").putExtra("INAPP_DATA_SIGNATURE", "sig"));
            ABBI.sendEvent(ABBIEventType.IN_APP_BILLING.getValue(), new Intent().putExtra("RESPONSE_CODE", 1));
            run.await("\"type\":\"goal\"", "\"goal_id\":\"deposit\"", "\"__attributes__\":{\"amount\":\"50\"}");
            run.await("\"type\":\"goal\"", "\"goal_id\":\"signup\"");
            run.await("\"type\":\"goal\"", "\"goal_id\":\"chips\"", "\"ext_data\":\"100\"");
            run.await("\"type\":\"payment_transaction\"", "\"status\":\"Purchased\"", "\"product_id\":\"chips_100\"", "\"quantity\":\"1\"", "\"error\":\"NO\"");
            run.await("\"type\":\"payment_transaction\"", "\"status\":\"1:User Canceled\"", "\"status_code\":\"1\"", "\"error\":\"YES\"");
        }
    }

    @Test
    public void userAttributesReachTheServerInAUsersUpdate() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            // Waits for the first view transition so the session is running before any attributes
            // are set.
            run.await("\"type\":\"view_transition\"");
            // One attribute set by name and one by map.
            ABBI.User.set("tier", "gold");
            ABBI.User.set(Map.of("club", "spades"));
            // Going to the background must send a users update holding both attributes.
            run.activity.pause().stop();
            run.await("POST stats.acme.example /api/users", "\"type\":\"users\"", "\"tier\":\"gold\"", "\"club\":\"spades\"");
        }
    }

    @Test
    public void aVariableSetByTheAppDecidesAPromotionFilter() throws Exception {
        Path data = SdkRun.copy();
        // Swaps a filter condition for one on the app variable vip_level; promotion 108 is checked
        // below.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "APP(io.abbi.app.user.last_session_start_ts) > 0", "APP(vip_level) > 2");
        try (SdkRun run = new SdkRun(data)) {
            run.launch();
            ABBI.setVariable("vip_level", 3);
            // Polled, because it can pass only once the promotions data is in: 3 > 2.
            run.until(() -> PromotionFilter.getInstance().evaluateFilterSync("108"));
            // 1 > 2 must fail at once, with no wait.
            ABBI.setVariable("vip_level", 1);
            assertFalse(PromotionFilter.getInstance().evaluateFilterSync("108"));
            // Reset to null at the end, since ABBI and PromotionFilter are static and outlive the
            // test.
            ABBI.setVariable("vip_level", null);
        }
    }

    @Test
    public void flagsTakeEffectAndAreAppliedAgainAtTheNextStart() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            run.await(PROMOTIONS);
            // Flags are set only after the first promotions request, so the first start runs
            // without them.
            for (int flag : new int[] {1739, 17392, 1234, 5320, 1578, 9999, 1111}) ABBI.setFlag(flag);
            // Pass 0 checks the state at once and then relaunches; pass 1 checks that the same
            // state holds after the new start.
            for (int start = 0; start < 2; start++) {
                assertTrue(SdkLogger.loggingEnabled && SdkLogger.toastEnabled && !PromotionDecider.simulateEnabled && PromotionDecider.limitsDisabled);
                assertTrue(SessionTracker.getInstance().isReady() && (Boolean) org.robolectric.util.ReflectionHelpers.getField(RealtimeSampler.getInstance(), "bypassAlgo"));
                if (start == 0) run.launch();
            }
            // After the relaunch the promotions must be asked for from the staging host.
            run.await("GET staging.rtapi.acme.example /api/promotions?");
        }
    }

    @Test
    public void aKeptFlag8888LetsTheFlagsKeptAfterItApplyAtTheNextStart() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            // Both promotions requests of the first start are awaited before any flag is set.
            run.await(2, PROMOTIONS);
            // 8888 first, then 0.
            ABBI.setFlag(8888);
            ABBI.setFlag(0);
            run.launch();
            // The relaunch must send session_started to the qa stats host.
            run.await("POST qa.stats.acme.example /api/events", "\"type\":\"session_started\"");
        }
    }

    @Test
    public void remoteContentIsFetchedOncePerVersionAndTriedAgainAfterAFailure() throws Exception {
        Path data = SdkRun.copy();
        // wm_js_fe_lib now points at fe.js, which the data does not hold yet, so its first fetch
        // gets a 404.
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions.json"), "\"wm_js_fe_lib\": {\"version\": 1, \"url\": \"https://assets.example/res/placeholder.js\"", "\"wm_js_fe_lib\": {\"version\": 1, \"url\": \"https://assets.example/res/fe.js\"");
        try (SdkRun run = new SdkRun(data)) {
            // Newlines are dropped so the text matches the cached form asserted below.
            String script = Files.readString(data.resolve("assets.example/res/placeholder.js")).replace("\n", "");
            run.launch();
            run.await("GET assets.example /res/fe.js", "-> 404");
            // Once wmm_js_utils_lib is cached, the jquery lib must hold the placeholder text and
            // fe must have nothing.
            run.until(() -> ContentSyncManager.getCachedContent(run.app, "wmm_js_utils_lib") != null);
            assertEquals(script, ContentSyncManager.getCachedContent(run.app, "wm_js_jquery_lib"));
            assertNull(ContentSyncManager.getCachedContent(run.app, "wm_js_fe_lib"));
            // Writing fe.js lets the next start fetch it.
            Files.writeString(data.resolve("assets.example/res/fe.js"), "fe();");
            run.launch();
            run.until(() -> "fe();".equals(ContentSyncManager.getCachedContent(run.app, "wm_js_fe_lib")));
            // Placeholder fetches must stay at three across both starts, so the second start
            // fetched only fe again.
            assertEquals(3, run.server.requests.stream().filter(r -> r.startsWith("GET assets.example /res/placeholder.js")).count());
        }
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedToTheHandlerBefore() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            List<Throwable> handed = new ArrayList<>();
            // Installed before launch, so it is the handler already in place when the SDK starts.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
            run.launch();
            run.await("\"type\":\"session_started\"");
            // The exception goes uncaught on this thread and so reaches the default handler.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
            // The crash is posted to the logs with its exception class and message.
            run.await("POST stats.acme.example /api/logs", "\"msg_type\":\"java.lang.IllegalStateException\"", "\"msg_name\":\"boom\"");
            // And the handler in place before still receives it.
            assertEquals("boom", handed.get(0).getMessage());
            // A second start keeps the handler before as the one to hand on to.
            SessionTracker.getInstance().start("exampleAppKey", "exampleAppSecret", run.app);
            Thread again = new Thread(() -> {
                throw new IllegalStateException("again");
            });
            again.start();
            // join(5000) bounds the wait; if the second start had made the SDK's own handler the
            // one to hand on to, handed would get no second entry.
            again.join(5000);
            assertEquals("again", handed.get(1).getMessage());
        }
    }

    @Test
    public void theCbaHeaderUploadsTheIconAndStartGoesOn() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            // The first two promotions requests.
            List<String> promotions = run.await(2, PROMOTIONS);
            String upload = run.await("POST stats.acme.example /api/icon", "name=\"userfile\"");
            // The icon upload must come before the second promotions request.
            assertTrue(run.server.requests.indexOf(upload) < run.server.requests.indexOf(promotions.get(1)));
        }
    }

    @Test
    public void linearAccelerationChangesThePaceInTheEvents() throws Exception {
        try (SdkRun run = new SdkRun(DATA)) {
            run.launch();
            // Pace is NA before any sensor data.
            run.await("\"type\":\"session_started\"", "\"pdr\":\"NA\"");
            SensorManager sensors = run.app.getSystemService(SensorManager.class);
            Sensor linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // One set of linear acceleration values per expected pace name.
            float[][] paces = {{0, 0, 0.005f}, {0, 0.018f, 0.024f}};
            String[] names = {"STATIC", "SLOW_WALK"};
            for (int p = 0; p < 2; p++) {
                // Eleven samples per pace, with timestamps 0 to 10.
                for (int i = 0; i < 11; i++)
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear).setValues(paces[p].clone()).setTimestamp(i).build(), linear);
                // A goal tracked after each burst must carry the pace worked out from it.
                ABBI.Goal.track("pace" + p, null);
                run.await("\"goal_id\":\"pace" + p + "\"", "\"pdr\":\"" + names[p] + "\"");
            }
        }
    }

    /** A copy of the server's data that lists no promotions, with these filters (id, expression, ...). */
    private static Path withoutPromotions(String... idExpression) throws Exception {
        Path data = SdkRun.copy(), file = data.resolve("rtapi.acme.example/api/promotions.json");
        // An empty "*" leaves no promotion listed; filters are then added under
        // __ctx__.promotions.
        JSONObject app = new JSONObject(Files.readString(file)).put("*", new JSONArray());
        // Arguments go in pairs: ("901", "X") puts {"filter":{"expression":"X"}} under 901; an odd
        // count throws on the last id.
        for (int i = 0; i < idExpression.length; i += 2)
            app.getJSONObject("__ctx__").getJSONObject("promotions").put(idExpression[i], new JSONObject().put("filter", new JSONObject().put("expression", idExpression[i + 1])));
        Files.writeString(file, app.toString());
        return data;
    }

    @Test
    public void eachCallInAFilterAnswersForItself() throws Exception {
        // Eight filters, 901 to 908, each built around one kind of call.
        Path data = withoutPromotions("901", "ELEMENT_CURRENTLY_SHOWN(game_view)", "902", "ELEMENT_WAS_SHOWN(shown_view) || true",
                "903", "ELEMENT_WAS_NOT_SHOWN(shown_view) || true", "904", "ELEMENT_CURRENTLY_NOT_SHOWN(unmapped_view) || true",
                "905", "!VISITED_VIEW(EnvironmentSelectionActivity) && VISITED_VIEW(https://www.poker.example.com/)", "906", "APP(nick) == 'a$1b'",
                "907", "VIEW(MainActivity#Lobby)", "908", "VIEW(MainActivity)");
        // The web view as capture records it; shown_view is the same view under another key, unmapped_view has no path.
        Path file = data.resolve("rtapi.acme.example/api/promotions.json");
        JSONObject app = new JSONObject(Files.readString(file));
        // The path names the web view by its resource id from R, so it follows the layout the
        // tests run with.
        String web = "{\"activity\":\"com.ai.poker.ui.activities.MainActivity\",\"path\":[{\"suspectType\":0,\"listType\":0,\"indexOfChild\":-1,\"idName\":\"webView\",\"id\":"
                + R.id.webView + ",\"viewClassCanonicalName\":\"android.webkit.WebView\"}],\"indexOfListInPath\":-1,\"viewPositionInList\":-1";
        app.getJSONObject("__ctx__").getJSONObject("app").getJSONObject("elements").put("game_view", new JSONObject(web + "}"))
                .put("shown_view", new JSONObject(web + ",\"fragment\":\"\"}")).put("unmapped_view", new JSONObject("{\"activity\":\"com.ai.poker.ui.activities.MainActivity\"}"));
        Files.writeString(file, app.toString());
        try (SdkRun run = new SdkRun(data)) {
            MainActivity activity = run.launchShown();
            // 901 needs game_view on screen, so once it passes the elements have been mapped.
            run.until(() -> passes("901"));
            // An element on screen since the first look, and one that can't be mapped, leave the rest of the filter to answer.
            assertTrue(passes("902") && passes("903") && passes("904"));
            // A page of the web view seen before: the plain call answers for its own view, not the negated one's.
            shadowOf((WebView) activity.findViewById(R.id.webView)).pushEntryToHistory("https://www.poker.example.com/");
            // A tap at (160, 300), in the web view, brings the pushed page to the SDK; the
            // transition awaited next shows it was read.
            SdkRun.tap(activity, 160, 300);
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"https:\\/\\/www.poker.example.com\\/\"");
            assertTrue(passes("905"));
            // The value holds a $, which must compare as plain text.
            ABBI.setVariable("nick", "a$1b");
            assertTrue(passes("906"));
            // A fragment on the back stack is named by its entry, and an unnamed entry leaves the activity's name.
            FragmentManager fragments = activity.getFragmentManager();
            // An entry named Lobby must make the view MainActivity#Lobby.
            fragments.beginTransaction().add(new Fragment(), "lobby").addToBackStack("Lobby").commit();
            fragments.executePendingTransactions();
            assertTrue(passes("907"));
            // Popped first, so only the unnamed entry is on the stack when 908 is checked.
            fragments.popBackStackImmediate();
            fragments.beginTransaction().add(new Fragment(), "unnamed").addToBackStack(null).commit();
            fragments.executePendingTransactions();
            assertTrue(passes("908"));
        }
    }

    @Test
    public void webPagesMakeTheirTransitionsAndActionsTheirPath() throws Exception {
        try (SdkRun run = new SdkRun(withoutPromotions())) {
            MainActivity activity = run.launchShown();
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"MainActivity\"");
            WebView web = activity.findViewById(R.id.webView);
            // Expected URLs as the JSON body writes them, with \/ for each slash.
            String root = "https:\\/\\/www.poker.example.com\\/", lobby = root + "lobby";
            // The page goes into the web view's history as it loads (Robolectric's WebView keeps none of its own).
            shadowOf(web).pushEntryToHistory("https://www.poker.example.com/");
            SdkRun.tap(activity, 160, 300);
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"" + root + "\"");
            shadowOf(web).pushEntryToHistory("https://www.poker.example.com/lobby");
            SdkRun.tap(activity, 160, 300);
            // to_view must be followed directly by from_view in the body.
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"" + lobby + "\",\"from_view\":\"" + root + "\"");
            // Back on the first page.
            shadowOf(web).pushEntryToHistory("https://www.poker.example.com/");
            SdkRun.tap(activity, 160, 300);
            run.await("\"type\":\"view_transition\"", "\"to_view\":\"" + root + "\",\"from_view\":\"" + lobby + "\"");
            // Back from the background, an action more than view_path_min_duration (3 s) into the session is in the path.
            run.activity.pause().stop();
            run.await("\"type\":\"app_entered_bg\"");
            run.activity.restart().resume();
            // 4.5 s is past the 3 s minimum before the next tap.
            run.settle(4500);
            // Interactions counted from a copy of the request list taken now.
            int interactions = (int) new ArrayList<>(run.server.requests).stream().filter(r -> r.contains("\"type\":\"interaction\"")).count();
            SdkRun.tap(activity, 160, 300);
            // Waits for one more interaction than counted, then requires the newest to have a
            // non-empty action_path.
            List<String> all = run.await(interactions + 1, "\"type\":\"interaction\"");
            String last = all.get(all.size() - 1);
            assertFalse(last, last.contains("\"action_path\":\"\""));
        }
    }

    @Test
    public void touchesKeepOneSamplingRunning() throws Exception {
        try (SdkRun run = new SdkRun(withoutPromotions())) {
            MainActivity activity = run.launchShown();
            // Waits until the sampler has its decider, so the taps below reach sampling.
            run.until(() -> ReflectionHelpers.getField(RealtimeSampler.getInstance(), "promotionDecider") != null);
            for (int i = 0; i < 3; i++) SdkRun.tap(activity, 160, 300);
            run.settle(300);
            // The sampler's worker holds the next run of each sampling chain.
            Handler worker = ReflectionHelpers.getField(RealtimeSampler.getInstance().getRealtimeData(), "handler");
            StringBuilder queue = new StringBuilder();
            // Dumps the worker looper's queue as text.
            worker.getLooper().dump(line -> queue.append(line).append('\n'), "");
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of RealtimeSampler$1 entries; after three taps at most one may be queued.
            assertTrue(queue.toString(), queue.toString().split("RealtimeSampler\\$1", -1).length - 1 <= 1);
        }
    }

    @Test
    public void aJsonHolderSurvivesSerialization() throws Exception {
        JsonHolder holder = new JsonHolder("{\"NA\":{\"DAY\":1}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(holder);
        out.flush();
        // The holder must have the same text after a Java serialization round trip.
        assertEquals(holder.toString(), new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject().toString());
    }
}
