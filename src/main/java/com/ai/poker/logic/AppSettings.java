/*
 * Holds the bundled app_settings.json asset as one JSONObject inside an eagerly created singleton.
 * The file is organised into named sections, each holding keys. load must succeed before any
 * getter or setter is called; otherwise they throw AppSettingsException, as they also do when a
 * section or key is missing or a value has the wrong type. Once loaded, the object is never
 * reread, and setString changes only this in-memory object and writes nothing back to the asset.
 */
package com.ai.poker.logic;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.ai.poker.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {


    /**
     * The section and key names below must match the layout of the JSON asset; each group starts
     * with its section name.
     */
    public static final String AIRSHIP_SETTINGS_SECTION = "airship_settings";
    public static final String IN_PRODUCTION = "inProduction";
    public static final String DEVELOPMENT_APP_KEY = "developmentAppKey";
    public static final String DEVELOPMENT_APP_SECRET = "developmentAppSecret";
    public static final String DEVELOPMENT_LOG_LEVEL = "developmentLogLevel";
    public static final String PRODUCTION_APP_KEY = "productionAppKey";
    public static final String PRODUCTION_APP_SECRET = "productionAppSecret";
    public static final String PRODUCTION_LOG_LEVEL = "productionLogLevel";
    public static final String GCM_SENDER = "gcmSender";
    public static final String NOTIFICATION_ACCENT_COLOR = "notificationAccentColor";

    public static final String APPSFLYER_SETTINGS_SECTION = "appsflyer_settings";
    public static final String APPSFLYER_DEV_KEY = "devKey";
    public static final String APPSFLYER_GCM_PROJ_NO = "GCMProjectNumber";

    public static final String ABBI_SETTINGS_SECTION = "abbi_settings";
    public static final String ABBI_APP_KEY = "appKey";
    public static final String ABBI_APP_SECRET = "appSecret";

    public static final String GENERAL_SETTINGS_SECTION = "general_settings";
    public static final String SHOW_ENVIRONMENT_SELECTION_SCREEN = "showEnvironmentSelectionScreen";
    public static final String ROOT_URL = "rootUrl";

    private static final String APP_SETTINGS_FILE_NAME = "app_settings.json";

    private static AppSettings ourInstance = new AppSettings();

    private JSONObject _appSettingsJson;

    public static AppSettings getInstance() {
        return ourInstance;
    }

    private AppSettings() {
    }

    public boolean load(@NonNull Context context) {

        // Once the settings are loaded, a later call skips the asset read entirely.
        if (areLoaded())
            return true;

        boolean result = true;
        try {
            String appSettingsStr = Utils.loadJSONFromAsset(context, APP_SETTINGS_FILE_NAME);
            // A null result from the loader returns false and leaves the settings unloaded, so a
            // later load call tries again.
            if (appSettingsStr != null)
                _appSettingsJson = new JSONObject(appSettingsStr);
            else
                result = false;
        } catch (JSONException e) {
            // Malformed JSON also returns false and leaves the settings unloaded.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private boolean areLoaded() {
        return _appSettingsJson != null;
    }

    public String getString(@NonNull String section, @NonNull String key) throws AppSettingsException {

        if (!areLoaded())
            throw new AppSettingsException("Settings are not loaded");

        try {
            JSONObject settingsSection = _appSettingsJson.getJSONObject(section);
            // Values that are not strings are turned into text; for example, the number 5 comes
            // back as "5".
            return settingsSection.getString(key);

        } catch (JSONException e) {
            throw new AppSettingsException(e.toString());
        }

    }

    public void setString(@NonNull String section, @NonNull String key, @NonNull String value) throws AppSettingsException {

        if (!areLoaded())
            throw new AppSettingsException("Settings are not loaded");

        try {
            JSONObject settingsSection = _appSettingsJson.getJSONObject(section);
            // Replaces any existing value under the key. A missing section throws rather than
            // being created.
            settingsSection.put(key, value);

        } catch (JSONException e) {
            throw new AppSettingsException(e.toString());
        }

    }

    public Boolean getBoolean(String section, String key) throws AppSettingsException {

        if (!areLoaded())
            throw new AppSettingsException("Settings are not loaded");

        try {
            JSONObject settingsSection = _appSettingsJson.getJSONObject(section);
            // Accepts a JSON boolean or the strings "true" and "false" in any case; any other
            // value throws.
            return settingsSection.getBoolean(key);

        } catch (JSONException e) {
            throw new AppSettingsException(e.toString());
        }
    }

    public int getInt(String section, String key) throws AppSettingsException {

        if (!areLoaded())
            throw new AppSettingsException("Settings are not loaded");

        try {
            JSONObject settingsSection = _appSettingsJson.getJSONObject(section);
            // Accepts numbers and numeric strings, and drops the fraction from decimals, so 3.9
            // gives 3.
            return settingsSection.getInt(key);

        } catch (JSONException e) {
            throw new AppSettingsException(e.toString());
        }
    }

    public int getColorId(String section, String key) throws AppSettingsException {
        // Returns the ARGB colour value and not a resource id; for example, "#FF0000" gives
        // 0xFFFF0000. An unparseable string throws IllegalArgumentException, which is not wrapped
        // in AppSettingsException.
        String strColor = getString(section, key);
        return Color.parseColor(strColor);
    }
}
