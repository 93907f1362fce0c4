/*
 * Builds a fixed "like" promotion: a circle image with a like icon over it, white content text,
 * and two white rounded buttons stacked below. Every child is placed by margins that are fixed
 * fractions of the data's scroll offsets. buildLayout adds the children in that order, so later
 * ones draw over the images. Content and buttons come from the "content", "btn1" and "btn2"
 * entries of "widgets", and any exception while building marks the view as not created.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LikePromotionView extends PromotionView {

    public LikePromotionView(Context context, PromotionViewState promotionViewState) {
        super(context,promotionViewState,false, false);
        final JSONObject dataPojo = promotionViewState.getPromotionJson();
        buildLayout(dataPojo);
    }

    /**
     * One try covers every step, so a failure midway keeps the children already added but flags
     * the view through setWasCreatedSuccessfully(false). For example, JSON without "widgets" fails
     * in addContent, after both images are in.
     */
    private void buildLayout(final JSONObject dataPojo) {
        try{
            applyLayout();
            addContent(dataPojo);
            addFirstButton(dataPojo);
            addSecondButton(dataPojo);
        }catch (Exception e){
            setWasCreatedSuccessfully(false);
            SdkLogger.logWithPriority("Failed to create promotion : " + getClass().getSimpleName(), this.getClass().getName(), Log.ERROR);
        }
    }

    private void addContent(final JSONObject dataPojo) {
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        JSONObject content = dataPojo.optJSONObject("widgets").optJSONObject("content");

        View view = UiViewFactory.createElement(getContext(), content, params, getDataPojo());
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A top margin of 20% and a bottom margin of 60% of the Y offset leave a band 20% tall; in
        // a view 1000 tall with a Y offset of 1000 the text spans 200 to 400.
        contentParams.setMargins((int) (getDataPojo().getScrollOffsetX()*0.2), (int) (getDataPojo().getScrollOffsetY()*0.2), (int) (getDataPojo().getScrollOffsetX()*0.2), (int) (getDataPojo().getScrollOffsetY()*0.6));
        if (view !=null){
            // The cast throws ClassCastException when the content element is not a TextView, and
            // buildLayout catches that as a failed creation.
            TextView textView = (TextView) view;
            textView.setTextColor(Color.WHITE);
            view.setLayoutParams(contentParams);
            addView(view);
        }
    }

    private void applyLayout() {
        //add the like circle and like icon images.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With both offsets at 1000 the circle gets side margins of 120 and a top margin of 100,
        // and viewHeight is 600.
        params.setMargins( (int) (getDataPojo().getScrollOffsetX()*0.12),  (int) (getDataPojo().getScrollOffsetY()*0.1),  (int) (getDataPojo().getScrollOffsetX()*0.12), 0);
        final int viewHeight = (int) (getDataPojo().getScrollOffsetY()*0.6);
        View like_circle = UiViewFactory.createImageView(getContext(), params, UiViewFactory.assetUrl("like_circle.png"), RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight, 0);
        addView(like_circle);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With the same 1000 offsets the icon gets side margins of 310, a top margin of 330 and a
        // height of 240, which falls inside the circle's 100 to 700 band.
        iconParams.setMargins( (int) (getDataPojo().getScrollOffsetX()*0.31),  (int) (getDataPojo().getScrollOffsetY()*0.33),  (int) (getDataPojo().getScrollOffsetX()*0.31), 0);
        final int imageHeight = (int) (getDataPojo().getScrollOffsetY()*0.24);
        View like = UiViewFactory.createImageView(getContext(), iconParams, UiViewFactory.assetUrl("like.png"), RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight, 0);
        addView(like);
    }

    private void addFirstButton(final JSONObject dataPojo){
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        JSONObject btn1 = dataPojo.optJSONObject("widgets").optJSONObject("btn1");

        View view = UiViewFactory.createElement(getContext(), btn1, params, getDataPojo());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins of 74% on top and 16% at the bottom leave a button 10% of the Y offset tall.
        // btn2 uses 85% and 5%, so with an offset of 1000 the buttons span 740 to 840 and 850 to
        // 950.
        buttonParams.setMargins((int) (getDataPojo().getScrollOffsetX()*0.1), (int) (getDataPojo().getScrollOffsetY()*0.74), (int) (getDataPojo().getScrollOffsetX()*0.1), (int) (getDataPojo().getScrollOffsetY()*0.16));

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        // The radius of 20 is passed in pixels, not converted from dp as the style radii are.
        shape.setCornerRadius(20);
        UiViewFactory.setBackgroundCompat(view, shape);
        if (view !=null){
            view.setLayoutParams(buttonParams);
            addView(view);
        }
    }

    /**
     * Same as addFirstButton except for the "btn2" entry and its lower vertical slot.
     */
    private void addSecondButton(final JSONObject dataPojo){
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        JSONObject btn2 = dataPojo.optJSONObject("widgets").optJSONObject("btn2");

        View view = UiViewFactory.createElement(getContext(), btn2, params, getDataPojo());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins((int) (getDataPojo().getScrollOffsetX()*0.1), (int) (getDataPojo().getScrollOffsetY()*0.85), (int) (getDataPojo().getScrollOffsetX()*0.1), (int) (getDataPojo().getScrollOffsetY()*0.05));

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(20);
        UiViewFactory.setBackgroundCompat(view, shape);
        if (view !=null){
            view.setLayoutParams(buttonParams);
            addView(view);
        }
    }

}
