/*
 * Describes a walkthrough step's target element and turns it into an artifact JSON. A step is
 * built in one of three ways: by capturing a live native view, by capturing an element inside a
 * web view with a caller-supplied action and label, or from stored step JSON. The two capturing
 * constructors record the current screen and the element's position from a Spotlight; the JSON
 * constructor records neither. toArtifactJson combines the element descriptor, label, screen,
 * action and position into one object.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughStepPojo extends BaseModel {
    private final String currentScreen;
    private final MappedViewsContainer elementDescriptor;
    private String action;
    private String position;
    private String label;
    private String webElementDescription;

    /**
     * Builds a step from a native view.
     *
     * @param targetView the target view
     * @param activity   the host activity
     */
    public WalkthroughStepPojo(View targetView, Activity activity) throws JSONException {

        // The view path identifies the target inside the activity and becomes the element
        // descriptor that toArtifactJson serializes.
        elementDescriptor = new ViewPathBuilder(targetView, activity).getViewPath();
        currentScreen = AnalyticsTracker.getInstance().getCurrentView();

        // Text inputs are recorded as input actions labelled by their hint. Every other view
        // counts as a click, labelled by ViewUtils.getViewLabel.
        if (targetView instanceof EditText) {
            action = "input";
            label = ViewUtils.getHintText((EditText) targetView);
        } else {
            action = "click";
            label = ViewUtils.getViewLabel(targetView);
        }

        final Spotlight spotlight = new Spotlight(activity, targetView);
        // Holds the screen size plus the target's size and top-left corner. It is stored as JSON
        // text and sent unchanged as the artifact position.
        JSONObject positionJson = new JSONObject();
        positionJson.put("screenWidth", spotlight.getScreenWidth());
        positionJson.put("screenHeight", spotlight.getScreenHeight());
        positionJson.put("elementWidth", spotlight.getTargetWidth());
        positionJson.put("elementHeight", spotlight.getTargetHeight());
        positionJson.put("x", spotlight.getTargetLeft());
        positionJson.put("y", spotlight.getTargetTop());
        this.position = positionJson.toString();
    }

    /**
     * Builds a step from an element inside a web view.
     *
     * @param targetView the web view
     * @param activity   the host activity
     */
    public WalkthroughStepPojo(WebView targetView, Activity activity, String elementKey, String action, String elementLabel) throws JSONException {

        // For a web view, the path describes the web view itself; the element inside it is
        // identified only by elementKey.
        elementDescriptor = new ViewPathBuilder(targetView, activity).getViewPath();
        currentScreen = AnalyticsTracker.getInstance().getCurrentView();

        webElementDescription = elementKey;
        this.action = action;
        label = elementLabel;

        final Spotlight spotlight = new Spotlight(activity, targetView);
        JSONObject positionJson = new JSONObject();
        positionJson.put("screenWidth", spotlight.getScreenWidth());
        positionJson.put("screenHeight", spotlight.getScreenHeight());
        positionJson.put("elementWidth", spotlight.getTargetWidth());
        positionJson.put("elementHeight", spotlight.getTargetHeight());
        positionJson.put("x", spotlight.getTargetLeft());
        positionJson.put("y", spotlight.getTargetTop());
        this.position = positionJson.toString();
    }

    /**
     * Builds a step from its JSON description.
     *
     * @param stepJson the step JSON holding "data", "label" and "action"
     */
    public WalkthroughStepPojo(JSONObject stepJson) throws JSONException {
        // data holds the element JSON as text. An absent data key gives an empty string, which the
        // JSONObject constructor rejects with a JSONException.
        final JSONObject elementJson = new JSONObject(stepJson.optString("data"));
        elementDescriptor = new MappedViewsContainer(elementJson);

        // Null, not empty, when the key is absent.
        webElementDescription = elementJson.optString("web_element_description", null);
        label = stepJson.optString("label");
        action = stepJson.optString("action");
        // No screen is known for a step loaded from JSON, and position also stays null.
        currentScreen = null;
    }

    public JSONObject toArtifactJson() throws JSONException {

        final JSONObject dataJson = elementDescriptor.toJson();
        // In org.json, put with a null value removes the key, so web_element_description appears
        // only when it is set.
        dataJson.put("web_element_description", webElementDescription);

        final String data = dataJson.toString();
        final JSONObject artifact = new JSONObject();
        artifact.put("artifact_data", data);
        // The id is a CRC32 of the exact data text, so identical descriptors give the same
        // artifact id.
        artifact.put("artifact_id", Crc32Hasher.crc32(data));

        if (label == null || label.equals("")) {
            // no label: fall back to the id name of the first path entry
            JSONArray mappedViews = dataJson.optJSONArray("path");
            if (mappedViews != null && mappedViews.length() > 0) {
                // optString returns an empty string when idName is missing, so the label then
                // becomes empty. The chosen label is also kept on this object for later calls.
                String label = mappedViews.getJSONObject(0).optString("idName");
                if (label != null) {
                    this.label = label;
                } else {
                    this.label = "";
                }
            }
        }

        artifact.put("artifact_label", label);
        // currentScreen and position are null for steps built from JSON, and put then leaves
        // view_id and position out of the artifact.
        artifact.put("view_id", currentScreen);
        artifact.put("action", action);
        artifact.put("position", position);
        artifact.put("type", "element");
        return artifact;
    }

    public String getWebElementDescription() {
        return webElementDescription;
    }

    public MappedViewsContainer getElementDescriptor() {
        return elementDescriptor;
    }

    @Override
    public String toString() {
        return "WalkthroughStepPojo{" +
                "mElementJson=" + elementDescriptor +
                ", mElementLabel='" + label + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}
