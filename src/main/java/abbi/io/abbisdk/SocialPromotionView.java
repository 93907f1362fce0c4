/*
 * Builds a fixed social promotion from the promotion JSON: a full white background, an optional
 * title, and a thin strip in the style's main_color with the content text below it. Two buttons
 * sit side by side along the bottom, split by gray divider lines. Every child is placed by margins
 * that are fractions of the data's scroll offsets. Whether a "title" widget exists decides how far
 * down the strip and content start, and any exception while building marks the view as not
 * created.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class SocialPromotionView extends PromotionView {

    public SocialPromotionView(Context context, PromotionViewState promotionViewState) {
        super(context,promotionViewState,false, false);
        final JSONObject dataPojo = promotionViewState.getPromotionJson();
        buildLayout(dataPojo);
    }

    /**
     * The background is added first because children draw in the order they are added, and the
     * divider comes after the first button, so its horizontal line draws over that button's top
     * edge. One try covers all steps: JSON without "widgets" throws in addTitle after the
     * background is in, and the view is flagged through setWasCreatedSuccessfully(false).
     */
    private void buildLayout(final JSONObject dataPojo) {
        try{
            addFullBackground(dataPojo);
            addTitle(dataPojo);
            addFirstButton(dataPojo);
            addDivider(dataPojo);
            addSecondButton(dataPojo);
        }catch (Exception e){
            setWasCreatedSuccessfully(false);
            SdkLogger.logWithPriority("Failed to create promotion : " + getClass().getSimpleName(), this.getClass().getName(), Log.ERROR);
        }
    }

    private void addColorBlock(final JSONObject dataPojo, double heightRatio) {
        // Color block
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top margin is heightRatio and the bottom margin is 1 - heightRatio - 0.02 of the Y
        // offset, so the margins sum to 98%. With an offset of 1000 and a ratio of 0.3, the strip
        // spans about 300 to 320 in a view of that height.
        params.setMargins((int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*heightRatio),(int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*(1 - heightRatio - 0.02)));

        final JSONObject style = dataPojo.optJSONObject("style");
        int mainColor = Color.WHITE;
        // A null style, a missing key or an unparseable color all end in the default or this
        // catch, so the strip falls back to white.
        try {
            final String mainColorString = style.optString(StyleKey.MAIN_COLOR.key, "white");
            mainColor = Color.parseColor(mainColorString);
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed process ABFBSocialSimpleView draw" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
        View colorView = UiViewFactory.createColorView(getContext(), params, mainColor);
        if (colorView !=null){
            addView(colorView);
        }
    }

    private void addFullBackground(final JSONObject dataPojo) {
        // Background color block
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // All four margins are 0, so the background fills the whole view.
        params.setMargins((int)(getDataPojo().getScrollOffsetY()*0), (int)(getDataPojo().getScrollOffsetY()*0),(int)(getDataPojo().getScrollOffsetY()*0), (int)(getDataPojo().getScrollOffsetY()*0));

        final JSONObject style = dataPojo.optJSONObject("style");
        try {
            final String mainColorString = style.optString(StyleKey.MAIN_COLOR.key, "white");
            Color.parseColor(mainColorString);
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed process ABFBSocialSimpleView draw" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
        addView(UiViewFactory.createColorView(getContext(),params,Color.WHITE));
    }

    private void addContent(final JSONObject dataPojo, double marginTopRatio) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Side margins are 10% of the X offset, and the bottom margin of 1 - marginTopRatio - 0.4
        // makes the margins sum to 60%: a ratio of 0.35 puts the top at 35% and the bottom margin
        // at 25%. Passing params to addView makes them this child's layout params.
        params.setMargins((int)(getDataPojo().getScrollOffsetX()*0.10), (int)(getDataPojo().getScrollOffsetY()*marginTopRatio), (int)(getDataPojo().getScrollOffsetX()*0.10), (int)(getDataPojo().getScrollOffsetY()*(1 - marginTopRatio -0.4)));
        JSONObject content = dataPojo.optJSONObject("widgets").optJSONObject("content");
        View view = UiViewFactory.createElement(getContext(), content, params, getDataPojo());
        if (view !=null){
            addView(view, params);
        }
    }


    private void addTitle(final JSONObject dataPojo) {

        JSONObject title = dataPojo.optJSONObject("widgets").optJSONObject("title");

        // A present title takes the band from 10% to 30% of the Y offset and pushes the strip to
        // 0.3 and the content to 0.35; with no title they start at 0.2 and 0.25. If a title entry
        // exists but createElement returns null, neither the strip nor the content is added.
        if(title!=null){

            // Title
            RelativeLayout.LayoutParams titleParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            titleParams.setMargins((int)(getDataPojo().getScrollOffsetX()*0.1), (int)(getDataPojo().getScrollOffsetY()*0.1), (int)(getDataPojo().getScrollOffsetX()*0.2), (int)(getDataPojo().getScrollOffsetY()*0.7));
            View titleView = UiViewFactory.createElement(getContext(), title, titleParams, getDataPojo());

            if (titleView !=null) {
                addView(titleView, titleParams);
                final double marginTopRatio = 0.3;
                addColorBlock(dataPojo, marginTopRatio);
                addContent(dataPojo, marginTopRatio + 0.05);
            }
        }else{
            addColorBlock(dataPojo, 0.2);
            addContent(dataPojo, 0.25);
        }
    }

    private void addFirstButton(final JSONObject dataPojo){
        // First button
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fills the left half from 65% of the Y offset down: right margin 50% of the X offset,
        // bottom margin 0.
        params.setMargins((int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*0.65),(int)(getDataPojo().getScrollOffsetX()*0.5), (int)(getDataPojo().getScrollOffsetY()*0));
        JSONObject btn1 = dataPojo.optJSONObject("widgets").optJSONObject("btn1");
        View view = UiViewFactory.createElement(getContext(), btn1, params, getDataPojo());
        if (view !=null){
            addView(view, params);
        }
    }

    private void addDivider(final JSONObject dataPojo) {
        //divider lines
        RelativeLayout.LayoutParams  horizontalLineParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Horizontal line at 65% of the Y offset, 1% of it tall, across the full width.
        horizontalLineParams.setMargins((int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*0.65),(int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*0.34));

        final JSONObject style = dataPojo.optJSONObject("style");
        try {
            final String mainColorString = style.optString(StyleKey.MAIN_COLOR.key, "white");
            Color.parseColor(mainColorString);
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed process ABFBSocialSimpleView draw" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
        View horizontalLine = UiViewFactory.createColorView(getContext(), horizontalLineParams, Color.GRAY);
        addView(horizontalLine);

        RelativeLayout.LayoutParams  verticalLineParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        verticalLineParams.setMargins( (int)(getDataPojo().getScrollOffsetX()*0.5), (int)(getDataPojo().getScrollOffsetY()*0.65), (int)(getDataPojo().getScrollOffsetX()*0.49), (int)(getDataPojo().getScrollOffsetY()*0));
        View verticalLine = UiViewFactory.createColorView(getContext(), verticalLineParams, Color.LTGRAY);
        addView(verticalLine);
    }


    private void addSecondButton(final JSONObject dataPojo){
        // second button
        RelativeLayout.LayoutParams  params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A left margin of 50% of the X offset puts "btn2" in the right half, sharing the first
        // button's 65% top edge.
        params.setMargins((int)(getDataPojo().getScrollOffsetX()*0.5), (int)(getDataPojo().getScrollOffsetY()*0.65),(int)(getDataPojo().getScrollOffsetX()*0), (int)(getDataPojo().getScrollOffsetY()*0));
        JSONObject btn2 = dataPojo.optJSONObject("widgets").optJSONObject("btn2");
        View view = UiViewFactory.createElement(getContext(), btn2, params, getDataPojo());
        if (view !=null) {
            addView(view, params);
        }
    }

}
