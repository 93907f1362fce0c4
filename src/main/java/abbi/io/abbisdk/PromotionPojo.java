/*
 * Holds one promotion's settings. It is built either from an id plus the promotion's JSON body,
 * which is kept as data, or from a summary JSON that yields id, url, priority, trigger and type.
 * The shown count is kept only in memory. The filter view is read from data once and then cached.
 */
package abbi.io.abbisdk;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPojo extends BaseModel {
    private final long id;
    private final boolean enabled;
    @IntRange(from = 1, to = 3)
    private final int priority;
    private final int trigger;
    private final int type;
    private String url;
    private int shownCount = 0;
    private JSONObject data;
    private String filterViewCache;

    public PromotionPojo(long promotionId, JSONObject json) {
        id = promotionId;
        data = json;
        enabled = true;
        priority = 1;
        // With this constructor, trigger defaults to 1 and priority is always 1. The other
        // constructor defaults trigger to 0.
        trigger = json.optInt("trigger", 1);
        type = json.optInt("type", 0);
    }

    /**
     * Leaves data unset, so getData and getFilterView rely on setData having been called.
     */
    public PromotionPojo(JSONObject jsonPromotion) throws JSONException {
        id = jsonPromotion.getLong("_id");
        url = jsonPromotion.optString("url");
        priority = jsonPromotion.optInt("priority", 1);
        trigger = jsonPromotion.optInt("trigger", 0);
        enabled = true;

        // A cls of WALKTHROUGH overrides any type field and forces type 6.
        if (jsonPromotion.optString("cls").equals("WALKTHROUGH")) {
            type = 6;
        } else {
            type = jsonPromotion.optInt("type", 0);
        }
    }

    @NonNull
    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject promotionJson) {
        data = promotionJson;
    }

    public void incrementShownCount() {
        shownCount++;
    }


    public String getFilterView() {
        // Cached on the first call, so a later setData does not refresh it. A missing filter_view
        // gives an empty string.
        if (filterViewCache == null) {
            filterViewCache = data.optString("filter_view", "");
        }
        return filterViewCache;
    }

    public long getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    public int getShownCount() {
        return shownCount;
    }

    public int getType() {
        return type;
    }

    public int getTrigger() {
        return trigger;
    }
}
