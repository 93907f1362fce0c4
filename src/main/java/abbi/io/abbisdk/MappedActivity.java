/*
 * Wraps an activity's window callback and reports user interaction to AnalyticsTracker. install
 * starts an ActivityViewHandler that puts touch listeners on the view tree and watches layout
 * changes; touches then come back through onTouchMapped. Overridden key, touch and panel dispatch
 * record back presses, gesture timing and menu transitions, and always pass the event on to the
 * wrapped callback. uninstall stops the handler and clears the touch history.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;

public class MappedActivity extends WindowCallbackWrapper implements ViewTouchMonitor.TouchCallback {
    private final AnalyticsTracker eventLogger;
    private final SessionTracker session;
    private final TouchGestureDetector touchDetector;
    private final ActivityViewHandler viewWatcher;
    /**
     * The previous click target; logTextChange compares it with the new target. It is cleared on
     * uninstall.
     */
    private View lastTouchedView;
    /**
     * Reassigned from the tracker on every touch; the timestamp puts go into whatever map object
     * the tracker returned.
     */
    private HashMap interactions;

    public MappedActivity(Activity activity, Point screenDimensions, UiChangeListener onUiChanged) {
        super(activity);
        eventLogger = AnalyticsTracker.getInstance();
        session = SessionTracker.getInstance();
        touchDetector = new TouchGestureDetector();

        // The resource id is the tag key under which ViewTouchMonitor stores each view's original
        // touch listener; this object is the touch callback, and onUiChanged is passed on as the
        // UI change listener.
        this.viewWatcher = new ActivityViewHandler(activity, R.id.abbi_ViewsMapperAndTouchListener_onTouch, screenDimensions, this, onUiChanged);
    }

    /**
     * Sends an interaction event describing the given {@code View}.
     *
     * @param view the view to register
     * @throws JSONException
     */
    private void recordMappedView(View view) throws JSONException {
        AnalyticsTracker.ElementType elementType = AnalyticsTracker.ElementType.fromView(view);
        String elementName;
        String actionName;

        // TEXT and BUTTON report their visible text or description as the element and the resource
        // name as the action; other types report the resource name as the element and the view's
        // class name as the action.
        if (elementType == AnalyticsTracker.ElementType.TEXT || elementType == AnalyticsTracker.ElementType.BUTTON) {
            TextView textView = (TextView) view;
            elementName = ViewUtils.getTextOrDescription(textView);
            actionName = ViewUtils.getViewResourceName(view);
        } else {
            elementName = ViewUtils.getViewResourceName(view);
            actionName = view.getClass().getSimpleName();
        }

        eventLogger.sendInteractionEvent(elementType, elementName, actionName);
    }

    private void logTextChange(View currentTouchedView) {
        // Only reports when the touch moves to a different view and that view is TEXT; the first
        // touch after install just records the view. The text sent is that of the new view.
        if (lastTouchedView != null
                && lastTouchedView != currentTouchedView
                && AnalyticsTracker.ElementType.fromView(currentTouchedView) == AnalyticsTracker.ElementType.TEXT) {
            TextView textView = (TextView) currentTouchedView;
            String textEntry = ViewUtils.getTextOrDescription(textView);
            String action = ViewUtils.getViewResourceName(textView);

            // send log event for this new text
            eventLogger.sendInteractionEvent(AnalyticsTracker.ElementType.TEXT, textEntry, action);
        }

        lastTouchedView = currentTouchedView;
    }

    @Override
    public void install() {
        // The callback wrapper is installed before the view watcher starts.
        super.install();
        // False so the app's own touch listeners still receive events after the SDK sees them.
        viewWatcher.setConsumeTouchByDefault(false);
        viewWatcher.start();

        // Install reports a transition with false; back presses and panel preparation report one
        // with true.
        eventLogger.sendViewTransition(false);

        SdkLogger.logVerbose("Activity created and mapped. activity name: %s", ((Activity) getActivityRef().get()).getClass().getCanonicalName());
    }

    @Override
    public boolean onTouchMapped(View target, int x, int y, boolean hasClickEvent) {
        try {
            boolean triggeredTransition = false;
            String viewUri;

            // container views are reported as transitions
            if (target instanceof ViewPager) {
                ABBI.Goal.track("Mapped touch on ViewPager", null);
                eventLogger.sendTabbedViewTransition(((ViewPager) target).getCurrentItem());
                triggeredTransition = true;
            } else if (target instanceof AdapterView) {
                ABBI.Goal.track("Mapped touch on AdapterView", null);
                eventLogger.sendListOrRecyclerViewTransition(((AdapterView) target).getSelectedItemPosition());
                triggeredTransition = true;
            } else if (target instanceof WebView) {
                WebView targetView = (WebView) target;
                viewUri = targetView.getUrl();
                eventLogger.sendInteractionEvent(AnalyticsTracker.ElementType.WEBVIEW, viewUri, "");
                eventLogger.sendWebViewTransition((targetView), true);
                triggeredTransition = true;
            }

            // record the interaction time if this view's path is tracked
            interactions = AnalyticsTracker.getInstance().getDisabledElements();
            // A view path is built only when the map has entries. Its JSON string is the key, and
            // only keys already present get a new timestamp; paths are never added here.
            if (!interactions.isEmpty()){
            Activity currentActivity = ((Activity) getActivityRef().get());
            if (currentActivity != null){
                ViewPathBuilder currentViewPathBuilder = new ViewPathBuilder(target, currentActivity);
                String currentViewPath = currentViewPathBuilder.getViewPath().toJson().toString();
                if (interactions.containsKey(currentViewPath)){
                    SdkLogger.logDebug("Element Interaction :  %s", currentViewPath);
                    interactions.put(currentViewPath,String.valueOf(System.currentTimeMillis()));
                }
            }
         }


            // Transition targets skip this step, so a ViewPager touch is reported once and not
            // also as a click.
            if (hasClickEvent && !triggeredTransition) {
                logTextChange(target);
                // send log event for a new view
                recordMappedView(target);

                SdkLogger.logDebug("onMappedViewTouch() called. new current View: %s", eventLogger.getCurrentView());
            }
        } catch (Exception e) {
            SdkLogger.logError("onMappedViewTouch() exception at: %s", e.getMessage());
        }
        // Always false, so the SDK never consumes the touch.
        return false; // propagate event
    }

    @Override
    public void uninstall() {
        super.uninstall();
        viewWatcher.stop();

        // Cleared so a later install does not compare new touches against a view from this
        // session.
        lastTouchedView = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Counted only once the session is initialized, on the key's release. The key event is
        // always passed on.
        if (session.isInitialized() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            eventLogger.sendViewTransition(true);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Errors are caught so gesture tracking can never block the touch from reaching the
            // window.
            touchDetector.handleTouch(event);
        } catch (Exception e) {
            SdkLogger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Counted only once the session is initialized; the panel is always prepared by the
        // wrapped callback.
        if (session.isInitialized()) {
            eventLogger.sendViewTransition(true);
        }

        return super.onPreparePanel(featureId, view, menu);
    }
}
