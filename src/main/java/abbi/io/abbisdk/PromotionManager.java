/*
 * Holds the single store of parsed promotion data and the run mode, and starts that mode once data
 * arrives. setPromoData() parses the JSON, in preview form when a preview JSON was set earlier.
 * dispatchMode() then prepares local notifications, ad registrations and linked fragments, hands
 * the promotion context to PromotionFilter, and picks one mode, with screen capture first, then
 * the expression-variable test, then preview, then default. The preview and default modes
 * broadcast PREVIEW_MODE or DATA_FETCHED, which lets PromotionDecider start deciding.
 * PromotionDecider also reads dynamic promotions, promotion lookups and the snapshot id from here.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;
import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;
import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PromotionManager {
    private static final PromotionManager instance = new PromotionManager();
    /**
     * Promotion context taken from the last parsed data, which dispatchMode() passes to
     * PromotionFilter; it stays null until a setPromoData() call gets that far.
     */
    private AppConfig promoStore;
    private PromotionData promoData;
    /**
     * Local-notification payloads keyed by promotion id; handleNotifications() rebuilds them and
     * startDefaultMode() saves or clears them.
     */
    private JSONObject localNotificationsJson = new JSONObject();
    /**
     * Maps a promotion id to its linked-promotion Fragment; handleLinkedPromotions() fills it and
     * getLinkedFragment() reads it.
     */
    private final HashMap linkedFragments = new HashMap();
    private final PromotionSelector dynamicPromotions = new PromotionSelector();
    /**
     * Each mode string starts empty; a non-empty value selects its mode in dispatchMode(). A
     * non-empty snapshotId makes PromotionDecider load promotions as SNAPSHOT views.
     */
    private String screenCaptureId = "";
    private String expressionVariables = "";
    private String previewJson = "";
    private String snapshotId = "";

    private PromotionManager() {
    }

    public synchronized static PromotionManager getInstance() {
        return instance;
    }

    /**
     * Starts sampling, then stores or cancels the local-notification set, and refreshes the
     * dynamic list last. An empty set cancels the heartbeat and drops the saved set; otherwise the
     * set is saved and the background service is started.
     */
    private void startDefaultMode() {
        // The snapshot id is only logged here.
        String snapshotId = getSnapshotId();
        if (!snapshotId.isEmpty()) {
            SdkLogger.logInfo("====================== APP SNAPSHOT MODE ====================");
        }
        RealtimeSampler.getInstance().startSampling();

        if (localNotificationsJson == null || localNotificationsJson.length() < 1) {
            ABLocalNotificationsPeriodicTaskReceiver.cancelHeartBeat(ABBI.getApp().getApplicationContext());
            ABBI.getApp().getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE).edit()
                    .remove("abbi.io.local_notifications.promotions").apply();
        } else {
            ABBI.getApp().getSharedPreferences(PreferenceStore.sdkPrefsName, Context.MODE_PRIVATE).edit()
                    .putString("abbi.io.local_notifications.promotions", localNotificationsJson.toString()).apply();
            Intent i = new Intent(ABBI.getApp(), ABLocalNotificationsBackgroundService.class);
            ABBI.getApp().startService(i);
        }


        refreshDynamicList();
    }

    /**
     * The preview JSON carries a "content" field that is itself an encoded JSON string, so it is
     * decoded twice. "cls" picks a walkthrough, a builder promotion or a local notification, and
     * any other value does nothing. Preview items use -1 as their promotion id, and errors are
     * only logged.
     */
    private void showPreview() {
        try {
            JSONObject json = SdkUtils.decodeJsonObject(previewJson);
            if (json != null) {
                JSONObject contentJson = SdkUtils.decodeJsonObject(json.optString("content", null));
                if (contentJson == null) {
                    SdkLogger.logError("couldn't find content of preview. json: %s", json.toString());
                    return;
                }

                switch (json.optString("cls", "")) {
                    case "WALKTHROUGH":
                        RealtimeSampler.getInstance().doWalkthrough(contentJson);
                        break;
                    case "PROMOTION_BUILDER":
                        contentJson.put("promotion_id", -1);
                        ABPromotionLoader.loadPromotionIfPossible(SessionTracker.getInstance().getCurrentActivity(), new PromotionViewPojo(contentJson, PromotionViewPojo.PromotionViewType.PREVIEW));
                        ShakeController.getInstance().start(contentJson);
                        break;
                    case "LOCAL_NOTIFICATION":
                        Notification n = LocalNotificationManager.getInstance(AbbiCore.getApplication()).buildNotification("-1", contentJson, PromotionViewPojo.PromotionViewType.PREVIEW);
                        LocalNotificationManager.getInstance(AbbiCore.getApplication()).notifyPromotion(-1L, n);
                        break;
                }
            }
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
    }

    /**
     * Entries are keyed by String.valueOf(id). Each dispatch starts a new object, so a promotion
     * that no longer triggers is dropped. Needs promoData to be set; dispatchMode() checks this.
     */
    private void handleNotifications() {
        localNotificationsJson = new JSONObject();
        List<PromotionPojo> promos = promoData.getTriggeredPromotions();
        if (promos == null) return;
        // Each entry has its own try, so one failing promotion does not stop the rest.
        for (PromotionPojo n : promos) {
            try {
                localNotificationsJson.put(String.valueOf(n.getId()), n.getData());
            } catch (Exception e) {
                SdkLogger.logWithPriority("===ERR handleNotifications " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
            }
        }
    }

    /**
     * One try wraps the whole loop, so the first failing promotion stops the fragments after it
     * from being built, while earlier ones stay in the map. Running it again overwrites entries
     * with the same id.
     */
    private void handleLinkedPromotions() {
        SdkLogger.logWithPriority("==handleLinkedPromotions ", RealtimeSampler.class.getName(), Log.ERROR);

        try {
            for (Long promoId : promoData.getSeenPromotionIds()) {
                PromotionPojo promotionPojo = getPromotion(promoId);
                Fragment fragment = ABPromotionLoader.getLinkedPromotionFragment(new PromotionViewPojo(promotionPojo.getData(), PromotionViewPojo.PromotionViewType.LINKED_PROMOTION));
                linkedFragments.put(promotionPojo.getId(), fragment);
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("==ERR handleLinkedPromotions " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.ERROR);
        }
    }

    /**
     * For type 4 promotions only, sends a synchronous local broadcast that registers the ad. The
     * broadcast carries the widgets.data cta and ssp and the class of the tracked activity, which
     * is read once before the loop; a failure is caught per promotion.
     */
    private void handleAdRegistrations() {
        List<PromotionPojo> promos = promoData.getLinkedPromotions();
        Activity activity = AnalyticsTracker.getInstance().getActivity();
        if (promos == null) return;
        for (PromotionPojo p : promos) {
            // type 4: happy moment ad
            if (p.getType() == 4) {
                JSONObject data = new JSONObject();
                try {
                    JSONObject widgets = p.getData().optJSONObject("widgets");
                    data.put("action", "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
                    data.put("cta", widgets.optJSONObject("data").optString("cta"));
                    data.put("ssp", widgets.optJSONObject("data").optString("ssp"));
                    data.put("activity", activity.getClass().getName());
                    data.put("promotion_id", p.getId());
                    Intent i = new Intent("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
                    i.putExtra("abbi.intent.data", data.toString());
                    LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(i);
                } catch (Exception e) {
                    SdkLogger.logWithPriority("==ERR Load promotion calback", RealtimeSampler.class.getName(), Log.ERROR);
                }
            }
        }
    }


    /**
     * Delegates to promoData, so setPromoData() must have run first.
     */
    public PromotionPojo getPromotion(long promoId) {
        return promoData.getPromotion(promoId);
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    /**
     * previewJson is read here, so setPreviewJson() must come first for the data to be parsed in
     * preview form. If the constructor throws, the earlier data stays; if init() throws, the new
     * object is already stored.
     */
    public synchronized void setPromoData(JSONObject promoJson) {
        try {
            promoData = new PromotionData(promoJson, !previewJson.isEmpty());
            promoStore = promoData.getContext();
            promoData.init();
        } catch (Exception e) {
            SdkLogger.logError("setPromoData() crashed. error: " + e.getMessage());
        }
    }

    /**
     * Shares this object's lock with refreshDynamicList(), so a pick and a refresh never run at
     * the same time.
     */
    public synchronized PromotionPojo getDynamicPromotion() {
        return dynamicPromotions != null ? dynamicPromotions.selectPromotion() : null;
    }

    public void markPromotionShown(long promoId) {
        promoData.completePromotion(promoId);
    }

    public void setExpressionVariables(String json) {
        this.expressionVariables = json;
    }

    public Fragment getLinkedFragment(long promoId) {
        return (Fragment) linkedFragments.get(promoId);
    }

    public synchronized void refreshDynamicList() {
        // Skipped with a log line while no data has been parsed.
        if (dynamicPromotions != null && promoData != null) {
            dynamicPromotions.setPromotions(promoData);
        } else {
            SdkLogger.logWithPriority("==WARN setDynamicPromotionsList  : " + dynamicPromotions + " , " + promoData, RealtimeSampler.class.getName(), Log.VERBOSE);
        }
    }

    public void setScreenCaptureId(String id) {
        this.screenCaptureId = id;
    }

    public void setPreviewJson(String json) {
        previewJson = json;
    }

    /**
     * Any non-empty preview JSON counts; PromotionDecider.decide() skips deciding in this mode.
     */
    public boolean isPreviewMode() {
        return !previewJson.isEmpty();
    }

    public PromotionData getPromoData() {
        return promoData;
    }

    public String getScreenCaptureId() {
        return screenCaptureId;
    }

    /**
     * The three preparation steps run only when parsed data with a context exists; mode selection
     * happens either way.
     */
    public void dispatchMode() {
        if (promoData != null && promoData.getContext() != null) {
            handleNotifications();
            handleAdRegistrations();
            handleLinkedPromotions();
        }

        // Runs even without data, passing whatever context the last setPromoData() stored.
        PromotionFilter.getInstance().setPromotionContext(promoStore);

        // Only the first non-empty mode string wins. For example, with both a screen capture id
        // and a preview JSON set, only capture starts, and PromotionDecider receives neither
        // DATA_FETCHED nor PREVIEW_MODE from this call.
        if (!screenCaptureId.isEmpty()) {//SCREEN CAPTURE MODE
            SdkLogger.logInfo("====================== SCREEN CAPTURE MODE ====================");

            ShakeController.getInstance().startCapture();
        } else if (!expressionVariables.isEmpty()) {//EXPRESSION VARIABLES TEST MODE
            SdkLogger.logInfo("====================== EXPRESSION VARIABLES TEST MODE ====================");
            ShakeController.getInstance().startVariableTest();
        } else if (!previewJson.isEmpty()) {
            SdkLogger.logInfo("====================== PREVIEW MODE ====================");
            showPreview();
            BroadcastHub.getInstance().broadcast("walkme.sdk.PREVIEW_MODE", null);
        } else {//DEFAULT MODE
            SdkLogger.logInfo("====================== DEFAULT  MODE ====================");

            if (!PromotionDecider.simulateEnabled) SdkLogger.logInfo("====================== SIMULATE  MODE ====================");

            // Notifications are saved and the dynamic list refreshed before DATA_FETCHED goes out,
            // so the list is ready by the time the decider stops waiting for data.
            startDefaultMode();
            BroadcastHub.getInstance().broadcast("walkme.sdk.DATA_FETCHED", null);
        }
    }

    public String getExpressionVariables() {
        return expressionVariables;
    }

    public String getSnapshotId() {
        return snapshotId;
    }
}
