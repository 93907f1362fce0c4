// Stand-in for the Airship push library's Autopilot (not the real library): TakeOffProvider calls
// automaticTakeOff at application start with the class the manifest names in com.urbanairship.autopilot.
package com.urbanairship;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class Autopilot {

    public abstract AirshipConfigOptions createAirshipConfigOptions(Context context);

    public void onAirshipReady(UAirship airship) {
    }

    public static void automaticTakeOff(Context context) {
        try {
            String name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.urbanairship.autopilot");
            Autopilot autopilot = (Autopilot) Class.forName(name).newInstance();
            UAirship.takeOff(context, autopilot.createAirshipConfigOptions(context));
            autopilot.onAirshipReady(UAirship.shared());
        } catch (Exception e) {
            throw new IllegalStateException("Airship autopilot failed", e);
        }
    }
}
