/*
 * Captures where a target view sits on screen and derives the shape that highlights it, either a
 * rounded rectangle or a circle. All geometry is computed once in the constructor and kept in
 * final fields, so a Spotlight is a snapshot: a moved or resized target needs a new instance.
 * SpotlightDrawable calls drawSpotlight with a clearing paint to cut the shape out of its overlay.
 * The screen size read from the decor view limits where padding may go.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public final class Spotlight {

    private final View target;

    private final int targetLeft;
    private final int targetTop;
    private final int targetWidth;
    private final int targetHeight;
    private final int cornerRadius;
    private final Point center;
    private final boolean rectangular;
    private final int screenWidth;
    private final int screenHeight;
    private final int padding;
    private final int circleRadius;
    private final RectF bounds;

    /**
     * Position comes from getLocationInWindow, with y passed through ViewUtils.calcViewYLocation.
     * The order is required: computeRectangular reads the screen and target sizes, computePadding
     * reads cornerRadius, and computeCircleRadius reads bounds, so computeBounds must run before
     * it.
     */
    public Spotlight(final Activity ctx, final View target) {


        final ViewGroup content = ViewUtils.getDecorView(ctx);
        screenWidth = content.getWidth();
        screenHeight = content.getHeight();
        this.target = target;
        int[] p = new int[2];
        target.getLocationInWindow(p);
        targetLeft = p[0];
        targetTop = ViewUtils.calcViewYLocation(p[1]);

        targetWidth = target.getWidth();
        targetHeight = target.getHeight();
        cornerRadius = ViewUtils.dpToPx(8);
        rectangular = computeRectangular();
        center = new Point(targetLeft + targetWidth / 2, targetTop + targetHeight / 2);
        padding = computePadding();
        bounds = computeBounds();
        circleRadius = computeCircleRadius();

    }

    /**
     * Uses the given rectangle instead of measuring the view, which is only stored, and derives
     * the remaining fields in the same order as the other constructor.
     */
    public Spotlight(Activity ctx, View target, int targetLeft, int targetTop, int targetWidth, int targetHeight) {
        this.target = target;
        this.targetLeft = targetLeft;
        this.targetTop = targetTop;

        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        cornerRadius = ViewUtils.dpToPx(8);

        final ViewGroup content = ViewUtils.getDecorView(ctx);
        screenWidth = content.getWidth();
        screenHeight = content.getHeight();

        rectangular = computeRectangular();
        center = new Point(this.targetLeft + this.targetWidth / 2, this.targetTop + this.targetHeight / 2);
        padding = computePadding();
        bounds = computeBounds();
        circleRadius = computeCircleRadius();
    }

    //computePadding() takes in values such as targetWidth and cornerRadius to determine the padding around the spotlight
    private final int computePadding() {
        // One twentieth of the target's smaller side, but never below cornerRadius: a 300 by 100
        // target gives 5, so cornerRadius wins unless it is under 5.
        final int doublePadding = (targetWidth>targetHeight?targetHeight:targetWidth)/20;
        return doublePadding<cornerRadius?cornerRadius:doublePadding;
    }

    //Use targetWidth and targetHeight to determine if the spotlight should be rectangular or a circle
    private boolean computeRectangular() {
        // Small targets (average side under 40 dp) get a circle, and large ones (over 40% of the
        // smaller screen side, e.g. 432 on 1080 by 1920) get a rectangle. In between, a circle is
        // used only when width and height are within 20% of each other. Assuming both clear the 40
        // dp floor, 200 by 180 gets a circle and 200 by 300 a rectangle.
        final int optimalRadius = (targetWidth + targetHeight)/2;
        if (optimalRadius<ViewUtils.dpToPx(40)){
            return  false;
        }
        final int diameterLimit = (screenHeight>screenWidth)?screenWidth:screenHeight;
        if (optimalRadius>(diameterLimit/10)*4){
            return true;
        }
        if (targetWidth * 1.2 > targetHeight && targetHeight > targetWidth * 0.8){
            return false;
        }
        return !(targetHeight * 1.2 > targetWidth && targetWidth > targetHeight * 0.8);
    }

    //Use the bounds to determine the circular spotlight radius
    private int computeCircleRadius() {
        // The larger half side times sqrt(2): bounds of 100 by 60 give 50 * 1.414..., truncated to
        // 70.
        return (int) ((Math.max((int) bounds.width() / 2, (int) bounds.height() / 2)) * (Math.sqrt(2) / 2) * 2);
    }

    //computeBounds() finds the origin point, width, and height of the spotlight
    private RectF computeBounds() {
        return new RectF(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void drawSpotlight(Canvas canvas, Paint clearPaint) {
        if (isRectangular()) {
            // let see if we can have full padding in each direction
            boolean fitWidth = (targetLeft - padding > 0 && (targetLeft + padding + targetWidth) < screenWidth);
            boolean fitHeight = (targetTop - padding > 0 && (targetTop + padding + targetHeight) < screenHeight);
            // Each axis drops its padding when either side would leave the screen, and the near
            // edge is clamped at 0: with targetLeft 5 and padding 16, l is 5 and r is 5 plus
            // targetWidth.
            int l = fitWidth ? targetLeft - padding : targetLeft;
            if (l < 0) l = 0;
            int t = fitHeight ? targetTop - padding : targetTop;
            if (t < 0) t = 0;
            int r = fitWidth ? (targetLeft + targetWidth + padding) : (l + targetWidth);
            int b = fitHeight ? (targetTop + targetHeight + padding) : (t + targetHeight);

            canvas.drawRoundRect(new RectF(l, t, r, b), cornerRadius, cornerRadius, clearPaint);
            SdkLogger.logDebug("Spotlight: Left: " + l + "; Top: " + t + "; Right: " + r + "; Bottom: " + b);
        } else {
            // Only half the padding is added to the circle radius, which is centered on the
            // target's middle.
            int radius = (circleRadius) + padding / 2;
            canvas.drawCircle(center.x, center.y, radius, clearPaint);
        }
    }


    //===========================================================================================================================================================================================================================================================
    //
    //                                                  Getters and Setters
    //
    //===========================================================================================================================================================================================================================================================
    public boolean isRectangular() {
        return rectangular;
    }

    public int getTargetBottom() {
        // Bottom edge in the same coordinates as targetTop.
        return targetTop + targetHeight;
    }

    public View getTarget() {
        return target;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public int getTargetTop() {
        return targetTop;
    }

    public int getTargetLeft() {
        return targetLeft;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
