/*
 * Records a walk-through. While active it listens for touches on native views and taps on web
 * elements in the current activity. It appends a JSON step for each to recordedSteps and shows a
 * short description in a status banner. One ActivityViewHandler per activity class feeds touches
 * to onTouchMapped, and startViewCapture replaces that handler whenever capture restarts. When the
 * host checks isAvailable and steps exist, a dialog asks for a name. Add then sends all steps as
 * one report before the host is told the state finished.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughCaptureMode extends CaptureState implements ViewTouchMonitor.TouchCallback {
    /**
     * Capture handlers keyed by the canonical class name of their activity.
     */
    private final SimpleArrayMap<String, ActivityViewHandler> capturesByActivity = new SimpleArrayMap<>();
    /**
     * Every recorded step in tap order, from native and web taps alike; the Add button sends it as
     * a whole.
     */
    private final JSONArray recordedSteps = new JSONArray();
    private final StatusBanner statusBanner;
    private final Point screenSize;
    private final Handler mainHandler;

    /**
     * The last native view recorded, held weakly so it does not keep a destroyed view alive; used
     * to skip repeat touches on it.
     */
    private WeakReference lastPressedView;

    public WalkthroughCaptureMode(CaptureDialogHost host) {
        super(host, 2);
        statusBanner = new StatusBanner(host.getAppContext());
        screenSize = ViewUtils.getScreenSize(getHost().getAppContext());
        mainHandler = new Handler(Looper.getMainLooper());
        lastPressedView = new WeakReference(null);
    }

    /**
     * A TextView gives its text, a ViewGroup the text of its first direct TextView child, and
     * anything else its resource name. The child-text case returns the text as is; the other cases
     * are wrapped, as in Tapped on 'name'.
     */
    private String describeTappedView(View view) {
        String name = null;
        if (view instanceof TextView) {
            name = getTextSnippet((TextView) view);
        } else if (view instanceof ViewGroup) {
            // If ViewGroup has a TextView child, Use the first TextView we find.
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View v = viewGroup.getChildAt(i);
                if (v instanceof TextView) {
                    return getTextSnippet((TextView) v);
                }
            }
            name = ViewUtils.getViewResourceName(view);
        } else {
            name = ViewUtils.getViewResourceName(view);
        }
        return "Tapped on '" + name + "'";
    }

    private String getTextSnippet(TextView textView) {
        String text = ViewUtils.getTextOrDescription(textView);
        // Text longer than 100 characters is cut to its first 100.
        if (text.length() > 100)
            text = text.substring(0, 100);
        return text;
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        // While the mode is inactive the banner is hidden, not removed.
        statusBanner.setHidden(!active);
    }

    @Override
    public boolean onTouchMapped(final View view, final int x, final int y, final boolean clickable) {

        // Repeated touches on one view record one step until a different view is touched.
        if (lastPressedView.get() != null && lastPressedView.get() == view) {
            SdkLogger.logInfo("onMappedViewTouch() %s is the same view that was pressed.",
                    "mLastViewPressed");
            return false;
        }

        final Activity activity = SessionTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            SdkLogger.logWarning("onMappedViewTouch() current activity returned null.");
            return false;
        }
        SdkLogger.logDebug("onMappedViewTouch() current activity %s", activity.getClass().getSimpleName());
        try {
            // The step is stored before lastPressedView changes, so a JSON failure leaves the
            // previous view as the one to skip.
            recordedSteps.put(new WalkthroughStepPojo(view, activity).toArtifactJson());
            lastPressedView = new WeakReference(view);
            final String description = describeTappedView(view);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusBanner.setMessage(description);
                }
            });
        } catch (JSONException e) {
            SdkLogger.logError("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        statusBanner.show();
        startViewCapture();
    }

    @Override
    public void onStop() {
        super.onStop();
        statusBanner.hide();
        // Each stored handler is stopped, but the map keeps them. A later startViewCapture finds
        // the entry for its class and stops it again before replacing it.
        for (int i = 0; i < capturesByActivity.size(); i++) {
            ActivityViewHandler handler = capturesByActivity.valueAt(i);
            handler.stop();
        }
    }

    @Override
    public boolean isAvailable() {
        // The result is the parent's. The dialog is a side effect, shown only when at least one
        // step was recorded.
        boolean isAvailable = super.isAvailable();
        int stepCount = recordedSteps.length();
        if (stepCount > 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog("Walk-Thru Recorded");
            final SdkUtils.InputFieldHolder holder = SdkUtils.createInputField(getHost().getAppContext(), "Walk-Thru name", null);
            confirmDialog.setCustomView(holder.getContainer());
            // Add becomes the dialog's positive button and Cancel the neutral one, following
            // ConfirmDialog.addButton.
            confirmDialog.addButton("Add", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String recordedJson = recordedSteps.toString();
                    // The report carries the typed name, a CRC32 of the steps' JSON text, the
                    // walkthrough type, the steps themselves and false.
                    CaptureReport report = new CaptureReport(
                            holder.getInput().getText().toString(),
                            Crc32Hasher.crc32(recordedJson),
                            "walkthrough",
                            recordedSteps,
                            false);
                    report.send(AnalyticsTracker.getInstance().getHttpClient());
                    getHost().dismissDialogIfPossible(confirmDialog);
                    getHost().onStateFinished();
                }
            });
            confirmDialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    getHost().onStateFinished();
                }
            });
            getHost().showDialogIfPossible(confirmDialog);
        }
        return isAvailable;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        SdkLogger.logDebug("onActivityCreated()");
        // Capture restarts when the state finishes, replacing this activity class's handler.
        startViewCapture();
    }

    /**
     * Starts a handler for the current activity, if there is one, and stores it under the activity's
     * canonical class name. A second start for the same class stops the stored handler and replaces it.
     */
    void startViewCapture() {
        Activity activity = SessionTracker.getInstance().getCurrentActivity();
        if (activity == null)
            return;
        // The handler watches the activity under the given view id, uses the screen size, and has
        // this object as its touch callback.
        ActivityViewHandler handler = new ActivityViewHandler(activity,
                R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch,
                screenSize,
                this);
        handler.setWebViewListener(new WebTouchMapper(
                new WebTouchMapper.ElementMapListener() {
                    @Override
                    public void onElementTapped(WebView wv, String elementId, String viewRef, final String viewDesc) {
                        try {
                            Activity activity = (Activity) wv.getContext();
                            JSONObject artifact = new WalkthroughStepPojo(wv, activity, elementId, viewRef, viewDesc).toArtifactJson();
                            recordedSteps.put(artifact);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusBanner.setMessage(viewDesc);
                                }
                            });
                        } catch (Exception err) {
                            SdkLogger.logError("error: %s", err.getMessage());
                        }
                    }
                })
        );
        // The old handler for this activity class is stopped before the new one starts, so this
        // method never leaves two handlers running for one class.
        ActivityViewHandler previous = capturesByActivity.get(activity.getClass().getCanonicalName());
        if (previous != null)
            previous.stop();
        handler.start();
        capturesByActivity.put(handler.getActivityRef().get().getClass().getCanonicalName(), handler);
    }

}
