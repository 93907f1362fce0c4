/*
 * Decides, on a background worker, whether to present a promotion once the screen settles.
 * Broadcast events from BroadcastHub update the flags for data pending, screen static, decision
 * paused and promotion showing. Configuration, UI-change and unlisted events also run decide(),
 * which checks those flags and then tries, in order, a pending safe-start promotion, the first
 * regular promotion whose filter passes, and a dynamic promotion that passes impression caps, idle
 * time, window count and its filter. Walkthroughs go to a WalkthroughController, which reports
 * back through listener callbacks. The safe-start id and the session timer are static, so every
 * instance shares them.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDecider implements WalkthroughController.WalkthroughListener, BroadcastHub.BroadcastListener {
    /**
     * Pending safe-start promotion id as a decimal string; it is static, so it can be set apart
     * from any instance, and it is read by hasSafeStartPromo().
     */
    public static String promoId;
    /**
     * Shared by all instances; each constructor replaces it with a new UiChangeDetector.
     */
    private static UiChangeDetector sessionTimer;
    /**
     * When true, both impression-cap checks allow every promotion.
     */
    public static boolean limitsDisabled = false;
    /**
     * PromotionManager logs simulate mode when this is false.
     */
    public static boolean simulateEnabled = true;
    /**
     * Set when decide() starts presenting and cleared by PROMOTION_DESTROYED; while true, no new
     * promotion is chosen.
     */
    private boolean promoShowing;
    private boolean screenStatic = true;
    /**
     * Background worker that runs every decision and broadcast handler of this class.
     */
    private final BackgroundWorker worker = RealtimeSampler.getInstance().getRealtimeData();
    /**
     * True until DATA_FETCHED or PREVIEW_MODE arrives, unless promotion data already existed at
     * construction.
     */
    private boolean dataPending;
    private final WalkthroughController walkthroughPresenter;
    /**
     * Raised while a walkthrough runs or restarts its steps; cleared by onWalkthroughFinished() or
     * a walkthrough dismiss event.
     */
    private boolean decisionPaused;

    public PromotionDecider() {
        registerEvents();
        dataPending = PromotionManager.getInstance().getPromoData() == null;
        walkthroughPresenter = new WalkthroughController(this);
        decisionPaused = false;
        sessionTimer = new UiChangeDetector();
    }

    /**
     * Tags the promotion JSON with its id. It then loads the promotion as a SNAPSHOT view when
     * PromotionManager holds a non-empty snapshot id, and as DEFAULT otherwise.
     */
    private void loadPromotion(final PromotionPojo promo) throws JSONException {
        promo.getData().put("promotion_id", promo.getId());
        final String snapshotId = PromotionManager.getInstance().getSnapshotId();
        ABPromotionLoader.loadPromotion(promo, snapshotId == null || snapshotId.isEmpty() ? PromotionViewPojo.PromotionViewType.DEFAULT : PromotionViewPojo.PromotionViewType.SNAPSHOT);
    }

    /**
     * Hands a happy moment ad to the host through a synchronous local broadcast carrying cta, ssp,
     * the activity class name and the id, read from the promotion's widgets.data. A missing
     * widgets or data object throws, and tryPresentingDynamic() catches it.
     */
    private void showHappyMoment(final PromotionPojo currentPromo, final Activity activity) throws JSONException {
        currentPromo.getData().put("promotion_id", currentPromo.getId());
        JSONObject data = new JSONObject();
        JSONObject widgets = currentPromo.getData().optJSONObject("widgets");
        data.put("action", "abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        data.put("cta", widgets.optJSONObject("data").optString("cta"));
        data.put("ssp", widgets.optJSONObject("data").optString("ssp"));
        data.put("activity", activity.getClass().getName());
        data.put("promotion_id", currentPromo.getId());
        Intent i = new Intent("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        i.putExtra("abbi.intent.data", data.toString());
        LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(i);
        RealtimeSampler.getInstance().updateLastImpression(0L);
    }

    /**
     * Synchronized and posted to the worker, so only one decision runs at a time per instance. The
     * guards come in a fixed order: data missing, a walkthrough running or paused, a moving
     * screen, then safe start, preview mode and a promotion already showing. Each guard ends the
     * call before anything is presented.
     */
    @WorkerThread
    private synchronized void decide(final boolean fromUi, final RealtimeSampler.SamplingTimestamps st) {
        if (dataPending) {
            SdkLogger.logVerbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        // While a walkthrough owns the screen, a UI-triggered call passes the change to the
        // walkthrough instead of picking a promotion.
        if (walkthroughPresenter.isShowingPromotion() || decisionPaused) {
            SdkLogger.logVerbose("decide() stopped. walkthrough running.");
            if (fromUi) {
                SdkLogger.logVerbose("decide() in PromotionPresenterDecider was triggered by UI");
                walkthroughPresenter.onUiUpdate();
            }
            return;
        }

        if (!screenStatic) {
            SdkLogger.logVerbose("decide() stopped. screen is not static.");
            return;
        }

        // The safe-start id is cleared only after it was shown, so it appears once. If
        // trySafeStart() fails, the id stays set and the preview check runs; that check is reached
        // only when no safe-start promotion was shown.
        if (hasSafeStartPromo() && trySafeStart()) {
            SdkLogger.logVerbose("Safe start pending promotion shown");
            promoId = null;
            return;
        } else if (PromotionManager.getInstance().isPreviewMode()) {
            SdkLogger.logVerbose("Preview Mode , skip decide");
            return;
        }

        if (promoShowing) {
            SdkLogger.logVerbose("decide() stopped. already showing promotion");
            return;
        }

        // Set before presenting so that a failure path can clear it. tryPresentingStatic() returns
        // false after starting a walkthrough, so that call also goes on to the dynamic path.
        promoShowing = true;
        if (tryPresentingStatic()) {
            SdkLogger.logVerbose("Static promotion shown");
            return;
        }

        // The flag now follows the dynamic result; for example, when no dynamic promotion is ready
        // it drops back to false and a later decision may try again.
        promoShowing = tryPresentingDynamic(st);
        if (promoShowing) {
            SdkLogger.logVerbose("Dynamic promotion shown");
        }
    }

    /**
     * Checks the session impression limits for dynamic popups (type 1) and happy moment ads (type 4).
     * Other types are rejected; a failure while reading the config lets the promotion through.
     */
    private boolean isAllowedByType(final int promoType, final long lastImpression, final int impCount) {
        if (limitsDisabled) {
            return true;
        }

        try {
            final JSONObject configData = SessionTracker.getInstance().getConfig().getCaps();
            if (promoType == 1) {
                // With the default cap "1", a session popup is allowed only while impCount is 0. A
                // non-numeric cap or a null caps object throws into the catch, which allows the
                // promotion.
                final long maxPromotionsAllowed = Long.valueOf(configData.optString("max_session_popup_imps", "1"));
                return (impCount < maxPromotionsAllowed);
            } else if (promoType == 4) {
                return isUnderSessionLimit(lastImpression, impCount);
            }
            // Types other than 1 and 4 never pass this check, so tryPresentingDynamic() stops for
            // them.
            return false;
        } catch (Exception e) {
            SdkLogger.logError("error for promotion type: %s. error: %s", promoType, e.getMessage());
        }
        return true;
    }

    /**
     * The difference of the two long values is a whole number of seconds, so the 1.5 threshold
     * means at least 2 seconds since both the last interaction and the last click. A zero
     * timestamp makes the result false.
     */
    private boolean isIdleLongEnough(final long lastClick, final long lastInteraction) {
        final long now = ViewUtils.currentTimeSeconds();
        return 0L != lastInteraction && 0L != lastClick && (now - lastInteraction >= 1.5) && (now - lastClick >= 1.5);
    }

    private boolean tryPresentingDynamic(final RealtimeSampler.SamplingTimestamps st) {
        try {
            PromotionPojo currentPromo = PromotionManager.getInstance().getDynamicPromotion();
            if (currentPromo == null) {
                SdkLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. current promotion is null.");
                return false;
            }

            // Caps are checked before idle time, window count and the filter, so a capped
            // promotion never reaches filter evaluation.
            final boolean withinLimitByType = isAllowedByType(currentPromo.getType(), st.getLastImpressionTimestamp(), st.getImpressionCount());
            if (!withinLimitByType) {
                SdkLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                return false;
            }

            final boolean hadNoActivityAtAll = isIdleLongEnough(st.getLastClickTimestamp(), st.getLastInteractionTimestamp());
            if (!hadNoActivityAtAll) {
                SdkLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadNoActivityAtAll);
                return false;
            }

            final int viewRootCount = SessionTracker.getInstance().getViewRootViewsCount();
            // More than one view root stops presentation.
            if (viewRootCount > 1) {
                SdkLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, 1);
                return false;
            }

            final PromotionFilter filterManager = PromotionFilter.getInstance();
            final boolean result = filterManager.evaluateFilterSync(String.valueOf(currentPromo.getId()));
            if (!result) {
                SdkLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                return false;
            }

            if (PromotionFragment.isPromotionVisible()) {
                SdkLogger.logDebug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");
                return false;
            }

            // first impression from any promotion type
            if (st.getLastImpressionTimestamp() == 0L) {
                loadPromotion(currentPromo);
                return true;
            }
            //Happy moment ad
            else if (currentPromo.getType() == 4) {
                showHappyMoment(currentPromo, AnalyticsTracker.getInstance().getActivity());
                return true;
            }

            // A promotion that passes every check but is neither a first impression nor type 4 is
            // not shown.
            return false;
        } catch (Exception e) {
            SdkLogger.logError("tryPresentingDynamicCampaigns() error: " + e.getMessage());
            // Reset here as well; decide() also assigns the returned false to promoShowing.
            promoShowing = false;
            return false;
        }
    }

    private boolean isUnderSessionLimit(long lastImp, long impCount) {
        if (limitsDisabled) {
            return true;
        }

        final AppDefinition config = SessionTracker.getInstance().getConfig();
        // Worked example: with a median of 300 s and a cap of 10, the last impression must be at
        // least 300 * 2 / 10 = 60 seconds old, and fewer than 10 impressions may have been shown.
        // A median below 1 skips the spacing rule but keeps the count cap.
        final long maxImpressionsAllowed = Long.valueOf(config.getCaps().optString("max_session_imps", "10"));
        final long sessionMedian = config.getSessionMedian();

        // impressions are spread over twice the median session length: the last one (a timestamp
        // in seconds) is at least that share of it ago
        boolean isWithin = sessionMedian < 1L || (ViewUtils.currentTimeSeconds() - lastImp >= sessionMedian * 2L / maxImpressionsAllowed);
        isWithin = isWithin && impCount < maxImpressionsAllowed;

        return isWithin;
    }

    /**
     * A safe-start promotion counts as pending whenever promoId is set.
     */
    public static boolean hasSafeStartPromo() {
        return null != promoId;
    }

    /**
     * Both timer helpers do nothing until a PromotionDecider has been constructed, because the
     * constructor creates the shared timer.
     */
    public static void startSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.start();
        }
    }

    public static void stopSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.stop();
        }
    }

    /**
     * Any exception, such as one from a non-numeric id, is caught and returns false, leaving
     * promoId set. Type 6 runs as a walkthrough through RealtimeSampler; any other type loads with
     * the SAFE_START view type.
     */
    private boolean trySafeStart() {
        try {
            if (promoId != null) {
                final long id = Long.parseLong(promoId);
                final PromotionPojo promo = PromotionManager.getInstance().getPromotion(id);
                // type 6: walkthrough
                if (promo.getType() == 6) {
                    RealtimeSampler.getInstance().doWalkthrough(promo.getData());
                } else {
                    ABPromotionLoader.loadPromotion(promo, PromotionViewPojo.PromotionViewType.SAFE_START);
                }
                return true;
            }
        } catch (Exception e) {
            SdkLogger.logError("Error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Tries to present the first regular promotion whose filter passes; walkthroughs are started but report false.
     */
    private boolean tryPresentingStatic() {
        try {
            final List<PromotionPojo> promotions = PromotionManager.getInstance().getPromoData().getRegularPromotions();

            if (promotions.isEmpty()) {
                SdkLogger.logVerbose("tryPresentingStaticCampaigns() no promotions found.");
                return false;
            }

            // Promotions are evaluated in list order, and the loop ends at the first one whose
            // filter passes, whatever happens to it.
            for (int i = 0, j = promotions.size(); i < j; i++) {
                final PromotionPojo promotion = promotions.get(i);
                final PromotionFilter filterManager = PromotionFilter.getInstance();
                final boolean result = filterManager.evaluateFilterSync(String.valueOf(promotion.getId()));
                if (!result) {
                    SdkLogger.logDebug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    continue;
                }

                // If a promotion fragment is already visible, nothing further in the list is tried
                // in this call.
                if (PromotionFragment.isPromotionVisible()) {
                    SdkLogger.logDebug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");
                    return false;
                }

                // walkthrough
                if (promotion.getType() == 6 && promotion.getData().has("steps")) {
                    final WalkthroughHolderPojo wtMeta = new WalkthroughHolderPojo(promotion.getId(), promotion.getData());
                    // A walkthrough with zero steps is only logged. Either way the method returns
                    // false for a type 6 promotion with steps, so decide() continues to the
                    // dynamic path.
                    final boolean isWithinStepsLimit = wtMeta.getStepCount() > 0;
                    if (isWithinStepsLimit) {
                        walkthroughPresenter.start(wtMeta);
                        promotions.remove(i);
                    } else {
                        SdkLogger.logDebug("tryPresentingStaticCampaigns() walkthrough found but stopped. currentView: %s / filterView: %s / number of steps: %s / meta: %s",
                                AnalyticsTracker.getInstance().getCurrentView(), promotion.getFilterView(), wtMeta.getStepCount(), promotion);
                    }
                    return false;
                }
                // Any other passing promotion, including a type 6 promotion without a "steps" key,
                // is loaded and removed at index i. Returning right after the removal means the
                // shifted indices are never used.
                loadPromotion(promotion);
                promotions.remove(i);
                return true;
            }

        } catch (Exception e) {
            SdkLogger.logError("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Called from the constructor and undone by unregisterEvents(). BUS_KEY_CONFIGURATION_CHANGED,
     * UI_CHANGED, ACTIVITY_CREATED and FRAGMENTS_CHANGED are the keys that reach the deciding
     * branch of onBroadcastEvent().
     */
    public void registerEvents() {
        final BroadcastHub broadcast = BroadcastHub.getInstance();
        broadcast.register(this,
                "walkme.sdk.PREVIEW_MODE",
                "walkme.sdk.UI_CHANGED",
                "walkme.sdk.ACTIVITY_CREATED",
                "walkme.sdk.FRAGMENTS_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.PROMOTION_DESTROYED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.PROMOTION_CALL_DISMISS");
    }

    /**
     * Starts a walkthrough from outside the decision loop. Both flags are raised, so decide()
     * stays out until the pause is cleared by onWalkthroughFinished() or a dismiss event.
     */
    public void startWalkthrough(final WalkthroughHolderPojo meta) {
        decisionPaused = true;
        promoShowing = true;
        walkthroughPresenter.start(meta);
    }

    /**
     * Runs a non-UI decision on the worker with fresh timestamps; because fromUi is false, a
     * running walkthrough is not told about a UI update.
     */
    public void decideAsync() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                decide(false, RealtimeSampler.getInstance().getTimestamps());
            }
        });
    }

    /**
     * Stops the static timer, which every other live instance also uses.
     */
    public void unregisterEvents() {
        final BroadcastHub broadcast = BroadcastHub.getInstance();
        broadcast.unregister(this);

        if (null != sessionTimer) {
            sessionTimer.stop();
        }
    }

    /**
     * The walkthrough controller pauses decisions when its steps restart and lifts the pause when
     * it finishes.
     */
    @Override
    public void onStepsRestarted() {
        decisionPaused = true;
    }

    @Override
    public void onWalkthroughFinished() {
        decisionPaused = false;
    }

    public boolean isDecisionPaused() {
        return decisionPaused;
    }

    /**
     * Only the configuration, UI-change and unlisted keys reach decide(). Cases that end in break
     * or return leave the switch with nothing after it, so they only update state.
     */
    @Override
    public void onBroadcastEvent(final String key, final Bundle extras) {
        // Marked at once, so that a decision already waiting on the worker repeats the unfinished step.
        if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) walkthroughPresenter.markFinished();
        worker.post(new Runnable() {
            @Override
            public void run() {
                SdkLogger.logDebug("onBroadcastEvent() called with key: %s", key);

                switch (key) {
                    // Either key means data is ready, since PromotionManager broadcasts
                    // PREVIEW_MODE in place of DATA_FETCHED in preview. No decision runs for this
                    // event itself.
                    case "walkme.sdk.DATA_FETCHED":
                    case "walkme.sdk.PREVIEW_MODE":
                        dataPending = false;
                        return;
                    // The dismissed walkthrough id comes from the extras under the event key
                    // itself. The pause is lifted, but the next decision waits for a later UI
                    // event.
                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
                        walkthroughPresenter.stopPromotion(extras.getLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS"));
                        decisionPaused = false;
                        break;

                    // A destroyed promotion frees the slot; while decisions are paused, the
                    // walkthrough is told that nothing is showing.
                    case "walkme.sdk.PROMOTION_DESTROYED":
                        promoShowing = false;
                        if (decisionPaused) {
                            walkthroughPresenter.setIsShowingPromotion(false);
                            return;
                        }
                        break;

                    // A missing IS_ACTION_PERFORMED extra counts as performed and records the step
                    // as finished; otherwise the overlay settings are applied again.
                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        boolean isActionPerformed = extras.getBoolean("walkme.sdk.IS_ACTION_PERFORMED", true);
                        if (isActionPerformed) {
                            walkthroughPresenter.setLastFinishedStep();
                        } else {
                            walkthroughPresenter.reApplyOverlaySettings();
                        }
                        break;

                    // A safe-start URL marks the screen as moving. That blocks decide() until
                    // FINISHED_TRANSITION sets the screen static again and stops the session
                    // timer.
                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        screenStatic = false;
                        return;

                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        screenStatic = true;
                        if (null != sessionTimer) {
                            sessionTimer.stop();
                        }
                        break;

                    // Unless the last step was already finished, a configuration change pauses
                    // decisions. It then falls through, so the walkthrough's showing flag is reset
                    // and no decision runs.
                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        if (!walkthroughPresenter.isLastFinishedStep()) {
                            decisionPaused = true;
                        }
                        // falls through
                    case "walkme.sdk.UI_CHANGED":
                    // Any key without its own case, such as ACTIVITY_CREATED or FRAGMENTS_CHANGED,
                    // is handled here together with UI_CHANGED.
                    default:
                        if (decisionPaused) {
                            walkthroughPresenter.setIsShowingPromotion(false);
                        } else {
                            decide(true, RealtimeSampler.getInstance().getTimestamps());
                        }
                        break;
                }
            }
        });
    }
}
