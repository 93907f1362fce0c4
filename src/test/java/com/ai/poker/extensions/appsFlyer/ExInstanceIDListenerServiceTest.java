/*
 * Runs the token-refresh service twice. Before the push library has taken off, it logs nothing
 * under AppsFlyerStandIn. After take-off, it hands AppsFlyer the InstanceID token for sender
 * 123456789012 as its uninstall token.
 */
package com.ai.poker.extensions.appsFlyer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ai.poker.AppStart;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExInstanceIDListenerServiceTest {

    @Test
    public void tokenRefreshHandsTheProjectsTokenToUninstallTracking() throws Exception {
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        // launch(false) skips take-off, and the second launch clears anything the first run left
        // in the singletons.
        AppStart.launch(false);
        Robolectric.buildService(ExInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        assertEquals(Collections.emptyList(), AppStart.logs("AppsFlyerStandIn"));

        AppStart.launch(true);
        Robolectric.buildService(ExInstanceIDListenerService.class, refresh).create().startCommand(0, 2);
        // The token is requested the same way, so the expected log line holds whatever token the
        // library gives.
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("123456789012", "GCM", null);
        assertEquals(Arrays.asList("uninstall token " + token), AppStart.logs("AppsFlyerStandIn"));
    }
}
