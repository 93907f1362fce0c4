/*
 * Tracks whether the host app is in the foreground and opens or closes an SDK session on each
 * transition. The single shared instance is the registered lifecycle callback and counts resumed
 * activities in sessionDepth. A resume at depth 0 calls setInBackground(false), which runs
 * startSession. A stop that brings the depth to 0 on the current activity calls
 * setInBackground(true), which runs stopSession. start must run first: it installs the crash
 * handler, registers the callbacks and creates the activity map that the callbacks use. initialize
 * then sets up page tracking and requests promotion data.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class SessionTracker implements Application.ActivityLifecycleCallbacks {

    private boolean initialized;
    private ActivityTracker pageTracker;
    /**
     * Created lazily by the synchronized getInstance; volatile so other threads see the published
     * object.
     */
    private static volatile SessionTracker instance = null;
    private AppDefinition config;
    /**
     * Weak, so the tracker does not keep a finished activity alive and get() can return null.
     * stopSession replaces the reference itself with null, which getCurrentActivity checks.
     */
    private WeakReference currentActivity;
    /**
     * The handler that was installed before start; it is called after this tracker reports a
     * crash.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private boolean ready;
    private boolean sessionActive;
    private BroadcastReceiver configurationReceiver;

    private final AnalyticsTracker dataManager;
    private static String appKey;
    private static String appSecret;
    private PromotionManager promotionManager;
    /**
     * Number of activities resumed and not yet stopped; static, so one count serves the whole
     * process.
     */
    private static int sessionDepth;
    private WalkDetector walkDetector;
    private boolean inBackground;
    private boolean wasStopped;
    /**
     * Activities counted in sessionDepth, keyed by the activity object; created by start.
     */
    private SimpleArrayMap activeActivities;

    /**
     * Records the new state, mirrors it into PreferenceStore and switches the session. Going to
     * the background sends app_entered_bg and stops the session only if one is active. Coming to
     * the foreground marks the session active before startSession and sends app_entered_fg after
     * it. Synchronized, so transitions on this instance do not interleave.
     */
    private synchronized void setInBackground(Activity activity, boolean toBackground) {

        SdkLogger.logWithPriority(String.format("setAppInBackground : [%s|%s|%s|%s : %s]",
                sessionActive, wasStopped, inBackground, toBackground, activity == null ? "Background Mode" : activity.getClass().getName()), this.getClass().getName(), 4);

        inBackground = toBackground;

        PreferenceStore.getInstance().setAppInBackground(toBackground);

        if (inBackground) {

            if (sessionActive) {
                dataManager.sendStatsEvent("events", "app_entered_bg", true, null);
                stopSession();
            }

        } else {

            sessionActive = true;
            startSession();
            dataManager.sendStatsEvent("events", "app_entered_fg", true, null);
        }
    }

    public synchronized static SessionTracker getInstance() {

        if (instance == null) {
            instance = new SessionTracker();
        }

        return instance;
    }

    /**
     * Starts marked as in the background, not initialized and with no session. walkDetector and
     * promotionManager stay null until start and the promotion reply set them.
     */
    private SessionTracker() {
        currentActivity = new WeakReference(null);
        walkDetector = null;
        dataManager = AnalyticsTracker.getInstance();
        promotionManager = null;
        inBackground = true;
        wasStopped = false;
        initialized = false;
        sessionActive = false;
        ready = false;
    }

    /**
     * Logs the crash and sends an error report if a session is active. It then waits one second on
     * the crashing thread before passing the exception to the earlier default handler, or ends the
     * process with status 1 when there was none. The finally block makes that hand-off happen even
     * if reporting or the wait fails.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {

        SdkLogger.logException(e);

        SdkLogger.logWithPriority("==ERR Failed to init handleUncaughtException " + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);

        try {
            if (sessionActive && dataManager != null) {
                dataManager.sendErrorLog(thread, e);
            }

            Thread.sleep(1000);

        } catch (Exception ex) {
            // The default handler is invoked in the finally block.
        } finally {
            if (this.defaultExceptionHandler != null)
                this.defaultExceptionHandler.uncaughtException(thread, e);
            else
                System.exit(1);
        }
    }

    /**
     * Walks the view tree breadth first, using the list as a queue, and returns true as soon as a
     * child's toString text contains the dialog title class name. The root itself is not tested,
     * and a tree without a match returns false after every view is visited.
     */
    private boolean containsDialogTitle(View rootView) {

        boolean containsTitle = false;
        ArrayList viewList = new ArrayList();
        viewList.add(rootView);

        do {
            View currRoot = (View) viewList.remove(0);

            if (currRoot instanceof ViewGroup) {

                ViewGroup viewGroup = (ViewGroup) currRoot;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View currView = viewGroup.getChildAt(i);

                    if (currView.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    }

                    viewList.add(currView);
                }
            }
        } while (viewList.isEmpty() == false);

        return containsTitle;
    }


    /**
     * Broadcasts that the app left the foreground, stops sampling and walk detection, and drops
     * the current activity. It also resets the AnalyticsTracker instance and the shake count, and
     * stores the end time that AbbiExpressionParser reads for ABBI(app_was_used). An Exception or
     * Error is only logged and skips the remaining steps; the finally block marks the session
     * inactive in every case.
     */
    private void stopSession() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        BroadcastHub.getInstance().broadcast("walkme.sdk.IS_APP_FOREGROUND", bundle);

        SdkLogger.logWithPriority("stopSession---", this.getClass().getName(), Log.INFO);

        try {

            RealtimeSampler.getInstance().stopSampling();
            walkDetector.stop();
            currentActivity = null;
            AnalyticsTracker.resetInstance();
            ShakeController.getInstance().resetShakeCount();
            ABBI.setVariable(PreferenceStore.appPackage + ".user.last_session_end_ts",
                    System.currentTimeMillis());

        } catch (Exception | Error ex) {

            SdkLogger.logWithPriority("stopSession " + ex.getLocalizedMessage(), this.getClass().getName(), Log.INFO);

        } finally {
            sessionActive = false;
        }
    }

    /**
     * Broadcasts the foreground state, resets and reports the session start, and restarts sampling
     * and walk detection. It then restores the screen name from the stored user place and records
     * the start time. A failure is logged and skips the later steps, and the session is marked
     * active in any case.
     */
    private void startSession() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
        BroadcastHub.getInstance().broadcast("walkme.sdk.IS_APP_FOREGROUND", bundle);

        SdkLogger.logWithPriority("startSession---", this.getClass().getName(), Log.INFO);

        try {

            Session.getInstance().resetSession();
            dataManager.sendStartSession(true);
            // The decider stopped listening when the session went to the background.
            if (wasStopped)
                RealtimeSampler.getInstance().resetDecider();
            RealtimeSampler.getInstance().startSampling();
            walkDetector.start();
            Session.getInstance().setScreenName(UserPlaceStore.getInstance().getUserPlace());

            ABBI.setVariable(PreferenceStore.appPackage + ".user.last_session_start_ts",
                    System.currentTimeMillis());

        } catch (Exception | Error ex) {

            SdkLogger.logWithPriority("startSession " + ex.getLocalizedMessage(), this.getClass().getName(), Log.INFO);

        } finally {

            sessionActive = true;
        }
    }

    /**
     * Takes the app definition, prepares the image cache and page tracker, and asks for
     * promotions. Promotion data reaches PromotionManager only through onSuccessWithHeaders;
     * onSuccess logs the body, or an empty object for null, at error level.
     */
    public void initialize(AppDefinition appConfig) {
        config = appConfig;
        ImageCache.getInstance().initialize();
        pageTracker = new ActivityTracker(AbbiCore.getApplication());
        // The first activity usually resumes before this reply arrives: it is mapped here instead.
        final Activity resumed = getCurrentActivity();
        if (resumed != null) resumed.runOnUiThread(new Runnable() { public void run() { pageTracker.onActivityStarting(resumed); } });
        dataManager.getPromotions(new ResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject == null)
                    jsonObject = new JSONObject();

                SdkLogger.logError("httpCallCompletedWithError() promotion request went wrong. error: "
                        + jsonObject.toString());
            }

            @Override
            public void onSuccessWithHeaders(JSONObject jsonObject, Map headers) {

                promotionManager = PromotionManager.getInstance();
                promotionManager.setPromoData(jsonObject);

                SdkLogger.logWithPriority(jsonObject.toString(), SessionTracker.this.getClass().getName(), Log.INFO);
            }

        });
    }

    /**
     * Sets up tracking for the given credentials and may be called again. Each call replaces the
     * crash handler and walk detector and re-registers the lifecycle callbacks, while the one-time
     * setup below is skipped.
     */
    public void start(String key, String accessKey, Application application) {

        SdkLogger.logWithPriority("App Inspector Started", this.getClass().getName(), Log.INFO);

        // Setup handler for uncaught exceptions. The previous handler is kept at the first start
        // only (no receiver yet, see below), so that it is never this tracker's own.
        if (configurationReceiver == null)
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The installed handler forwards to handleUncaughtException, which ends by calling the
        // saved handler.
        Thread.setDefaultUncaughtExceptionHandler
                (new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, final Throwable e) {

                        handleUncaughtException(thread, e);
                    }
                });

        walkDetector = new WalkDetector();
        // A repeated start registers the callbacks once.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);

        appKey = key;
        appSecret = accessKey;

        initialized = true;

        Session.getInstance().storeCredentials(key, accessKey);

        if (configurationReceiver == null) {
            configurationReceiver = new ConfigurationChangeReceiver();
            AbbiCore.getApplication().registerReceiver(configurationReceiver,
                    new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        }

        // A repeated start keeps the activities counted so far.
        if (activeActivities == null)
            activeActivities = new SimpleArrayMap();
    }


    public void setReady(boolean ready) {
        this.ready = true;
    }

    public void refreshTracker() {
        if (pageTracker != null)
            pageTracker.stopTracking();
    }

    public AppDefinition getConfig() {
        return config;
    }

    public Activity getCurrentActivity() {
        // The reference is cleared when the session stops.
        if (currentActivity == null)
            return null;
        return (Activity) currentActivity.get();
    }

    /**
     * Returns 1 plus one for each root view in the window manager's global root list whose tree
     * holds a dialog title. The list may be an array or an ArrayList. Example: an activity root
     * without a dialog title and one dialog root with a title give 2. Any reflection or other
     * failure is logged and returns the count reached so far, at least 1.
     */
    public int getViewRootViewsCount() {
        int count = 1;

        try {
            // Get the Window Manager.
            Object windowManager = ABBI.getApp().getSystemService("window");

            // Get the global instance of the WindowManager.
            Field windowManagerInstanceField = windowManager.getClass().getDeclaredField("mGlobal");
            windowManagerInstanceField.setAccessible(true);
            Object windowManagerGlobal = windowManagerInstanceField.get(windowManager);

            // Get the root views.
            Field viewsField = windowManagerGlobal.getClass().getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object views = viewsField.get(windowManagerGlobal);

            if(views!=null){


                if(views instanceof Object[]){

                    for (int i = 0; i < ((Object[])views).length; i++) {
                        if(containsDialogTitle((View) ((Object[])views)[i])){
                            count++;
                        }
                    }
                }
                else if(views instanceof ArrayList){

                    for (int i = 0; i <  ((ArrayList)views).size(); i++) {
                        if(containsDialogTitle((View) ((ArrayList)views).get(i))){
                            count++;
                        }
                    }
                }
            }

        } catch (NoSuchFieldException e) {
            SdkLogger.logWithPriority("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.VERBOSE);
        } catch (IllegalAccessException e) {
            SdkLogger.logWithPriority("===ERR IllegalAccessException on getViewRootViewsCount " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.VERBOSE);
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR Exception on getViewRootViewsCount " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.VERBOSE);
        }
        return count;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stops the session and clears initialized. The lifecycle callbacks are not unregistered here,
     * so a later resume at depth 0 starts a session again.
     */
    public void shutdown() {
        stopSession();
        initialized = false;
    }

    public boolean isReady() {
        return ready;
    }

    /* Activity Lifecycle Callbacks */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        SdkLogger.logWithPriority("onActivityCreated : " + activity.getClass().getName(), this.getClass().getName(), Log.INFO);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        SdkLogger.logWithPriority("onActivityDestroyed : " + activity.getClass().getName(), this.getClass().getName(), Log.INFO);
    }

    /**
     * Broadcasts ACTIVITY_DESTROYED on every pause and tells the page tracker the activity is
     * ending, except for the ad activity class named here. Errors are only logged.
     */
    @Override
    public void onActivityPaused(Activity activity) {

        try {
            String activityName = activity.getClass().getCanonicalName();
            SdkLogger.logDebug("onActivityPaused() for activity: %s", activityName);
            BroadcastHub.getInstance().broadcast("walkme.sdk.ACTIVITY_DESTROYED", null);
            if (!"com.google.android.gms.ads.AdActivity".equals(activityName) && pageTracker != null) {
                pageTracker.onActivityEnding(activity);
            }

        } catch (Exception ex) {

            SdkLogger.logError("Error: %s", ex.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        try {
            String activityCanonicalName = activity.getClass().getCanonicalName();
            dataManager.getActivity();

            SdkLogger.logDebug("onActivityResumed-- sessionDepth :  " + sessionDepth);

            // A resume at depth 0 means no other counted activity is running, so it brings the app
            // to the foreground and starts a session before the activity is counted below.
            // Example: at launch the first activity resumes at depth 0, which starts the session
            // and leaves depth 1.
            if (sessionDepth == 0) {

                currentActivity = new WeakReference(activity);

                this.setInBackground(activity, false);

                BroadcastHub.getInstance().broadcast("walkme.sdk.ACTIVITY_CREATED", null);

                dataManager.sendViewTransition(false);

                if (pageTracker != null)
                    pageTracker.onActivityStarting(activity);

            } else {
                // At a depth above 0, the ad activity is neither made current nor handed to the
                // page tracker, but it is still counted below.
                if ("com.google.android.gms.ads.AdActivity".equals(activityCanonicalName) == false) {

                    currentActivity = new WeakReference(activity);

                    BroadcastHub.getInstance().broadcast("walkme.sdk.ACTIVITY_CREATED", null);

                    if (pageTracker != null) {
                        pageTracker.onActivityStarting(activity);
                        ShakeController.getInstance().stopCapture();
                    }
                }
            }

            // Keyed by the activity itself, counted once until it stops; onActivityStopped
            // decrements only for activities marked active here.
            if (activeActivities.put(activity, true) == null)
                sessionDepth += 1;

        } catch (Exception ex) {

            SdkLogger.logError("Error: %s", ex.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        SdkLogger.logWithPriority("onActivitySaveInstanceState : " + activity.getClass().getName(), this.getClass().getName(), Log.INFO);
    }

    @Override
    public void onActivityStarted(Activity activity) {

        SdkLogger.logWithPriority("onActivityStarted : " + activity.getClass().getName(), this.getClass().getName(), Log.INFO);
    }

    @Override
    public void onActivityStopped(Activity activity) {

        try {
            SdkLogger.logDebug("onActivityStopped-- sessionDepth : " + sessionDepth);

            // Decrements only for an activity still marked active, so a stop without a matching
            // resume does not lower the depth.
            if (activeActivities.remove(activity) != null) {
                sessionDepth -= 1;
            }

            // Only a stop that leaves depth 0 and matches the current activity, compared by
            // toString text, sends the app to the background. Example: A resumes (1), B resumes
            // (2) and becomes current, A stops (1), B stops (0), and the app goes to the
            // background.
            if (sessionDepth == 0 && currentActivity != null && currentActivity.get() != null) {

                if (activity.toString().equals(currentActivity.get().toString())) {

                    // wasStopped tells startSession to reset the sampler's decider at later
                    // foreground transitions.
                    wasStopped = true;

                    this.setInBackground(activity, true);
                }
            }

            SdkLogger.logWithPriority("onActivityStopped : " + activity.getClass().getName(), this.getClass().getName(), Log.INFO);

            // The walk detector is stopped on every activity stop, not only when the app goes to
            // the background.
            if (walkDetector != null) {
                walkDetector.stop();
            }

        } catch (Exception ex) {

            SdkLogger.logError("Error: %s", ex.toString());
        }
    }

}
