/*
 * Wires promotion views to click handling and filters repeated clicks. addLink tags a view with a
 * fresh key and hands it to ClickHandler together with a click event. When asked, it also makes
 * the view take focus and treat the back key as a dismiss. sendClickEvent passes each click
 * through a 300 ms per-event throttle, then gives it to the real-time sampler and then to
 * analytics. The single shared instance owns the throttle map, so every caller shares one click
 * history.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PromotionClickHandler {

    public static int viewTagKey = 1440029076; //view tag key under which the generated promotion key is stored

    private static final PromotionClickHandler INSTANCE = new PromotionClickHandler();

    /**
     * Maps ctaId_action keys to the time in milliseconds of the last accepted click.
     */
    private final Map clickTimes = new HashMap(); //to prevent 'double-click'

    private PromotionClickHandler() {
    }

    public static PromotionClickHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts a click when its key has no stored time or the stored time is more than 300 ms old,
     * and stores the new time only on acceptance. Example: after a click accepted at 1000, a click
     * at 1200 is dropped because 1300 is not below 1200, while one at 1301 passes.
     */
    private boolean shouldProcessClick(CallToAction event) {
        final String key = event.getCtaId() + "_" + event.getAction();

        if (clickTimes.get(key) == null || ((long) clickTimes.get(key) + 300 < System.currentTimeMillis())) {
            clickTimes.put(key, System.currentTimeMillis());
            return true;
        }

        return false;
    }

    public void sendClickEvent(CallToAction event) {
        try {
            if (shouldProcessClick(event)) {
                // The sampler sees the click before analytics. An exception in either one is
                // logged and skips whatever comes after it.
                RealtimeSampler.getInstance().handleClick(event);
                AnalyticsTracker.getInstance().sendPromotionClick(event);
            } else {
                SdkLogger.logVerbose("sendClickEvent() stopped. event was already processed.");
            }

        } catch (Exception e) {
            SdkLogger.logVerbose("sendClickEvent() stopped. something went wrong in action. error: %s", e.getMessage());

        }
    }

    /**
     * Takes the promotion and its step data from viewState and delegates to addLink.
     */
    public void addLinkFor(PromotionViewState viewState,
                           CallToAction event,
                           boolean showBackCover,
                           View addTo,
                           final boolean focusable) {

        addLink(viewState.getPromotionView(),
                viewState.getStepMeta(),
                showBackCover,
                event,
                addTo,
                focusable);
    }

    public void addLink(final PromotionViewPojo promotion,
                        WalkthroughMetaPojo stepMetaInfo,
                        boolean showBackCover,
                        @Nullable final CallToAction event,
                        View addTo,
                        final boolean focusable) {

        //capture button click data
        final CallToAction clickEvent = event == null
                ? new CallToAction(new JSONObject(), promotion.getPromotionId())
                : event;

        try {

            final String promotionKey = UUID.randomUUID().toString();
            final long promotionId = promotion.getPromotionId();

            // The event is stamped with the promotion id even when it was passed in, so the
            // promotion's id always wins.
            clickEvent.setPromotionId(promotionId);
            // A random key per call gives each linked view its own tag, even when several views
            // belong to one promotion.
            addTo.setTag(viewTagKey, promotionKey);

            ClickHandler.create(addTo, promotion.getType(), clickEvent, stepMetaInfo, showBackCover);

            if (focusable) {

                // Focus in touch mode lets the view receive key events, which the back-key
                // listener below depends on.
                addTo.setFocusableInTouchMode(true);
                addTo.requestFocus();
                addTo.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {

                        boolean handledKey = false;

                        // onKey runs for key down, its repeats and key up: a press acts on its
                        // first key down only.
                        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {

                            Bundle data = new Bundle();
                            data.putBoolean("walkme.sdk.IS_ACTION_PERFORMED", false);

                            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISS", data);
                            handledKey = true;

                            if (promotion.getType() == PromotionViewPojo.PromotionViewType.PREVIEW) {
                                ShakeController.getInstance().resetShakeCount();
                            } else if (promotionId > 1) {
                                PromotionClickHandler.getInstance().sendClickEvent(clickEvent);
                            }
                        }

                        // Only the handled back press is consumed; other keys go on to the rest of
                        // the view hierarchy.
                        return handledKey;
                    }
                });

            }

        } catch (Exception e) {
            SdkLogger.logError("addLink() error: %s", e.getMessage());
        }
    }

}
