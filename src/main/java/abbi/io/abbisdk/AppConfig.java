/*
 * Wraps a configuration JSONObject and reads single values from it on demand: the median time
 * under app.sd_median, the session count under user.SESSION_CNT, a promotion by id under
 * promotions, and an element under app.elements chosen by a key set beforehand. Median time and
 * session count are cached in fields after the first successful read. A failed read returns null
 * and is tried again on the next call. getElement and getActivity depend on setElementKey having
 * been called first.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig extends BaseModel {
    private final JSONObject data;
    private Double medianTime;
    private String sessionCount;
    private String elementKey;

    public AppConfig(JSONObject jsonObject) throws JSONException {
        this.data = jsonObject;
    }

    public Double getMedianTime() {
        if (medianTime != null) {
            return medianTime;
        }
        try {
            final JSONObject appJSON = data.getJSONObject("app");
            // sd_median is read as a string and then parsed, so "2.5" yields 2.5. Text that is not
            // a number falls into the NumberFormatException branch and leaves the cache empty.
            double median = Double.parseDouble(appJSON.getString("sd_median"));
            this.medianTime=median;
            return this.medianTime;
        } catch (NumberFormatException e) {
            SdkLogger.logError("getMedianTime() NumberFormatException error: %s", e.getMessage());
        } catch (JSONException e) {
            SdkLogger.logError("getMedianTime() JSONException error: %s", e.getMessage());
        }
        return null;
    }

    public JSONObject getPromotion(String promotionId) {
        JSONObject promotion;
        try {
            final JSONObject promotionsJson = data.getJSONObject("promotions");
            promotion = promotionsJson.getJSONObject(promotionId);
        } catch (JSONException e) {
            SdkLogger.logError("getPromotion() JSONException error: %s", e.getMessage());
            // A missing promotions object or an unknown id gives an empty object rather than null,
            // so callers can use opt getters on the result.
            promotion = new JSONObject();
        }
        return promotion;
    }

    public String getSessionCnt() {
        if (sessionCount != null) {
            return sessionCount;
        }
        try {
            sessionCount=data.getJSONObject("user").getString("SESSION_CNT");
            return sessionCount;
        } catch (JSONException e) {
            SdkLogger.logError("getSessionCNT() JSONException error: %s", e.getMessage());
        }
        return null;
    }

    public void setElementKey(String key) {
        this.elementKey=key;
    }

    public JSONObject getElement() throws JSONException{
        // The element is stored as JSON text, not as a nested object. optString returns an empty
        // string for an absent key, and the JSONObject constructor then throws.
        String elementsString= data.getJSONObject("app").getJSONObject("elements").optString(elementKey);
        return new JSONObject(elementsString);
    }
    public String getActivity() throws JSONException {
        return getElement().optString("activity");
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
