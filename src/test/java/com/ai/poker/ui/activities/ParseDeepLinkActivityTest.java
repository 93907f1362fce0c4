/*
 * Checks the deep link path. ParseDeepLinkActivity turns a poker888 link into an intent that
 * starts MainActivity, then finishes, and MainActivity loads the link's path under the web root. A
 * second link arriving while the page runs goes to that page. It comes first as an attribution
 * call with the query parameters and the link as JSON. Then, once the looper runs, it comes as a
 * deep link action with the path and query.
 */
package com.ai.poker.ui.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ai.poker.AppStart;
import com.ai.poker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ParseDeepLinkActivityTest {

    @Test
    public void deepLinkStartsTheAppThereAndReachesTheRunningPage() throws Exception {
        AppStart.launch(true);
        ParseDeepLinkActivity link = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("poker888://tournaments/42"))).setup().get();
        // The intent the link activity started is used to build MainActivity, as the system would
        // start it.
        Intent start = shadowOf(link).getNextStartedActivity();
        assertTrue(link.isFinishing());
        WebView web = Robolectric.buildActivity(MainActivity.class, start).create().get().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.poker.example.com/tournaments/42?DeviceType="));

        Robolectric.buildActivity(ParseDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("poker888://cashier?amount=5"))).create();
        assertEquals("javascript:if (typeof onAppOpenAttribution== 'function'){onAppOpenAttribution("
                + "'{\"amount\":\"5\",\"link\":\"poker888:\\/\\/cashier?amount=5\"}')}", shadowOf(web).getLastLoadedUrl());
        // The deep link action is posted, so it reaches the WebView only after idling, after the
        // attribution call.
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:if (typeof onDeepLinkAction== 'function'){onDeepLinkAction('cashier?amount=5')}",
                shadowOf(web).getLastLoadedUrl());
    }
}
