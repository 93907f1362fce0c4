/*
 * Supplies Airship with its startup configuration, read from the airship section of the bundled
 * app settings, and turns on user notifications once Airship is ready. createAirshipConfigOptions
 * loads the settings first and then reads each value in its own try block, so a missing or
 * mistyped key only logs an error and leaves that one value at its default while the rest still
 * apply. The values go into a single builder, and the in-production flag decides which key, secret
 * and log level pair Airship uses.
 */
package com.ai.poker.extensions.pushNotifications;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ai.poker.R;
import com.ai.poker.logic.AppSettings;
import com.ai.poker.logic.AppSettingsException;
import com.ai.poker.logic.Logger;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class ExAutopilot extends Autopilot {

    private static final String LOG_TAG = "[Native][Autopilot]";

    @Override
    public void onAirshipReady(UAirship airship) {
        // Runs on every launch, so user notifications are switched on again each time the app
        // starts.
        airship.getPushManager().setUserNotificationsEnabled(true);
    }

    /**
     * Builds the Airship options from the airship section of the app settings,
     * keeping the defaults for values that cannot be read.
     *
     * @return AirshipConfigOptions.
     */
    @Nullable
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        // The settings must be loaded before any getter runs: if loading fails because the asset
        // is missing or the JSON is malformed, every getter below throws and each value keeps its
        // default. A repeat call returns at once without rereading.
        AppSettings.getInstance().load(context);
        // Defaults to development mode when the flag cannot be read, so the development key and
        // secret are the ones Airship uses.
        Boolean fInProduction = false;
        try {
            fInProduction = AppSettings.getInstance().getBoolean(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.IN_PRODUCTION);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        String strDevelopmentAppKey = "";
        try {
            strDevelopmentAppKey = AppSettings.getInstance().getString(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.DEVELOPMENT_APP_KEY);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        String strDevelopmentAppSecret = "";
        try {
            strDevelopmentAppSecret = AppSettings.getInstance().getString(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.DEVELOPMENT_APP_SECRET);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        int nDevelopmentLogLevel = Log.DEBUG;
        try {
            nDevelopmentLogLevel = AppSettings.getInstance().getInt(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.DEVELOPMENT_LOG_LEVEL);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        String strProductionAppKey = "";
        try {
            strProductionAppKey = AppSettings.getInstance().getString(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.PRODUCTION_APP_KEY);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        String strProductionAppSecret = "";
        try {
            strProductionAppSecret = AppSettings.getInstance().getString(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.PRODUCTION_APP_SECRET);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        int nProductionLogLevel = Log.ERROR;
        try {
            nProductionLogLevel = AppSettings.getInstance().getInt(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.PRODUCTION_LOG_LEVEL);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        // Stays null when the key is absent, and that null is passed to setGcmSender unchanged.
        String strGcmSender = null;
        try {
            strGcmSender = AppSettings.getInstance().getString(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.GCM_SENDER);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        // getColorId parses a string such as "#FF0000" into an ARGB int; a string it cannot parse
        // raises IllegalArgumentException, which this catch does not cover.
        int nNotificationAccentColor = 0;
        try {
            nNotificationAccentColor = AppSettings.getInstance().getColorId(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.NOTIFICATION_ACCENT_COLOR);
        } catch (AppSettingsException e) {
            Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
        }
        // From API 21 the notification small icon is drawn as a silhouette, so the white icon is
        // chosen there, and the full app icon on older versions.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int iconRes = useWhiteIcon ? R.drawable.ic_push_notification_white : R.drawable.ic_app;

        return new AirshipConfigOptions.Builder()
                .setInProduction(fInProduction)
                .setDevelopmentAppKey(strDevelopmentAppKey)
                .setDevelopmentAppSecret(strDevelopmentAppSecret)
                .setDevelopmentLogLevel(nDevelopmentLogLevel)
                .setProductionAppKey(strProductionAppKey)
                .setProductionAppSecret(strProductionAppSecret)
                .setProductionLogLevel(nProductionLogLevel)
                .setGcmSender(strGcmSender)
                .setNotificationAccentColor(nNotificationAccentColor)
                .setNotificationIcon(iconRes)
                .build();
    }
}
