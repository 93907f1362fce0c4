/*
 * Interposes on an activity window's callback. The constructor saves the callback the window has
 * at that moment, install puts this object in its place, and uninstall puts the saved one back.
 * Every event method here just forwards to the saved callback, so a subclass overrides only the
 * methods it needs to observe and keeps normal handling by calling through.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

public abstract class WindowCallbackWrapper implements Window.Callback {

    /**
     * Held weakly so the wrapper does not keep the activity alive. Install and uninstall need the
     * activity to still be reachable, since a collected activity gives null here.
     */
    private final WeakReference activityRef;

    /**
     * Captured once in the constructor. A wrapper built after another is installed saves that
     * wrapper, so the two chain.
     */
    private final Window.Callback originalCallback;

    public WindowCallbackWrapper(Activity activity) {
        this.activityRef = new WeakReference(activity);
        this.originalCallback = activity.getWindow().getCallback();

    }
    /**
     * Replaces whatever callback the window holds now, even if it changed since this wrapper was
     * built.
     */
    public void install() {
        Activity activity = (Activity) this.activityRef.get();
        activity.getWindow().setCallback(this);
    }

    /**
     * Restores the callback saved at construction, not the one present just before install.
     */
    public void uninstall() {
        ((Activity) this.activityRef.get()).getWindow().setCallback(this.originalCallback);
    }

    /**
     * Gives subclasses the weak reference; its get() returns null once the activity is gone.
     */
    protected WeakReference getActivityRef() {
        return this.activityRef;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.originalCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.originalCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.originalCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.originalCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Forwarding returns the saved callback's answer unchanged, so touch dispatch behaves as
        // if no wrapper were installed.
        return this.originalCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.originalCallback.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.originalCallback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.originalCallback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        this.originalCallback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        this.originalCallback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.originalCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return this.originalCallback.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        this.originalCallback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.originalCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.originalCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        this.originalCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.originalCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return this.originalCallback.onSearchRequested();
    }

    /**
     * Window.Callback declares this overload from API 23, and the annotation tells lint so.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return this.originalCallback.onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.originalCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.originalCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.originalCallback.onWindowStartingActionMode(callback);
    }

    /**
     * The typed action-mode overload likewise exists from API 23 on.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.originalCallback.onWindowStartingActionMode(callback, type);
    }
}
