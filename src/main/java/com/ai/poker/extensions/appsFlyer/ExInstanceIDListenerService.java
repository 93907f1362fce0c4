/*
 * Instance ID listener that, on a token refresh, reads the GCM project number from the
 * "appsflyer_settings" section of AppSettings, fetches a new GCM token for that sender and hands
 * it to AppsFlyer as the uninstall-tracking token. A missing setting logs a warning and stops
 * before any token request; token failures are caught and logged as errors.
 */
package com.ai.poker.extensions.appsFlyer;

import com.ai.poker.logic.AppSettings;
import com.ai.poker.logic.AppSettingsException;
import com.ai.poker.logic.Logger;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class ExInstanceIDListenerService extends InstanceIDListenerService {

    private static final String LOG_TAG = "[Native][IIDS]";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String gcmProjectNumber = null;
        try {
            gcmProjectNumber = AppSettings.getInstance().getString("appsflyer_settings", "GCMProjectNumber");
        } catch(AppSettingsException ase) {
            Logger.w(LOG_TAG, "Failed to get AppsFlyer - GCMProjectNumber value - " + ase.toString());
            // Without a project number there is no sender to request a token for, so the refresh
            // is abandoned.
            return;
        }

        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            // getToken can throw; the catch below takes any Throwable, so the callback always
            // returns normally.
            String token = instanceID.getToken(gcmProjectNumber, "GCM", null);
            // A null token skips the update call entirely.
            if (token != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        }catch(Throwable t){
            Logger.e(LOG_TAG, "Couldn't get the refreshed token." + t.toString());
        }
    }
}
