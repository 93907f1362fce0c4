// Stand-in for the AppsFlyer SDK (not the real library). There is no attribution server here: it keeps
// what the app gives it, logs what it would send, and reports only what it was given: the install's own
// first-launch state and the deep link that opened the app.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean collectImei = true, collectAndroidId = true, trackingDisabled;
    private String imei, androidId, devKey, currencyCode, customerUserId, uninstallSenderId, uninstallToken;
    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private Map<String, String> deepLinkData;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectIMEI(boolean isCollect) {
        collectImei = isCollect;
    }

    public void setCollectAndroidID(boolean isCollect) {
        collectAndroidId = isCollect;
    }

    public void setImeiData(String aImei) {
        imei = aImei;
    }

    public void setAndroidIdData(String aAndroidId) {
        androidId = aAndroidId;
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setDeviceTrackingDisabled(boolean disable) {
        trackingDisabled = disable;
    }

    public void enableUninstallTracking(String senderId) {
        uninstallSenderId = senderId;
        Log.i(TAG, "uninstall tracking sender " + senderId);
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.i(TAG, "uninstall token " + token);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /** Generated on first use and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** Each start reports the install's conversion data: whether this is its first launch, and the deep link that
     *  opened the app, if any; it arrives after the start, as from a server. Without a dev key none can be asked for. */
    public void startTracking(Application application, String key) {
        devKey = key;
        Log.i(TAG, "start tracking devKey " + key);
        SharedPreferences prefs = application.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        Map<String, String> data = new HashMap<>();
        if (deepLinkData != null)
            data.putAll(deepLinkData);
        data.put("is_first_launch", String.valueOf(!prefs.getBoolean("launched", false)));
        prefs.edit().putBoolean("launched", true).apply();
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null || trackingDisabled)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (key == null || key.isEmpty())
                listener.onInstallConversionFailure("no devKey");
            else
                listener.onInstallConversionDataLoaded(data);
        });
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!trackingDisabled)
            Log.i(TAG, "event " + eventName + " " + eventValues + " user " + customerUserId + " currency " + currencyCode
                    + " imei " + imei + " androidId " + androidId);
    }

    /** The link that opened the activity and its query parameters are the open attribution; no link, no attribution. */
    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent().getData();
        if (link == null) {
            if (conversionListener != null)
                conversionListener.onAttributionFailure("no deep link in the intent");
            return;
        }
        deepLinkData = new HashMap<>();
        deepLinkData.put("link", link.toString());
        if (link.isHierarchical())
            for (String name : link.getQueryParameterNames())
                deepLinkData.put(name, link.getQueryParameter(name));
        if (conversionListener != null)
            conversionListener.onAppOpenAttribution(deepLinkData);
    }
}
