/*
 * Records where a mapped view sits: the canonical names of its activity and optional fragment, a
 * path of nodes, and list positions. toJson and the JSONObject constructor use the same keys, so a
 * container survives a round trip through JSON. An indexOfListInPath of -1 means the path holds no
 * list, which hasIndexOfListInPath tests.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MappedViewsContainer {
    private final String activityName;
    private String fragmentName;
    /**
     * A raw List whose elements are converted by ViewPathNode.toJsonArray and fromJsonArray.
     */
    private final List path;
    private final int indexOfListInPath;
    private final int viewPositionInList;

    /**
     * activity must be non-null because its class is read; a null fragment is stored as null.
     */
    public MappedViewsContainer(Activity activity, @Nullable Fragment fragment, List path, int indexOfListInPath, int viewPositionInList) {
        this.activityName = activity.getClass().getCanonicalName();
        if (fragment != null) {
            this.fragmentName = fragment.getClass().getCanonicalName();
        } else {
            this.fragmentName = null;
        }
        this.path = path;
        this.indexOfListInPath = indexOfListInPath;
        this.viewPositionInList = viewPositionInList;
    }

    /**
     * getString, getJSONArray and getInt throw JSONException when "activity", "path",
     * "indexOfListInPath" or "viewPositionInList" is missing, so all four are required.
     */
    public MappedViewsContainer(JSONObject jsonObject) throws JSONException {
        this.activityName = jsonObject.getString("activity");
        // Optional: a missing "fragment" key does not throw, and reads as the null that toJson
        // left out.
        this.fragmentName = jsonObject.optString("fragment", null);
        this.path = ViewPathNode.fromJsonArray(jsonObject.getJSONArray("path"));

        this.indexOfListInPath = jsonObject.getInt("indexOfListInPath");
        this.viewPositionInList = jsonObject.getInt("viewPositionInList");
    }
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj =  new JSONObject();
        jsonObj.put("activity", activityName);
        jsonObj.put("fragment", fragmentName);
        jsonObj.put("path", ViewPathNode.toJsonArray(this.path));
        jsonObj.put("indexOfListInPath", this.indexOfListInPath);
        jsonObj.put("viewPositionInList", this.getViewPositionInList());
        return jsonObj;
    }

    public boolean hasIndexOfListInPath() {
        // The value -1 marks a path with no list in it; any other value, including other
        // negatives, counts as present.
        return indexOfListInPath != -1;
    }


    public String getActivityName() {
        return activityName;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public List getPath() {
        return path;
    }

    public int getViewPositionInList() {
        return viewPositionInList;
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }

    @Override
    public String toString() {
        return "MappedViewsContainer{" +
                "activityCanonicalName='" + activityName + '\'' +
                ", fragmentCanonicalName='" + fragmentName + '\'' +
                ", path=" + path +
                ", indexOfListInPath=" + indexOfListInPath +
                ", viewPositionInList=" + viewPositionInList +
                '}';
    }
}
