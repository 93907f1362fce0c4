/*
 * An eagerly created singleton that reads two device identifiers from Android system services.
 * AppManager tries the telephony device id first and falls back to the secure Android ID when that
 * is null.
 */
package com.ai.poker.logic;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    private static final DeviceInfo ourInstance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return ourInstance;
    }

    private DeviceInfo() {
    }

    public String getDeviceImei(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when no device id is available, for example on devices without telephony.
        return manager.getDeviceId();
    }

    public String getDeviceAndroidId(Context context) {
        // Returns the value stored under the secure Android ID setting.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
