package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by SessionTracker for CONFIGURATION_CHANGED; passes the change on to the SDK's
 * in-memory listeners (PromotionDecider, PromotionFragment).
 */
public class ConfigurationChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastHub.getInstance().broadcast("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
    }
}
