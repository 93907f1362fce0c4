/*
 * Finds an element inside a WebView by running a JavaScript finder, scrolls the web view until the
 * element is in view, and reports the element's rectangle in window pixels through ScrollCallback.
 * Each request builds one script from the cached jQuery and finder libraries plus an
 * element-locating snippet, evaluates it once, and hands the web view to start.
 * checkScrollPosition and retry then loop: each evaluation either reports the element, or scrolls
 * and schedules another evaluation 200 ms later.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.webkit.ValueCallback;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WebElementScroller extends JsRetryTaskBase {
    private final boolean supportsEvaluateJs = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    private final ScrollCallback callback;
    private final String libraryScript;
    private StringBuilder scriptBuilder;
    private String script;
    private WalkthroughHolderPojo walkthrough;
    private PromotionViewPojo promotionView;
    private WalkthroughMetaPojo stepMeta;
    private String lastScript;

    @UiThread
    public WebElementScroller(Context context, WebView wv, String elementDesc, WalkthroughHolderPojo walkthrough, PromotionViewPojo promotionView, WalkthroughMetaPojo stepMeta, ScrollCallback callback) {
        this.callback = callback;
        scriptBuilder = new StringBuilder();


        // Both library modules come from content stored by ContentSyncManager and are prepended to
        // every script this object runs.
        libraryScript = ContentSyncManager.getCachedContent(context, "wm_js_jquery_lib") +
                ContentSyncManager.getCachedContent(context, "wm_js_fe_lib");
        initialize(wv, elementDesc, walkthrough, promotionView, stepMeta);
    }

    /**
     * Builds a self-invoking function that calls _walkmeInternals.ElementFinder.findElement with
     * elementDesc pasted in as a JavaScript expression. It scrolls the first match into view and
     * returns the match's bounding rectangle as "left,top,width,height". Any Java exception while
     * building yields an empty script.
     */
    private String buildElementRectScript(String elementDesc) {
        try {
            SdkLogger.logDebug("getPlayerSnippet elementDesc =  %s ", elementDesc);
            StringBuilder sb = new StringBuilder();
            //Closure 1 START
            sb.append("(function(){");

            //Add mt_visible and mt_hidden filters to our jQuery lib,
            //enabling the :mt_visible and :mt_hidden pseudo selectors
            sb.append("if (mtjQuery.expr && mtjQuery.expr.filters) {mtjQuery.expr.filters.mt_hidden = function(elem) {"+
                    "   var width = elem.offsetWidth, height = elem.offsetHeight;"+
                    " return (width === 0 && height === 0) ||    (!mtjQuery.support.reliableHiddenOffsets && (elem.style.display || mtjQuery.css(elem, \"display\")) === \"none\" ||    mtjQuery.css(elem, \"visibility\") === \"hidden\");"+
                    "}; mtjQuery.expr.filters.mt_visible = function(elem) { return !mtjQuery.expr.filters.mt_hidden(elem); }};");

            //Find the element and return its bounding rect as "left,top,width,height"
            sb.append(" var scoreOut = {};");
            sb.append("if (window._walkmeInternals == null) {");
            sb.append("console.log(\"walkmeInternals is null or undefined\");");
            sb.append("}");
            // Only the first entry of the finder's result is used. No match leaves domElem
            // undefined, so the script fails before it returns a rectangle.
            sb.append("var jQueryResult = window._walkmeInternals" + ".ElementFinder.findElement(" + "").append(elementDesc).append(", null, scoreOut)[0];");
            // The match and its score object are also stored on window, where they can be
            // inspected from the page console.
            sb.append(" console.log(scoreOut);window.scoreOut = scoreOut;window.osht = jQueryResult; var domElem = jQueryResult; domElem.scrollIntoViewIfNeeded();");
            sb.append("var domElemRect = domElem.getBoundingClientRect(); var domElemRectString = \"\"+domElemRect.left+\",\"+domElemRect.top+\",\"+domElemRect.width+\",\"+domElemRect.height+\"\";");
            sb.append(" return domElemRectString; ");
            sb.append("}());");
            //Closure 1 END
            return sb.toString();
        } catch (Exception ex) {
            SdkLogger.logError("%s", ex.getMessage());
            return "";
        }
    }


    private void initialize(final WebView wv, String elementDesc, WalkthroughHolderPojo walkthrough, PromotionViewPojo promotionViewPojo, WalkthroughMetaPojo stepMeta) {
        // clear builder
        scriptBuilder = new StringBuilder();
        this.walkthrough = walkthrough;
        this.promotionView = promotionViewPojo;
        this.stepMeta = stepMeta;

        script =  scriptBuilder.append(libraryScript).append(buildElementRectScript(elementDesc)).toString();
        // The script runs once immediately, and then start receives the same web view.
        ViewUtils.evaluateScript(wv, script);

        start(wv);
    }

    private void checkScrollPosition(final WebView wv, final boolean isWebviewChanged) {
        // Once an element has been reported, the same script is not evaluated again, so a repeated
        // request for the same element produces no second callback.
        if(script.equals(lastScript)) return;
        wv.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // evaluateJavascript delivers its result as JSON. A missing result therefore
                    // arrives as the text null, and a string arrives wrapped in quotes.
                    if (value.contains("null")) {
                        callback.onNotFound();
                    } else {
                        SdkLogger.logDebug("onReceiveValue String =  %s ", value);
                        // Strips the JSON quotes and splits on commas, so "\"12.5,300,80,40\""
                        // gives left 12.5, top 300, width 80 and height 40.
                        String[] values = value.replaceAll("\"", "").split(",");
                        int[] wvLocation = new int[2];
                        wv.getLocationInWindow(wvLocation);
                        float x = Float.parseFloat(values[0]);
                        // A negative left edge is clamped to 0 before conversion.
                        if (x < 0) {
                            SdkLogger.logDebug("onReceiveValue if x values[0] =  %s < 0 x int = %d", values[0], x);
                            values[0] = "0";
                        }
                        // Each value is truncated to an int, converted from dp to pixels, and, for
                        // position, offset by the web view's location in the window.
                        final int x1px = ViewUtils.dpToPx((int) Float.parseFloat(values[0])) + wvLocation[0];
                        final int y1px = ViewUtils.dpToPx((int) Float.parseFloat(values[1])) + wvLocation[1];
                        final int width = ViewUtils.dpToPx((int) Float.parseFloat(values[2]));
                        final int height = ViewUtils.dpToPx((int) Float.parseFloat(values[3]));

                        // This is the scroll that would centre the element. With y1px at 1600 and
                        // a web view 1000 px tall, the target is 1100.
                        final int scrollToY = y1px - wv.getHeight() / 2;
                        final int scrollToX = x1px - wv.getWidth() / 2;
                        // The element counts as reachable when the centring target lies within one
                        // view height and width past the current scroll. With scrollY at 0, a
                        // target of 1100 exceeds 1000, so the view scrolls to 1100 and the check
                        // repeats; on the next pass 1100 is within 2100.
                        if (scrollToY <= wv.getScrollY() + wv.getHeight() && scrollToX <= wv.getScrollX() + wv.getWidth()) {
                            // Reported coordinates are relative to the current scroll, so after
                            // scrolling to 1100, y1px 1600 gives 500.
                            int newResultY = y1px - wv.getScrollY();
                            int newResultX = x1px - wv.getScrollX();

                            SdkLogger.logDebug("scrolling resultY =  %s ,(y = %s), wv.getScrollY() =  %s , resultX =  %s ,(x = %s), wv.getScrollx() =  %s", newResultY, y1px, wv.getScrollY(), newResultX, x1px, wv.getScrollX());
                            //Store this script, so we don't send the same script twice
                            lastScript = script;

                            callback.onElementFound(newResultX, newResultY, width, height, walkthrough, promotionView, stepMeta);
                        } else {
                            SdkLogger.logDebug("scrolling to y %s (y in dp: %s). webview height: %s webview y: %s", y1px, scrollToY, wv.getHeight(), wv.getScrollY());
                            wv.scrollTo(scrollToX, scrollToY);
                            retry(wv, isWebviewChanged);
                        }


                    }
                } catch (Exception e) {
                    // Any parse or layout failure, such as a result with fewer than four parts,
                    // ends the search as not found.
                    SdkLogger.logError("error: %s", e.getMessage());
                    callback.onNotFound();
                }
            }
        });
    }

    public void scrollToElement(WebView wv, String elementDesc, WalkthroughHolderPojo walkthroughHolderPojo, PromotionViewPojo promotionView, WalkthroughMetaPojo stepMeta) {
        initialize(wv, elementDesc, walkthroughHolderPojo, promotionView, stepMeta);
    }

    @Override
    protected boolean canRetry() {
        return false;
    }

    @Override
    public void retry(final WebView wv, final boolean isWebviewChanged) {
        // The Handler is bound to the calling thread's Looper. The 200 ms delay gives the scroll
        // time to take effect before the next evaluation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkScrollPosition(wv, isWebviewChanged);
            }
        }, 200);
    }

    /**
     * Receives the outcome of a search: either found, with window coordinates and size in pixels
     * plus the request's walkthrough, promotion view and step metadata, or not found.
     */
    public interface ScrollCallback {
        public void onElementFound(int x, int y, int w, int h, WalkthroughHolderPojo walkthrough, PromotionViewPojo promotionView, WalkthroughMetaPojo walkthroughMetaPojo);

        public void onNotFound();
    }
}
