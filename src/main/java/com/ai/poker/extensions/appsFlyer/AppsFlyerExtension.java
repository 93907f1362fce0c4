/*
 * Process-wide wrapper around the AppsFlyerLib singleton that keeps the application context and a
 * cached copy of conversion data. getInstance creates the one instance under a lock from the
 * application context of whatever context it is given, so the first caller's context is the one
 * kept. Most methods forward straight to AppsFlyerLib.getInstance(), supplying the stored context
 * where the library needs one. startTracking first passes the device's Android ID and IMEI from
 * DeviceInfo, when they are not null, and only then starts tracking, so both identifiers are set
 * before the tracking call.
 */
package com.ai.poker.extensions.appsFlyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ai.poker.logic.DeviceInfo;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerExtension {

    private static final String LOG_TAG = "[Native][AF]";
    /**
     * Guarded by mLock in getInstance; private and assigned only there, so it is created once and
     * never replaced.
     */
    private static AppsFlyerExtension mInstance;
    private static final Object mLock = new Object();

    public static final String JS_API_ON_INSTALL_CONVERSION_DATA_LOADED = "onInstallConversionDataLoaded";
    public static final String JS_API_ON_INSTALL_CONVERSION_FAILURE = "onInstallConversionFailure";
    public static final String JS_API_ON_ATTRIBUTION_FAILURE = "onAttributionFailure";
    public static final String JS_API_ON_APP_OPEN_ATTRIBUTION = "onAppOpenAttribution";

    private final Context mAppContext;
    /**
     * Null until cacheConversionData is first called; holds whatever map that call received.
     */
    private Map<String, String> mConversionData;

    public static AppsFlyerExtension getInstance(Context appContext) {
        synchronized (mLock) {
            if ( mInstance == null) {
                // Storing the application context rather than the argument keeps a passed Activity
                // from being held by the singleton.
                mInstance = new AppsFlyerExtension(appContext.getApplicationContext());
            }

            return mInstance;
        }
    }

    private AppsFlyerExtension(Context appContext) {
        mAppContext = appContext;
    }

    public void setCollectIMEI(boolean isCollect) {
        AppsFlyerLib.getInstance().setCollectIMEI(isCollect);
    }

    public void setCollectAndroidID(boolean isCollect) {
        AppsFlyerLib.getInstance().setCollectAndroidID(isCollect);
    }

    public void startTracking(Application application, String appsFlyerKey) {

        // Either lookup may return null; nulls are skipped rather than passed on to the library.
        String aid = DeviceInfo.getInstance().getDeviceAndroidId(mAppContext);
        String imei = DeviceInfo.getInstance().getDeviceImei(mAppContext);

        if(aid != null) {
            setAndroidIdData(aid);
        }

        if(imei != null) {
            setImeiData(imei);
        }

        // Runs after both identifiers are set, so the library already holds them when tracking
        // starts.
        AppsFlyerLib.getInstance().startTracking(application,appsFlyerKey);
    }

    /**
     * Uses the stored application context, so callers need no context of their own.
     */
    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().trackEvent(mAppContext,eventName,eventValues);
    }

    public void setCurrencyCode(String currencyCode) {
        AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
    }

    public String getAppsFlyerUID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mAppContext);
    }

    public void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public void setDeviceTrackingDisabled(boolean disable) {
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(disable);
    }

    public void enableUninstallTracking(String senderId) {
        AppsFlyerLib.getInstance().enableUninstallTracking(senderId);
    }

    public void setImeiData(String aImei) {
        AppsFlyerLib.getInstance().setImeiData(aImei);
    }

    public void setAndroidIdData(String aAndroidId) {
        AppsFlyerLib.getInstance().setAndroidIdData(aAndroidId);
    }

    public Map<String, String> getCachedConversionData() {
        // Returns the same map reference that was cached, not a copy, so changes by either side
        // are shared.
        return mConversionData;
    }

    public void cacheConversionData(Map<String, String> conversionData) {
        mConversionData = conversionData;
    }

    public void sendDeepLinkData(Activity activity) {
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionDataListener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, conversionDataListener);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener validationListener) {
        AppsFlyerLib.getInstance().registerValidatorListener(context, validationListener);
    }
}
