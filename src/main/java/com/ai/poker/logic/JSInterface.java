/*
 * Bridges a WebView page and native Android code: an instance is exposed to JavaScript under the
 * name from getJSInterfaceName, and each @JavascriptInterface method can be called from the page.
 * Page events that need the app's UI are not acted on here but posted as Messages to the Handler
 * given at construction, with the event type in arg1. Attribution and push calls are forwarded to
 * the AppsFlyerExtension and PushExtension singletons, with JSON strings as the exchange format
 * for maps and sets. The constructor starts a background lookup of the advertising id, and the two
 * ad getters read its results later. The static helpers build JavaScript strings for calls in the
 * other direction.
 */
package com.ai.poker.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ai.poker.extensions.appsFlyer.AppsFlyerExtension;
import com.ai.poker.extensions.pushNotifications.PushExtension;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSInterface {
    /**
     * Names of functions expected on the page side, in the form that createJSFunctionCall takes.
     */
    public static final String JS_API_ON_APP_MOVED_TO_FOREGROUND = "onAppMovedToForeground";
    public static final String JS_API_ON_APP_MOVED_TO_BACKGROUND = "onAppMovedToBackground";
    /* message types */
    public static final int MSG_JS2NATIVE_BRIDGE_IS_CREATED = 1;
    public static final int MSG_DISPLAY_WEB_PAGE = 2;

    /**
     * Name under which the page sees this object, returned by getJSInterfaceName.
     */
    private final static String JS_NAME = "NativeInterface";

    /* log tag */
    private final static String LOG_TAG = "[Native][JS_I]";

    /* application handler */
    private Handler _handler;

    /* application context */
    private Context _context;

    /* advertising id (acquired asynchronously) */
    private String _advertisingId;

    /* is limit ad tracking enabled value (acquired asynchronously) */
    private boolean _isLimitAdTrackingEnabled;

    /**
     * Constructor.
     * @param aHandler A handler that can be used to post messages to a message queue.
     */
    public JSInterface(Context aContext, Handler aHandler) {
        _context = aContext;
        _handler = aHandler;

        // aContext is not final, so the anonymous Runnable below captures this final copy instead.
        final Context context = aContext;

        // The lookup runs on its own thread because AdvertisingIdClient.getAdvertisingIdInfo
        // blocks and must not be called on the main thread. Until it finishes, getAdvertisingId
        // returns null and isLimitAdTrackingEnabled returns false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /* check if play services library is imported to the project */
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                    // If the class is missing or any call fails, both fields keep their defaults
                    // (null and false). Because Logger is silent, the page cannot tell a failure
                    // from a lookup that is still pending.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (null != adInfo) {
                        _advertisingId = adInfo.getId();
                        _isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    }
                } catch (ClassNotFoundException e) {
                    /* not including Google Play Services Library in the project */
                    Logger.e(LOG_TAG,"Google Play services SDK jar is missing.");
                } catch (Exception e) {
                    Logger.e(LOG_TAG,"Could not fetch advertiser id: " + e.toString());
                }
            }
        }).start();
    }

    public static String getJSInterfaceName() {
        return JS_NAME;
    }

    /**
     * Builds JavaScript that calls the named function only if the page defines it, so evaluating
     * it on a page without that function does nothing; for example "onAppMovedToForeground" yields
     * if (typeof onAppMovedToForeground== 'function'){onAppMovedToForeground()}.
     */
    public static String createJSFunctionCall(String jsFunctionName) {
        return "if (typeof " + jsFunctionName + "== 'function'){" + jsFunctionName + "()" + "}";
    }

    /**
     * Same guard, with the parameter passed as a single-quoted string literal: ("f", "x") yields
     * if (typeof f== 'function'){f('x')}.
     */
    public static String createJSFunctionCall(String jsFunctionName,String sFunctionParam) {
        return "if (typeof " + jsFunctionName + "== 'function'){" + jsFunctionName + "(" + "'" + sFunctionParam + "'" + ")" + "}";
    }

    /**
     * JavaScript calls this on a WebView background thread, so the event is handed to the app
     * Handler instead of being acted on here; without a Handler it is dropped.
     */
    @JavascriptInterface
    public void bridgeIsCreated() {
        Logger.d(LOG_TAG,"JS bridgeIsCreated");
        if (_handler != null) {
            /* send message to the handler */
            Message msg = new Message();
            // The type goes in arg1 and what stays 0, so the receiving Handler must switch on arg1
            // to tell the two message codes apart.
            msg.arg1 = MSG_JS2NATIVE_BRIDGE_IS_CREATED;
            _handler.sendMessage(msg);
        }
    }

    /**
     * Always returns true, so the page can detect that it is running inside this native wrapper.
     */
    @JavascriptInterface
    public boolean isWrapped() {
        return true;
    }

    /**
     * Posts MSG_DISPLAY_WEB_PAGE the same way as bridgeIsCreated; it is ignored when no Handler
     * was given.
     */
    @JavascriptInterface
    public void displayWebpage() {
        if (_handler != null) {
            /* send message to the handler */
            Message msg = new Message();
            msg.arg1 = MSG_DISPLAY_WEB_PAGE;
            _handler.sendMessage(msg);
        }
    }

    /**
     * Returns whatever string AppManager builds from the stored context, unchanged.
     */
    @JavascriptInterface
    public String getInfo() {
        return AppManager.getInstance().populateGetInfoParams(_context);
    }

    /**
     * Null or empty URLs are ignored; any other URL is opened through an ACTION_VIEW intent.
     */
    @JavascriptInterface
    public void openUrlInExternalBrowser(String url) {
        if ((null != url)&&(!url.isEmpty())){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves only the action, category and data to
                // decide which app handles the intent, so the system picks a browsable activity.
                browserIntent.setComponent(null);
                browserIntent.setSelector(null);
                _context.startActivity(browserIntent);
        }
    }

    /**
     * Null until the constructor's background lookup succeeds.
     */
    @JavascriptInterface
    public String getAdvertisingId() {
        return _advertisingId;
    }

    @JavascriptInterface
    public boolean isLimitAdTrackingEnabled() {
        return _isLimitAdTrackingEnabled;
    }

    /**
     * Reports which package installed this app, as recorded by the package manager.
     */
    @JavascriptInterface
    public String getInstallerPackageName() {
        return _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
    }

    /**
     * eventValues must be a JSON object, and each value is converted to its string form, so
     * {"score":10,"win":true} sends score="10" and win="true". Invalid JSON means no event is
     * tracked.
     */
    @JavascriptInterface
    public void trackEvent(String eventName, String eventValues) {
        Map<String, Object> eventValuesMap = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(eventValues);
            Iterator<?> keys = jObject.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                String value = jObject.getString(key);
                eventValuesMap.put(key,value);
            }
            AppsFlyerExtension.getInstance(_context).trackEvent(eventName,eventValuesMap);
        }
        catch (JSONException e) {
            Logger.e(LOG_TAG, " trackEvent - JSON Parser - Error parsing data " + e.toString());
        }
    }

    /**
     * This setter and the AppsFlyer methods below pass their arguments and results through the
     * AppsFlyerExtension singleton for the stored context.
     */
    @JavascriptInterface
    public void setCurrencyCode(String currencyCode) {
        AppsFlyerExtension.getInstance(_context).setCurrencyCode(currencyCode);
    }

    @JavascriptInterface
    public String getAppsFlyerUID() {
        return AppsFlyerExtension.getInstance(_context).getAppsFlyerUID();
    }

    @JavascriptInterface
    public void setCustomerUserId(String id) {
        AppsFlyerExtension.getInstance(_context).setCustomerUserId(id);
    }

    @JavascriptInterface
    public void setDeviceTrackingDisabled(boolean isDisabled) {
        AppsFlyerExtension.getInstance(_context).setDeviceTrackingDisabled(isDisabled);
    }

    @JavascriptInterface
    public void setImeiData(String aImei) {
        AppsFlyerExtension.getInstance(_context).setImeiData(aImei);
    }

    @JavascriptInterface
    public void setAndroidIdData(String aAndroidId) {
        AppsFlyerExtension.getInstance(_context).setAndroidIdData(aAndroidId);
    }

    /**
     * Returns the cached conversion map as a JSON object string, or null when nothing is cached or
     * the map is empty, so the page must handle null.
     */
    @JavascriptInterface
    public String getConversionData() {
        String conversionDataStr = null;
        Map<String,String> conversionData = AppsFlyerExtension.getInstance(_context).getCachedConversionData();
        if ((conversionData != null)&&(!conversionData.isEmpty())) {
            JSONObject cdJson = new JSONObject(conversionData);
            conversionDataStr = cdJson.toString();
        }
        return conversionDataStr;
    }

    /**
     * The push methods below pass values through the PushExtension singleton for the stored
     * context.
     */
    @JavascriptInterface
    public boolean isPushEnabled() {
        return PushExtension.getInstance(_context).isPushEnabled();
    }
    @JavascriptInterface
    public void enablePush() {
        PushExtension.getInstance(_context).enablePush();
    }
    @JavascriptInterface
    public void disablePush() {
        PushExtension.getInstance(_context).disablePush();
    }

    @JavascriptInterface
    public String getAlias() {
        return PushExtension.getInstance(_context).getAlias();
    }

    @JavascriptInterface
    public void setAlias(@Nullable String alias) {
        PushExtension.getInstance(_context).setAlias(alias);
    }

    @JavascriptInterface
    public String getChannelId() {
        return PushExtension.getInstance(_context).getChannelId();
    }
    /**
     * Serializes the tag set as a JSON array string; the order follows the set's iteration order.
     */
    @JavascriptInterface
    public String getTags() {
        Set<String> tags = PushExtension.getInstance(_context).getTags();
        JSONArray tagsArray = new JSONArray(tags);
        return tagsArray.toString();
    }

    /**
     * Expects a JSON array. Empty strings are dropped and duplicates merge, so ["a","","a","b"]
     * stores {a, b}. Invalid JSON leaves the stored tags untouched.
     */
    @JavascriptInterface
    public void setTags(@NonNull String JsonTags) {
        try {
            HashSet<String> tags = new HashSet<>();
            JSONArray tagsArray = new JSONArray(JsonTags);
           for (int i=0 ; i<tagsArray.length() ; i++) {
               String tag = tagsArray.optString(i);
               if (!tag.isEmpty()) {
                   tags.add(tag);
               }
           }
            PushExtension.getInstance(_context).setTags(tags);
        }
        catch (JSONException e) {
            Logger.e(LOG_TAG, " setTags - JSON Parser - Error parsing data " + e.toString());
        }
    }

    @JavascriptInterface
    public void setVibrateEnabled(boolean enabled) {
        PushExtension.getInstance(_context).setVibrateEnabled(enabled);
    }

    @JavascriptInterface
    public boolean isVibrateEnabled() {
        return PushExtension.getInstance(_context).isVibrateEnabled();
    }

    @JavascriptInterface
    public void setSoundEnabled(boolean enabled) {
        PushExtension.getInstance(_context).setSoundEnabled(enabled);
    }

    @JavascriptInterface
    public boolean isSoundEnabled() {
        return PushExtension.getInstance(_context).isSoundEnabled();
    }

    @JavascriptInterface
    public String getDeepLinkString() {
        return PushExtension.getInstance(_context).getDeepLinkString();
    }

    /**
     * Ends the process at once, without Activity lifecycle callbacks such as onPause or onDestroy.
     */
    @JavascriptInterface
    public void closeApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shows the given text for Toast.LENGTH_LONG using the stored context.
     */
    @JavascriptInterface
    public void showToast(String toastMessage) {
        Toast.makeText(_context, toastMessage, Toast.LENGTH_LONG).show();
    }
}
