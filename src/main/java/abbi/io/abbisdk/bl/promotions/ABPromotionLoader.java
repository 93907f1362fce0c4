package abbi.io.abbisdk.bl.promotions;

import abbi.io.abbisdk.AnalyticsTracker;
import abbi.io.abbisdk.BroadcastHub;
import abbi.io.abbisdk.SdkLogger;
import abbi.io.abbisdk.PromotionFragment;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.PromotionPojo;
import abbi.io.abbisdk.PromotionViewPojo;
import abbi.io.abbisdk.PromotionViewPojo.PromotionViewType;
import abbi.io.abbisdk.RealtimeSampler;
import abbi.io.abbisdk.SdkUtils;
import abbi.io.abbisdk.ViewUtils;
import abbi.io.abbisdk.WalkthroughHolderPojo;
import abbi.io.abbisdk.WalkthroughMetaPojo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.annotation.WorkerThread;

import org.json.JSONObject;

/**
 * isPromotionLoaded is one static gate for all promotions, closed while a promotion fragment is
 * visible. Every load attempt sets it, and the bail-out and failure paths of the UI runnable clear it.
 */
public class ABPromotionLoader {

    private static boolean isPromotionLoaded = false;


    /**
     * Loading promotion.<br>
     * If a promotion was already loaded, only preview, safe-start and linked promotions go on.
     *
     * @param promotion promotion to fill
     * @param viewType  view type of the promotion
     */
    @WorkerThread
    public static void loadPromotion(PromotionPojo promotion, PromotionViewType viewType) {
        // While a promotion is loaded, only preview, safe-start and linked promotions get through.
        // A linked walkthrough (type 6) is appended to the running walkthrough instead of getting
        // its own fragment.
        if (isPromotionLoaded && PromotionFragment.isPromotionVisible()) {
            boolean shouldStop = true;
            if (viewType == PromotionViewType.PREVIEW || viewType == PromotionViewType.SAFE_START) {
                SdkLogger.logDebug("loadPromotion() for type %s will try showing", viewType.value);
                // If this is a preview promotion or a safe-start promotion, we will force show it.
                shouldStop = false;
            } else if (viewType == PromotionViewType.LINKED_PROMOTION) {
                shouldStop = false;
                // type 6: walkthrough promotion
                if (promotion.getType() == 6) {
                    SdkLogger.logDebug("loadPromotion() added a new walkthrough linked promotion");
                    // If this is a walkthrough linked promotion, we will add to the existing walkthrough.
                    RealtimeSampler.getInstance().doWalkthrough(promotion.getData());
                    return;
                }
            }

            if (shouldStop) {
                SdkLogger.logDebug("loadPromotion() stopped. promotion is of type %s", viewType.value);
                return;
            }
        }
        // This is set before the activity check, so with no current activity the flag stays true
        // and nothing is shown.
        isPromotionLoaded = true;

        Activity activity = AnalyticsTracker.getInstance().getActivity();

        if (activity != null)
            loadPromotionIfPossible(activity, new PromotionViewPojo(promotion.getData(), viewType));
    }

    /**
     * Loading promotion.<br>
     * Generates a new promotion and loads it.
     *
     * @param data data for the promotion
     */
    @WorkerThread
    public static void loadPromotion(JSONObject data, PromotionViewType viewType) {
        // -1L is the id given to promotions generated from raw data.
        PromotionPojo promotion = new PromotionPojo(-1L, data);
        loadPromotion(promotion, viewType);
    }

    /**
     * Attach a promotion to the activity, if the container is found.
     *
     * @param activity           the activity to attach to
     * @param newPromotionObject a promotion object
     */
    @WorkerThread
    public static void loadPromotionIfPossible(final Activity activity, final PromotionViewPojo newPromotionObject) {
        loadPromotionIfPossible(activity, newPromotionObject, null, null);
    }

    @WorkerThread
    public static void loadPromotionIfPossible(final Activity activity, final PromotionViewPojo newPromotionObject, final WalkthroughHolderPojo walkthroughHolderPojo, final WalkthroughMetaPojo walkthroughMetaPojo) {
        loadPromotionIfPossible(activity, newPromotionObject, walkthroughHolderPojo, walkthroughMetaPojo, null);
    }

    @WorkerThread
    public static void loadPromotionIfPossible(final Activity activity, final PromotionViewPojo newPromotionObject, final WalkthroughHolderPojo walkthroughHolderPojo, final WalkthroughMetaPojo walkthroughMetaPojo, final ShowListener listener) {
        // Set here too because callers may reach this overload directly, bypassing loadPromotion's
        // gate.
        isPromotionLoaded = true;

        try {
            // The fragment work is posted to the UI thread. The analytics below run at once on the
            // calling thread, without waiting for the runnable or knowing whether it returned
            // early.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean hasPlainActionBar = SdkUtils.hasPlainActionBar(activity);
                        int containerId = ViewUtils.getContainerId(activity, hasPlainActionBar);

                        PromotionViewType type = newPromotionObject.getType();
                        Fragment promotionFragment;

                        // Linked and safe-start promotions reuse the fragment PromotionManager
                        // already holds, when there is one.
                        if (type == PromotionViewType.LINKED_PROMOTION || type == PromotionViewType.SAFE_START) {
                            promotionFragment = getLinkedPromotionFragment(newPromotionObject);
                        } else {
                            promotionFragment = PromotionFragment.newInstance(newPromotionObject, walkthroughHolderPojo, walkthroughMetaPojo);
                        }

                        // Without the container there is nowhere to attach. The destroyed
                        // broadcast lets listeners treat the promotion as gone.
                        if (activity.findViewById(containerId) == null) {
                            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
                            SdkLogger.logError("loadPromotionIfPossible() couldn't find %s.", containerId);
                            return;
                        }

                        // A reused linked fragment may already be attached. Adding it again would
                        // throw.
                        if (promotionFragment.isAdded()) {
                            SdkLogger.logDebug("stopped. fragment is already added.");
                            isPromotionLoaded = false;
                            return;
                        }

                        if (activity.isFinishing()) {
                            SdkLogger.logDebug("stopped. activity is being finished.");
                            isPromotionLoaded = false;
                            return;
                        }

                        // Activity.isDestroyed exists from API 17. JELLY_BEAN is 16, so the strict
                        // > guards the call.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && activity.isDestroyed()) {
                            SdkLogger.logDebug("stopped. activity is being destroyed.");
                            isPromotionLoaded = false;
                            return;
                        }

                        FragmentManager fm = activity.getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        // Add into an empty container and replace otherwise, so the container
                        // holds only one promotion fragment.
                        if (fm.findFragmentById(containerId) == null)
                            ft.add(containerId, promotionFragment);
                        else
                            ft.replace(containerId, promotionFragment);
                        // Allowing state loss avoids an IllegalStateException when the activity
                        // has already saved its state. The transaction may then be dropped on
                        // restore.
                        ft.commitAllowingStateLoss();

                        if (listener != null)
                            listener.onShown();

                    } catch (Exception e) {
                        SdkLogger.logError("failed to show promotion. error: %s", e.getMessage());
                        isPromotionLoaded = false;
                    }
                }
            });


            // Mark promotion shown locally and send promotion delivered event.
            if (walkthroughMetaPojo != null) {
                AnalyticsTracker.getInstance().sendPromotionStepEvent(walkthroughMetaPojo, false);
            } else if (newPromotionObject.getType() != PromotionViewType.PREVIEW) {
                RealtimeSampler.getInstance().updateLastImpression(0L);
                PromotionManager.getInstance().markPromotionShown(newPromotionObject.getPromotionId());
                if (newPromotionObject.getType() != PromotionViewType.LINKED_PROMOTION) {
                    AnalyticsTracker.getInstance().sendUnknownPromotion(newPromotionObject.getPromotionId());
                }
            }
        } catch (Exception e) {
            // Reached, for example, when activity is null. Listeners get the same destroyed
            // broadcast as a missing container.
            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
            SdkLogger.logError("loadPromotionIfPossible() error: " + e.getMessage());
        }
    }

    /**
     * Returns the fragment that the PromotionManager holds for the promotion, or a new one.
     *
     * @param newPromotionObject new created promotion
     * @return a Fragment for the given promotion
     */
    public static Fragment getLinkedPromotionFragment(PromotionViewPojo newPromotionObject) {
        // If the promotion is already linked, get the view.
        Fragment promotionFragment = PromotionManager.getInstance().getLinkedFragment(newPromotionObject.getPromotionId());

        if (promotionFragment == null) {
            // If the promotion is not yet linked, create a new fragment for it.
            promotionFragment = PromotionFragment.newInstance(newPromotionObject);
        }

        return promotionFragment;
    }

    public interface ShowListener {
        void onShown();
    }
}
