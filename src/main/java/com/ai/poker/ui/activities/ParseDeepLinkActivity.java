/*
 * Handles an incoming deep-link intent without any UI. It reports the link to the attribution
 * extension, stores the URI in PushExtension and starts MainActivity with the same data. It then
 * broadcasts ACTION_DEEP_LINK so that a running MainActivity passes the link to its page, and
 * finishes.
 */
package com.ai.poker.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ai.poker.extensions.appsFlyer.AppsFlyerExtension;
import com.ai.poker.extensions.pushNotifications.PushExtension;
import com.ai.poker.logic.Logger;

public class ParseDeepLinkActivity extends Activity
{
    private static final String LOG_TAG = "ParseDeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri deepLinkUri = getIntent().getData();

        Logger.d(LOG_TAG, "DEEP LINK: " + deepLinkUri);

        AppsFlyerExtension.getInstance(this).sendDeepLinkData(this);

        // The URI is stored before MainActivity starts, so getUrl and the deep-link receiver can
        // read it from PushExtension.
        PushExtension.getInstance(this).setDeepLinkUri(deepLinkUri);

        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setData(deepLinkUri);
        this.startActivity(launchIntent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_DEEP_LINK"));
        finish();
    }
}
