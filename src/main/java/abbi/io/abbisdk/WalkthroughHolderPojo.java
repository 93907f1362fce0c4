/*
 * Parses a walkthrough JSON into an ordered list of steps. Each step holds the raw step JSON, a
 * WalkthroughStepPojo built from the step's element, and a WalkthroughMetaPojo with its index and
 * call to action. Parsing happens once in the constructor, and errors are logged rather than
 * thrown, so a holder may hold fewer steps than the JSON lists. Step accessors take the zero-based
 * index used during parsing.
 */
package abbi.io.abbisdk;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughHolderPojo extends BaseModel implements Serializable {
    private final long promotionId;
    private final List steps;
    private String filterView;

    public WalkthroughHolderPojo(long promotionId, JSONObject jsonObject) {
        this.promotionId = promotionId;
        this.steps = new LinkedList();
        parseSteps(jsonObject);
    }

    private void parseSteps(JSONObject jsonObject) {
        try {
            filterView = jsonObject.optString("filter_view");
            JSONArray stepsJson = jsonObject.getJSONArray("steps");
            for (int i = 0; i < stepsJson.length(); i++) {
                JSONObject jsonStep = stepsJson.getJSONObject(i);
                // Each step names its element by id. The id is turned into a string key for the
                // step's elements map, so elementid 42 looks up elements["42"].
                long elementId = jsonStep.optLong("elementid");
                JSONObject elementsJSON = jsonStep.optJSONObject("elements");
                if (elementsJSON == null) {
                    SdkLogger.logError("initSteps() index %s stopped. item 'elementsJSON' returned null. json: %s", i, jsonStep.toString());
                    // Stops at the first incomplete step and keeps only the steps before it. With
                    // three steps where the second lacks elements, the list holds one step.
                    break;
                }
                JSONObject elementJSON = elementsJSON.optJSONObject(String.valueOf(elementId));
                if (elementJSON == null) {
                    SdkLogger.logError("initSteps() index %s stopped. item 'elementJSON' returned null. json: %s", i, jsonStep.toString());
                    break;
                }

                // Writes the promotion id into the caller's step JSON, which is the object
                // getStepJson later returns.
                jsonStep.put("promotion_id", promotionId);
                WalkthroughStepPojo stepPojo = new WalkthroughStepPojo(elementJSON);
                // The CTA comes from the element; optLong and optString default to 0 and an empty
                // string when the keys are absent.
                WalkthroughMetaPojo metaPojo = new WalkthroughMetaPojo(promotionId, i, new CallToAction(elementJSON.optLong("cta_id"), elementJSON.optString("cta"), promotionId));
                steps.add(new StepHolder(jsonStep, stepPojo, metaPojo));
            }
            //mark last step as final
            if (!this.steps.isEmpty()) {
                ((StepHolder) this.steps.get(this.steps.size() - 1)).metaPojo.setFinalStep(true);
            }
            SdkLogger.logDebug("initSteps() completed: %s", steps.toString());
        } catch (JSONException e) {
            SdkLogger.logError("initSteps() error: " + e.getMessage());
        }
    }

    public long getPromotionId() {
        return promotionId;
    }

    /**
     * Unlike the other step getters, an index out of range throws here instead of returning null.
     */
    public JSONObject getStepJson(int i) {
        return ((StepHolder) steps.get(i)).stepJson;
    }

    public WalkthroughStepPojo getStepPojo(int i) {
        try {
            return ((StepHolder) steps.get(i)).stepPojo;
        } catch (Exception e) {
            SdkLogger.logError("getStepPojo() error: " + e.getMessage());
        }
        return null;
    }

    public String getFilterView() {
        return filterView;
    }

    public int getStepCount() {
        return steps.size();
    }

    public WalkthroughMetaPojo getMetaPojo(int i) {
        try {
            return ((StepHolder) steps.get(i)).metaPojo;
        } catch (Exception e) {
            SdkLogger.logError("getMetaPojo() error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return "WalkthroughHolderPojo{" +
                "mId=" + promotionId +
                ", mSteps=" + steps +
                '}';
    }

    static class StepHolder {
        private final JSONObject stepJson;
        private final WalkthroughStepPojo stepPojo;
        private final WalkthroughMetaPojo metaPojo;

        public StepHolder(JSONObject json, WalkthroughStepPojo stepPojo, WalkthroughMetaPojo meta) {
            this.stepJson = json;
            this.stepPojo = stepPojo;
            this.metaPojo = meta;
        }
    }
}
