package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ai.poker.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/** Promotions from the server stand-in's data (a copy each test may edit), shown on MainActivity started from its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PromotionsTest {
    private final Path data, promotions;
    private final JSONObject app;
    private final JSONArray all;
    private final SdkRun run;
    private Activity activity;

    public PromotionsTest() throws Exception {
        data = SdkRun.copy();
        promotions = data.resolve("rtapi.acme.example/api/promotions.json");
        app = new JSONObject(Files.readString(promotions));
        all = app.getJSONArray("*");
        run = new SdkRun(data);
    }

    @After
    public void close() throws Exception {
        run.close();
    }

    /** Lists these promotions of the stand-in's data (the first call drops the others), in this order of priority, each static (trigger 1) or immediate (0). */
    private void keep(int trigger, long... ids) throws Exception {
        if (app.getJSONArray("*") == all) app.put("*", new JSONArray());
        for (int i = 0; i < ids.length; i++)
            for (int j = 0; j < all.length(); j++)
                if (all.getJSONObject(j).getLong("_id") == ids[i])
                    app.getJSONArray("*").put(all.getJSONObject(j).put("trigger", trigger).put("priority", ids.length - i));
    }

    /** Adds a header to the stand-in's answer to the promotions request. */
    private void header(String line) throws Exception {
        Path headers = Paths.get(promotions + ".headers");
        Files.writeString(headers, Files.readString(headers) + line + "\n");
    }

    private void filter(long id, String expression) throws Exception {
        app.getJSONObject("__ctx__").getJSONObject("promotions").getJSONObject("" + id).getJSONObject("filter").put("expression", expression);
    }

    /** A start of the app's process with the data as edited. */
    private void startApp() throws Exception {
        Files.writeString(promotions, app.toString());
        run.launch();
        activity = run.activity.visible().get();
    }

    /** Lets the app run (its looper clock moves on with it) until the condition holds, for at most the seconds given. */
    private static boolean until(int seconds, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /** The views of the promotion on screen; none when no promotion shows. */
    private List<View> promotionViews() {
        List<View> views = new ArrayList<>();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof PromotionFragment && f.getView() != null) collect(f.getView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    private TextView textView(String text) {
        for (View v : promotionViews())
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    /** Whether the promotion on screen shows this text, in a text view or in the page that a web view shows. */
    private boolean shows(String text) {
        for (View v : promotionViews())
            if (v instanceof TextView ? ((TextView) v).getText().toString().contains(text) : v instanceof WebView && page((WebView) v).contains(text)) return true;
        return false;
    }

    /** The page a web view shows: the HTML it got with a base URL, or what its data: URL holds (up to a '#', its %xx escapes decoded). */
    private static String page(WebView view) {
        ShadowWebView web = shadowOf(view);
        if (web.getLastLoadDataWithBaseURL() != null) return web.getLastLoadDataWithBaseURL().data;
        if (web.getLastLoadData() == null) return "";
        return java.util.regex.Pattern.compile("%[0-9a-fA-F]{2}").matcher(web.getLastLoadData().data.split("#")[0])
                .replaceAll(m -> java.util.regex.Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group().substring(1), 16)));
    }

    /** Back, as the user presses it on the promotion. */
    private void back() throws Exception {
        View shown = promotionViews().get(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(gone(shown));
    }

    /** Whether the promotion that held this view has gone within 5 seconds (the next one may show at once). */
    private boolean gone(View view) throws Exception {
        return until(5, () -> !promotionViews().contains(view));
    }

    /** Whether the stand-in got a request holding all these texts. */
    private boolean got(String... texts) {
        return new ArrayList<>(run.server.requests).stream().anyMatch(r -> java.util.Arrays.stream(texts).allMatch(r::contains));
    }

    private long requests(String start) {
        return new ArrayList<>(run.server.requests).stream().filter(r -> r.startsWith(start)).count();
    }

    /** Replaces a text in a promotion's content file. */
    private void content(long id, String text, String replacement) throws Exception {
        SdkRun.edit(data.resolve("rtapi.acme.example/api/promotions/" + id + ".json"), text, replacement);
    }

    /** A new promotion: a copy of another one's content with these texts replaced (text, replacement, ...), shown on MainActivity. */
    private void copy(long id, long from, String... replace) throws Exception {
        Path file = data.resolve("rtapi.acme.example/api/promotions/" + id + ".json");
        Files.copy(data.resolve("rtapi.acme.example/api/promotions/" + from + ".json"), file);
        for (int i = 0; i < replace.length; i += 2) content(id, replace[i], replace[i + 1]);
        all.put(new JSONObject().put("_id", id).put("url", "https://rtapi.acme.example/api/promotions/" + id).put("type", 1));
        app.getJSONObject("__ctx__").getJSONObject("promotions").put("" + id, new JSONObject("{filter: {expression: 'VIEW(MainActivity)'}}"));
    }

    private View click(String text) throws Exception {
        assertTrue(text, until(20, () -> textView(text) != null));
        TextView view = textView(text);
        view.performClick();
        return view;
    }

    private void clicked(long ctaId, String action) throws Exception {
        run.await("\"type\":\"promo_clk\"", "\"cta_id\":" + ctaId + ",", "\"clk_type\":\"" + action + "\"");
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachKindShowsWhenItsFilterPasses() throws Exception {
        keep(1, 101, 102, 103, 104, 105, 106, 107, 108);
        filter(102, "ABBI(session_duration) > 0");
        filter(105, "APP(happy_hour) == 1");
        filter(106, "VIEW(MainActivity)");
        content(103, "\"Play with friends\"", "\"[app_name]\"");
        content(108, "\"hideCloseBtn\": \"false\"", "\"hideCloseBtn\": \"true\"");
        header("x-abbi-debug: 1");
        startApp();
        // In order of priority; 105 waits for its filter. Each with a text, a button and its colour.
        String[][] kinds = {{"Enjoying the tables?", "Rate now", "#ffffff"}, {"Would you rate the app?", "Sure", "#000000"},
                {"888poker", "Invite", "#3b5998"}, {"Like us to get a daily bonus.", "Like", "#3b5998"},
                {"Weekend reload bonus: 50%", null, null}, {"Welcome bonus: 100 free chips", "Tell me more", "#ffffff"},
                {"100 free chips", null, null}};
        for (String[] kind : kinds) {
            assertTrue(kind[0], until(20, () -> shows(kind[0])));
            if (kind[1] != null) assertEquals(kind[1], Color.parseColor(kind[2]), textView(kind[1]).getCurrentTextColor());
            boolean closeButton = false;
            for (View v : promotionViews()) closeButton |= v instanceof PlainImageView && v.isFocusableInTouchMode();
            assertEquals(kind[0], !kind[0].equals("100 free chips"), closeButton);
            back();
        }
        assertFalse(until(5, () -> !promotionViews().isEmpty()));
        ABBI.setVariable("happy_hour", 1);
        assertTrue(until(10, () -> shows("Tonight's tournament")));
        for (long id = 101; id <= 108; id++) run.await("\"type\":\"promo_imp\"", "\"promotion_id\":" + id + ",");
    }

    @Test
    public void rateSimpleKeepsItsOwnSizeAndAWebPageFillsTheScreenAndShowsInFull() throws Exception {
        copy(133, 106, "?adspace_width=320&adspace_height=50", "");
        keep(1, 102, 133, 105);
        filter(102, "VIEW(MainActivity)");
        filter(105, "VIEW(MainActivity)");
        header("x-abbi-debug: 1");
        startApp();
        // RATESIMPLE is 300 by 200, its content band 30% of the height (60) from the top and from the bottom.
        assertTrue(until(20, () -> shows("Would you rate the app?")));
        View rate = (View) textView("Sure").getParent(), content = textView("Would you rate the app?");
        assertEquals(300 + "x" + 200, rate.getWidth() + "x" + rate.getHeight());
        assertEquals(60, content.getTop());
        assertTrue(content.getBottom() + "", Math.abs(rate.getHeight() - content.getBottom() - 60) <= 1);
        back();
        // A web page without an ad space size fills the screen.
        assertTrue(until(20, () -> shows("Weekend reload bonus: 50%")));
        View web = promotionViews().stream().filter(v -> v instanceof WebViewPromotionView).findFirst().get();
        assertEquals(activity.getWindow().getDecorView().getWidth(), web.getWidth());
        back();
        // Inline HTML with a '#' in it shows in full.
        assertTrue(until(20, () -> shows("Tonight's tournament")));
    }

    @Test
    public void builderWidgetsSitByTheirBottomAndRightOffsetsAndAButtonWithoutAColourShows() throws Exception {
        copy(133, 107, "\"top\": \"110px\", \"left\": \"10px\"", "\"bottom\": \"10px\", \"right\": \"10px\"", ", \"color\": \"#008040\"}", "}");
        keep(1, 133);
        startApp();
        // The text sits 10 from the bottom and right edges; the last button has no colour of its own.
        assertTrue(until(20, () -> shows("No thanks")));
        View text = textView("Welcome bonus: 100 free chips"), promotion = (View) text.getParent();
        int ten = ViewUtils.dpToPx(activity, 10);
        assertEquals(ten + "," + ten, (promotion.getWidth() - text.getRight()) + "," + (promotion.getHeight() - text.getBottom()));
    }

    @Test
    public void backOnAPopupAfterAnEarlierButtonClickLeavesTheNextPopupToShow() throws Exception {
        keep(1, 101, 107, 103);
        startApp();
        click("Rate now");
        assertTrue(until(20, () -> shows("Welcome bonus: 100 free chips")));
        back();
        assertTrue(until(20, () -> shows("Play with friends")));
    }

    @Test
    public void aRotationWithNoWalkthroughLeavesTheNextPopupToShow() throws Exception {
        keep(1, 101, 103);
        filter(103, "VIEW(MainActivity)");
        startApp();
        assertTrue(until(20, () -> shows("Rate now")));
        RuntimeEnvironment.setQualifiers("+land");
        run.activity.configurationChange();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // A moment later (a layout change counts after 1.5 s without one), the popup goes, and the next one is looked for.
        run.settle(2000);
        click("Later");
        // Shown empty, as a popup that isn't laid out for landscape is.
        run.await("\"type\":\"promo_imp\"", "\"promotion_id\":103,");
    }

    @Test
    public void aBackPressHeldAMomentDismissesItsPromotionOnce() throws Exception {
        keep(1, 101, 107);
        startApp();
        assertTrue(until(20, () -> shows("Enjoying the tables?")));
        View shown = promotionViews().get(0);
        // The key-up comes 400 ms later, while the promotion is still there.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(400);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(gone(shown));
        run.settle(1000);
        assertEquals(1, run.await(1, "\"type\":\"promo_clk\"", "\"promotion_id\":101,").size());
    }

    @Test
    public void aPromotionRebuiltFromAParcelKeepsItsId() throws Exception {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        new PromotionViewPojo(new JSONObject("{promotion_id: 101}"), PromotionViewPojo.PromotionViewType.DEFAULT).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(101, ((PromotionViewPojo) PromotionViewPojo.CREATOR.createFromParcel(parcel)).getPromotionId());
    }

    @Test
    public void socialSimpleShowsItsPartsInPlaceAndItsFirstButtonTakesATouchWhereItSits() throws Exception {
        keep(1, 103);
        startApp();
        assertTrue(until(20, () -> shows("Invite")));
        // The title over the content, over the two buttons side by side.
        View title = textView("Play with friends"), content = textView("Invite a friend to your table."), invite = textView("Invite"), close = textView("Close");
        assertTrue(title.getTop() < content.getTop() && content.getTop() < invite.getTop() && invite.getTop() == close.getTop() && invite.getRight() <= close.getLeft());
        View promotion = (View) invite.getParent();
        int[] at = new int[2];
        promotion.getLocationInWindow(at);
        SdkRun.tap(activity, at[0] + promotion.getWidth() / 4f, at[1] + promotion.getHeight() * 0.85f);
        run.await("\"type\":\"promo_clk\"", "\"cta_id\":1031,");
    }

    @Test
    public void immediatePromotionIsPickedWithinTheCaps() throws Exception {
        keep(0, 104);
        filter(104, "!VISITED_VIEW(EnvironmentSelectionActivity) && ELEMENT_WAS_NOT_INTERACTED(game_view) && ABBI(sessions_cnt) >= 1");
        // 107 never shows here; fetching its banner is the first interaction, after which the screen counts as idle.
        keep(1, 107);
        filter(107, "VIEW(EnvironmentSelectionActivity)");
        header("x-abbi-debug: 1");
        startApp();
        // The only candidate is picked after the view transition.
        assertTrue(until(15, () -> shows("Like us to get a daily bonus.")));
        // The next start allows no popup (its banner is new, so it too gets its interaction).
        app.getJSONObject("__ctx__").getJSONObject("caps").put("max_session_popup_imps", "0");
        content(107, "banner.png", "banner.png?2");
        startApp();
        assertFalse(until(10, () -> !promotionViews().isEmpty()));
    }

    @Test
    public void selectorWeightsCandidatesByTheirUriStatistics() throws Exception {
        keep(0, 103, 104);
        // 103: priority 2, ctr 0.35 on this views path (3 times), past its median; 104: priority 1, long before its median.
        // (The path is AB_START|MainActivity after the launch and MainActivity|MainActivity once its screen is mapped.)
        app.put("103", new JSONObject()).put("104", new JSONObject());
        for (String path : new String[]{"AB_START|MainActivity", "MainActivity|MainActivity"}) {
            app.getJSONObject("103").put(path, new JSONObject("{ctr: 0.35, median: 0}"));
            app.getJSONObject("104").put(path, new JSONObject("{ctr: 0, median: 1e9}"));
        }
        startApp();
        assertTrue(until(10, () -> PromotionManager.getInstance().getDynamicPromotion() != null));
        int[] picks = new int[3];
        for (int i = 0; i < 2000; i++) {
            PromotionPojo picked = PromotionManager.getInstance().getDynamicPromotion();
            picks[picked == null ? 0 : (int) picked.getId() - 102]++;
        }
        assertTrue(java.util.Arrays.toString(picks), picks[1] > 700 && picks[2] > 0 && picks[2] < 60 && picks[0] > 500);
    }

    @Test
    public void clicksDoWhatTheirCallToActionSays() throws Exception {
        content(108, "poker888://bonus", "abbi://settings");
        copy(131, 103, "Invite", "Lobby", "poker888://invite", "abbi://screen/com.ai.poker.ui.activities.EnvironmentSelectionActivity");
        String safeStart = java.util.Base64.getEncoder().encodeToString("{'url': 'https://assets.example/offer', 'promotion_id': '105'}".getBytes());
        copy(132, 103, "Invite", "Offer", "poker888://invite", "abbi://safestart/" + safeStart);
        keep(1, 101, 102, 103, 104, 107, 131, 132);
        filter(102, "VIEW(MainActivity)");
        header("x-abbi-debug: 1");
        startApp();
        assertTrue(gone(click("No, thanks")));
        clicked(1013, "never");
        // The store's market is missing here: the web store opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, web);
        click("Sure");
        assertEquals("http://play.google.com/store/apps/details?id=com.poker888.GP", started().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(gone(click("Close")));
        clicked(1032, "CLOSE");
        click("Maybe later");
        clicked(1042, "maybe");
        click("Tell me more");
        assertTrue(until(10, () -> shows("Tap to claim them in the lobby.")));
        for (View v : promotionViews()) if (v instanceof PlainLayout && v.hasOnClickListeners()) v.performClick();
        Intent settings = started();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.poker888.GP", settings.getDataString());
        click("Lobby");
        assertEquals("com.ai.poker.ui.activities.EnvironmentSelectionActivity", started().getComponent().getClassName());
        click("Offer");
        assertEquals("https://assets.example/offer", started().getDataString());
        // Its promotion shows once the screen has settled.
        assertTrue(until(15, () -> shows("Tonight's tournament")));

        // At the next start the promotion answered "never" does not show, nor the "maybe" one before it is due.
        keep(1, 101, 104, 106);
        filter(106, "VIEW(MainActivity)");
        startApp();
        assertTrue(until(20, () -> shows("Weekend reload bonus")));
        back();
        assertFalse(until(5, () -> !promotionViews().isEmpty()));
        // Once due, the "maybe" one shows at the next start.
        Field promos = PreferenceStore.class.getDeclaredField("promos");
        promos.setAccessible(true);
        ((CaptureRecord) ((java.util.Map) promos.get(null)).get(104L)).setLastTimestamp(0L);
        PreferenceStore.getInstance().saveObject(promos.get(null), "ABBI_SDK_PROMOS");
        startApp();
        assertTrue(until(20, () -> shows("Like us to get a daily bonus.")));
    }

    @Test
    public void aSafeStartToTheBrowserShowsItsPromotionBackInTheAppAndPromotionsGoOnAfterIt() throws Exception {
        String safeStart = java.util.Base64.getEncoder().encodeToString("{'url': 'https://assets.example/offer', 'promotion_id': '105'}".getBytes());
        copy(132, 103, "Invite", "Offer", "poker888://invite", "abbi://safestart/" + safeStart);
        keep(1, 132, 104);
        header("x-abbi-debug: 1");
        startApp();
        click("Offer");
        // The browser opens over the app, which goes to the background, then comes back.
        shadowOf(Looper.getMainLooper()).idle();
        run.activity.pause().stop();
        // Back after a moment, once the background's stop has ended the SDK's worker, as a user comes back.
        run.settle(1000);
        run.activity.restart().resume();
        assertTrue(until(15, () -> shows("Tonight's tournament")));
        promotionViews().stream().filter(v -> v instanceof PlainImageView && v.isFocusableInTouchMode()).findFirst().get().performClick();
        assertTrue(until(15, () -> shows("Like us to get a daily bonus.")));
    }

    @Test
    public void imagesAreDownloadedOnceAndKeptUntilTheyExpire() throws Exception {
        keep(1, 107);
        header("x-abbi-debug: 1");
        startApp();
        assertTrue(until(20, () -> promotionViews().stream().anyMatch(v -> v instanceof PlainImageView && !v.isFocusableInTouchMode()
                && ((android.graphics.drawable.BitmapDrawable) ((PlainImageView) v).getDrawable()).getBitmap().getWidth() > 0)));
        assertEquals(1, requests("GET assets.example /img/banner.png"));
        // The next start finds it on disk.
        startApp();
        assertTrue(until(20, () -> shows("Welcome bonus: 100 free chips")));
        assertEquals(1, requests("GET assets.example /img/banner.png"));
        // Stored 15 days ago, it has expired: it is downloaded again.
        ABBI.setVariable("io.abbi.app.assets.cache", "{'https://assets.example/img/banner.png': " + (System.currentTimeMillis() - 15 * 86400000L) + "}");
        startApp();
        assertTrue(until(20, () -> shows("Welcome bonus: 100 free chips")));
        assertEquals(2, requests("GET assets.example /img/banner.png"));
    }

    @Test
    public void previewShowsWithItsLabelAgainOnAShake() throws Exception {
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        String content = Files.readString(data.resolve("rtapi.acme.example/api/promotions/107.json"));
        header("x-abbi-preview: " + base64.encodeToString(new JSONObject().put("cls", "PROMOTION_BUILDER")
                .put("content", base64.encodeToString(content.getBytes())).toString().getBytes()));
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startApp();
        assertTrue(until(20, () -> shows("Welcome bonus: 100 free chips") && shows("PREVIEW MODE")));
        click("No thanks");
        assertTrue(until(5, () -> promotionViews().isEmpty()));
        // Shaken, the device shows it again.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 20; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{20, 5, 9}).setTimestamp(i * 30_000_000L).build(), accelerometer);
        assertTrue(until(10, () -> shows("PREVIEW MODE")));
        // Its label fetches the definition again and closes it.
        long fetches = requests("GET rtapi.acme.example /api/promotions?");
        View label = textView("PREVIEW MODE");
        label.performClick();
        assertTrue(gone(label));
        assertTrue(until(10, () -> requests("GET rtapi.acme.example /api/promotions?") > fetches));
        assertFalse(got("\"type\":\"promo_clk\"") || got("\"type\":\"promo_imp\""));
    }

    @Test
    public void expressionTestModeListsEachExpressionUntilTouched() throws Exception {
        String[] expressions = {"VIEW(com.ai.poker.ui.activities.MainActivity)", "VIEW(com.ai.poker.ui.activities.LobbyActivity)",
                "APP(io.abbi.app.user.last_session_start_ts)", "APP(happy_hour)"};
        header("x-abbi-expr-preview: " + java.util.Base64.getEncoder().encodeToString(new JSONArray(expressions).toString().getBytes()));
        startApp();
        assertTrue(until(20, () -> activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VariablesTestFragment)));
        View list = activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof VariablesTestFragment).findFirst().get().getView();
        List<View> rows = new ArrayList<>();
        collect(list, rows);
        String[] results = {"OK", "FAILED", "OK", "FAILED"};
        for (int i = 0; i < expressions.length; i++)
            assertEquals(expressions[i] + " : " + results[i], ((TextView) rows.get(i + 2)).getText().toString());
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(until(5, () -> activity.getFragmentManager().getFragments().isEmpty()));
    }

    @Test
    public void happyMomentAdsGoToTheAdModuleAndItsEventsToTheServer() throws Exception {
        // The first screen of a fresh sandbox comes up after the stand-in has answered; on a device (and from here on)
        // MainActivity is on screen when the data is dispatched, which the registration names. A start without promotions warms it.
        app.put("*", new JSONArray());
        startApp();
        app.put("*", all);
        keep(1, 107);
        keep(0, 130);
        app.getJSONObject("__ctx__").put("sd_median", "5");
        header("x-abbi-debug: 1");
        List<JSONObject> handed = new java.util.concurrent.CopyOnWriteArrayList<>();
        android.content.IntentFilter actions = new android.content.IntentFilter("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
        actions.addAction("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                try {
                    handed.add(new JSONObject(intent.getStringExtra("abbi.intent.data")));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, actions);
        startApp();
        assertTrue(until(20, () -> shows("Welcome bonus: 100 free chips")));
        assertEquals("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD", handed.get(0).getString("action"));
        back();
        // After the first impression of the session the ad's picks are happy moments.
        assertTrue(until(20, () -> handed.size() > 1));
        for (JSONObject ad : handed)
            assertEquals("https://assets.example/ad mobfox 130 " + MainActivity.class.getName(),
                    ad.getString("cta") + " " + ad.getString("ssp") + " " + ad.getLong("promotion_id") + " " + ad.getString("activity"));
        assertEquals("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT", handed.get(1).getString("action"));
        // The ad module sends its events back.
        for (String type : new String[]{"promo_req", "promo_req_failed", "promo_imp", "promo_clk", "ad_loaded"})
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("abbi.io.intent.ABBI_ADS_INTENT_EVENT")
                    .putExtra("abbi.intent.data", "{'type': '" + type + "', 'promotion_id': 130, 'ssp': 'mobfox'}"));
        for (String type : new String[]{"promo_req", "promo_req_failed", "promo_imp", "promo_clk"})
            run.await("\"type\":\"" + type + "\"", "\"ssp\":\"mobfox\"");
        assertFalse(got("ad_loaded"));
    }
}
