/*
 * Holds process-wide session and device context, which toEventJson serializes into a flat JSON
 * object. The singleton is built lazily from the application context. It stamps the session start
 * and creates a random session id. On a device's first session it records a new user in per-device
 * preferences. It also collects device, app, locale, orientation, network and notification state,
 * and loads stored API credentials. startSession can later roll a new session id, while
 * resetSession refreshes only timing and environment fields and keeps the id. Setters also store
 * values such as the app definition, user class and screen name.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class Session {
    private static Session instance;

    private String deviceId;
    private String sessionId;
    private String sdkVersion = "-1";
    private String deviceName;
    private String deviceModel;
    private String deviceCode;
    private final String osVersion;
    private String appVersion;
    private String appName;
    private String orientation;
    private String locale;
    private String userClass = "-1";
    private Boolean gotFb = false;
    private Boolean gotTwtr = false;
    /**
     * Kept as strings rather than booleans and sent in the event JSON as they are.
     */
    private String isNewUser = "false";
    private String isPushEnabled = "false";
    private long sessionStartTime;
    private long userCreationTs;
    private int impressionCount;
    private double sampleRatio;
    private String timezone = "-1";
    private String network = "NA";
    private String ssid = "NA";
    private volatile String userPdr = "NA";
    private String screenName = "NA";
    private String locationLat = "-1";
    private String locationLong = "-1";
    private String apiKey = "-1";
    private String apiSecret = "-1";
    private String userToken;
    /**
     * Starts as an empty definition, whose getters return defaults until setAppDefinition installs
     * a parsed one.
     */
    private AppDefinition appDefinition = new AppDefinition();
    private final UserAttributes userAttributes = new UserAttributes();


    /**
     * Not synchronized; the first call needs ABBI.getApp() to already return the application.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    private Session(Context context) {
        sessionStartTime = System.currentTimeMillis();

        deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // One preferences file per ANDROID_ID, so the new-user marker is tracked per device id.
        final SharedPreferences prefs =
                context.getSharedPreferences("abbi.io.app." + deviceId, Context.MODE_PRIVATE);
        sessionId = UUID.randomUUID().toString();

        // Only the first session on a device finds no stored id. It records its own id and start
        // time, sets isNewUser, and also publishes the creation time through ABBI.setVariable.
        if (!prefs.contains("first_session_id")) {
            if (!sessionId.equals(prefs.getString("first_session_id", "blat"))) {
                isNewUser = "true";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("first_session_id", sessionId);
                editor.putLong("user_createion_ts", sessionStartTime);
                editor.apply();

                // we store user creation in seperate store
                ABBI.setVariable(PreferenceStore.appPackage + ".user.creation_ts", sessionStartTime);
            }
        }
        sdkVersion = "1.0.90";
        // apply() updates the in-memory preferences at once, so this read sees a value just
        // written; otherwise it returns the earlier stored creation time.
        userCreationTs = prefs.getLong("user_createion_ts", sessionStartTime);
        deviceName = buildDeviceName();
        deviceModel = android.os.Build.MODEL;
        deviceCode = android.os.Build.DEVICE;
        osVersion = android.os.Build.VERSION.RELEASE;
        timezone = TimeZone.getDefault().getID();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;

        } catch (Exception e) {
            appVersion = "NO VERSION";
        }

        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        locale = Locale.getDefault().toString();
        // Any orientation other than portrait, including undefined, maps to "LSL".
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PRT_REG" : "LSL";
        initNetworkState(context);
        isPushEnabled = checkPushEnabled(context);
        loadAppCredentials();

        SdkLogger.logWithPriority("===== ABBI Start [" + sdkVersion + "] ===========", this.getClass().getName(), android.util.Log.INFO);
    }

    /**
     * Without the network-state permission the fields keep their current values, which are "NA" on
     * first use.
     */
    private void initNetworkState(Context context) {
        boolean canReadNetworkState = SdkUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        if (canReadNetworkState)
            updateNetworkState(context);
    }

    private void updateNetworkState(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            if (activeNetwork != null) {
                // Only Wi-Fi and mobile set a type; any other active network type leaves network
                // unchanged. Quotes are removed from the extra info, e.g. "\"HomeNet\"" becomes
                // HomeNet.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                    String tempSsid = activeNetwork.getExtraInfo();
                    if (tempSsid != null)
                        ssid = tempSsid.replaceAll("\"", "");
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    network = "3G";

            } else {
                network = "NA";
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("Failed to Update Network State", Session.class.getName(), android.util.Log.ERROR);
        }
    }

    private String checkPushEnabled(Context context) {
        String enabled = "unknown";
        // On API 16 and below the state is reported as "unknown".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            enabled = NotificationPermissionChecker.areNotificationsEnabled(context) ? "true" : "false";

        return enabled;
    }


    /**
     * E.g. "acme" gives "Acme"; null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void loadAppCredentials() {
        SdkLogger.logWithPriority("initAppCredentials", this.getClass().getName(), android.util.Log.INFO);
        try {
            String keyStr = PreferenceStore.appPackage + ".app.credentials";
            // Any failure, including nothing stored, keeps the "-1" defaults for key and secret.
            JSONObject credentials = new JSONObject(PreferenceStore.getInstance().getValue(keyStr).toString());
            if (credentials != null) {
                SdkLogger.logWithPriority("initAppCredentials - credentials found", this.getClass().getName(), android.util.Log.INFO);
                apiKey = credentials.optString("key", "-1");
                apiSecret = credentials.optString("secret", "-1");
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===== ABBI Start [" + sdkVersion + "] ===========", this.getClass().getName(), android.util.Log.INFO);
        }
    }

    private String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check avoids repeating the brand: manufacturer "acme" with
        // model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * When refreshSession is true, it rolls a new id, moves the start time to now and zeroes the
     * impression count; when false, it keeps them. Unlike the constructor, the first-session
     * branch here does not publish the creation time through ABBI.setVariable, and nothing in this
     * class sets isNewUser back to false.
     */
    public String startSession(Context context, boolean refreshSession) {
        final SharedPreferences prefs =
                context.getSharedPreferences("abbi.io.app." + deviceId, Context.MODE_PRIVATE);
        if (refreshSession) {
            sessionId = UUID.randomUUID().toString();
            sessionStartTime = System.currentTimeMillis();
            impressionCount = 0;
        }

        if (!prefs.contains("first_session_id")) {
            if (!sessionId.equals(prefs.getString("first_session_id", "blat"))) {
                isNewUser = "true";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("first_session_id", sessionId);
                editor.putLong("user_createion_ts", sessionStartTime);
                editor.apply();
            }
        }
        return sessionId;
    }

    public void setSampleRatio(double ratio) {
        sampleRatio = ratio;
    }

    public void setImpressionCount(int count) {
        impressionCount = count;
    }

    public void setAppDefinition(AppDefinition appDef) {
        appDefinition = appDef;
    }

    public void setUserClass(String claz) {
        userClass = claz;
    }

    public void storeCredentials(final String key, final String secret) {
        // Set in memory first, so this run uses them even if saving fails.
        apiKey = key;
        apiSecret = secret;

        try {

            JSONObject item = new JSONObject();
            item.put("key", apiKey);
            item.put("secret", apiSecret);

            // Saved as a JSON string under the same key that loadAppCredentials reads at startup.
            ABBI.setVariable(PreferenceStore.appPackage + ".app.credentials", item.toString());
        } catch (Exception e) {
            SdkLogger.logWithPriority("Failed to store credential", Session.class.getName(), android.util.Log.INFO);
        }
    }

    public UserAttributes getUserAttributes() {
        return userAttributes;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Returns null if any put throws. "osid" carries the device model and "did" the OS release.
     * session_duration is in seconds as a string, e.g. 12345 ms elapsed gives "12.345".
     */
    public JSONObject toEventJson() {
        JSONObject item = new JSONObject();
        try {

            item.put("uid", deviceId);
            item.put("device_name", deviceName);
            item.put("device_model", deviceModel);
            item.put("system_name", "Android");
            item.put("osid", deviceModel);
            item.put("did", osVersion);
            item.put("appvid", appVersion);
            item.put("appn", appName);
            item.put("got_fb", gotFb);
            item.put("got_twtr", gotTwtr);
            item.put("dorien", orientation);
            item.put("locale", locale);
            item.put("sdk_ver", sdkVersion);
            item.put("user_cls", userClass);
            item.put("session_id", sessionId);
            item.put("is_new_user", isNewUser);
            item.put("is_push_enabled", isPushEnabled);
            item.put("user_creation_ts", "" + userCreationTs);
            item.put("api_ver", SdkStyle.sdkVersion);
            item.put("session_duration", String.valueOf(getSessionDuration()));
            item.put("network", network);
            item.put("ssid", ssid);
            item.put("timezone", timezone);
            item.put("user_pdr", userPdr);
            item.put("location_lat", locationLat);
            item.put("location_long", locationLong);

        } catch (Exception e) {
            SdkLogger.logDebug("parsing error. message: %s", e.getMessage());
            item = null;
        }
        return item;
    }

    public void setScreenName(String place) {
        screenName = place;
    }

    public void setUserPdr(String udr) {
        userPdr = udr;
    }

    /**
     * Fractional seconds since sessionStartTime, which both startSession with refresh and
     * resetSession move to now.
     */
    public double getSessionDuration() {
        return ((System.currentTimeMillis() - sessionStartTime) / 1000.0);
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    /**
     * Measured from the stored creation time, or from this session's start when none was stored.
     */
    public long getUserAgeMillis() {
        return System.currentTimeMillis() - userCreationTs;
    }

    /**
     * Keeps sessionId and isNewUser; only timing, impression count and environment fields are
     * refreshed.
     */
    public void resetSession() {
        final Context context = ABBI.getApp().getApplicationContext();
        sessionStartTime = System.currentTimeMillis();
        impressionCount = 0;
        locale = Locale.getDefault().toString();
        initNetworkState(context);
        isPushEnabled = checkPushEnabled(context);
        timezone = TimeZone.getDefault().getID();
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PRT_REG" : "LSL";


    }

    /**
     * No escaping is done: "home" gives "'home'", and a value containing a quote is passed through
     * as is.
     */
    public String getQuotedUserPdr() {
        return "'" + userPdr + "'";
    }

    public double getSampleRatio() {
        return sampleRatio;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIsNewUser() {
        return isNewUser;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNetwork() {
        return network;
    }

    public String getSsid() {
        return ssid;
    }

    public String getQuotedScreenName() {
        return "'" + screenName + "'";
    }

    public String getKey() {
        return apiKey;
    }

    public String getSecret() {
        return apiSecret;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }
}
