// Stand-in for the Airship push library's UAirship (not the real library): it logs the options it takes off with.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * The first takeOff builds the one instance, later calls change nothing, and shared() throws
 * before any takeOff.
 */
public class UAirship {

    private static UAirship shared;

    private final AirshipConfigOptions options;
    private final PushManager pushManager;

    private UAirship(Context context, AirshipConfigOptions options) {
        this.options = options;
        this.pushManager = new PushManager(context);
        Log.i("AirshipStandIn", "take off " + options);
    }

    public static synchronized void takeOff(Context context, AirshipConfigOptions options) {
        if (shared == null)
            shared = new UAirship(context.getApplicationContext(), options);
    }

    public static synchronized UAirship shared() {
        if (shared == null)
            throw new IllegalStateException("UAirship.takeOff was not called");
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
