package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Binds a ViewTouchMonitor and a LayoutChangeDetector to one activity's decor view. Every layout
 * change rescans the view tree before the outer listener is told.
 */
public class ActivityViewHandler implements UiChangeListener {

    private final ViewTouchMonitor touchWatcher;
    private final LayoutChangeDetector layoutWatcher;
    private final WeakReference listenerRef;
    private final WeakReference viewRef;
    private final WeakReference activityRef;


    /**
     * Creates a handler that manages both the touch event as well as layout change detection for the
     * embedded root view's layout
     *
     * @param activity          the managed activity
     * @param touchTagKey       the tag to use for embedding the current onTouch listener of each managed view - this will also be used to remove it;
     * @param screenSize        for determining whether onLayoutChange event matters
     * @param touchEventHandler the callback to execute before the view's own onTouchListener gets called
     */
    public ActivityViewHandler(Activity activity, int touchTagKey, Point screenSize, ViewTouchMonitor.TouchCallback touchEventHandler) {
        this(activity, touchTagKey, screenSize, touchEventHandler, null);
    }

    /**
     * Creates a handler that manages both the touch event as well as layout change detection for the
     * embedded root view's layout
     *
     * @param activity           the managed activity
     * @param touchTagKey        the tag to use for embedding the current onTouch listener of each managed view - this will also be used to remove it;
     * @param screenSize         for determining whether onLayoutChange event matters
     * @param touchEventHandler  the callback to execute before the view's own onTouchListener gets called
     * @param onUiChangedHandler the owner of the onUiChanged method - this gets notified on UI changes
     */
    public ActivityViewHandler(Activity activity, int touchTagKey, Point screenSize, ViewTouchMonitor.TouchCallback touchEventHandler, UiChangeListener onUiChangedHandler) {
        this.activityRef = new WeakReference(activity);
        // Resolved once here. If the decor view is null at construction, start and stop do nothing
        // for the life of this handler.
        this.viewRef = new WeakReference(ViewUtils.getDecorView(activity));
        this.touchWatcher = new ViewTouchMonitor(this.activityRef, touchTagKey, touchEventHandler);
        // Passes itself rather than the outer listener, so the rescan in onUiChanged runs before
        // the outer listener hears of the change.
        this.layoutWatcher = new LayoutChangeDetector(screenSize, this);
        // Weak, so the handler does not keep the outer listener alive. Null from the four-argument
        // constructor means changes only trigger a rescan and a warning.
        this.listenerRef = new WeakReference(onUiChangedHandler);
    }

    /**
     * Starts the touch watcher and the layout change detector on the managed activity's root layout
     */
    public void start() {
        if (this.viewRef.get() != null) {
            // The attach result is ignored, so the layout listener is added even if the tree could
            // not be walked.
            this.touchWatcher.attachToActivity();
            this.layoutWatcher.attach((View) this.viewRef.get());
        }
    }

    /**
     * Sets the WebViewListener
     * @param listener an implementation of the ViewTouchMonitor.WebViewListener interface
     */
    public void setWebViewListener(ViewTouchMonitor.WebViewListener listener){
        touchWatcher.setWebViewListener(listener);
    }

    /**
     * Whether touch events should be intercepted; Defaults to TRUE.
     * Setting this to TRUE will NOT invoke the corresponding view's original onTouchListener
     */
    public void setConsumeTouchByDefault(boolean shouldConsume) {
        touchWatcher.setConsumeTouchByDefault(shouldConsume);
    }

    /**
     * Stops the touch watcher and the layout change detector on the managed activity's root layout
     */
    public void stop() {
        if (this.viewRef.get() != null) {
            // Restores the views' touch listeners first, then detaches from the same root captured
            // at construction.
            this.touchWatcher.stopMapping();
            this.layoutWatcher.detach((View) this.viewRef.get());
        }
    }

    @Override
    public void onUiChanged() {
        // Picks up views added since the last walk. Views already attached are skipped.
        this.touchWatcher.startMapping();
        UiChangeListener listener = (UiChangeListener) this.listenerRef.get();
        if (listener == null) {
            SdkLogger.logWarning("Tried updating interface '%s' on ui change but no instance was found.", UiChangeListener.class.getCanonicalName());
        } else {
            listener.onUiChanged();
        }

    }

    public WeakReference getActivityRef() {
        return activityRef;
    }
}
