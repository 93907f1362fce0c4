/*
 * Watches the current activity's window for visual change by taking a snapshot of its decor view
 * every 500 ms and comparing it with the previous snapshot. The constructor takes the first
 * snapshot. start schedules the timer and subscribes to the safe-start broadcast, and stop cancels
 * both. A safe-start broadcast marks a transition as pending. validate then announces the finished
 * transition the first time a snapshot matches its predecessor after one that did not, so the
 * announcement waits for the UI to settle.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class UiChangeDetector implements BroadcastHub.BroadcastListener {

    /**
     * Replaced by start and cancelled by stop.
     */
    private Timer timer = new Timer();

    private Bitmap lastBitmap;
    /**
     * Result of the last comparison: true when the two latest snapshots were identical. It is read
     * on the next tick to detect the point where a changing screen becomes stable.
     */
    private boolean uiUnchanged;
    /**
     * Set by onBroadcastEvent and cleared once the finished-transition broadcast is sent.
     */
    private boolean transitionPending;

    public UiChangeDetector() {
        // grab current view snapshot
        setLastBitmap(captureView());
    }

    private void setLastBitmap(Bitmap bitmap) {
        lastBitmap = bitmap;
    }

    @WorkerThread
    private void validate() {
        try {
            Bitmap newBitmap = captureView();
            if (newBitmap == null) {
                SdkLogger.logVerbose("validate() New Bitmap returned null.");

            } else {
                if (lastBitmap == null) {
                    SdkLogger.logVerbose("Previous Bitmap returned null. switching it with new Bitmap and updating as 'view-changed'.");

                } else {
                    boolean isEqual = newBitmap.sameAs(lastBitmap);
                    if (!isEqual) {
                        SdkLogger.logVerbose("New UI detected in GPUSnapshot");
                    } else if (transitionPending && !uiUnchanged) {
                        BroadcastHub.getInstance().broadcast("walkme.sdk.BUS_KEY_FINISHED_TRANSITION", null);
                        transitionPending = false;
                    }

                    uiUnchanged = isEqual;
                }
                // A null new snapshot skips this, so the old snapshot stays and a missed capture
                // does not count as a change.
                setLastBitmap(newBitmap);
            }
        } catch (Exception e) {
            SdkLogger.logError("something went wrong. error: %s", e.getMessage());
        }
    }

    @Nullable
    private static Bitmap captureView() {
        Bitmap returnedBitmap = null;
        try {
            Activity activity = AnalyticsTracker.getInstance().getActivity();
            if (activity == null) {
                SdkLogger.logInfo("no activity found.");

            } else {
                View view = activity.getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);

                Bitmap originalBitmap = view.getDrawingCache();

                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);
                // Scaled by 0.8 like the bitmap. Example: a 1080x1920 decor view whose visible
                // frame starts at y=60 gives 48, so the copy is 864 wide and 1536-48 = 1488 tall.
                int statusBarHeight = (int) (rect.top * 0.8);
                // scaled-down copy without the status bar area
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.8), (int) (originalBitmap.getHeight() * 0.8) - statusBarHeight, false);
                // Releases the drawing cache after every capture so it is rebuilt on the next
                // tick.
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(false);
                returnedBitmap = scaledBitmap;
            }
        } catch (Exception e) {
            SdkLogger.logError("something went wrong. error: %s", e.getMessage());
        }
        return returnedBitmap;
    }

    public void start() {
        final Handler handler = new Handler(Looper.getMainLooper());

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on the timer's own thread, so each tick posts validate to the
                // main looper before it touches views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            validate();
                        } catch (Exception e) {
                            SdkLogger.logError("Error: %s", e.getMessage());
                        }
                    }
                });
            }
        };

        // A cancelled java.util.Timer can't be scheduled again, so each start makes a fresh one,
        // which lets start work after stop.
        timer = new Timer();
        timer.schedule(task, 0, 500);
        BroadcastHub.getInstance().register(this,
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED");
    }

    public void stop() {
        timer.cancel();
        BroadcastHub.getInstance().unregister(this);
    }

    @Override
    public void onBroadcastEvent(String key, Bundle value) {
        if (key.equals("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED")) {
            transitionPending = true;
        }
    }
}
