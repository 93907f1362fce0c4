package com.ai.poker;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.ai.poker.extensions.appsFlyer.AppsFlyerExtension;
import com.ai.poker.extensions.pushNotifications.PushExtension;
import com.ai.poker.logic.AppSettings;
import com.appsflyer.AppsFlyerLib;
import com.urbanairship.TakeOffProvider;
import com.urbanairship.UAirship;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.AbbiCore;
import abbi.io.abbisdk.Session;

/** A fresh process as on a device: Robolectric keeps static fields from test to test, so the singletons go first. */
public final class AppStart {

    /** Clears the singletons, gives the device an id, takes off the push library and returns the launcher intent. */
    public static Intent launch(boolean takeOff) throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, AppsFlyerLib.class, AppsFlyerExtension.class,
                PushExtension.class, UAirship.class, AbbiCore.class, Session.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    Object fresh = null;
                    for (Constructor<?> k : c.getDeclaredConstructors())
                        if (k.getParameterCount() == 0) { k.setAccessible(true); fresh = k.newInstance(); }
                    if (!Modifier.isFinal(f.getModifiers()))
                        f.set(null, fresh);
                    else for (Field g : c.getDeclaredFields())
                        if (!Modifier.isStatic(g.getModifiers())) { g.setAccessible(true); g.set(f.get(null), g.get(fresh)); }
                }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        if (takeOff)
            Robolectric.setupContentProvider(TakeOffProvider.class);
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** What was logged under a tag (the stand-ins log what the app gives them). */
    public static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            out.add(item.msg);
        return out;
    }
}
