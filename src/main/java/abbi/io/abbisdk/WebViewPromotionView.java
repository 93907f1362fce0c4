/*
 * Shows a promotion as HTML in a WebView. When the promotion JSON has widgets, applyLayout builds
 * a request URL from widgets.api.uri, may resize the view, and fetchHtml asks that URL's host for
 * the page, loading the reply's htmlString. Without widgets, the HTML in data.code is loaded
 * directly. Each loadHtml call reports the promotion through AnalyticsTracker.sendUnknownPromotion
 * and sends a click event on each touch release.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class WebViewPromotionView extends PromotionView {
    /**
     * Ad space size in dp, parsed from the adspace_width and adspace_height query values; 0 means
     * not given.
     */
    private int adspaceWidth;
    private int adspaceHeight;
    private Context context;

    /**
     * context must be set before applyLayout, which uses it for dp conversion.
     */
    public WebViewPromotionView(Context context, PromotionViewState dataPojo) {
        super(context, dataPojo, false, false);
        this.context = context;
        applyLayout();
    }

    private void fetchHtml(String url) {
        String host = getApiServer(url);
        // The request runs on start(); only onSuccessWithHeaders loads the page, so a reply
        // through onSuccess shows nothing.
        WebApiFactory.createWebApi(host, url, new JSONObject(), new ResponseListener() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onSuccessWithHeaders(JSONObject result, Map headers) {
                String html = result.optString("htmlString");
                loadHtml(html);
            }
        }).start();
    }

    private String getApiServer(String apiUrl) {
        String ret = null;
        URL url = null;
        try {
            url = new URL(apiUrl);
            ret = url.getHost();
        } catch (MalformedURLException e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed process getApiServer" + e.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
        }
        return ret;
    }

    /**
     * getUrl must run before resize because it fills adspaceWidth and adspaceHeight. If the query
     * lacks them they stay 0, and the size stays the screen's (or getUrl's).
     */
    private void applyLayout() {
        try {
            if (getDataPojo().getPromotionJson().opt("widgets") != null) {
                String url = getUrl();
                if (adspaceWidth > 0 && adspaceHeight > 0)
                    super.resize(ViewUtils.dpToPx(context, adspaceWidth), ViewUtils.dpToPx(context, adspaceHeight));
                fetchHtml(url);
            } else {
                // A missing data object throws here and the catch marks creation as failed; a
                // missing code loads an empty page.
                loadHtml(getDataPojo().getPromotionJson().optJSONObject("data").optString("code"));
            }
        } catch (Exception e) {
            setWasCreatedSuccessfully(false);
            SdkLogger.logWithPriority("Failed to create promotion : " + this.getClass().getSimpleName(), this.getClass().getName(), Log.INFO);
        }
    }

    private String getUrl() {
        String uri = "";
        JSONObject api = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("api");
        try {
            uri = api.optString("uri");
            // Placeholders are filled in before parsing: {IP} gets a fixed address and {UA} and
            // {DID} become empty.
            uri = uri.replace("{IP}", "1.1.1.1");
            uri = uri.replace("{UA}", "");
            uri = uri.replace("{DID}", "");

            // Only when both {WIDTH} and {HEIGHT} appear are they filled with the screen size and
            // the view resized to it; adspace values found below can still override that in
            // applyLayout.
            if (uri.contains("{WIDTH}") && uri.contains("{HEIGHT}")) {
                int w = this.getDataPojo().getScreenSize().x;
                int h = this.getDataPojo().getScreenSize().y;
                uri = uri.replace("{WIDTH}", Integer.toString(w));
                uri = uri.replace("{HEIGHT}", Integer.toString(h));
                this.resize(w, h);
            }

            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(uri);

            // Height is parsed before width, so a non-numeric adspace_height leaves both at 0
            // while a bad width still keeps the height; the catch then returns the URL as built so
            // far.
            String tmp = sanitizer.getValue("adspace_height");
            if (tmp != null) {
                adspaceHeight = Integer.parseInt(tmp);
            }

            tmp = sanitizer.getValue("adspace_width");
            if (tmp != null) {
                adspaceWidth = Integer.parseInt(tmp);
            }
        } catch (Exception err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("Failed process WebView getUrl : " + err.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
        }
        return uri;
    }

    public void loadHtml(String html) {
        WebView myWebView = new WebView(AbbiCore.getApplication());
        myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());

        // optLong gives 0 when promotion_id is missing.
        final long promotionId = this.getDataPojo().getPromotionJson().optLong("promotion_id");

        AnalyticsTracker.getInstance().sendUnknownPromotion(Long.valueOf(promotionId));

        myWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Every finger lift counts as a click, and returning false leaves the touch to the
                // WebView.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    CallToAction promotionEvent = new CallToAction(CaptureRecord.SendStatus.OK.ordinal(), "ad_click", promotionId);
                    AnalyticsTracker.getInstance().sendPromotionClick(promotionEvent);
                }
                return false;
            }
        });
        this.addView(myWebView);
    }
}
