/*
 * Stores, for one walkthrough step, the promotion id, the step's position in the walkthrough and
 * its call to action. Two values are set after construction: whether it is the last step, and the
 * Spotlight of its target. toString includes all five values.
 */
package abbi.io.abbisdk;

import org.json.JSONException;

/**
 * Per-step metadata, created by WalkthroughHolderPojo.
 */
public class WalkthroughMetaPojo extends BaseModel {
    private long promotionId;
    private CallToAction cta;
    private int index;
    private boolean finalStep;
    private Spotlight targetView;

    public WalkthroughMetaPojo(long promotionId, int index, CallToAction cta) throws JSONException {
        this.promotionId = promotionId;
        this.cta = cta;
        this.index = index;
        // Every step starts as not final; WalkthroughHolderPojo sets the flag on its last step
        // once parsing ends.
        this.finalStep = false;
    }

    /**
     * @param targetView the Spotlight for the step's target element
     */
    public void setTargetView(Spotlight targetView) {
        this.targetView = targetView;
    }

    public void setFinalStep(boolean finalStep) {
        this.finalStep = finalStep;
    }

    public boolean isFinalStep() {
        return this.finalStep;
    }

    /**
     * Null until setTargetView is called.
     */
    public Spotlight getTargetView() {
        return targetView;
    }

    public int getIndex() {
        return index;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public CallToAction getCta() {
        return cta;
    }

    @Override
    public String toString() {
        return "WalkthroughMetaPojo{" +
                "mPromotionId=" + promotionId +
                ", mCtaPojo=" + cta +
                ", mIndexInWalkthrough=" + index +
                ", isFinalStep=" + finalStep +
                ", mTargetView=" + targetView +
                '}';
    }
}
