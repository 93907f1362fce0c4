/*
 * Builds a promotion as a RelativeLayout whose children come from the promotion JSON's "widgets"
 * object, each made by UiViewFactory.buildElement. The style-taking constructor applies the given
 * style, then reads widgets by the keys "0" up to the object's length minus one. The two-argument
 * constructor first rewrites the y of widgets "1" and "2", then parses the style out of the JSON
 * and adds every widget key. cornerRadius is shared state: only applyStyle sets it, and
 * dispatchDraw reads it on each frame.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Promotion built from a style plus numbered widgets. Its children are clipped to rounded corners
 * taken from the style's border radius.
 * Without a given style (the two-argument constructor, for CUSTOM and unknown types):
 * Generic promotion: the style from the JSON is applied to this view, and then every entry under
 * "widgets" becomes a child view.
 */
public class CustomPromotionView extends PromotionView {

    /**
     * Pixel radius for the clip. Only applyStyle sets it, so it stays 0 and gives square corners
     * when that style fails or the two-argument constructor is used.
     */
    private int cornerRadius;
    private Path clipPath;

    public CustomPromotionView(Context context, PromotionViewState promotionViewState, PromotionStyle style) {
        super(context, promotionViewState, false, true);

        applyStyle(style);
        drawAllWidgets(null);
    }

    //======================================================================================================================================================================================================================================================
    //
    //                                                          Private methods
    //
    //======================================================================================================================================================================================================================================================
    private void applyStyle(PromotionStyle style){
        // A StyleParseException is logged and swallowed, so widgets are still built afterwards,
        // with cornerRadius left at 0.
        try{
            UiViewFactory.applyStyle(this, (RelativeLayout.LayoutParams) getLayoutParams(), style);
            cornerRadius=style.getBorderRadius();
        } catch (StyleParseException e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("Failed process AbbiCustomPromotionView draw" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
    }

    /**
     * Reads the keys "0", "1", ... below the widget count, so three widgets mean the keys "0" to
     * "2". Each widget has its own try, so a bad one is logged at INFO and the rest still go in. A
     * missing "widgets" object throws from the loop condition, outside that try.
     */
    private void drawAllWidgets(View parent) {
        final JSONObject widgets = getDataPojo().getPromotionJson().optJSONObject("widgets");
        for (int i = 0; i < getDataPojo().getPromotionJson().optJSONObject("widgets").length(); i++) {
            try {
                final JSONObject widget = widgets.optJSONObject(i + "");
                drawWidget(widget, parent);
            } catch (Exception e) {
                SdkLogger.logWithPriority("Failed process drawAllWidgets  draw item [" + i + "] , " + e.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
            }
        }
    }

    private void drawWidget(JSONObject widget, View parent) {
        View view = UiViewFactory.buildElement(this.getContext(), getDataPojo(), widget, (RelativeLayout.LayoutParams) getLayoutParams());
        if (view != null) {
            addView(view);
        }
    }

    //===========================================================================================================================================================================================================================================================
    //
    //                                              Overridden methods of ViewGroup
    //
    //===========================================================================================================================================================================================================================================================
    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The clip is rebuilt from the canvas clip bounds on every pass. It must be set before
        // super.dispatchDraw so the children are drawn inside the rounded shape.
        clipPath = new Path();
        RectF clipRect = new RectF(canvas.getClipBounds());
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);
    }

    /**
     * addProperties must run first: it edits the widget JSON in place, and applyLayout then builds
     * views from that edited JSON.
     */
    public CustomPromotionView(Context context, PromotionViewState buildData) {
        super(context, buildData, false, true);
        addProperties();
        applyLayout();
    }

    private void addWidget(JSONObject widget) {
        View view = UiViewFactory.buildElement(getContext(), getDataPojo(), widget, (RelativeLayout.LayoutParams) getLayoutParams());
        if (view != null) {
            this.addView(view);
        }
    }

    /**
     * If parsing or applying the style throws StyleParseException, addWidgets is skipped and no
     * widget views are added; the error is only logged.
     */
    private void applyLayout() {
        try {
            PromotionStyle styleDecl = StyleParser.parseStyle(getDataPojo().getPromotionJson());
            UiViewFactory.applyStyle(this, (RelativeLayout.LayoutParams) this.getLayoutParams(), styleDecl);
            addWidgets();
        } catch (StyleParseException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("Failed process AbbiCustomPromotionView draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

    }

    /**
     * Walks every key of "widgets", numeric or not, building each value through addWidget.
     */
    private void addWidgets() {
        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets");
        for (Iterator<String> keys = getDataPojo().getPromotionJson().optJSONObject("widgets").keys(); keys.hasNext(); ) {
            String key = keys.next();
            addWidget(obj.optJSONObject(key));
        }
    }

    /**
     * Writes y "15px" into widget "1" and "50px" into widget "2", in the "px" form that
     * PromotionStyle.parseSize reads. A missing widget or style object makes getJSONObject throw;
     * the error is logged and any edit already made stays.
     */
    private void addProperties() {
        try {
            JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets");
            obj.getJSONObject("1").getJSONObject("style").put("y", "15px");
            obj.getJSONObject("2").getJSONObject("style").put("y", "50px");
        } catch (Exception err) {
            SdkLogger.logWithPriority("Failed to addProperties to ABNotificationBar Promotion", this.getClass().getName(), Log.ERROR);
        }
    }
}
