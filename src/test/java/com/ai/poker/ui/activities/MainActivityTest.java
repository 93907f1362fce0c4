/*
 * Drives MainActivity through Robolectric to check what it does at start and in answer to the
 * device and the page. Tests start from the intent AppStart.launch(true) returns. They read
 * results from shadows of the WebView, the activity and the latest dialog. Work the activity posts
 * to the main looper is checked only after the test idles that looper, sometimes by an exact
 * amount of clock. Covered: the first URL and user agent, the splash and its timed close, the
 * offline and load-error alerts, the environment picker, pause and resume calls into the page, the
 * back key, and the file chooser.
 */
package com.ai.poker.ui.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ListView;

import com.ai.poker.AppStart;
import com.ai.poker.R;
import com.ai.poker.logic.AppManager;
import com.ai.poker.logic.AppSettings;
import com.ai.poker.logic.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import abbi.io.abbisdk.Session;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

    /**
     * Finds the activity's WebView by its layout id; tests then reach its loaded URL, clients and
     * bridge through its shadow.
     */
    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    @Test
    public void launcherStartsTheWebAppAndTheSdk() throws Exception {
        // create() alone runs onCreate, so the splash, the first load and the SDK setup are
        // checked before start and resume run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AppStart.launch(true)).create();
        // The latest shown dialog right after onCreate is the splash, which must already be
        // showing.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());

        WebView web = web(controller.get());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.poker.example.com?DeviceType="));
        assertTrue(url, url.contains("&AppName=com.example.cardroom.GP&ProductPackage=100"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" [com.example.GP/1.0]"));
        // Log lines collected by tag show the tracking library got its uninstall sender before its
        // start call with the dev key, in that order.
        assertEquals(Arrays.asList("uninstall tracking sender 123456789012", "start tracking devKey exampleAppsFlyerDevKey"),
                AppStart.logs("AppsFlyerStandIn"));
        // The SDK session holds the app key and secret once onCreate returns.
        assertEquals("exampleAppKey", Session.getInstance().getKey());
        assertEquals("exampleAppSecret", Session.getInstance().getSecret());
        controller.start().resume();

        ((JSInterface) shadowOf(web).getJavascriptInterface("NativeInterface")).displayWebpage();
        // The two idleFor steps pin the delay at 1500 ms of looper clock: at 1499 ms the splash
        // still shows, and one more millisecond dismisses it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(splash.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(splash.isShowing());
    }

    @Test
    public void withoutNetworkTheAlertShowsAndItsButtonEndsTheApp() throws Exception {
        Intent launch = AppStart.launch(true);
        // The connected NetworkInfo is kept so the second half of the test can restore it.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the activity treats as offline at start.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // This SecurityManager allows every permission but turns System.exit into an exception.
        // The button's exit can then be observed without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs anything the click posted, so an exit made from a posted task is also
            // caught.
            shadowOf(getMainLooper()).idle();
            fail("the app goes on");
        } catch (SecurityException e) {
            // The exception text carries the exit status, so this asserts the app exits with
            // status 1.
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Removing the manager in finally puts normal exit handling back for the rest of the
            // run, whether or not an exit was seen.
            System.setSecurityManager(null);
        }

        // Started online: going offline while the splash shows, and a page finishing offline, show it too.
        shadowOf(cm).setActiveNetworkInfo(online);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(cm).setActiveNetworkInfo(null);
        // After clearing the network, this broadcast tells the running activity about the change;
        // the idle delivers it on the main looper.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame proves a new alert was shown, not the first activity's one read again.
        assertNotSame(alert, offline);
        assertTrue(offline.isShowing());
        // A page finishing while still offline shows yet another alert instance.
        shadowOf(web(main)).getWebViewClient().onPageFinished(web(main), "https://www.poker.example.com");
        assertNotSame(offline, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Builds a minimal GET request for a URL. mainFrame decides whether the client treats a
     * failure as the page's own or as a subresource's.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mainFrameLoadErrorOffersARetryThatPostsTheUrlAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.launch(true)).setup().get();
        WebView web = web(main);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        };
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A subresource failure (mainFrame false) leaves the latest dialog as it was, so no alert
        // is shown for it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://www.poker.example.com/logo.png", false), error);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // A main-frame failure shows a retry alert.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://www.poker.example.com/lobby", true), error);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // WebView hands postUrl to its mProvider field. Wrapping that in a proxy records the URL
        // and the body as a string and still forwards every call, so the retry is both seen and
        // carried out.
        final Object provider = ReflectionHelpers.getField(web, "mProvider");
        final List<Object> posted = new ArrayList<>();
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("postUrl"))
                        posted.addAll(Arrays.asList(args[0], new String((byte[]) args[1])));
                    return method.invoke(provider, args);
                }));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(alert.isShowing());
        // The retry posts the failed main-frame URL with the body AppManager.populatePostParams
        // builds for this activity.
        assertEquals(Arrays.asList("https://www.poker.example.com/lobby", AppManager.getInstance().populatePostParams(main)), posted);

        // Below Android 6 the WebView reports the failure through the older callback.
        shadowOf(web).getWebViewClient().onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://www.poker.example.com/lobby");
        // The older four-argument callback also shows a new alert.
        assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aDeviceWithNoIdAndALanguageWithNoTwoLetterCodeLoadsTheWebApp() throws Exception {
        Intent launch = AppStart.launch(true);
        // With ANDROID_ID cleared and the fil language, which has no two-letter code, the URL
        // carries the literal text null for both UDID and Language.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // The default locale is JVM-wide, so it is saved and restored in finally for the tests
        // that follow.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fil", "PH"));
        try {
            String url = shadowOf(web(Robolectric.buildActivity(MainActivity.class, launch).create().get())).getLastLoadedUrl();
            assertTrue(url, url.contains("&UDID=null&Language=null&NativeClientVersion=1.0&"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void environmentPickedOnTheSelectionScreenIsLoaded() throws Exception {
        Intent launch = AppStart.launch(true);
        // With this setting on, onCreate loads no page and first asks for an environment, as the
        // null last URL shows.
        AppSettings.getInstance().setString("general_settings", "showEnvironmentSelectionScreen", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertNull(shadowOf(web(main)).getLastLoadedUrl());

        // The intent MainActivity started for a result is used to build the selection screen. That
        // screen's result code and intent are then delivered back through receiveResult, as the
        // system would.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        EnvironmentSelectionActivity screen = Robolectric.buildActivity(EnvironmentSelectionActivity.class, asked.intent).setup().get();
        ListView list = screen.findViewById(R.id.env_list_view);
        // Row 1 is Staging, so its OK button picks the staging environment, and the page then
        // loads from the staging root.
        list.getAdapter().getView(1, null, list).findViewById(R.id.envSelOkBtn).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        String url = shadowOf(web(main)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://staging.poker.example.com?DeviceType="));
    }

    @Test
    public void lifecycleReachesThePageAndBackWalksTheHistory() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AppStart.launch(true)).setup();
        WebView web = web(controller.get());
        Dialog splash = ShadowDialog.getLatestDialog();
        // The splash's content view before rotating; after configurationChange another view holds
        // that slot, so the splash rebuilt its layout for landscape.
        View layout = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertNotSame(layout, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0));

        controller.pause();
        // Pause and resume each load a javascript URL ending in the page's callback, so the last
        // loaded URL tells which call was made.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("{onAppMovedToBackground()}"));
        controller.resume();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("{onAppMovedToForeground()}"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // setCanGoBack drives the shadow's answer. With history, back calls goBack once and leaves
        // the task in front.
        shadowOf(web).setCanGoBack(true);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without history the goBack count stays at 1 and the activity moves its task to the back.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    /**
     * File chooser parameters with a single accept type. createIntent returns null, so the chooser
     * intent checked below is built by the activity from that type.
     */
    private static WebChromeClient.FileChooserParams accepting(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The device's media store as far as a camera intent with a photo file asks it: the file's content Uri. */
    public static class MediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with EXTRA_STREAM set to a content Uri built from the call's arg;
            // Uri.fromParts with a null fragment gives the opaque form content:arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromParts("content", arg, null));
            return out;
        }
        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileInputOpensTheChooserAndHandsBackThePick() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.launch(true)).setup().get();
        // Registers the provider class above under the platform's media store authority, so the
        // activity's media store calls reach it.
        Robolectric.setupContentProvider(MediaStore.class, android.provider.MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Makes a camera app resolvable for ACTION_IMAGE_CAPTURE; with it, the chooser carries a
        // capture intent first among its initial intents.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        WebView web = web(main);
        final List<Uri[]> picked = new ArrayList<>();
        // Each result the activity hands back to the page is appended here, so picked.size()
        // counts deliveries.
        ValueCallback<Uri[]> page = picked::add;

        // onShowFileChooser returns true: the activity took the request and starts a chooser for a
        // result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, accepting("image/*")));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose a file to upload", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // A RESULT_OK with data reaches the page as a one-element array holding that Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        assertEquals(Arrays.asList(Uri.parse("content://media/external/images/7")), Arrays.asList(picked.get(0)));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, accepting(""));
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A cancelled pick still calls the page back, with null, so the second delivery is null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }
}
