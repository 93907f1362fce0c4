package com.ai.poker.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.ai.poker.R;
import com.ai.poker.logic.AppSettings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.AbbiCore;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {

    @Before
    public void unloadSettings() throws Exception {
        // The settings are process-wide: another test may have loaded or changed them.
        Field json = AppSettings.class.getDeclaredField("_appSettingsJson");
        json.setAccessible(true);
        json.set(AppSettings.getInstance(), null);
    }

    @Test
    public void launcherStartsTheWebAppAndTheSdk() {
        // A device has an id; at application start the push library's provider takes off, as on a device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Robolectric.setupContentProvider(com.urbanairship.TakeOffProvider.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();

        String url = shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.poker.example.com?DeviceType="));
        assertTrue(url, url.contains("&AppName=com.example.cardroom.GP&ProductPackage=100"));
        assertNotNull(AbbiCore.getApplication());
        controller.start().resume();
    }
}
