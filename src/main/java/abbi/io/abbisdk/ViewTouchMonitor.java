package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Replaces the touch listener of every leaf view and each WebView in an activity's tree with
 * itself. The former listener is kept in a view tag so it can be called and later restored.
 */
public class ViewTouchMonitor implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    /**
     * Weak and shared with the owning handler, so the monitor does not keep the activity alive.
     */
    private final WeakReference activityRef;
    private final ArrayMap attachedViews;
    private final int touchTagKey; // tag key under which a view's original touch listener is stored
    private final WeakReference touchCallbackRef;
    private WeakReference webViewListenerRef;
    private WeakReference pageChangeListenerRef;
    /**
     * Defaults to true, but MappedActivity sets it to false at install.
     */
    private boolean consumeTouchByDefault = true;
    private boolean mapping;
    /**
     * The last WebView reported to the listener, so a rescan does not report the same WebView
     * again.
     */
    private WebView currentWebView = null;

    /**
     * Creates an object managing touch events attached to each active view
     *
     * @param activityRef the managing Activity's reference
     * @param tagKey      the tag to use for embedding the current onTouch listener of each managed view - this will also be used to remove it
     * @param callback    the callback to execute before the view's own onTouchListener gets called
     */
    ViewTouchMonitor(WeakReference activityRef, int tagKey, TouchCallback callback) {
        this.activityRef = activityRef;
        touchTagKey = tagKey;
        touchCallbackRef = new WeakReference(callback);
        attachedViews = new ArrayMap();
        pageChangeListenerRef = new WeakReference(null);
        webViewListenerRef = new WeakReference(null);
    }

    private void attachTouchListener(View view) {
        // Outside a mapping pass every view is attached again. During a pass, views already keyed
        // by toString() are skipped, and distinct views with equal strings share one entry.
        if (!mapping || !attachedViews.containsKey(view.toString())) {
            attachedViews.put(view.toString(), new WeakReference(view));
            View.OnTouchListener existingListener = ViewUtils.getOnTouchListener(view);
            // Does not store itself, so a second attach cannot overwrite the real original
            // listener with the monitor.
            if (existingListener != null && existingListener != this) {
                view.setTag(touchTagKey, existingListener);
            }
            // Set even when the view had no listener. The tag then stays empty, and restore clears
            // the listener.
            view.setOnTouchListener(this);
        }
    }

    /**
     * Performs a recursive DFS (depth-first search) of the View tree to apply the onTouchListener
     *
     * @param root the root view to start searching from
     */
    private void attachToViewTree(ViewGroup root) {
        // WebViews are treated as leaves and their children are never visited. ViewPagers are
        // descended into after the page listener is bound.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (child instanceof WebView) {
                    attachTouchListener(child);
                    // Notifies only when a listener is set and this WebView differs from the last
                    // one reported.
                    if (webViewListenerRef.get() != null) {
                        boolean nextWebView = true;
                        if (currentWebView != null && currentWebView == child) {
                            nextWebView = false;
                        }
                        if (nextWebView) {
                            ((WebViewListener) webViewListenerRef.get()).onWebViewFound((WebView) child);
                            currentWebView = (WebView) child;
                        }
                    }
                } else if (child instanceof ViewPager) {
                    // bind the page change listener
                    if (pageChangeListenerRef.get() == null) {
                        ((ViewPager) child).addOnPageChangeListener(this);
                        // Recording itself here means only the first ViewPager found gets the
                        // listener added, and later pagers are not bound.
                        setPageChangeListener(this);
                    }
                    attachToViewTree((ViewGroup) child);
                } else {
                    attachToViewTree((ViewGroup) child);
                }
            } else {
                attachTouchListener(child);
            }
        }
    }

    /**
     * Unregisters the onTouch listener and tries to restore it to its previous state (if any).
     *
     * @param view the view to restore its onTouchListener
     */
    private void restoreTouchListener(View view) {
        // The tag holds the listener that was in place before attachment. Without it, the view
        // ends with no touch listener at all.
        Object originalOnTouchListener = view.getTag(touchTagKey);
        if (originalOnTouchListener != null) {
            view.setOnTouchListener((View.OnTouchListener) originalOnTouchListener);
            view.setTag(touchTagKey, null);
        } else {
            view.setOnTouchListener(null);
        }
    }

    public void setWebViewListener(WebViewListener listener) {
        webViewListenerRef = new WeakReference(listener);
    }

    /**
     * Proxies the page change events to a target {@code ViewPager.OnPageChangeListener}
     *
     * @param listener the listener to notify of onPageChanged
     */
    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListenerRef = new WeakReference<>(listener);
    }

    /**
     * Defines the default consumption state for touch events.
     * When false, touch events are also handed to the view's original onTouchListener.
     *
     * @param shouldConsume true to consume the touch event by default, false to pass it to the original listener
     * @see TouchCallback
     */
    void setConsumeTouchByDefault(boolean shouldConsume) {
        consumeTouchByDefault = shouldConsume;
    }

    /**
     * Attaches the onTouch listener on the managing Activity
     *
     * @return true if attaching the onTouch listener succeeded, false otherwise
     */
    boolean attachToActivity() {
        try {
            // Returns false when the activity is gone, its decor view is null or has no children,
            // or the walk throws.
            if (activityRef.get() != null) {
                ViewGroup root = ViewUtils.getDecorView((Activity) activityRef.get());
                if (root == null) {
                    return false;
                } else if (root.getChildCount() < 1) {
                    return false;
                }
                attachToViewTree(root);
                return true;
            }
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Attaches the onTouch listener again, skipping views that are already attached
     */
    void startMapping() {
        try {
            if (activityRef.get() != null) {
                // Stays true from here on, since stopMapping does not reset it, so every later
                // attach skips views already recorded.
                mapping = true;
                attachToViewTree(ViewUtils.getDecorView((Activity) activityRef.get()));
            }
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
    }

    void stopMapping() {
        try {
            Iterator iterator = attachedViews.values().iterator();
            while (iterator.hasNext()) {
                WeakReference weakReference = (WeakReference) iterator.next();
                View view = (View) weakReference.get();
                if (view != null) {
                    restoreTouchListener(view);
                }
            }
            // Clearing the record makes a later attach install on every view again.
            attachedViews.clear();
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any page selection updates the current view path. The position itself is not used.
        AnalyticsTracker.getInstance().setGeneralCurrentViewPath(true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumeTouch = false;

        // Masked, so that ACTION_CANCEL and extra-finger down/up events also reach the original
        // listener.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                boolean hasOnClickEventListener = view.hasOnClickListeners();

                Object originalOnTouchListener = view.getTag(touchTagKey);
                boolean hasOnTouchEventListener = originalOnTouchListener != null;

                boolean isInteractiveView = hasOnClickEventListener || hasOnTouchEventListener;

                if (touchCallbackRef.get() != null) {
                    // The callback is consulted only on ACTION_DOWN. The other actions depend on
                    // the branch below.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        consumeTouch = ((TouchCallback) touchCallbackRef.get()).onTouchMapped(view, (int) motionEvent.getX(), (int) motionEvent.getY(), isInteractiveView);
                    }

                    // In this branch the result is whatever the callback returned on DOWN, or
                    // false for the other actions.
                    if (consumeTouchByDefault || !hasOnTouchEventListener) {
                        SdkLogger.logInfo("onTouch() not valid for onTouchListener: - [%s | %s] %s", consumeTouchByDefault, hasOnTouchEventListener, ViewUtils.getViewResourceName(view));
                    } else {
                        // hand the event to the view's original listener
                        View.OnTouchListener originalListener = (View.OnTouchListener) originalOnTouchListener;

                        // skip the stored listener if it is this monitor itself
                        if (originalListener != this) {
                            // The original listener's result replaces the callback's result,
                            // including on ACTION_DOWN.
                            consumeTouch = originalListener.onTouch(view, motionEvent);
                            SdkLogger.logInfo("onTouch() set onTouchListener: -  %s", ViewUtils.getViewResourceName(view));
                        } else {
                            SdkLogger.logInfo("onTouch() no onTouchListener: -  %s", ViewUtils.getViewResourceName(view));
                        }
                    }
                } else {
                    // without a touch callback the default consumption state is used
                    consumeTouch = consumeTouchByDefault;
                    SdkLogger.logInfo("onTouch() set mShouldConsumeTouchByDefault: %s -  %s", consumeTouchByDefault, ViewUtils.getViewResourceName(view));
                }
                break;
            }
            default:
                SdkLogger.logInfo("onTouch() action is not handled: %s -  %s", motionEvent.getAction(), ViewUtils.getViewResourceName(view));
        }

        // false lets the view's own touch handling run, such as its click listener.
        return consumeTouch;
    }

    public interface WebViewListener {
        void onWebViewFound(WebView webView);

        void onWebViewChanged(WebView webView, boolean changed);
    }

    public interface TouchCallback {

        /**
         * Triggers when a view receives onTouch events
         *
         * @param target        the touched view
         * @param x             the x coordinate for the touch event
         * @param y             the y coordinate for the touch event
         * @param hasClickEvent true if the view has onClick or onTouch listeners
         * @return true if the touch event should be consumed by the SDK, false to pass it through
         */
        boolean onTouchMapped(View target, int x, int y, boolean hasClickEvent);
    }
}
