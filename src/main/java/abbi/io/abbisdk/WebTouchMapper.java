/*
 * WebViewMapper subclass that turns taps inside a WebView into element descriptions. onPageStarted
 * enables JavaScript and DOM storage and loads three cached helper scripts. onPageFinished injects
 * them, blocks all touches, and polls until the page's helper object exists, then installs a touch
 * listener. A touch counts as a tap when the finger's total path is under 20 px and it is lifted
 * within the tap timeout. The tap point, converted to dp, is resolved in the page into element
 * JSON plus a type and label, which go to the ElementMapListener.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressWarnings("deprecation")
public class WebTouchMapper extends WebViewMapper  {
    public interface ElementMapListener {
        void onElementTapped(WebView view, String json, String type, String label);
    }

    /**
     * Gesture state is set on ACTION_DOWN and read on ACTION_UP. One set is shared by every
     * WebView this mapper is attached to.
     */
    private float downX;
    private float downY;
    private long lastDownTime;
    private final ElementMapListener listener;
    /**
     * Built in onPageStarted and reused by onPageFinished and by every retry in waitForScript, so
     * it must exist before those run.
     */
    private StringBuilder scriptBuilder;

    @UiThread
    public WebTouchMapper(ElementMapListener listener) {
        this.listener = listener;
    }

    /**
     * x and y go straight into elementFromPoint as viewport coordinates. The script returns an
     * object whose "element" holds the parsed settings from the page's description generator and
     * whose "desc" holds getWmmProps for the same element.
     */
    private String buildElementScript(int x, int y) {
        return "(function() {" +
                "var theElement = document.elementFromPoint(" + x + "," + y + ");" +
                "var element = JSON.parse(window._walkmeInternals.elementDescriptionGenerator.generateIdentifySettings(theElement));" +
                "var desc = getWmmProps(theElement);" +
                "return {\"element\":element, \"desc\":desc};" +
        "})()";
    }

    private void handleTap(MotionEvent event, final WebView webView) {
        final int[] coordinates = new int[2];
        webView.getLocationOnScreen(coordinates);
        // The event position is relative to the WebView and in pixels; pxToDp converts it before
        // it is placed in the script.
        final int x = ViewUtils.pxToDp((int) event.getX());
        final int y = ViewUtils.pxToDp((int) event.getY());

        String script = buildElementScript(x, y);
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }

            private void handleResult(String value) {
                try {
                    // evaluateJavascript reports a JavaScript null or undefined result as the
                    // string "null"; any other result arrives JSON-encoded.
                    if (value.equals("null")) {
                        SdkLogger.logError("Failed to parse element. x: %s, y%s, url; %s", x, y, webView.getUrl());
                    } else {
                        SdkLogger.logDebug("value: %s", value);

                        // Malformed JSON, a missing "desc" or "element", or a missing label or
                        // type throws JSONException. The catch logs it and the listener is not
                        // called.
                        JSONObject msg = new JSONObject(value);

                        JSONObject desc = msg.getJSONObject("desc");
                        String label = desc.getString("label");
                        String type = desc.getString("type");


                        JSONObject elementJson = msg.getJSONObject("element");

                        listener.onElementTapped(webView, elementJson.toString(), type, label);
                    }
                } catch (Exception e) {
                    SdkLogger.logError("eval error. value: %s. error: %s", value, e.getMessage());
                }
            }
        });
    }

    /**
     * Checked when ACTION_UP arrives. With a 100 ms tap timeout, for example, a press released 90
     * ms after ACTION_DOWN passes and one released at 150 ms does not.
     */
    private boolean isTap() {
        return System.currentTimeMillis() - lastDownTime <= ViewConfiguration.getTapTimeout();
    }


    private String getInternalsScript() {
        return "(function() {" + "return window._walkmeInternals" + "})()";
    }

    /**
     * Polls every 100 ms until window._walkmeInternals exists, re-injecting the helper scripts
     * before each retry. There is no retry limit, but polling ends once the WebView has left its
     * window, as when its screen is destroyed. Touches reach the page only after this succeeds.
     */
    private void waitForScript(final WebView view) {
        view.evaluateJavascript(getInternalsScript(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }

            private void handleResult(String value) {
                if (value.equals("null")) {
                    // new Handler() uses the looper of the thread running this callback, and
                    // evaluateJavascript calls back on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ViewUtils.isViewAttached(view)) {
                                return;
                            }
                            SdkLogger.logError("waitUntilScriptLoads received null on value");
                            // Each retry injects the whole script bundle again before checking
                            // once more.
                            ViewUtils.evaluateScript(view, scriptBuilder.toString());
                            waitForScript(view);
                        }
                    }, 100);
                } else {
                    attachTouchListener(view);
                }
            }
        });
    }

    /**
     * Consumes every touch so the page receives no input until attachTouchListener replaces this
     * listener.
     */
    private void blockTouches(final WebView view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Adds up straight segments from the down point, through each historical point of the first
     * pointer, to the current point, so the result is path length rather than displacement. For
     * example, down at (0,0), history (3,4) and up at (3,0) give 5 + 4 = 9. Only the history
     * carried by this event counts, not that of earlier move events.
     */
    float movementDistance(float downX, float downY, MotionEvent event) {
        float movementDistance = 0f;
		/*
		 * sum the path through the historical points of this event
		 */
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize; i++) {

            float x1 = downX;
            float y1 = downY;

            float x2 = event.getHistoricalX(0, i);
            float y2 = event.getHistoricalY(0, i);

            movementDistance += Math.sqrt(((x2 - x1) * (x2 - x1))
                    + ((y2 - y1) * (y2 - y1)));

            // The parameters are reused as the previous point for the next segment.
            downX = x2;
            downY = y2;

        }
		/*
		 * add the last segment up to the current position
		 */
        movementDistance += Math.sqrt(
                ((event.getX(0)  - downX    ) *
                        (event.getX(0) - downX    )) +
                        ((event.getY(0)  -  downY) *
                                (event.getY(0) - downY)));


        return movementDistance;
    }


    @Override
    public void onPageStarted(WebView view) {
        // These settings are changed on the view itself, so they stay in effect independently of
        // this mapper.
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDefaultTextEncodingName("utf-8");

        final Context context = view.getContext().getApplicationContext();

        // The three cached scripts are concatenated in the order wm_js_jquery_lib, wm_js_edg_lib,
        // wmm_js_utils_lib, and that order holds on every injection. A null cached value is
        // appended as the text "null".
        final String wmJQueryScript = ContentSyncManager.getCachedContent(context, "wm_js_jquery_lib");
        final String wmDescriptorScript = ContentSyncManager.getCachedContent(context, "wm_js_edg_lib");
        final String wmmUtilsScript = ContentSyncManager.getCachedContent(context, "wmm_js_utils_lib");


        scriptBuilder = new StringBuilder()
                .append(wmJQueryScript)
                .append(wmDescriptorScript)
                .append(wmmUtilsScript);

        // The super call comes after scriptBuilder is set.
        super.onPageStarted(view);
    }

    @Override
    protected boolean shouldHandle() {
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, boolean overrideUrl) {
        // Scripts are injected first, and touches are blocked before polling starts, so no touch
        // reaches the page until the helper object is found. overrideUrl is not read.
        ViewUtils.evaluateScript(webView, scriptBuilder.toString());
        ViewUtils.evaluateScript(webView, getInternalsScript());
        blockTouches(webView);
        waitForScript(webView);
    }

    /**
     * Makes the view fully opaque and replaces the blocking listener. This listener returns false
     * for every event, so touches still reach the page; taps are only observed.
     */
    public void attachTouchListener(final WebView webView) {
        webView.setAlpha(1f);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDownTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float movement = movementDistance(downX, downY, event);

                    // Both limits must hold: a quick 30 px swipe fails the distance check, and a
                    // still press held past the timeout fails isTap. The 20 is in raw MotionEvent
                    // pixels, not dp.
                    if (movement < 20 && isTap()) {
                        handleTap(event, webView);
                    }
                }
                return false;
            }
        });

    }
}
