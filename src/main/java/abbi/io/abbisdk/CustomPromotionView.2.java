package abbi.io.abbisdk;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Generic promotion: the style from the JSON is applied to this view, and then every entry under
 * "widgets" becomes a child view.
 */
public class CustomPromotionView extends PromotionBaseView {

    /**
     * addProperties must run before applyLayout, because it edits the widget JSON that addWidgets
     * reads.
     */
    public CustomPromotionView(Context context, PromotionData buildData) {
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
     * A StyleParseException skips adding all widgets. Other exceptions propagate out of the
     * constructor.
     */
    private void applyLayout() {
        try {
            ViewStyle styleDecl = StyleParser.parseStyle(getDataPojo().getJson());
            UiViewFactory.applyStyle(this, (RelativeLayout.LayoutParams) this.getLayoutParams(), styleDecl);
            addWidgets();
        } catch (StyleParseException err) {
            Logger2.logException(err);
            Logger2.logWithPriority("Failed process AbbiCustomPromotionView draw" + err.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }

    }

    /**
     * Children are added in the key order of the "widgets" object, which sets their z-order.
     */
    private void addWidgets() {
        JSONObject obj = getDataPojo().getJson().optJSONObject("widgets");
        for (Iterator<String> keys = getDataPojo().getJson().optJSONObject("widgets").keys(); keys.hasNext(); ) {
            String key = keys.next();
            addWidget(obj.optJSONObject(key));
        }
    }

    /**
     * If widget "1" or its style is missing, the exception also skips widget "2".
     */
    private void addProperties() {
        try {
            JSONObject obj = getDataPojo().getJson().optJSONObject("widgets");
            obj.getJSONObject("1").getJSONObject("style").put("y", "15px");
            obj.getJSONObject("2").getJSONObject("style").put("y", "50px");
        } catch (Exception err) {
            Logger2.logWithPriority("Failed to addProperties to ABNotificationBar Promotion", this.getClass().getName(), Log.ERROR);
        }
    }
}
