/*
 * Builds a rate-promotion overlay from the promotion JSON: a coloured upper block over a white
 * lower block, then title, content and three buttons stacked down the view. Every element is
 * placed by margins taken as fractions of getScrollOffsetX and getScrollOffsetY from the
 * PromotionViewState. Each add method writes fixed font and border values into that widget's style
 * inside the promotion JSON itself before UiViewFactory.buildElement draws it, so those values
 * stay in the JSON afterwards. Views are added in call order, so later ones draw on top.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Failures in the layout steps never leave the constructor; they show only through
 * setWasCreatedSuccessfully(false).
 */
public class RatePromotionView extends PromotionView {
    /**
     * Any exception from the steps, such as a missing widgets, title, content or button object, or
     * a missing style, stops the remaining steps and marks the view as not created; views already
     * added stay.
     */
    public RatePromotionView(Context context, PromotionViewState data) {
        super(context, data, false, false);

        try {
            applyLayout();
            addTitle();
            addContent();
            addButton1();
            addButton2();
            addButton3();
        } catch (Exception e) {
            setWasCreatedSuccessfully(false);
            SdkLogger.logWithPriority("Failed to create promotion : " + this.getClass().getSimpleName(), this.getClass().getName(), Log.ERROR);
        }
    }

    /**
     * The coloured block's bottom margin is 40% of the Y offset and the white block's top margin
     * 60%, so with Y = 1000 colour fills 0 to 600 and white 600 to 1000, both MATCH_PARENT.
     */
    private void applyLayout() {
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        double heightRatio = 0.6;

        // The int casts truncate, so Y = 999 gives margins 399 and 599 and the two blocks overlap
        // by one row.
        bgParams.setMargins(0, 0, 0, (int)(getDataPojo().getScrollOffsetY() * (1 - heightRatio)));
        bottomParams.setMargins(0, (int)(getDataPojo().getScrollOffsetY() * heightRatio), 0, 0);

        // A missing style object gives null here, and the try below then throws, as it does for an
        // unparsable main_color, leaving the colour white.
        JSONObject style = getDataPojo().getPromotionJson().optJSONObject("style");
        int mainColor = Color.WHITE;

        try {
            mainColor = Color.parseColor(style.optString("main_color", "white"));
        } catch (Exception err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        // bg is added before bottomLayout, and their rectangles only meet at the 60% line.
        View bg = UiViewFactory.createColorView(this.getContext(), bgParams, mainColor);
        View bottomLayout = UiViewFactory.createColorView(getContext(), bottomParams, Color.WHITE);

        this.addView(bg);
        this.addView(bottomLayout);
    }

    private void addContent() {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With X = Y = 1000: left and right 150, top 350, bottom 450, leaving a band 200 tall.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.15), (int) (getDataPojo().getScrollOffsetY() * 0.35), (int) (getDataPojo().getScrollOffsetX() * 0.15), (int) (getDataPojo().getScrollOffsetY() * 0.45));

        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("content");

        try {
            // Only a JSONException is handled here; a missing style object throws a
            // NullPointerException that reaches the constructor and fails the whole view.
            obj.optJSONObject("style").put("font_size", "16px");
        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.buildElement(getContext(), getDataPojo(), getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("content"), promotionParams);

        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.15), (int) (getDataPojo().getScrollOffsetY() * 0.35), (int) (getDataPojo().getScrollOffsetX() * 0.15), (int) (getDataPojo().getScrollOffsetY() * 0.45));
        // These params carry the same margins as promotionParams and replace whatever buildElement
        // set.
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addTitle() {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins only go to buildElement; the params set below replace them with top 10%
        // and bottom 55%, so with Y = 1000 the title sits in a band from 100 to 450.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.2), (int) (getDataPojo().getScrollOffsetY() * 0.05), (int) (getDataPojo().getScrollOffsetX() * 0.2), (int) (getDataPojo().getScrollOffsetY() * 0.80));

        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("title");

        try {
            // Title font is 24px against 16px for content and 14px for the buttons.
            obj.optJSONObject("style").put("font_size", "24px");
        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.buildElement(getContext(), getDataPojo(), getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("title"), promotionParams);
        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.2), (int) (getDataPojo().getScrollOffsetY() * 0.1), (int) (getDataPojo().getScrollOffsetX() * 0.2), (int) (getDataPojo().getScrollOffsetY() * 0.55));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addButton1() {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Buttons are MATCH_PARENT and each gets a band of 10% of Y: btn1 65 to 75%, btn2 78 to
        // 88%, btn3 88 to 98%; with X = 1000 each is 800 wide after 100 on each side.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.65), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.25));

        // Each button reads its own widget key btn1, btn2 or btn3; a missing one makes obj null
        // and fails the view.
        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn1");
        try {
            // put overwrites any font_size or border-radius the promotion JSON already carried.
            obj.optJSONObject("style").put("font_size", "14px");
            obj.optJSONObject("style").put("border-radius", "10");

        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        // buildElement receives the widget fetched again from the JSON, the same object just
        // modified.
        View promotion = UiViewFactory.buildElement(getContext(), getDataPojo(), getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn1"), promotionParams);

        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.65), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.25));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addButton2() {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With Y = 1000 this button spans 780 to 880, directly above btn3's band starting at 880.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.78), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.12));

        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn2");
        try {
            obj.optJSONObject("style").put("font_size", "14px");
            // Only btn2 also gets border-width 3.
            obj.optJSONObject("style").put("border-width", "3");
            obj.optJSONObject("style").put("border-radius", "10");
        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.buildElement(getContext(), getDataPojo(), getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn2"), promotionParams);
        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.78), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.12));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }

    private void addButton3() {
        RelativeLayout.LayoutParams promotionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Top 88% and bottom 2% leave this button a 10% band ending 20 short of the bottom when Y
        // = 1000.
        promotionParams.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.88), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.02));

        JSONObject obj = getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn3");

        try {
            obj.optJSONObject("style").put("font_size", "14px");
        } catch (JSONException err) {
            SdkLogger.logException(err);
            SdkLogger.logWithPriority("==ERR Failed process ABSimpleRateApp draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

        View promotion = UiViewFactory.buildElement(getContext(), getDataPojo(), getDataPojo().getPromotionJson().optJSONObject("widgets").optJSONObject("btn3"), promotionParams);
        RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setMargins((int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.88), (int) (getDataPojo().getScrollOffsetX() * 0.1), (int) (getDataPojo().getScrollOffsetY() * 0.02));
        promotion.setLayoutParams(bg);

        if (promotion != null) {
            this.addView(promotion);
        }
    }
}
