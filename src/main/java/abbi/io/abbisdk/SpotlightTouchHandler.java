/*
 * Handles touches while a walkthrough spotlight is shown, and examines only ACTION_DOWN. A touch
 * on a promotion view runs the call-to-action and dismisses the walkthrough. A touch on the
 * background is consumed only when backgroundDismiss is set. A touch on the target either opens
 * the keyboard for an EditText target or closes the step and lets the touch through.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionViewPojo.PromotionViewType;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SpotlightTouchHandler extends ClickHandler implements View.OnTouchListener {

    private final AnalyticsTracker events = AnalyticsTracker.getInstance();
    private final RealtimeSampler sampler = RealtimeSampler.getInstance();
    private final WalkthroughMetaPojo spotlight;
    private final boolean backgroundDismiss;

    protected SpotlightTouchHandler(final PromotionViewType type, final CallToAction target,
                                    final WalkthroughMetaPojo spotlight, final boolean backgroundDismiss) {
        super(type, target);
        this.spotlight = spotlight;
        this.backgroundDismiss = backgroundDismiss;
    }

    /**
     * Reports the dismissal as a separate call-to-action with action DISMISS_602 and the
     * original's ids, followed by a completed step event.
     */
    private void dismissSpotlight() {
        final CallToAction ctc = new CallToAction(getTarget().getCtaId(),
                "DISMISS_602", getTarget().getPromotionId());
        this.events.sendPromotionClick(ctc);
        this.events.sendPromotionStepEvent(this.spotlight, true);
    }

    /**
     * Compares simple class names, so a subclass of these views has a different name and is not
     * treated as a promotion view.
     */
    private boolean isPromotionViewClass(final String className) {
        return (className.equals(CenteredButton.class.getSimpleName()))
                || (className.equals(PlainImageView.class.getSimpleName()))
                || (className.equals(PlainLayout.class.getSimpleName()));
    }

    @Override
    void bind(final View view) {
        view.setOnTouchListener(this);
    }

    protected boolean handleTouch(final View view, final MotionEvent e) {
        boolean handled = false;
        // The touch is in the touched view's own coordinates, which match the target's bounds only on the
        // overlay itself: a promotion view's touch is its own, wherever the view lies.
        if ((isPromotionViewClass(view.getClass().getSimpleName()) || !this.spotlight.getTargetView().getBounds().contains(e.getX(), e.getY()))
                && !getTarget().getAction().startsWith("abbi://wt/")) {
            // Touch outside the target-view: a click on a promotion view
            // performs the click-action and dismisses the walkthrough.
            final String className = view.getClass().getSimpleName();
            // A promotion view runs the action before the walkthrough dismissal is broadcast with
            // its promotion id. Any other view reaching this branch is the background, which is
            // consumed only when backgroundDismiss is set.
            if (isPromotionViewClass(className)) {
                performClick();
                final Bundle data = new Bundle();
                data.putLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS", this.spotlight.getPromotionId());
                BroadcastHub.getInstance().broadcast("walkme.sdk.WALKTHROUGH_CALL_DISMISS", data);
                dismissSpotlight();
                handled = true;
            } else {
                // If user clicked on promotion background, we
                // consume the event.
                if (this.backgroundDismiss) {
                    SdkLogger.logVerbose("spotlight click on background");
                    handled = true;
                }
            }
        } else if (this.spotlight.getTargetView().getTarget() instanceof EditText) {
            SdkLogger.logDebug("Clicked on spotlight target-view, but target is EditText so stopped.");
            final EditText editText = (EditText) this.spotlight.getTargetView().getTarget();
            editText.requestFocus();
            ViewUtils.getActivity(editText).getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            final InputMethodManager inputManager = (InputMethodManager) AbbiCore.getApplication().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Landscape forces the keyboard open, while portrait only requests it.
            if (ViewUtils.isLandscape(view.getContext())) {
                inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
            handled = true;
        } else {
            // Rewriting the shared target to CLOSE means handleClick only broadcasts the dismiss
            // and reports the click, and any later click through this target also closes.
            getTarget().setAction("CLOSE");
            performClick();
            this.events.sendPromotionStepEvent(this.spotlight, true);
            if (this.spotlight.isFinalStep()) {
                this.events.sendPromotionClick(getTarget());
                this.sampler.handleClick(getTarget());
            }
        }
        // In the last branch handled stays false, so the touch continues to the real view under
        // the spotlight.
        return handled;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Other actions, such as move and up, return false without any processing.
        return (event.getAction() != MotionEvent.ACTION_DOWN) ? false : handleTouch(v, event);
    }
}
