/*
 * Holds the SDK's static core state and routes the facade calls to the trackers, session and
 * stores. start creates the single instance, which records the Application and starts the session
 * tracker, then replays persisted flags and requests the remote configuration. fetchConfig turns
 * the configuration response and its headers into an AppDefinition, a resource sync and optional
 * preview, capture and debug modes. On the first request it also either initializes or shuts down
 * the session tracker. Flags set through applyFlag are saved as a JSON list so that init and start
 * can apply them again.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbbiCore {

    /**
     * Set only by start; once it is non-null, later start calls do nothing.
     */
    private static AbbiCore instance = null;

    /**
     * Filled by init, by the constructor, or lazily by reflection in getApplication; the
     * constructor overwrites whatever was there.
     */
    private static volatile Application application = null;

    /**
     * Returns null when the tracker throws instead of propagating the error.
     */
    public static synchronized Activity currentActivity() {
        Activity activity = null;
        try {
            activity = AnalyticsTracker.getInstance().getActivity();
        } catch (Exception e) {
            SdkLogger.logWithPriority("Failed get activity ABBI", ABBI.class.getName(), Log.INFO);
        }
        return activity;
    }

    /**
     * Each recognized value changes one setting, for example 0 selects the QA environment and 1111
     * STAGING. Unrecognized values change nothing. Every value, recognized or not, is persisted
     * afterwards, so restoreFlags replays it on the next init or start.
     */
    public static void applyFlag(int flag) {
        switch (flag) {
            case 1578:
                SessionTracker.getInstance().setReady(true);
                break;
            case 17392:
                SdkLogger.toastEnabled = true;
                break;
            case 8888:
                SessionTracker.getInstance().refreshTracker();
                break;
            case 0:
                ABHttpClient.setEnvironment("QA");
                break;
            case 1111:
                ABHttpClient.setEnvironment("STAGING");
                break;
            case 1234:
                PromotionDecider.simulateEnabled = false;
                break;
            case 9999:
                RealtimeSampler.getInstance().bypassRealtimeAlgo();
                break;
            case 1739:
                SdkLogger.loggingEnabled = true;
                break;
            case 5320:
                PromotionDecider.limitsDisabled = true;
                break;
            default:
                break;
        }
        persistFlag(flag);
    }

    public static void sendEvent(int eventType, Object jsonObject) {
        AnalyticsTracker.getInstance().sendClickEvent(eventType,jsonObject);
    }

    @SuppressWarnings("rawtypes")
    public static void sendGoal(int eventType, String name, Map jsonObject) {
        // A null map is replaced so the goal is still sent, with an empty JSON object as its data.
        if (jsonObject == null)
            jsonObject = new HashMap();

        AnalyticsTracker.getInstance().sendGoalEvent(eventType, name, new JSONObject(jsonObject));
    }

    /**
     * Taking the application context lets any Context be passed in; flags are restored only after
     * the Application is stored.
     */
    public synchronized static void init(Context context) {
        application = (Application) context.getApplicationContext();
        restoreFlags();
    }

    /**
     * The value is stored as a string through "" + value, so null is stored as "null"; any failure
     * is logged and not thrown.
     */
    public static void setVariable(String key,Object value){

        try{
            SdkLogger.logWithPriority("ABBI setVariable [key : "+key+", value :"+value+"] ",ABBI.class.getName(), Log.DEBUG);
            MultiprocessPerferencesProvider.PreferencesEditor editor = MultiprocessPerferencesProvider.createReader(getApplication()).edit();
            editor.put(key,"" + value);
            editor.apply();
        }catch (Exception e) {
            SdkLogger.logWithPriority("Can't set ABBI variable [key : "+key+", value :"+value+"] , err "+e.getLocalizedMessage(), ABBI.class.getName(), Log.ERROR);
        }
    }

    /**
     * Only the first call has an effect. The order is fixed: the constructor records the
     * Application and starts the session tracker, flags are replayed, then the configuration is
     * fetched as a first request.
     */
    public static void start(String appId, String appKey, Application application) {
        if(instance == null){
            instance = new AbbiCore(appId,appKey,application);
            restoreFlags();
            fetchConfig(true); //first flow
        }
    }


    public AbbiCore(String appId, String appKey, Application application) {
        AbbiCore.application = application;
        Log.d(ABBI.class.getName(), "ABBI SDK (v" + Session.getInstance().getSdkVersion() + ") Started with app : " + Session.getInstance().getAppName() + " AND Abbi APP_ID = " + appId);
        SessionTracker.getInstance().start(appId, appKey, application);
    }

    /**
     * All the work happens in onSuccessWithHeaders; the plain onSuccess callback only logs an
     * error.
     */
    public static void fetchConfig(boolean firstRequest) {
        try {
            AnalyticsTracker.getInstance().getPromotions(new ResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    SdkLogger.logError("Failed to request ABBIInner first request.", new Object[0]);
                }

                @Override
                public void onSuccessWithHeaders(JSONObject response, Map headers) {
                    try {
                        AppDefinition appDefinition = new AppDefinition(response, headers);
                        Session.getInstance().setAppDefinition(appDefinition);

                        try {
                            // A resource section that is missing or malformed is logged here
                            // without stopping the header handling below.
                            ContentSyncManager.syncVersions(getApplication(),response.getJSONObject("__ctx__").getJSONObject("resources"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SdkLogger.logError("Failed to parse resources: %s", new Object[]{e.getMessage()});
                        }

                        // Each header is read with MapUtils.getFirstValue, and each mode below is
                        // switched on only when its header is present.
                        String cba = MapUtils.getFirstValue(headers, "x-abbi-cba");
                        String previewMode = appDefinition.getPreviewMode();
                        String capture = MapUtils.getFirstValue(headers, "x-abbi-capture");
                        String snapshot = MapUtils.getFirstValue(headers, "x-abbi-app-snapshot");
                        String exprPreview = MapUtils.getFirstValue(headers, "x-abbi-expr-preview");
                        String debug = MapUtils.getFirstValue(headers, "x-abbi-debug");
                        String ucls = MapUtils.getFirstValue(headers, "x-abbi-ucls");
                        String ip = MapUtils.getFirstValue(headers, "x-abbi-ip");

                        if (cba != null) {
                            Log.d(getClass().getName(), "=== ABBI App Integrating..");
                            AnalyticsTracker.getInstance().httpClient.uploadIcon(cba);
                        }


                        if (previewMode != null) {
                            SdkLogger.toast("Preview mode on");
                            PromotionManager.getInstance().setPreviewJson(previewMode);
                        }

                        if (capture != null) {
                            SdkLogger.toast("Screen-capture mode on");
                            PromotionManager.getInstance().setScreenCaptureId(capture);
                        }
                        if (exprPreview != null) {
                            SdkLogger.toast("Expression preview mode on");
                            PromotionManager.getInstance().setExpressionVariables(exprPreview);
                        }
                        if (snapshot != null) {
                            SdkLogger.toast("Snapshot mode on");
                            PromotionManager.getInstance().setSnapshotId(snapshot);
                        }

                        if (ucls != null) {
                            Session.getInstance().setUserClass(ucls);
                        }

                        if (ip != null) {
                            Session.getInstance().setUserToken(ip);
                        }

                        // The debug header goes through applyFlag, so both flags are also
                        // persisted and return on the next start.
                        if (debug != null) {
                            applyFlag(9999);
                            applyFlag(1739);
                        }

                        // With a null response on the first request neither initialize nor
                        // shutdown runs. Later requests only redispatch the promotion mode.
                        if(firstRequest) {
                            if(response != null) {
                                // check if sdk is enabled by the server
                                if(appDefinition.isEnabled()) {
                                    SessionTracker.getInstance().initialize(appDefinition);
                                }else {
                                    SessionTracker.getInstance().shutdown();
                                    // Unregistering keeps lifecycle callbacks from reaching the
                                    // disabled tracker.
                                    application.unregisterActivityLifecycleCallbacks(SessionTracker.getInstance());
                                    SdkLogger.logWithPriority("(!!!) ABBI SDK DISABLED", getClass().getName(), Log.INFO);
                                }
                            }
                        }else {
                            PromotionManager.getInstance().dispatchMode();
                        }
                    } catch (Exception e) {
                        SdkLogger.logError("Failed. error: %s", new Object[]{e.getMessage()});
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.logError("Failed. error: %s", new Object[]{e.getMessage()});
        }
    }

    /**
     * When reflection fails the method returns null, and the next call tries again.
     */
    public synchronized static Application getApplication() {
        if (application == null) {
            try {
                application = reflectApplication();
            } catch (Exception e) {
                SdkLogger.logWithPriority("Failed get APP from Reflection..", ABBI.class.getName(), Log.INFO);
            }
        }
        return application;
    }

    /**
     * Flags are kept under appPackage + ".app.flags" as {"key":[...]}. Example: with
     * {"key":[1739]} stored, flag 5320 writes {"key":[1739,5320]} through setVariable, while flag
     * 1739 returns without writing. Nothing stored starts from an empty list. Stored JSON without
     * a "key" array throws, and the error is only logged.
     */
    private static void persistFlag(int flag) {
        SdkLogger.logWithPriority("persistFlag", AbbiCore.class.getName(), Log.INFO);
        try {
            final String key = PreferenceStore.appPackage + ".app.flags";
            Object stored = PreferenceStore.getInstance().getValue(key);
            JSONObject flags = new JSONObject(stored != null ? stored.toString() : "{\"key\":[]}");
            if (flags != null) {
                SdkLogger.logWithPriority("persistFlag - flags found " +  flags.toString(), AbbiCore.class.getName(), Log.INFO);
                final JSONArray keys = flags.optJSONArray("key");
                for (int i = 0; i < keys.length(); i++) if (keys.getInt(i) == flag) return;
                keys.put(flag);
                setVariable(key,flags.toString());
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===== persistFlag ", AbbiCore.class.getName(), Log.INFO);
        }
    }

    /**
     * Calls the static ActivityThread.currentApplication through reflection; a missing class or
     * method throws to the caller.
     */
    public static Application reflectApplication() throws Exception {
        final Class<?> activityThread = Class.forName("android.app.ActivityThread");
        final Method method = activityThread.getMethod("currentApplication");
        return (Application) method.invoke(null, (Object[]) null);
    }

    /**
     * If no value is stored or it isn't valid JSON, the exception is logged and no flag is
     * applied. Each replayed flag goes through applyFlag, which also calls persistFlag; that skips
     * values already in the list it reads.
     */
    private static void restoreFlags() {
        SdkLogger.logWithPriority("initAppFlags", AbbiCore.class.getName(), Log.INFO);
        try {
            final String key = PreferenceStore.appPackage + ".app.flags";
            JSONObject flags = new JSONObject(PreferenceStore.getInstance().getValue(key).toString());
            if (flags != null) {
                SdkLogger.logWithPriority("initAppFlags - flags found " +  flags.toString(), AbbiCore.class.getName(), Log.INFO);
                final JSONArray keys = flags.optJSONArray("key");
                for (int i = 0; i < keys.length(); i++) {
                    int flag = keys.getInt(i);
                    applyFlag(flag);
                }
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===== initAppFlags ", AbbiCore.class.getName(), Log.INFO);
        }
    }
}
