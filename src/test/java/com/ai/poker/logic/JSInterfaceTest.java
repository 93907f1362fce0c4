/*
 * Calls the JavaScript bridge that MainActivity registers on its WebView under the name
 * NativeInterface straight from Java, grouped into device, attribution and push calls. Each test
 * resets the app's singletons through AppStart.launch(true) and builds the activity with only
 * create(). Results are checked through several channels: the bridge's return values, and
 * Robolectric shadows for started activities, toasts, the killed process and the WebView's last
 * loaded URL. Lines logged under the AppsFlyerStandIn and AirshipStandIn tags are checked as well.
 */
package com.ai.poker.logic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;

import com.ai.poker.AppStart;
import com.ai.poker.R;
import com.ai.poker.ui.activities.MainActivity;
import com.ai.poker.ui.activities.ParseDeepLinkActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page's calls, through the bridge MainActivity gives its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JSInterfaceTest {

    private static WebView web(Intent launch) {
        return Robolectric.buildActivity(MainActivity.class, launch).create().get().findViewById(R.id.webView);
    }

    private static JSInterface js(WebView web) {
        // The object MainActivity added as a JavaScript interface under that name; the cast fails
        // if it is of another type.
        return (JSInterface) shadowOf(web).getJavascriptInterface("NativeInterface");
    }

    @Test
    public void deviceCalls() throws Exception {
        WebView web = web(AppStart.launch(true));
        MainActivity main = (MainActivity) web.getContext();
        JSInterface js = js(web);
        // Single-quoted, comma-separated fields; only the first may vary, and the third is the id
        // AppStart stores.
        assertTrue(js.getInfo(), js.getInfo().matches("'[^']+','Android','a1b2c3d4','en','1.0','com.example.cardroom.GP','100','GooglePlay'"));
        assertTrue(js.isWrapped());
        // The id may not be ready at once, so this polls up to 100 times at 50 ms, about 5
        // seconds.
        for (int i = 0; i < 100 && js.getAdvertisingId() == null; i++)
            Thread.sleep(50);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(main).getId(), js.getAdvertisingId());
        assertFalse(js.isLimitAdTrackingEnabled());
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", js.getInstallerPackageName());

        // An empty URL opens nothing, so no activity is started.
        js.openUrlInExternalBrowser("");
        assertNull(shadowOf(main).getNextStartedActivity());
        js.openUrlInExternalBrowser("https://help.poker.example.com/faq");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://help.poker.example.com/faq"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        js.showToast("Seat reserved");
        assertEquals("Seat reserved", ShadowToast.getTextOfLatestToast());
        js.bridgeIsCreated();
        shadowOf(getMainLooper()).idle();
        js.closeApp();
        // ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String line : AppStart.logs("AppsFlyerStandIn"))
            if (line.startsWith("event "))
                events.add(line);
        return events;
    }

    @Test
    public void attributionCalls() throws Exception {
        Intent launch = AppStart.launch(true);
        WebView web = web(launch);
        JSInterface js = js(web);
        // Conversion data is null until the main looper runs. Then the same JSON is both returned
        // and pushed into the page as a javascript: URL that calls the handler only if the page
        // defines it.
        assertNull(js.getConversionData());
        shadowOf(getMainLooper()).idle();
        assertEquals("{\"is_first_launch\":\"true\"}", js.getConversionData());
        assertEquals("javascript:if (typeof onInstallConversionDataLoaded== 'function'){onInstallConversionDataLoaded("
                + "'{\"is_first_launch\":\"true\"}')}", shadowOf(web).getLastLoadedUrl());

        // A view intent with no data makes the deep-link activity report a failure, which lands in
        // the first activity's WebView.
        Robolectric.buildActivity(ParseDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW)).create();
        assertEquals("javascript:if (typeof onAttributionFailure== 'function'){onAttributionFailure('no deep link in the intent')}",
                shadowOf(web).getLastLoadedUrl());
        // With an empty devKey, the next activity's conversion lookup fails and the reason reaches
        // its own WebView.
        AppSettings.getInstance().setString("appsflyer_settings", "devKey", "");
        WebView again = web(launch);
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:if (typeof onInstallConversionFailure== 'function'){onInstallConversionFailure('no devKey')}",
                shadowOf(again).getLastLoadedUrl());

        js.setCurrencyCode("EUR");
        js.setCustomerUserId("player-7");
        js.setImeiData("356938035643809");
        js.setAndroidIdData("f00d");
        js.trackEvent("deposit", "{\"amount\":25}");
        // Malformed event JSON is dropped, so only the deposit is logged, carrying the user,
        // currency and ids set before it.
        js.trackEvent("broken", "{amount");
        assertEquals(Arrays.asList("event deposit {amount=25} user player-7 currency EUR imei 356938035643809 androidId f00d"), events());
        js.setDeviceTrackingDisabled(true);
        // With device tracking disabled no further event is logged, so the count stays at one.
        js.trackEvent("hidden", "{}");
        assertEquals(1, events().size());
        assertNotNull(js.getAppsFlyerUID());
        // The id is stable across calls.
        assertEquals(js.getAppsFlyerUID(), js.getAppsFlyerUID());
    }

    @Test
    public void pushCalls() throws Exception {
        JSInterface js = js(web(AppStart.launch(true)));
        // Take-off logs the push configuration; the accent #ff0b5d2a is the colour AppSettingsTest
        // reads as 0xFF0B5D2A.
        assertEquals(Arrays.asList("take off inProduction false development exampleDevelopmentAppKey/exampleDevelopmentAppSecret log 3"
                + " production exampleProductionAppKey/exampleProductionAppSecret log 6 gcmSender 123456789012 accent #ff0b5d2a icon "
                + R.drawable.ic_push_notification_white, "user notifications on"), AppStart.logs("AirshipStandIn"));
        js.disablePush();
        assertFalse(js.isPushEnabled());
        js.enablePush();
        assertTrue(js.isPushEnabled());
        js.setAlias("ace");
        assertEquals("ace", js.getAlias());
        assertNotNull(js.getChannelId());
        js.setTags("[\"vip\",\"\"]");
        js.setTags("[vip");
        // Empty tags are left out, and malformed JSON leaves the earlier tags in place.
        assertEquals("[\"vip\"]", js.getTags());
        js.setVibrateEnabled(true);
        js.setSoundEnabled(true);
        assertTrue(js.isVibrateEnabled() && js.isSoundEnabled());
        assertNull(js.getDeepLinkString());
    }
}
