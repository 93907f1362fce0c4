// Stand-in for the AppsFlyer SDK (not the real library). There is no attribution server here: it keeps
// what the app gives it, and the only attribution it reports is the deep link that opened the app.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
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

    /** The first start reports the install; its conversion data is the deep link that opened the app, if any. */
    public void startTracking(Application application, String key) {
        devKey = key;
        SharedPreferences prefs = application.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        if (prefs.getBoolean("installReported", false) || trackingDisabled)
            return;
        prefs.edit().putBoolean("installReported", true).apply();
        if (conversionListener != null && deepLinkData != null)
            conversionListener.onInstallConversionDataLoaded(deepLinkData);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!trackingDisabled)
            Log.i(TAG, "event " + eventName + " " + eventValues + " user " + customerUserId + " currency " + currencyCode);
    }

    /** The link that opened the activity and its query parameters are the open attribution. */
    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent().getData();
        if (link == null)
            return;
        deepLinkData = new HashMap<>();
        deepLinkData.put("link", link.toString());
        if (link.isHierarchical())
            for (String name : link.getQueryParameterNames())
                deepLinkData.put(name, link.getQueryParameter(name));
        if (conversionListener != null)
            conversionListener.onAppOpenAttribution(deepLinkData);
    }
}
