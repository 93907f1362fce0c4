/*
 * Steps through a walkthrough. For each step it finds the target view in the current activity,
 * attaches a spotlight, and asks ABPromotionLoader to show the step, then advances when told the
 * step was shown. start resets the counters and makes the first decision, and later decisions come
 * from onUiUpdate and setIsShowingPromotion(false). decide retries a view that is not visible with
 * sleeps and recursion, and gives up after a retry limit, reporting an ERROR_601 click. For a
 * WebView target with a web element description, it scrolls to the element on the main thread
 * before showing. markFinished and requestRestart set flags that the next decide applies.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;
import abbi.io.abbisdk.bl.promotions.ABPromotionLoader.ShowListener;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughController implements ShowListener {
    /**
     * Application context, used only to build the WebElementScroller.
     */
    private final Context context = AbbiCore.getApplication();
    private final WalkthroughListener listener;
    /**
     * Set by start, and set to null by decide when it gives up after too many retries.
     */
    private WalkthroughHolderPojo walkthrough;
    private volatile int stepCount;
    /**
     * Index of the next step to show. onShown advances it, and stopPromotion and requestRestart
     * push it to stepCount to end the walkthrough.
     */
    private volatile int currentStepIndex;
    /**
     * Counts decide passes that reached an activity. A value above 9 ends the walkthrough. It is
     * reset when a step is shown, on a UI update, and on repeat, and set to 1000 after the last
     * step.
     */
    private volatile int retryCount;
    /**
     * -1 when no step has finished, so with no walkthrough (stepCount 0) the last one counts as finished.
     */
    private int lastFinishedStep = -1;
    /**
     * Recursive waits for a target view that is not visible. At most 10 is allowed before decide
     * stops retrying.
     */
    private volatile int waitAttempts;
    /**
     * While true, decide returns without doing anything. Callers mostly store decide's result
     * here.
     */
    private volatile boolean isShowingPromotion;
    /**
     * Once the starting screen has matched, later decisions skip the screen check.
     */
    private boolean isStarted;
    private boolean repeatPending = false;
    private boolean restartPending = false;
    /**
     * Set by repeatLastStep so the next web step rebuilds its scroller instead of reusing it.
     */
    private boolean forceReload = false;
    /**
     * Step index last handed to the web scroller. The same step without a forced reload is loaded
     * directly, with no scroll.
     */
    private int lastShownStep = -1;
    /**
     * Weak references, so the controller does not keep the WebView or the scroller alive. A
     * cleared reference leads to a new one being created.
     */
    private WeakReference webViewRef = new WeakReference(null);
    private WeakReference elementFinderRef = new WeakReference(null);

    interface WalkthroughListener {
        void onStepsRestarted();

        void onWalkthroughFinished();
    }

    public WalkthroughController(WalkthroughListener walkthroughListener) {
        this.listener = walkthroughListener;
    }

    /**
     * Maps view state 0 to visible, 1 to invisible and any other value to missing, for logging
     * only.
     */
    private void logViewState(ViewFinder viewFinder) {
        String state;
        switch (viewFinder.getViewState()) {
            case 0:
                state = "JsonToView.ViewState.VISIBLE_IN_SCREEN";
                break;
            case 1:
                state = "JsonToView.ViewState.INVISIBLE_IN_SCREEN";
                break;
            default:
                state = "JsonToView.ViewState.DOESNT_EXIST";
                break;
        }
        SdkLogger.logInfo("JsonToView state was = " + state);
    }

    /**
     * synchronized, and Java locks are reentrant, so the recursive retry below re-enters safely.
     * Returns true only when a step was handed over for showing.
     */
    private synchronized boolean decide(boolean wait) {
        boolean shown = false;
        try {
            if (this.isShowingPromotion) {
                SdkLogger.logVerbose("decide() already showing promotion.");
            } else if (this.isStarted || isInCorrectScreen()) {
                this.isStarted = true;
                this.isShowingPromotion = true;
                if (wait) {
                    try {
                        SdkLogger.logInfo("shouldWait in Walkthrough decide was true");
                        // the last wait attempts before giving up wait longer
                        long timeToWait = 1000;
                        // Example: waitAttempts 7, 8 and 9 sleep 1000 ms, and every other value
                        // sleeps 400 ms.
                        if (!(this.waitAttempts == 7 || this.waitAttempts == 8 || this.waitAttempts == 9)) {
                            timeToWait = 400;
                        }
                        Thread.sleep(timeToWait);
                    } catch (InterruptedException e) {
                        SdkLogger.logError("decide() wait error: " + e.getMessage());
                        // The guard is cleared on interrupt, but the decision still goes on.
                        this.isShowingPromotion = false;
                    }
                }
                // Moving the index to stepCount makes the finished branch below run in this same
                // pass.
                if (this.restartPending) {
                    this.currentStepIndex = this.stepCount;
                    this.restartPending = false;
                }
                // Example: lastFinishedStep 1 and currentStepIndex 3 move the index back to 2 and
                // force a web reload. When the two are equal, the flag stays set for a later pass.
                if (this.repeatPending && this.lastFinishedStep != this.currentStepIndex) {
                    this.repeatPending = false;
                    repeatLastStep();
                }
                // Example: with stepCount 3, index 3 is past the last step (2), so the walkthrough
                // ends.
                if (this.currentStepIndex > this.stepCount - 1) {
                    SdkLogger.logInfo("decide() lastIndex: %s, steps: %s", this.currentStepIndex, this.stepCount - 1);
                    this.listener.onWalkthroughFinished();
                    SdkLogger.toast("walkthrough finished all steps");
                } else if (this.retryCount > 9) {
                    SdkLogger.logInfo("decide() exceeded max retry attempts.");
                    SdkLogger.toast("walkthrough max retries reached");
                    WalkthroughHolderPojo failedWalkthrough = this.walkthrough;
                    this.walkthrough = null;
                    this.listener.onWalkthroughFinished();
                    CallToAction cta = failedWalkthrough.getMetaPojo(this.currentStepIndex).getCta();
                    AnalyticsTracker.getInstance().sendPromotionClick(new CallToAction(cta.getCtaId(), "ERROR_601", cta.getPromotionId()));
                } else {
                    Activity activity;
                    try {
                        // A null activity or an exception returns false, which start, onUiUpdate
                        // and setIsShowingPromotion then store as the showing flag.
                        activity = SessionTracker.getInstance().getCurrentActivity();
                        if (activity == null) {
                            SdkLogger.logInfo("decide() no activity found.");
                            SdkLogger.toast("walkthrough no activity found");
                            return false;
                        }
                    } catch (Exception e) {
                        SdkLogger.logInfo("decide() no activity found.");
                        SdkLogger.toast("walkthrough no activity found");
                        return false;
                    }
                    SdkLogger.logInfo("Activity found was = " + activity.toString());
                    // Counted before the visibility check, so passes that wait for the view also
                    // use up retries.
                    this.retryCount++;
                    // While another promotion fragment is visible, nothing is shown this pass and
                    // the result stays false.
                    if (PromotionFragment.isPromotionVisible()) {
                        SdkLogger.logDebug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");
                    } else {
                        WalkthroughStepPojo stepPojo = this.walkthrough.getStepPojo(this.currentStepIndex);
                        SdkLogger.logInfo("WalkthroughStepPojo step created was = " + stepPojo.toString());
                        ViewFinder viewFinder = new ViewFinder(activity, stepPojo.getElementDescriptor());
                        SdkLogger.logInfo("JsonToView created was = " + viewFinder.toString());
                        logViewState(viewFinder);
                        if (viewFinder.getViewState() == 0) {
                            View view = viewFinder.getView();
                            JSONObject customObject = this.walkthrough.getStepJson(this.currentStepIndex);
                            PromotionViewPojo promotionViewPojo = new PromotionViewPojo(customObject, PromotionViewPojo.PromotionViewType.DEFAULT);
                            final WalkthroughMetaPojo walkthroughMetaPojo = this.walkthrough.getMetaPojo(this.currentStepIndex);
                            // Spotlight on the native view. On the web path it is replaced by a
                            // rectangle-based spotlight once the element is found.
                            walkthroughMetaPojo.setTargetView(new Spotlight(activity, view));
                            final String webDescription = this.walkthrough.getStepPojo(this.currentStepIndex).getWebElementDescription();
                            // Direct load when the step has no web description, the view is not a
                            // WebView, or the same step was already shown and no reload is forced.
                            if (webDescription == null || !(view instanceof WebView) || (this.currentStepIndex == this.lastShownStep && !this.forceReload)) {
                                ABPromotionLoader.loadPromotionIfPossible(activity, promotionViewPojo, this.walkthrough, walkthroughMetaPojo, this);
                            } else {
                                // The reload flag is captured and then cleared, so only this pass
                                // rebuilds the scroller.
                                final boolean reload = this.forceReload;
                                this.forceReload = false;
                                final WebView actualWeb = (WebView) view;
                                // A WebView other than the one already held, a forced reload, or a
                                // WebView whose scroller is not (or no longer) held, gets a new
                                // reference and is scrolled on the main thread.
                                if (this.webViewRef.get() == null || this.webViewRef.get() != actualWeb || reload || this.elementFinderRef.get() == null) {
                                    this.webViewRef = new WeakReference(actualWeb);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs later on the main thread, so it records
                                            // currentStepIndex as it stands at that time.
                                            WalkthroughController.this.lastShownStep = WalkthroughController.this.currentStepIndex;
                                            // The scroller is created once and reused while its
                                            // weak reference lives, unless the step is reloaded.
                                            if (WalkthroughController.this.elementFinderRef.get() == null || reload) {
                                                WalkthroughController.this.elementFinderRef = new WeakReference(new WebElementScroller(WalkthroughController.this.context, actualWeb, webDescription, WalkthroughController.this.walkthrough, promotionViewPojo, walkthroughMetaPojo, new WebElementScroller.ScrollCallback() {
                                                    @Override
                                                    public void onNotFound() {
                                                        SdkLogger.logDebug("Couldn't find element.");
                                                    }

                                                    @Override
                                                    public void onElementFound(int left, int top, int width, int height, WalkthroughHolderPojo walkthroughHolderPojo, PromotionViewPojo promotionViewPojo, WalkthroughMetaPojo metaPojo) {
                                                        // Spotlight built from the element's rectangle
                                                        // inside the WebView.
                                                        metaPojo.setTargetView(new Spotlight(activity, actualWeb, left, top, width, height));
                                                        ABPromotionLoader.loadPromotionIfPossible(activity, promotionViewPojo, walkthroughHolderPojo, metaPojo, WalkthroughController.this);
                                                    }
                                                }));
                                            } else {
                                                ((WebElementScroller) WalkthroughController.this.elementFinderRef.get()).scrollToElement((WebView) WalkthroughController.this.webViewRef.get(), webDescription, WalkthroughController.this.walkthrough, promotionViewPojo, walkthroughMetaPojo);
                                            }
                                        }
                                    });
                                } else {
                                    // Same WebView with a live scroller: only a new scroll is
                                    // posted.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((WebElementScroller) WalkthroughController.this.elementFinderRef.get()).scrollToElement((WebView) WalkthroughController.this.webViewRef.get(), webDescription, WalkthroughController.this.walkthrough, promotionViewPojo, walkthroughMetaPojo);
                                        }
                                    });
                                }
                            }
                            // Means the step was handed over for loading. onShown is what advances
                            // the index.
                            shown = true;
                        } else if (this.waitAttempts <= 10) {
                            this.isShowingPromotion = false;
                            this.waitAttempts++;
                            shown = decide(true);
                        }
                    }
                }
            } else {
                SdkLogger.logVerbose("decide() not on walkthru starting screen.");
            }
        } catch (JSONException e) {
            SdkLogger.logError("decide() json error: %s", e.getMessage());
        } catch (Exception e) {
            SdkLogger.logError("decide() general error: %s", e.getMessage());
        }
        return shown;
    }

    /**
     * Asks the tracker to compute its general view path, then requires an exact string match with
     * the walkthrough's filter view.
     */
    private boolean isInCorrectScreen() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.setGeneralCurrentViewPath(true);
        String currentView = tracker.getCurrentView();
        String walkthruStartingScreen = this.walkthrough.getFilterView();
        SdkLogger.logDebug("decide() isInCorrectScreen: currentView =  %s :: walkthruStartingScreen = %s ", currentView, walkthruStartingScreen);
        return currentView.equals(walkthruStartingScreen);
    }

    /**
     * When the last finished step is the final one, it marks a step as showing and reports a
     * restart. It then resets the counters and moves to the step after the last finished one.
     * Example: lastFinishedStep 2 with stepCount 3 gives index 3, so decide's next check ends the
     * walkthrough.
     */
    private void repeatLastStep() {
        SdkLogger.logDebug("decide() repeatLastNotFinishedStep: step: " + this.lastFinishedStep + "1");
        if (this.lastFinishedStep == this.stepCount - 1) {
            this.isShowingPromotion = true;
            this.listener.onStepsRestarted();
        }
        this.retryCount = 0;
        this.waitAttempts = 0;
        this.currentStepIndex = this.lastFinishedStep + 1;
        this.forceReload = true;
    }

    /**
     * Called back from ABPromotionLoader once a step is displayed. On the last step it ends the
     * walkthrough and sets retryCount to 1000. The index is advanced in both cases. Example:
     * stepCount 3 and index 2 finish the walkthrough and leave the index at 3.
     */
    @Override
    public void onShown() {
        if (isOnLastStep()) {
            SdkLogger.logDebug("decide() showing walkthrough step %s from %s. walkthrough finished.", this.currentStepIndex, this.stepCount);
            this.listener.onWalkthroughFinished();
            this.isShowingPromotion = false;
            this.retryCount = 1000;
        } else {
            SdkLogger.logDebug("decide() showing walkthrough step %s from %s. restarting number of attempts.", this.currentStepIndex, this.stepCount);
            this.retryCount = 0;
            this.waitAttempts = 0;
        }
        this.currentStepIndex++;
    }

    /**
     * Ends the walkthrough only when the given id matches its promotion, by moving the index to
     * stepCount. The next decide then finishes it.
     */
    public void stopPromotion(long promotionId) {
        try {
            if (this.walkthrough != null && this.walkthrough.getPromotionId() == promotionId) {
                SdkLogger.logDebug("called stop for id %s. stopping");
                this.currentStepIndex = this.stepCount;
            }
        } catch (Exception e) {
            SdkLogger.logError("promotionId: %s. error: %s.\nholder value: %s", promotionId, e.getMessage(), this.walkthrough != null ? this.walkthrough.toString() : "null");
        }
    }

    /**
     * Must run before any decision, since decide and isInCorrectScreen read the walkthrough. The
     * first decision passes false, so it does not sleep before trying.
     */
    public void start(WalkthroughHolderPojo walkthrough) {
        this.walkthrough = walkthrough;
        this.stepCount = walkthrough.getStepCount();
        this.currentStepIndex = 0;
        this.lastFinishedStep = -1;
        this.lastShownStep = -1;
        this.retryCount = 0;
        this.waitAttempts = 0;
        this.listener.onStepsRestarted();
        AnalyticsTracker.getInstance().sendUnknownPromotion(walkthrough.getPromotionId());
        this.isShowingPromotion = decide(false);
    }

    /**
     * Passing true only sets the flag. Passing false immediately tries the next step, with a wait
     * first.
     */
    public void setIsShowingPromotion(boolean value) {
        this.isShowingPromotion = value;
        if (!value) {
            SdkLogger.logDebug("setIsShowingPromotion() is false. trying to show another step.");
            this.isShowingPromotion = decide(true);
        }
    }

    public boolean isShowingPromotion() {
        return this.isShowingPromotion;
    }

    /**
     * Resets both retry counters, so each UI change gets a full set of attempts.
     */
    public synchronized void onUiUpdate() {
        SdkLogger.logDebug("onUIUpdate() called");
        this.retryCount = 0;
        this.waitAttempts = 0;
        this.isShowingPromotion = decide(true);
    }

    /**
     * Example: with stepCount 3, index 2 is the last step.
     */
    public boolean isOnLastStep() {
        return this.currentStepIndex + 1 == this.stepCount;
    }

    /**
     * Only sets a flag. The step after the last finished one is shown by the next decide.
     */
    public void markFinished() {
        this.repeatPending = true;
    }

    /**
     * On Back the shown step was left unfinished: the next walkthrough decision shows it again.
     */
    public synchronized void reApplyOverlaySettings() {
        markFinished();
    }

    /**
     * onShown has already advanced the index, so index minus one is the step just shown. Example:
     * showing step 1 leaves index 2, and lastFinishedStep becomes 1.
     */
    public void setLastFinishedStep() {
        this.lastFinishedStep = this.currentStepIndex - 1;
    }

    public boolean isLastFinishedStep() {
        return this.lastFinishedStep == this.stepCount - 1;
    }

    /**
     * The next decide moves the index to stepCount, which takes the finished branch.
     */
    public void requestRestart() {
        this.restartPending = true;
    }
}
