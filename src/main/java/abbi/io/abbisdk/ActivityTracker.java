/*
 * Wraps the window callback of each started activity in a MappedActivity and keeps one wrapper per
 * activity class in activeTrackers, keyed by the class's canonical name. onActivityStarting
 * installs a wrapper and remembers the activity weakly, along with a text snapshot of its support
 * fragments. onActivityEnding removes the wrapper and uninstalls it. Each wrapper reports layout
 * changes back through onUiChanged, which broadcasts either a fragments-changed or a UI-changed
 * event, at most once per 1.5 second window. stopTracking uninstalls every wrapper and turns
 * tracking off; only the constructor sets it back to true.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityTracker implements UiChangeListener {
    /**
     * Compared with the simple class name of a window's callback to tell whether the window is
     * already wrapped, so any callback class with this simple name counts as mapped.
     */
    public static final String mappedClassName = MappedActivity.class.getSimpleName();
    /**
     * Mapped windows of the started activities, keyed by the activity's canonical class name.
     */
    private final SimpleArrayMap activeTrackers = new SimpleArrayMap();

    /**
     * Measured once here and handed to every MappedActivity for its layout-change filtering.
     */
    private final Point screenSize;
    private boolean tracking;
    /**
     * Weak so a finished activity can still be collected; it holds null until the first start, so
     * an early onUiChanged logs a warning and returns.
     */
    private WeakReference currentActivity;
    /**
     * Starts at 0, so the first onUiChanged call always passes the 1500 ms check.
     */
    private long lastCheckTime;
    private String lastFragmentState;

    public ActivityTracker(Application app) {
        screenSize = ViewUtils.getScreenSize(app);
        tracking = true;
        currentActivity = new WeakReference<>(null);
    }

    /**
     * Describes fragments within a FragmentActivity
     */
    private String describeFragments(Activity activity) {
        // Returns the fragment list's toString for a FragmentActivity with fragments, "{}" when it
        // has none, and an empty string for other activities or on error; it never returns null,
        // so the equals check in onUiChanged cannot fail on it.
        try {
            if (activity instanceof FragmentActivity) {
                List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                return (fragments != null && !fragments.isEmpty()) ? fragments.toString() : "{}";
            }
        } catch (Exception e) {
            SdkLogger.logError("calcFragmentsFromActivity() error: %s", e.getMessage());
        }
        return "";
    }

    public void stopTracking() {
        SdkLogger.logDebug("stopTracking() called");
        tracking = false;

        // Every wrapper is uninstalled before the map is cleared, because clearing first would
        // drop the only references to them.
        for (int i = 0; i < activeTrackers.size(); i++) {
            ((MappedActivity) activeTrackers.valueAt(i)).uninstall();
        }
        activeTrackers.clear();

        reset();
    }

    public void onActivityStarting(Activity activity) {
        String canonicalName = activity.getClass().getCanonicalName();

        if (!tracking) {
            // this is an unusual case that may happen when the SDK is asked to
            // stop tracking everything
            SdkLogger.logVerbose("activityStarting() tracking for %s disabled.", canonicalName);
            return;
        }

        // skip activities whose window callback is already mapped
        if (mappedClassName.equals(activity.getWindow().getCallback().getClass().getSimpleName())) {
            SdkLogger.logVerbose("activityStarting() stopped. activity %s", canonicalName);
            return;
        }

        // keep track of newly started activity
        currentActivity = new WeakReference(activity);
        lastFragmentState = describeFragments(activity);

        SdkLogger.logVerbose("activityStarting() called for %s", canonicalName);
        // One wrapper per class name: a second instance of an already mapped class gets no wrapper
        // until the first one's wrapper is removed in onActivityEnding.
        if (activeTrackers.get(canonicalName) == null) {
            // Passing this as the UI change listener routes the wrapper's layout changes into
            // onUiChanged below.
            MappedActivity mappedWindow = new MappedActivity(activity, screenSize, this);
            activeTrackers.put(canonicalName, mappedWindow);
            mappedWindow.install();
        }
    }

    public void reset() {
    }

    public void onActivityEnding(Activity activity) {
        String canonicalName = activity.getClass().getCanonicalName();

        if (!tracking) {
            // this is an unusual case that may happen when the SDK is asked to
            // stop tracking everything
            SdkLogger.logDebug("activityEnding() tracking for %s disabled.", canonicalName);
            return;
        }

        // only activities carrying the mapped window callback are handled
        if (!mappedClassName.equals(activity.getWindow().getCallback().getClass().getSimpleName())) {
            SdkLogger.logDebug(
                    "activityEnding() stopped. activity %s doesn't have a windowCallback of type %s. it has: %s",
                    canonicalName,
                    mappedClassName,
                    activity.getWindow().getCallback().getClass().getSimpleName());
            return;
        }

        SdkLogger.logVerbose("activityEnding() called for %s", canonicalName);
        MappedActivity tracker = (MappedActivity) activeTrackers.get(canonicalName);
        if (tracker != null) {
            // Removed before uninstalling, so a later start of the same class creates a fresh
            // wrapper.
            activeTrackers.remove(canonicalName);
            tracker.uninstall();
        }
    }

    @Override
    public void onUiChanged() {
        try {
            final Activity activity = (Activity) currentActivity.get();
            if (activity == null) {
                SdkLogger.logWarning("couldn't find instance of current activity. UI won't be updated.");
                return;
            }

            long currentTime = System.currentTimeMillis();
            // Example: calls at t=10000 and t=11000 differ by 1000 ms, so the second is skipped
            // but still moves lastCheckTime to 11000; a call at 12600 then passes, and so would a
            // call at 12501.
            if (currentTime - lastCheckTime > 1500L) {
                String fragmentState = describeFragments(activity);
                // A fragment change takes priority over a plain UI change, so at most one
                // broadcast goes out per check.
                if (!lastFragmentState.equals(fragmentState)) {
                    SdkLogger.logDebug("fragments changed!\nfrom '%s' to '%s'", lastFragmentState, fragmentState);
                    lastFragmentState = fragmentState;

                    BroadcastHub.getInstance().broadcast("walkme.sdk.FRAGMENTS_CHANGED", null);
                } else {
                    SdkLogger.logVerbose("UI changed at activity '%s'", activity.getClass().getCanonicalName());

                    BroadcastHub.getInstance().broadcast("walkme.sdk.UI_CHANGED", null);
                }
            }

            // Updated on every call, including skipped ones, so a steady stream of calls less than
            // 1500 ms apart keeps suppressing broadcasts.
            lastCheckTime = currentTime;
        } catch (Exception e) {
            // Errors are logged here so they never propagate into the layout callback that
            // triggered this.
            SdkLogger.logError("something went wrong. error: %s", e.getMessage());
        }
    }
}
