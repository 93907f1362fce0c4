/*
 * Runs a once-a-second promotion decision loop on a dedicated background worker and keeps the
 * interaction, click and impression timestamps the decider works from. startSampling posts a task
 * that creates the decider and starts the loop once the user is older than the window or the
 * algorithm is bypassed. Interaction updates also start the loop when a decider exists.
 * stopSampling unregisters the decider, zeroes the timestamps and quits the worker, and
 * resetDecider registers it again. Fields are shared between the worker thread and callers, with
 * some access synchronized on the instance.
 */
package abbi.io.abbisdk;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * RealtimeSampler class, for configuring RealtimeSampler and start sampling.
 */
public class RealtimeSampler {

    /**
     * Set true by handleClick after a simulated click while decisions are not paused.
     */
    private boolean shouldBypass;
    /**
     * Once set, startSampling skips the user-age check. Nothing shown resets it.
     */
    private boolean bypassAlgo;

    /**
     * Created eagerly at class load; getInstance only returns it.
     */
    private static final RealtimeSampler INSTANCE = new RealtimeSampler();

    /**
     * All posted work, including each loop step, runs on this one worker in posting order.
     */
    private final BackgroundWorker realtimeData = new BackgroundWorker("ABRealtimeData");
    private final SamplingTimestamps timestamps = new SamplingTimestamps();

    /**
     * Twelve hours, or 43,200,000 ms: the user age startSampling requires before sampling without
     * a bypass.
     */
    private static long windowMillis = TimeUnit.HOURS.toMillis(12);
    private PromotionDecider promotionDecider;
    /**
     * Whether the self-reposting sampling chain runs; the worker's quit in stopSampling ends it.
     */
    private volatile boolean sampling;

    public static synchronized RealtimeSampler getInstance() {
        return INSTANCE;
    }

    /**
     * Timestamps are whole seconds from ViewUtils.currentTimeSeconds. The outer class writes the
     * private fields directly, and outside code can only read them.
     */
    public static class SamplingTimestamps {

        private int impressionCount;
        private long lastImpressionTimestamp;
        private long lastInteractionTimestamp;
        private long lastClickTimestamp;

        private SamplingTimestamps() {
        }

        public int getImpressionCount() {
            return this.impressionCount;
        }

        public long getLastImpressionTimestamp() {
            return this.lastImpressionTimestamp;
        }

        public long getLastInteractionTimestamp() {
            return this.lastInteractionTimestamp;
        }

        public long getLastClickTimestamp() {
            return lastClickTimestamp;
        }
    }

    /**
     * Each run asks the decider for a decision and then reposts itself 1000 ms later, so the loop
     * repeats about every second until the worker quits. Sampling is set first so that sample()
     * won't start a second chain.
     */
    private synchronized void scheduleSampling(boolean delay) {
        sampling = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                promotionDecider.decideAsync();
                scheduleSampling(true);
            }
        };
        if (delay) {
            getRealtimeData().postDelayed(runnable, 1000);
        } else {
            getRealtimeData().post(runnable);
        }
    }

    /**
     * Does nothing until a decider exists, which startSampling or doWalkthrough create, or
     * while the sampling chain already runs.
     */
    private synchronized void sample() {

        if(promotionDecider == null) {
            SdkLogger.logVerbose("sample() couldn't call PromotionDecider because it isn't initialized.");
        }
        else if (!sampling)
            scheduleSampling(false);
    }

    private void incrementImpressionCount() {
        SamplingTimestamps samplingTimestamps = this.timestamps;
        // Bumped only through updateLastImpression; stopSampling leaves this count as it is.
        samplingTimestamps.impressionCount++;
    }

    /**
     * Same as a zero delay, so the timestamp is the current second.
     */
    public void updateLastInteractionNow() {
        updateLastInteraction(0L);
    }

    /**
     * The delay is in seconds and is added to now, so a delay of 5 puts the timestamp 5 s ahead.
     * Afterwards the loop starts if a decider exists and none runs.
     */
    public void updateLastInteraction(long delay) {
        timestamps.lastInteractionTimestamp = ViewUtils.currentTimeSeconds() + delay;
        SdkLogger.logVerbose("updateLastInteractionTimestamp() delta: %s. new timestamp: %s", delay, timestamps.lastInteractionTimestamp);
        sample();
    }

    public void updateLastClickTimestamp() {
        this.timestamps.lastClickTimestamp = ViewUtils.currentTimeSeconds();
    }

    public void handleClick(CallToAction cta) {

        try {
            if(PromotionDecider.simulateEnabled) {
                // A null action makes the switch throw NullPointerException, which the first catch
                // logs.
                switch(cta.getAction()) {
                    case "OK":
                        PreferenceStore.getInstance().putPromo(Long.valueOf(cta.getPromotionId()), CaptureRecord.SendStatus.OK);
                        break;
                    case "maybe":
                    case "CLOSE":
                    case "ERROR_601":
                    case "DISMISS_602":
                        PreferenceStore.getInstance().putPromo(Long.valueOf(cta.getPromotionId()), CaptureRecord.SendStatus.MAYBE);
                        break;
                    case "never":
                        PreferenceStore.getInstance().putPromo(Long.valueOf(cta.getPromotionId()), CaptureRecord.SendStatus.NEVER);
                        break;
                    default:
                        // Other actions count as OK only when they contain "//"; anything else
                        // stores nothing.
                        if(cta.getAction().contains("//")) {
                            PreferenceStore.getInstance().putPromo(Long.valueOf(cta.getPromotionId()), CaptureRecord.SendStatus.OK);
                        }
                        break;
                }

                // Assumes a decider exists; without one, the resulting NullPointerException is
                // caught below.
                if(!promotionDecider.isDecisionPaused())
                    setShouldBypass(true);
            }

        } catch (NullPointerException e) {
            SdkLogger.logError("Click type is NULL");
        } catch (Exception e) {
            SdkLogger.logError("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }

    }

    public void startSampling() {
        getRealtimeData().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Creates the decider under the instance lock, since doWalkthrough may create
                    // it from another thread.
                    synchronized (RealtimeSampler.this) {
                        if(promotionDecider == null)
                            promotionDecider = new PromotionDecider();
                    }

                    SdkLogger.logDebug("startSampling() called.");
                    // Sample only once the user is older than windowMillis, unless the algorithm is
                    // bypassed, and only when no sampling chain runs yet.
                    boolean didUserSpentEnoughTimeInApp = Session.getInstance().getUserAgeMillis() > windowMillis;
                    if (!sampling && (didUserSpentEnoughTimeInApp || bypassAlgo)) {
                        scheduleSampling(true);
                    } else {
                        SdkLogger.logDebug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='" + didUserSpentEnoughTimeInApp + "' && mShouldBypassAlgo='" + bypassAlgo + "'.");
                    }
                } catch (Exception e) {
                    SdkLogger.logDebug("startSampling#run() error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the worker after any earlier posted work. It resets every timestamp except the
     * impression count and quits the worker thread, which ends the loop.
     */
    public void stopSampling() {
        getRealtimeData().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(promotionDecider != null) {
                        promotionDecider.unregisterEvents();
                        SdkLogger.logDebug("stopSampling() called. Stopping PromotionDecider.");
                    }
                    else
                        SdkLogger.logDebug("stopSampling() called. Couldn't stop PromotionDecider because it wasn't initialized.");
                    RealtimeSampler.this.timestamps.lastInteractionTimestamp = 0;
                    RealtimeSampler.this.timestamps.lastClickTimestamp = 0;
                    RealtimeSampler.this.timestamps.lastImpressionTimestamp = 0;
                    RealtimeSampler.this.sampling = false;
                    RealtimeSampler.this.realtimeData.quitThread();
                } catch (Exception e) {
                    SdkLogger.logError("stopSampling#run() error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Walkthroughs use the promotion id their content carries and create the decider on demand.
     */
    public synchronized void doWalkthrough(JSONObject jsonObject) {
        try {
            WalkthroughHolderPojo walkthroughHolder = new WalkthroughHolderPojo(jsonObject.optLong("promotion_id"), jsonObject);
            if(promotionDecider == null) {
                SdkLogger.logDebug("doWalkthrough() ");
                promotionDecider = new PromotionDecider();
            }

            // The walkthrough starts whether or not the sampling loop is running.
            promotionDecider.startWalkthrough(walkthroughHolder);
        } catch (Exception e) {
            SdkLogger.logError("doWalkthrough() error: " + e.getMessage());
        }
    }

    public void bypassRealtimeAlgo() {
        this.bypassAlgo = true;
        SdkLogger.logInfo("bypassRealtimeAlgo TRUE");
    }

    public void setShouldBypass(boolean shouldBypass) {
        this.shouldBypass = shouldBypass;
    }

    public BackgroundWorker getRealtimeData() {
        return this.realtimeData;
    }

    /**
     * Like updateLastInteraction, the delay is seconds added to now, but this also counts the
     * impression and does not start sampling.
     */
    public void updateLastImpression(long delay) {
        timestamps.lastImpressionTimestamp = ViewUtils.currentTimeSeconds() + delay;
        SdkLogger.logVerbose("updateLastImpressionTimestamp() delta: %s. new timestamp: %s", delay, timestamps.lastImpressionTimestamp);
        incrementImpressionCount();
    }

    /**
     * Returns the live holder, so reads reflect later updates.
     */
    public SamplingTimestamps getTimestamps() {
        return this.timestamps;
    }

    /**
     * Counterpart of unregisterEvents in stopSampling, on the same worker thread, so it runs after it.
     */
    public void resetDecider() {
        getRealtimeData().post(new Runnable() {
            @Override
            public void run() {
                if(promotionDecider != null)
                    promotionDecider.registerEvents();
                // Restarts the session timer only when hasSafeStartPromo reports true.
                if(PromotionDecider.hasSafeStartPromo())
                    PromotionDecider.startSessionTimer();
            }
        });
    }

}
