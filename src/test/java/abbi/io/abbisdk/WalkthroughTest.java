/*
 * Robolectric tests that start the app against a local server and check walkthroughs, the
 * analytics requests they post, and how screens and views are mapped and found again. Before each
 * test, freshProcess clears process-wide static state. Most tests then call serve, which builds
 * the SdkRun, and launch through it. They poll with await or changeLayoutUntil, which advance the
 * main looper and sleep so that background threads can run. Results are read from the server's
 * request log through count and posted, and from the screen through shown and shot. Afterwards
 * stop closes the run and waits for the SDK's worker thread, so nothing carries over into the next
 * test.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.SdkRun.passes;
import static abbi.io.abbisdk.SdkRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.poker.R;
import com.ai.poker.ui.activities.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

/** Walkthroughs and the mapping of MainActivity, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkthroughTest {
    /**
     * Data files named by host and path. serve overwrites them in a copied data directory, and
     * read takes them from the unedited stubs.
     */
    private static final String LIST = "rtapi.acme.example/api/promotions.json", P109 = "rtapi.acme.example/api/promotions/109.json";
    /**
     * The texts of the first two steps of walkthrough 109, which shown looks for on screen.
     */
    private static final String STEP1 = "This is your game table.", STEP2 = "Tap a seat to join a hand.";
    /**
     * Stays null until serve is called; the step-id test never serves, so stop must check for
     * null.
     */
    private SdkRun run;

    /**
     * Runs before each test body, and so before serve and the first launch of the test.
     */
    @Before
    public void freshProcess() {
        // What SdkRun doesn't clear of the SDK's process-wide state, each test starting as a new process would.
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        // Dropping the singleton makes the next getInstance build a new one, so receivers
        // registered in the last test are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These repeat what SdkRun.launch resets, so the state is also clear for any code that
        // reads it before the first launch.
        ReflectionHelpers.setStaticField(ABPromotionLoader.class, "isPromotionLoaded", false);
        ReflectionHelpers.setStaticField(PromotionFragment.class, "visible", false);
        PromotionDecider.promoId = null;
        // launch unregisters the events of any decider found here; clearing it means the first
        // launch never touches a decider left by the last test.
        ReflectionHelpers.setField(RealtimeSampler.getInstance(), "promotionDecider", null);
        ((Map) ReflectionHelpers.getField(BroadcastHub.getInstance(), "listenersByKey")).clear();
        ((Map) ReflectionHelpers.getField(BroadcastHub.getInstance(), "keysByAction")).clear();
        // What the SDK's crash handler hands on to: without one it would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    /**
     * Closing destroys the activity, resets the flags and stops the server. The join then waits up
     * to 10 s, and a timeout does not fail the test.
     */
    @After
    public void stop() throws Exception {
        // Null when the test never called serve.
        if (run != null) run.close();
        // The decider's worker ends with the session: a decision still running there would reach the next test.
        ((Thread) ReflectionHelpers.getField(RealtimeSampler.getInstance().getRealtimeData(), "thread")).join(10000);
    }

    /** Serves a copy of stubs/server-data with the given files (path, content, ...) replaced. */
    private void serve(String... files) throws Exception {
        // A fresh temporary copy each time, so edits never touch stubs/server-data.
        Path data = SdkRun.copy();
        // The arguments come in pairs: an even index is a path relative to the copy, and the next
        // index is its content. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) Files.writeString(data.resolve(files[i]), files[i + 1]);
        // The server starts on this copy. Helpers that use run, such as count, need serve to have
        // been called first.
        run = new SdkRun(data);
    }

    /**
     * Always reads the unedited stubs, so a file replaced through serve reads back unchanged here.
     */
    private static String read(String file) throws Exception {
        return Files.readString(Paths.get("stubs/server-data", file));
    }

    /** The promotions list where no filter passes but the given ones (id, expression, ...). */
    private static String filters(String... idExpression) throws Exception {
        // The promotions map lies under __ctx__.promotions of the list.
        JSONObject list = new JSONObject(read(LIST)), promotions = list.getJSONObject("__ctx__").getJSONObject("promotions");
        List<String> pairs = new ArrayList<>();
        // Every id already listed gets a sessions_cnt < 0 filter, which no session count meets.
        for (Iterator<String> ids = promotions.keys(); ids.hasNext(); ) pairs.addAll(List.of(ids.next(), "ABBI(sessions_cnt) < 0"));
        // The given pairs come after the existing ones, so put overwrites them. For example,
        // filters("109", "ABBI(app_was_used) > 0") first sets 109 to the failing expression, then
        // replaces it with the given one.
        pairs.addAll(List.of(idExpression));
        // Each put replaces the whole entry for an id with an object that holds only the filter,
        // so other fields of that entry are dropped.
        for (int i = 0; i < pairs.size(); i += 2)
            promotions.put(pairs.get(i), new JSONObject().put("filter", new JSONObject().put("expression", pairs.get(i + 1))));
        return list.toString();
    }

    /** Launches; once the promotions are in, layout changes make the decider look. */
    private MainActivity walkthroughShown(String text) throws Exception {
        // The promotions may arrive only after launch returns, which is why the data is polled for
        // below.
        MainActivity activity = run.launchShown();
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        // The decider looks only when the layout changes, so a plain wait might never show the
        // step.
        assertTrue(changeLayoutUntil(activity, () -> shown(activity, text)));
        return activity;
    }

    /** A layout change broadcasts UI_CHANGED (at most every 1.5 s), which makes the decider look again. */
    private static boolean changeLayoutUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        // Runs at most 8 rounds of 40 steps each. One round advances the looper 2 s, more than the
        // 1.5 s limit on UI_CHANGED, so each requestLayout can broadcast again. In the worst case
        // that is about 16 s of real sleep.
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            activity.findViewById(R.id.webView).requestLayout();
            await(condition, 40);
        }
        // The condition is checked once more after the last round, so the return value is its
        // state at the end.
        return condition.getAsBoolean();
    }

    /**
     * 300 steps: up to 15 s of looper time and about 15 s of real sleep.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 300);
    }

    /**
     * Each step advances the main looper's clock by 50 ms, which runs delayed tasks that become
     * due. It also sleeps 50 ms of real time so the app's background threads make progress.
     */
    private static boolean await(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // False when the steps run out; callers assert on the result.
        return condition.getAsBoolean();
    }

    /** Lets the layout changes a shown step causes go by: a decision still waiting would race a key. */
    private static void settle() throws InterruptedException {
        // The condition is never true, so this always runs all 60 steps: 3 s of looper time and
        // about 3 s of real time.
        await(() -> false, 60);
    }

    /** How many requests the stand-in printed with all the given parts. */
    private int count(String... parts) {
        // Unlike SdkRun.await, which copies the list first, this iterates under the list's own
        // monitor.
        int n = 0;
        synchronized (run.server.requests) {
            for (String r : run.server.requests) {
                boolean all = true;
                // A request counts only if it contains every part; with no parts at all, every
                // request counts.
                for (String p : parts) all &= r.contains(p);
                if (all) n++;
            }
        }
        return n;
    }

    /**
     * True once at least one request contains all the parts.
     */
    private boolean posted(String... parts) {
        return count(parts) > 0;
    }

    /**
     * A case-insensitive substring match over the text views in the activity window's tree.
     */
    private static boolean shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * A full press and release, as a device sends the Back key.
     */
    private static void back(Activity activity) {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The screen as drawn, also written to target/NAME.png to be looked at. */
    private static Bitmap shot(Activity activity, String name) throws Exception {
        // The bitmap is sized to the decor view. The class's NATIVE graphics mode makes the drawn
        // pixels real, so tests can compare them.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // With a null name nothing is written; the shot is only for comparing pixels.
        if (name != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(Paths.get("target", name + ".png")));
        return bitmap;
    }

    /**
     * Takes pixel readings before and after the step appears. Only the spotlight hole keeps the
     * original pixels.
     */
    @Test
    public void walkthroughStartsOnItsViewAndSpotlightsTheRecordedTarget() throws Exception {
        serve();
        MainActivity activity = run.launchShown();
        // Taken before the promotions load, so it shows no overlay.
        Bitmap before = shot(activity, null);
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        assertTrue(changeLayoutUntil(activity, () -> shown(activity, STEP1)));
        // The step's impression must reach the server with promotion 109 and step index 0.
        assertTrue(await(() -> posted("\"type\":\"step_imp\"", "\"promotion_id\":109", "\"step_idx\":0")));
        // The hole is over the web view (found by its id name); the title bar around it is darkened.
        Bitmap after = shot(activity, "walkthrough-step1");
        // (160,300) lies over the web view, inside the hole, so it is unchanged.
        assertEquals(before.getPixel(160, 300), after.getPixel(160, 300));
        // (5,28) lies on the title bar, outside the hole, so the dim changes it.
        assertNotEquals(before.getPixel(5, 28), after.getPixel(5, 28));
    }

    /**
     * A tap in the hole advances the walkthrough and still reaches the view beneath. A tap on the
     * close control ends it.
     */
    @Test
    public void touchInsideTheSpotlightGoesOnAndTheCloseControlEndsTheWalkthrough() throws Exception {
        serve();
        MainActivity activity = walkthroughShown(STEP1);
        // Same point as the spotlight check in the test above: over the web view.
        tap(activity, 160, 300);
        assertTrue(await(() -> shown(activity, STEP2)));
        assertTrue(posted("\"type\":\"step_clk\"", "\"promotion_id\":109", "\"step_idx\":0"));
        // The touch went on to the web view beneath.
        assertTrue(posted("\"type\":\"interaction\"", "\"element\":\"WEBVIEW\""));
        // (240,90) is where this test taps the second step's close control; that posts
        // DISMISS_602.
        tap(activity, 240, 90);
        assertTrue(await(() -> posted("\"clk_type\":\"DISMISS_602\"", "\"promotion_id\":109")));
        assertTrue(await(() -> !shown(activity, STEP2)));
    }

    @Test
    public void backAndRotationShowTheUnfinishedStepAgain() throws Exception {
        serve();
        MainActivity activity = walkthroughShown(STEP1);
        // Lets pending layout-driven decisions finish first, so none races the Back key.
        settle();
        back(activity);
        // The step must first disappear, then come back: two impressions of step 0 in total.
        assertTrue(await(() -> !shown(activity, STEP1)));
        assertTrue(await(() -> shown(activity, STEP1)));
        assertEquals(2, count("\"type\":\"step_imp\"", "\"step_idx\":0"));
        settle();
        // The screen turns: the layout changes, and the system tells the app's receivers.
        RuntimeEnvironment.setQualifiers("+land");
        run.activity.configurationChange();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The rotation causes exactly one more impression of step 0, for three in total.
        assertTrue(await(() -> count("\"type\":\"step_imp\"", "\"step_idx\":0") == 3));
        settle();
        assertTrue(shown(activity, STEP1));
        // The walkthrough never advanced past step 0 through Back or rotation.
        assertEquals(0, count("\"type\":\"step_imp\"", "\"step_idx\":1"));
    }

    @Test
    public void aTargetNotFoundAfterTheRetriesEndsTheWalkthroughWithError601() throws Exception {
        // Every target idName "webView" in P109 becomes "noSuchView", so no step's target can be
        // found.
        serve(P109, read(P109).replace("\"webView\"", "\"noSuchView\""));
        MainActivity activity = run.launchShown();
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        // Each layout change makes the decider try again, until it gives up and posts ERROR_601
        // for cta 1091.
        assertTrue(changeLayoutUntil(activity, () -> posted("\"clk_type\":\"ERROR_601\"", "\"promotion_id\":109", "\"cta_id\":1091")));
        // No step is ever shown once its target is missing.
        assertFalse(posted("\"type\":\"step_imp\""));
    }

    @Test
    public void anEditTextTargetTakesFocusAndItsKeyboardActionIsTheClick() throws Exception {
        // Only the first step's target changes: idName "edit" with android.R.id.edit in place of
        // "webView" with id -1.
        serve(P109, read(P109).replaceFirst("\"webView\", \"id\": -1", "\"edit\", \"id\": " + android.R.id.edit));
        MainActivity activity = run.launchShown();
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        // A field of the page's own, recorded by its id.
        EditText field = new EditText(activity);
        field.setId(android.R.id.edit);
        ((ViewGroup) activity.findViewById(R.id.webView).getParent()).addView(field, new FrameLayout.LayoutParams(200, 60));
        assertTrue(changeLayoutUntil(activity, () -> shown(activity, STEP1)));
        // Showing the step gives its EditText target focus.
        assertTrue(await(field::isFocused));
        // The keyboard's Done action stands for the tap: it posts step_clk and moves on to step 2.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(await(() -> posted("\"type\":\"step_clk\"", "\"promotion_id\":109", "\"step_idx\":0")));
        assertTrue(await(() -> shown(activity, STEP2)));
    }

    @Test
    public void aWebElementStepIsFoundByTheRemoteScriptsInTheWebView() throws Exception {
        // Only the first step gets a web element selector, '#seat-3', inserted after its empty
        // fragment.
        serve(P109, read(P109).replaceFirst("\"fragment\": \"\",", "\"fragment\": \"\", \"web_element_description\": \"'#seat-3'\","));
        MainActivity activity = run.launchShown();
        WebView web = activity.findViewById(R.id.webView);
        Bitmap before = shot(activity, null);
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        // The step waits on the page: a callback appears once scripts are evaluated in the web
        // view.
        assertTrue(changeLayoutUntil(activity, () -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null));
        // The cached remote libraries and the element finder go into the page.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The evaluated script begins with the cached library text as served, and then calls the
        // finder.
        assertTrue(script.startsWith("/* Stand-in resource"));
        assertTrue(script.contains("findElement('#seat-3', null, scoreOut)"));
        // The page runs no script here: it answers as a page would, with the element's rect in dp.
        ValueCallback<String> page = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The answer is a JSON string holding x, y, width and height in dp: 20, 30, 100 and 40.
        page.onReceiveValue("\"20,30,100,40\"");
        assertTrue(await(() -> shown(activity, STEP1)));
        Bitmap after = shot(activity, "walkthrough-web-element");
        int[] at = new int[2];
        web.getLocationInWindow(at);
        // (70, web top + 50) falls in the reported rect, x 20 to 120 and y 30 to 70, so the hole
        // over the element leaves it unchanged.
        assertEquals(before.getPixel(70, at[1] + 50), after.getPixel(70, at[1] + 50));
        // The hole now covers only the element, so the point over the web view's middle is dimmed.
        assertNotEquals(before.getPixel(160, 300), after.getPixel(160, 300));
        // Back leaves the step unfinished: it is shown again, its element looked for anew.
        settle();
        back(activity);
        assertTrue(await(() -> !shown(activity, STEP1)));
        // A callback different from page shows that the finder ran again, rather than reusing the
        // old rect.
        assertTrue(await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null && shadowOf(web).getLastEvaluatedJavascriptCallback() != page));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"20,30,100,40\"");
        assertTrue(await(() -> shown(activity, STEP1)));
        // After the second answer the same rect is spotlighted, so the middle point is dimmed
        // again.
        assertNotEquals(before.getPixel(160, 300), shot(activity, null).getPixel(160, 300));
    }

    @Test
    public void aWebElementBelowTheFoldIsScrolledToAndANewWalkthroughLooksForItsOwnElement() throws Exception {
        // The same first-step edit as the previous test, kept so the second walkthrough can reuse
        // it.
        String webStep = read(P109).replaceFirst("\"fragment\": \"\",", "\"fragment\": \"\", \"web_element_description\": \"'#seat-3'\",");
        serve(P109, webStep);
        MainActivity activity = run.launchShown();
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(await(() -> PromotionManager.getInstance().getPromoData() != null));
        assertTrue(changeLayoutUntil(activity, () -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null));
        // Below the fold: the page scrolls and the element is looked for again.
        ValueCallback<String> first = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // y = 3000 dp lies below the fold. The page is scrolled, and a new evaluation replaces
        // this callback.
        first.onReceiveValue("\"20,3000,100,40\"");
        assertTrue(await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null && shadowOf(web).getLastEvaluatedJavascriptCallback() != first));
        // After the scroll, the element is reported inside the view.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"20,30,100,40\"");
        assertTrue(await(() -> shown(activity, STEP1)));
        // The step stands below the element: its close control.
        tap(activity, 240, 410);
        assertTrue(await(() -> !shown(activity, STEP1)));
        // Another walkthrough whose first step is also in the web view. Started while the closed step still holds the
        // showing flag, it stops at the guard (which clears the flag), and the next layout change shows it, as in the app.
        RealtimeSampler.getInstance().doWalkthrough(new JSONObject(webStep.replace("'#seat-3'", "'#seat-5'")).put("promotion_id", 110));
        // Passes only once the last script looks for '#seat-5', not the old selector.
        assertTrue(changeLayoutUntil(activity, () -> shadowOf(web).getLastEvaluatedJavascript().contains("findElement('#seat-5'")));
    }

    @Test
    public void mainActivityIsMappedFromItsFirstResumeAndAgainAfterTheBackground() throws Exception {
        // Only 109 passes, and only once the app has been used, so the mapping can be watched
        // before any walkthrough.
        serve(LIST, filters("109", "ABBI(app_was_used) > 0"));
        MainActivity activity = run.launchShown();
        // Mapping wraps the window callback in a MappedActivity.
        assertTrue(await(() -> activity.getWindow().getCallback() instanceof MappedActivity));
        // A touch on the web view: an interaction and a view transition to its page; Back: one back.
        tap(activity, 160, 300);
        assertTrue(await(() -> posted("\"type\":\"interaction\"", "\"element\":\"WEBVIEW\"")));
        assertTrue(await(() -> posted("\"type\":\"view_transition\"", "\"from_view\":\"MainActivity\"")));
        back(activity);
        // Back must bring the count of transitions into MainActivity to exactly two.
        assertTrue(await(() -> count("\"type\":\"view_transition\"", "\"to_view\":\"MainActivity\"") == 2));
        // To the background and back: mapped again, and a layout change makes the decider look again.
        run.activity.pause().stop();
        assertFalse(activity.getWindow().getCallback() instanceof MappedActivity);
        // Back after a moment, once the background's stop has ended the SDK's worker, as a user comes back.
        run.settle(1000);
        run.activity.start().resume();
        // Resuming wraps the callback again right away, with no polling.
        assertTrue(activity.getWindow().getCallback() instanceof MappedActivity);
        List<String> bus = new ArrayList<>();
        BroadcastHub.BroadcastListener listener = (key, value) -> bus.add(key);
        // Registered only now, so only UI_CHANGED sent after the resume is recorded.
        BroadcastHub.getInstance().register(listener, "walkme.sdk.UI_CHANGED");
        assertTrue(changeLayoutUntil(activity, () -> bus.contains("walkme.sdk.UI_CHANGED")));
        assertTrue(changeLayoutUntil(activity, () -> shown(activity, STEP1)));
    }

    @Test
    public void safeStartWaitsForTheScreenToSettleBeforeItsPromotion() throws Exception {
        // The safestart target is Base64 JSON with a deep link and the next promotion's id, 120.
        String target = Base64.encodeToString("{\"url\":\"poker888://lobby\",\"promotion_id\":\"120\"}".getBytes(), Base64.NO_WRAP);
        // cta 1092's CLOSE action becomes the safestart link. Promotion 120 is 109's content with
        // a different first-step text, so its display can be told apart.
        serve(P109, read(P109).replace("\"CLOSE\", \"cta_id\": 1092", "\"abbi://safestart/" + target + "\", \"cta_id\": 1092"),
                "rtapi.acme.example/api/promotions/120.json", read(P109).replace(STEP1, "Your seat is ready."));
        List<String> bus = new ArrayList<>();
        BroadcastHub.BroadcastListener listener = (key, value) -> bus.add(key);
        MainActivity activity = walkthroughShown(STEP1);
        // Registered after the first step shows, so only a transition that follows the tap counts.
        BroadcastHub.getInstance().register(listener, "walkme.sdk.BUS_KEY_FINISHED_TRANSITION");
        settle();
        // (160,90) is where this test taps the step control bound to cta 1092.
        tap(activity, 160, 90);
        assertTrue(await(() -> bus.contains("walkme.sdk.BUS_KEY_FINISHED_TRANSITION")));
        // The link inside the encoded target is what the started intent carries.
        assertEquals("poker888://lobby", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Promotion 120 appears only after the transition finished, once a layout change makes the
        // decider look.
        assertTrue(changeLayoutUntil(activity, () -> shown(activity, "Your seat is ready.")));
    }

    @Test
    public void elementConditionsAnswerFromTheScreenAndTheTouches() throws Exception {
        // game_view as capture records it: the path ViewPathBuilder makes of the web view.
        JSONObject list = new JSONObject(filters("901", "ELEMENT_CURRENTLY_SHOWN(game_view)", "902", "ELEMENT_CURRENTLY_NOT_SHOWN(game_view)",
                "903", "ELEMENT_WAS_SHOWN(game_view)", "904", "ELEMENT_WAS_NOT_SHOWN(game_view)",
                "905", "ELEMENT_WAS_INTERACTED(game_view)", "906", "ELEMENT_WAS_NOT_INTERACTED(game_view)"));
        // game_view is a one-node path: the view with idName webView and id R.id.webView in
        // MainActivity.
        list.getJSONObject("__ctx__").getJSONObject("app").getJSONObject("elements").put("game_view", new JSONObject(
                "{\"activity\":\"com.ai.poker.ui.activities.MainActivity\",\"path\":[{\"suspectType\":0,\"listType\":0,\"indexOfChild\":-1,\"idName\":\"webView\",\"id\":"
                        + R.id.webView + ",\"viewClassCanonicalName\":\"android.webkit.WebView\"}],\"indexOfListInPath\":-1,\"viewPositionInList\":-1}"));
        serve(LIST, list.toString());
        MainActivity activity = run.launchShown();
        // Polled, because the element counts as shown only once the screen is mapped.
        assertTrue(await(() -> passes("901")));
        assertFalse(passes("902"));
        // Before any touch, the not-interacted condition passes and the interacted one fails.
        assertFalse(passes("905"));
        assertTrue(passes("906"));
        tap(activity, 160, 300);
        // A tap on the web view records an interaction with game_view.
        assertTrue(await(() -> passes("905")));
        assertFalse(passes("906"));
        // Hiding the view flips the current-shown pair, but the was-shown pair keeps its history.
        activity.findViewById(R.id.webView).setVisibility(View.INVISIBLE);
        assertFalse(passes("901"));
        assertTrue(passes("902"));
        assertTrue(passes("903"));
        assertFalse(passes("904"));
    }

    @Test
    public void recordedPathsFindTheirViewsByIdByChildIndexAndInAListByPosition() throws Exception {
        serve();
        MainActivity activity = run.launchShown();
        // The page is the web view's parent; the views added below are placed under it.
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.webView).getParent();
        LinearLayout box = new LinearLayout(activity);
        box.addView(new TextView(activity));
        // The second child has no id, so its path can find it only by child index.
        TextView unnamed = new TextView(activity);
        box.addView(unnamed);
        ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        // Each row holds two TextViews, and the label is the second. The last target is therefore
        // a child inside a list row.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, List.of("a", "b", "c")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                row.addView(new TextView(activity));
                TextView label = new TextView(activity);
                label.setText(getItem(position));
                row.addView(label);
                return row;
            }
        });
        // 300 by 300 gives the list room to lay out all three rows.
        box.addView(list, new LinearLayout.LayoutParams(300, 300));
        page.addView(box);
        // Running the looper lays out the list so that its rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        // The row at child 2, which the handmade path below reaches at list position 2.
        View row = list.getChildAt(2);
        // One target found by id, one by child index, one as a list row, and one as a child within
        // that row.
        for (View target : new View[]{activity.findViewById(R.id.webView), unnamed, row, ((ViewGroup) row).getChildAt(1)}) {
            JSONObject recorded = new ViewPathBuilder(target, activity).getViewPath().toJson();
            // The path is round-tripped through a JSON string, as a stored recording would be. On
            // failure, the message shows the path.
            assertSame(recorded.toString(), target, new ViewFinder(activity, new MappedViewsContainer(new JSONObject(recorded.toString()))).getView());
            // Recorded with no fragment, read back with none.
            assertNull(new MappedViewsContainer(new JSONObject(recorded.toString())).getFragmentName());
        }
        // A path that reaches the list down from the content view, through the unnamed views above it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Entries run from the target up. Each entry's indexOfChild gives where the entry below it
        // sits among its own children: row -1, list 2, box's index of list, page's index of box,
        // content's index of page. The list entry is marked by listType 10 and indexOfListInPath
        // 1, and only content carries an id.
        String above = "{\"activity\":\"" + MainActivity.class.getCanonicalName() + "\",\"indexOfListInPath\":1,\"viewPositionInList\":2,\"path\":[{\"indexOfChild\":-1},"
                + "{\"listType\":10,\"indexOfChild\":2},{\"indexOfChild\":" + box.indexOfChild(list) + "},{\"indexOfChild\":" + page.indexOfChild(box) + "},"
                + "{\"id\":" + android.R.id.content + ",\"idName\":\"content\",\"indexOfChild\":" + content.indexOfChild(page) + "}]}";
        assertSame(above, row, new ViewFinder(activity, new MappedViewsContainer(new JSONObject(above))).getView());
    }

    @Test
    public void aPathThatNoLongerFitsIsNotVisibleAndAViewBelowTheFoldIsScrolledTo() throws Exception {
        serve();
        MainActivity activity = run.launchShown();
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.webView).getParent();
        TextView named = new TextView(activity);
        named.setId(android.R.id.text1);
        // A TextView now holds the id that the recording below expects on a container.
        page.addView(named);
        // A list recorded under the view that is now this text.
        String underText = "{\"activity\":\"" + MainActivity.class.getCanonicalName() + "\",\"indexOfListInPath\":1,\"viewPositionInList\":0,\"path\":["
                + "{\"indexOfChild\":-1},{\"listType\":10,\"indexOfChild\":0},{\"id\":" + android.R.id.text1 + ",\"idName\":\"text1\",\"indexOfChild\":0}]}";
        // getViewState returns 2 for this path, which the test's name reads as not visible.
        assertEquals(2, new ViewFinder(activity, new MappedViewsContainer(new JSONObject(underText))).getViewState());
        // A view below the fold of a NestedScrollView: it is scrolled to.
        android.support.v4.widget.NestedScrollView scroll = new android.support.v4.widget.NestedScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // A spacer 2000 px tall pushes the text below the 200 px tall scroll view's bottom.
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 2000));
        TextView below = new TextView(activity);
        below.setText("below");
        column.addView(below);
        scroll.addView(column);
        page.addView(scroll, new FrameLayout.LayoutParams(300, 200));
        shadowOf(Looper.getMainLooper()).idle();
        // The path is built from the view as it now stands, so the finder is expected to resolve
        // it exactly.
        ViewFinder finder = new ViewFinder(activity, new ViewPathBuilder(below, activity).getViewPath());
        assertSame(below, finder.getView());
        // 0 means found and usable, although the view is off screen.
        assertEquals(0, finder.getViewState());
        View decor = activity.getWindow().getDecorView();
        // The scroll only shows across draws, so each poll draws the screen before reading
        // scrollY.
        assertTrue(await(() -> {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            return scroll.getScrollY() > 0;
        }));
    }

    @Test
    public void aWalkthroughsStepsCarryTheIdItIsGiven() throws Exception {
        // The content as served holds no promotion id.
        WalkthroughHolderPojo walkthrough = new WalkthroughHolderPojo(109, new JSONObject(read(P109)));
        // Every step must carry 109 in its meta, in its cta, and in its JSON.
        for (int i = 0; i < walkthrough.getStepCount(); i++) {
            assertEquals(109L, walkthrough.getMetaPojo(i).getPromotionId());
            assertEquals(109L, walkthrough.getMetaPojo(i).getCta().getPromotionId());
            assertEquals(109L, walkthrough.getStepJson(i).getLong("promotion_id"));
        }
    }

    @Test
    public void aMappedViewsOwnTouchListenerGetsEveryActionAndASmallMoveStaysATap() throws Exception {
        serve();
        MainActivity activity = run.launchShown();
        assertTrue(await(() -> activity.getWindow().getCallback() instanceof MappedActivity));
        List<Integer> actions = new ArrayList<>();
        View.OnTouchListener own = (v, e) -> actions.add(e.getActionMasked());
        View button = new View(activity);
        button.setOnTouchListener(own);
        ((ViewGroup) activity.findViewById(R.id.webView).getParent()).addView(button, new FrameLayout.LayoutParams(100, 100));
        // Mapping swaps the view's listener for its own, so this waits until the listener differs
        // from own.
        assertTrue(await(() -> shadowOf(button).getOnTouchListener() != own));
        // Down, a second finger's down with pointer index 1 encoded above
        // ACTION_POINTER_INDEX_SHIFT, and a cancel.
        int[] actionsSent = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_CANCEL};
        for (int action : actionsSent) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        // getActionMasked strips the pointer-index bits, so the view's own listener sees all three
        // actions in order.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL), actions);
        // A view at (40,200) of the screen gets a touch at its (60,100), then a move of a few pixels: a tap.
        TouchGestureDetector detector = new TouchGestureDetector();
        // Screen (100,300) becomes view (60,100) after the offset; the move lands at (62,101), 2
        // px right and 1 px down.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0), move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 102, 301, 0);
        down.offsetLocation(-40, -200);
        move.offsetLocation(-40, -200);
        detector.handleTouch(down);
        detector.handleTouch(move);
        // So small a move leaves moved false, and the gesture stays a tap.
        assertFalse(ReflectionHelpers.<Boolean>getField(detector, "moved"));
    }
}
