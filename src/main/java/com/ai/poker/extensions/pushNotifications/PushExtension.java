/*
 * A process-wide singleton that wraps Airship's push manager for the push flag, alias, tags,
 * channel id, vibrate and sound, and that also holds the most recent deep-link URI. Every push
 * call goes through UAirship.shared(), so Airship must have taken off before any of them is used.
 * The deep link lives only in this object's memory until setDeepLinkUri replaces it.
 */
package com.ai.poker.extensions.pushNotifications;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.urbanairship.UAirship;

import java.util.Set;

public class PushExtension {

    public static final String ACTION_DEEP_LINK = "ACTION_DEEP_LINK";
    public static final String JS_API_ON_DEEPLINK_ACTION = "onDeepLinkAction";

    private static final String LOG_TAG = "[Native][PE]";
    /**
     * Guards the lazy creation in getInstance so that concurrent first calls still produce one
     * instance.
     */
    private static final Object mLock = new Object();
    private static PushExtension mInstance;

    private final Context mAppContext;
    /**
     * Written and read without locking, so this field is only in step across threads if callers
     * arrange it.
     */
    private Uri mDeepLinkUri;

    private PushExtension(Context context) {
        mAppContext = context;
    }

    public static PushExtension getInstance(Context context) {
        synchronized (mLock) {
            if (mInstance == null) {
                // Keeps the application context rather than the caller's, so the singleton does
                // not hold an activity. Later calls ignore their context argument.
                mInstance = new PushExtension(context.getApplicationContext());
            }
            return mInstance;
        }
    }

    public boolean isPushEnabled() {
        return UAirship.shared().getPushManager().isPushEnabled();
    }

    public void enablePush() {
        UAirship.shared().getPushManager().setPushEnabled(true);
    }

    public void disablePush() {
        UAirship.shared().getPushManager().setPushEnabled(false);
    }

    public String getAlias() {
        return UAirship.shared().getPushManager().getAlias();
    }

    public void setAlias(@Nullable String alias) {
        UAirship.shared().getPushManager().setAlias(alias);
    }

    public String getChannelId() {
        return UAirship.shared().getPushManager().getChannelId();
    }

    public Set<String> getTags() {
        return UAirship.shared().getPushManager().getTags();
    }

    public void setTags(@NonNull Set<String> tags) {
        UAirship.shared().getPushManager().setTags(tags);
    }

    public void setVibrateEnabled(boolean enabled) {
        UAirship.shared().getPushManager().setVibrateEnabled(enabled);
    }

    public boolean isVibrateEnabled() {
        return UAirship.shared().getPushManager().isVibrateEnabled();
    }

    public void setSoundEnabled(boolean enabled) {
        UAirship.shared().getPushManager().setSoundEnabled(enabled);
    }

    public boolean isSoundEnabled() {
        return UAirship.shared().getPushManager().isSoundEnabled();
    }

    public void setDeepLinkUri(Uri deepLinkUri) {
        this.mDeepLinkUri = deepLinkUri;
    }

    public Uri getDeepLinkUri() {
        return mDeepLinkUri;
    }

    public String getDeepLinkString() {
        String strDeepLinkUri = mDeepLinkUri == null ? null : mDeepLinkUri.toString();
        String strUriScheme = mDeepLinkUri == null ? null : mDeepLinkUri.getScheme();
        if (strUriScheme != null)
            strDeepLinkUri = strDeepLinkUri.substring(strUriScheme.length() + "://".length(), strDeepLinkUri.length());
        return strDeepLinkUri;
    }

}
