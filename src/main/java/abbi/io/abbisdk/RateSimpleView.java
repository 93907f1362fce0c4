/*
 * Builds a simpler rate promotion: a white full-size background, a content element and two buttons
 * side by side along the bottom, each made by UiViewFactory.createElement from the promotion
 * JSON's widgets. Margins are fractions of getScrollOffsetX and getScrollOffsetY, and the buttons
 * get fixed border and text-transform values written into their styles before they are built.
 * Children are added background first, so the rest draw over it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class RateSimpleView extends PromotionView {

    public RateSimpleView(Context context, PromotionViewState dataPojo) {
        // Passes true as the fourth super argument where RatePromotionView passes false.
        super(context, dataPojo, false, true);
        JSONObject abbiData = dataPojo.getPromotionJson();
        createViews(abbiData);
    }

    /**
     * The first exception stops the rest and marks creation as failed; elements added earlier stay
     * in the view.
     */
    private void createViews(JSONObject abbiData) {
        try {
            addBackground(abbiData);
            // 0.30 sets the content's top margin to 30% of Y and its bottom to 1 - 0.30 - 0.40 =
            // 30%, leaving a 40% band; with Y = 1000 that is 300 to 700.
            addContent(abbiData, 0.30);
            addButton1(abbiData);
            addButton2(abbiData);
        } catch (Exception e) {
            setWasCreatedSuccessfully(false);
            SdkLogger.logWithPriority("Failed to create promotion : " + this.getClass().getSimpleName(), this.getClass().getName(), Log.ERROR);
        }
    }

    private void addContent(JSONObject abbiData, double heightRatio) {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.05), (int) (getDataPojo().getScrollOffsetY() * heightRatio), (int) (getDataPojo().getScrollOffsetX() * 0.05), (int) (getDataPojo().getScrollOffsetY() * (1 - heightRatio - 0.40)));

        // A missing widgets object throws here and fails the view.
        JSONObject obj = abbiData.optJSONObject("widgets").optJSONObject("content");

        View promotion = UiViewFactory.createElement(getContext(), obj, promotionParams, getDataPojo());

        // The applied params are MATCH_PARENT with the same margins, replacing the WRAP_CONTENT
        // ones given to createElement.
        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.05), (int) (getDataPojo().getScrollOffsetY() * heightRatio), (int) (getDataPojo().getScrollOffsetX() * 0.05), (int) (getDataPojo().getScrollOffsetY() * (1 - heightRatio - 0.40)));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addBackground(JSONObject abbiData) {
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every margin is 0, so the background fills the view.
        bgParams.setMargins((int) (getDataPojo().getScrollOffsetY() * 0.00), (int) (getDataPojo().getScrollOffsetY() * 0.00), (int) (getDataPojo().getScrollOffsetY() * 0.00), (int) (getDataPojo().getScrollOffsetY() * 0.00));

        JSONObject style = abbiData.optJSONObject("style");

        GradientDrawable containerDrawable = new GradientDrawable();
        try {
            // The parsed colour is not used; this call only decides, by throwing on a missing
            // style or bad main_color, whether the shape, stroke and white fill below are applied,
            // and if it throws bg gets an unconfigured GradientDrawable.
            Color.parseColor(style.optString("main_color", "white"));
            containerDrawable.setShape(GradientDrawable.RECTANGLE);
            containerDrawable.setStroke(1, Color.WHITE);
            containerDrawable.setColor(Color.WHITE);
            containerDrawable.setCornerRadius(0f);
        } catch (Exception err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABNativeAlertView draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
        // The next line replaces bg's background with containerDrawable, so that drawable decides
        // what shows.
        View bg = UiViewFactory.createColorView(getContext(), bgParams, Color.WHITE);
        bg.setBackground(containerDrawable);
        addView(bg);
    }

    private void addButton1(JSONObject abbiData) {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // btn1 takes the left half: right margin 50% of X, top 75% of Y; with X = 800 and Y = 1000
        // it spans 0 to 400 across and 750 to 1000 down.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0), (int) (getDataPojo().getScrollOffsetY() * 0.75), (int) (getDataPojo().getScrollOffsetX() * 0.5), (int) (getDataPojo().getScrollOffsetY() * 0));

        // abbiData is the same object as getDataPojo().getPromotionJson() when called from the constructor.
        // That is why these style overrides reach the element built below and remain in the
        // promotion JSON afterwards.
        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn1");
        try {
            // put replaces any border or text-transform values the served JSON had for this
            // button.
            obj.optJSONObject("style").put("border-width", "1");
            obj.optJSONObject("style").put("border-color", "#000000");
            obj.optJSONObject("style").put("text-transform", "none");
        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABNativeAlertView draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.createElement(getContext(), abbiData.optJSONObject("widgets").optJSONObject("btn1"), promotionParams, getDataPojo());

        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0), (int) (getDataPojo().getScrollOffsetY() * 0.75), (int) (getDataPojo().getScrollOffsetX() * 0.5), (int) (getDataPojo().getScrollOffsetY() * 0));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addButton2(JSONObject abbiData) {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // btn2 mirrors btn1 on the right half: left margin 50% of X, so with X = 800 it spans 400
        // to 800, meeting btn1 at the centre.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.5), (int) (getDataPojo().getScrollOffsetY() * 0.75), (int) (getDataPojo().getScrollOffsetX() * 0), (int) (getDataPojo().getScrollOffsetY() * 0));

        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn2");
        try {
            // Same style overrides as btn1.
            obj.optJSONObject("style").put("border-width", "1");
            obj.optJSONObject("style").put("border-color", "#000000");
            obj.optJSONObject("style").put("text-transform", "none");

        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABNativeAlertView draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.createElement(getContext(), abbiData.optJSONObject("widgets").optJSONObject("btn2"), promotionParams, getDataPojo());

        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.5), (int) (getDataPojo().getScrollOffsetY() * 0.75), (int) (getDataPojo().getScrollOffsetX() * 0), (int) (getDataPojo().getScrollOffsetY() * 0));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }
}
