/*
 * Bundles what is needed to place one shown promotion step: the promotion view, its walkthrough
 * step metadata, the screen size, and a scroll offset. The screen size is measured once at
 * construction. Callers update the scroll offset as content scrolls. getViewType and
 * getPromotionJson only delegate to the promotion view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;

import org.json.JSONObject;

public class PromotionViewState extends BaseModel {
    private final WalkthroughMetaPojo stepMeta;
    private final PromotionViewPojo promotionView;
    private final Point screenSize;
    private int scrollOffsetX;
    private int scrollOffsetY;

    public PromotionViewState(Context context, PromotionViewPojo promotionView, WalkthroughMetaPojo stepMeta) {
        this.promotionView = promotionView;
        this.stepMeta = stepMeta;
        this.screenSize = ViewUtils.getScreenSize(context);
    }

    public WalkthroughMetaPojo getStepMeta() {
        return stepMeta;
    }

    /**
     * Set the scroll offset.
     *
     * @param x the x value
     * @param y the y value
     */
    public void setScrollOffset(int x, int y) {
        // Both offsets start at 0 and change only through this setter.
        scrollOffsetX = x;
        scrollOffsetY = y;
    }

    public PromotionViewPojo getPromotionView() {
        return promotionView;
    }

    public PromotionViewPojo.PromotionViewType getViewType() {
        return promotionView.getType();
    }

    public JSONObject getPromotionJson() {
        return promotionView.getData();
    }

    public int getScrollOffsetX() {
        return scrollOffsetX;
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    /**
     * Get the screen size.
     *
     * @return the point representing the screen size
     */
    public Point getScreenSize() {
        return screenSize;
    }
}
