// Stand-in for the Airship push library's PushManager (not the real library): it keeps the push
// settings in the app's preferences; the channel id is made on first use, as no push server is here.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private final SharedPreferences prefs;

    public PushManager(Context context) {
        prefs = context.getSharedPreferences("airship-stand-in", Context.MODE_PRIVATE);
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean("pushEnabled", true);
    }

    public void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean("pushEnabled", enabled).apply();
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean("userNotificationsEnabled", enabled).apply();
        Log.i("AirshipStandIn", "user notifications " + (enabled ? "on" : "off"));
    }

    public String getAlias() {
        return prefs.getString("alias", null);
    }

    public void setAlias(String alias) {
        prefs.edit().putString("alias", alias).apply();
    }

    /**
     * Airship returns null until its channel has been registered; this stub makes a random id on
     * the first call and keeps it.
     */
    public String getChannelId() {
        String id = prefs.getString("channelId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("channelId", id).apply();
        }
        return id;
    }

    public Set<String> getTags() {
        return new HashSet<>(prefs.getStringSet("tags", new HashSet<String>()));
    }

    /**
     * Tags are stored exactly as given here, while Airship trims them and drops empty or over-long
     * ones.
     */
    public void setTags(Set<String> tags) {
        prefs.edit().putStringSet("tags", new HashSet<>(tags)).apply();
    }

    public boolean isVibrateEnabled() {
        return prefs.getBoolean("vibrateEnabled", false);
    }

    public void setVibrateEnabled(boolean enabled) {
        prefs.edit().putBoolean("vibrateEnabled", enabled).apply();
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("soundEnabled", false);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("soundEnabled", enabled).apply();
    }
}
