package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Promotion built from a style plus numbered widgets. Its children are clipped to rounded corners
 * taken from the style's border radius.
 */
public class CustomPromotionView extends PromotionView {

    private int cornerRadius;
    private Path clipPath;

    public CustomPromotionView(Context context, PromotionViewState promotionViewState, PromotionStyle style) {
        super(context, promotionViewState, false, true);

        // The style is applied first, so layout params and cornerRadius are set before widgets are
        // built from them.
        applyStyle(style);
        drawAllWidgets(null);
    }

    //======================================================================================================================================================================================================================================================
    //
    //                                                          Private methods
    //
    //======================================================================================================================================================================================================================================================
    private void applyStyle(PromotionStyle style){
        try{
            UiViewFactory.applyStyle(this, (RelativeLayout.LayoutParams) getLayoutParams(), style);
            // Stays 0 when style parsing fails, which gives square corners.
            cornerRadius=style.getBorderRadius();
        } catch (StyleParseException e) {
            Logger2.logException(e);
            Logger2.logWithPriority("Failed process AbbiCustomPromotionView draw" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
    }

    private void drawAllWidgets(View parent) {
        // Widgets are keyed by their index as a string: "0", "1", and so on up to length - 1.
        final JSONObject widgets = getDataPojo().getPromotionJson().optJSONObject("widgets");
        for (int i = 0; i < getDataPojo().getPromotionJson().optJSONObject("widgets").length(); i++) {
            try {
                final JSONObject aItemJobj = widgets.optJSONObject(i + "");
                drawWidget(aItemJobj, parent);
            } catch (Exception e) {
                Logger2.logWithPriority("Failed process drawAllWidgets  draw item [" + i + "] , " + e.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
            }
        }
    }

    private void drawWidget(JSONObject widgetOptJsonObject, View parent) {
        View view = UiViewFactory.buildElement(this.getContext(), getDataPojo(), widgetOptJsonObject, (RelativeLayout.LayoutParams) getLayoutParams());
        // buildElement may return null, and such widgets are simply left out.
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

        // The clip is rebuilt on every draw from the current clip bounds, so children never paint
        // outside the rounded rectangle.
        clipPath = new Path();
        RectF clipRect = new RectF(canvas.getClipBounds());
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);
    }

}
