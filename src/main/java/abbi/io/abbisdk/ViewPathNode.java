/*
 * One step of a recorded view path: the view's numeric id, its id resource name, its class name,
 * its index within its parent and its list type. A node is resolved (suspectType 0) when its id
 * alone finds it, which lets path searches re-anchor there instead of counting children. Nodes
 * round-trip through JSON with toJson and the JSON constructor, in bulk with toJsonArray and
 * fromJsonArray. findView chooses among the views that match the stored id or the id name.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewPathNode{

    @IntRange(from = -1L)
    private int indexOfChild;
    private String className;
    private int viewId;
    /**
     * Set by ViewPathBuilder: 10 for an AdapterView, 20 for a RecyclerView and 30 for a bottom
     * navigation; any other value means no list.
     */
    private int listType;
    private String resourceName;
    /**
     * 0 means the node can be found by its id, 1 means it cannot.
     */
    private int suspectType;

    public ViewPathNode(View view) {
        this(view, -1);
    }

    public ViewPathNode(View view, int indexOfChild) {
        viewId = view.getId();
        // resourceName is still null here, so the name lookup gives -1 and findView returns the
        // first match by numeric id. The view is therefore resolved only when searching its id
        // from the root returns this very view, not an earlier view with the same id.
        if (viewId != View.NO_ID && findView(view.getRootView()) == view) {
            suspectType = 0;
            resourceName = getResourceName(view.getContext(), viewId);
        } else {
            suspectType = 1;
        }
        this.indexOfChild = indexOfChild;
        className = view.getClass().getCanonicalName();
    }

    public ViewPathNode(JSONObject json) throws JSONException {
        // Missing keys fall back to no list and child index 0, and suspectType is derived from
        // whether an id was stored.
        listType = json.optInt("listType", -1);
        indexOfChild = json.optInt("indexOfChild", 0);
        resourceName = json.optString("idName", "");

        viewId = json.optInt("id", -1);
        suspectType = json.optInt("suspectType", viewId != -1 ? 0 : 1);
        className = json.optString("viewClassCanonicalName", null);
        SdkLogger.logDebug("findViewById() initialized MappedView with data: %s", toString());
    }

    private static int lookupIdByName(Context context, String name) {
        int viewId = -1;
        try {
            if (name == null) {
                SdkLogger.logDebug("resource name returned null. stopping.");
                throw new NullPointerException("ID name is null.");
            }
            viewId = context.getResources().getIdentifier(name, "id", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, so the framework's own resources are
            // tried next.
            if (viewId == 0) {
                viewId = Resources.getSystem().getIdentifier(name, "id", context.getPackageName());
            }
        } catch (Exception e) {
            SdkLogger.logError("Couldn't find id of resource name");
            // Any failure, including a null name, gives -1.
            viewId = -1;
        }
        return viewId;
    }

    private static String getResourceName(Context context, @IdRes int viewId) {
        return context.getResources().getResourceEntryName(viewId);
    }

    public static List fromJsonArray(JSONArray json) throws JSONException {
        List viewItems = new ArrayList();
        for (int i = 0; i < json.length(); i++) {
            JSONObject pathItem = json.getJSONObject(i);
            viewItems.add(new ViewPathNode(pathItem));
        }
        return viewItems;
    }

    public static JSONArray toJsonArray(List viewItems) throws JSONException {
        JSONArray json = new JSONArray();
        Iterator viewItemsIterator = viewItems.iterator();

        while (viewItemsIterator.hasNext()) {
            ViewPathNode pathItem = (ViewPathNode) viewItemsIterator.next();
            json.put(pathItem.toJson());
        }
        return json;
    }

    public View findViewInActivity(@NonNull Activity activity) {
        return findView(activity.getWindow().getDecorView());
    }

    public View findViewInActivityOrFragment(@NonNull Activity activity, @Nullable Fragment fragment) {
        // A fragment without a view falls back to the whole activity window.
        return fragment != null && fragment.getView() != null ? findView(fragment.getView()) : findViewInActivity(activity);
    }

    /**
     * Looks up both the stored numeric id and the id found from the stored name. When the numeric
     * id finds nothing, the name match is returned, even if null. When only the numeric id
     * matches, or both find the same view, that view is returned. When they differ, the recorded
     * class decides, and the name match is the default.
     */
    public View findView(@NonNull View container) {
        View viewFromInt = container.findViewById(viewId);
        View viewFromString = container.findViewById(lookupIdByName(container.getContext(), resourceName));

        if (viewFromInt == null) {
            SdkLogger.logDebug("findViewById() viewFromInt is null.");
        }
        else if (viewFromString == null) {
            SdkLogger.logDebug("findViewById() viewFromInt and viewFromString are null.");
            return viewFromInt;
        }
        else if (viewFromInt == viewFromString) {
            SdkLogger.logDebug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
        }
        else {
            try {
                // A null or unloadable class name lands in the catch, and the name match is
                // returned.
                Class<?> clazz = Class.forName(className);
                if (clazz != null) {
                    boolean isViewString = clazz.isAssignableFrom(viewFromString.getClass());
                    boolean isViewInt = clazz.isAssignableFrom(viewFromInt.getClass());
                    SdkLogger.logDebug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s",
                            viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), className);
                    if (isViewString) {
                        if (!isViewInt) {
                            SdkLogger.logDebug("findViewById() view-string has the same class, view-int doesn't.");
                        } else {
                            SdkLogger.logDebug("findViewById() both views had the same classes. searching via index");
                            // When both classes fit, the numeric match is preferred only when its
                            // index in its parent equals the recorded one and the name match's
                            // index does not.
                            if (indexOfChild != -1) {
                                if (viewFromString.getParent() instanceof ViewGroup && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == indexOfChild) {
                                    SdkLogger.logDebug("findViewById() view-string has the right index of %s", indexOfChild);
                                } else if (viewFromInt.getParent() instanceof ViewGroup && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == indexOfChild) {
                                    SdkLogger.logDebug("findViewById() view-int has the right index of", indexOfChild);
                                    return viewFromInt;
                                } else {
                                    SdkLogger.logDebug("findViewById() no view had the right index. returning default view-string.");
                                }
                            }
                        }
                    } else if (isViewInt) {
                        SdkLogger.logDebug("findViewById() view-int has the right class.");
                        return viewFromInt;
                    } else {
                        SdkLogger.logDebug("findViewById() both views have the wrong type of class. returning view-string");
                    }
                } else {
                    viewFromString = null;
                }
            } catch (Exception e) {
                SdkLogger.logError("Failed to get proper view in findViewById. error: %s", e.getMessage());
            }
        }
        return viewFromString;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("suspectType", suspectType);
        obj.put("listType", listType);
        obj.put("indexOfChild", indexOfChild);
        obj.put("idName", resourceName);
        obj.put("id", viewId);
        obj.put("viewClassCanonicalName", className);
        return obj;
    }

    public boolean matchesId(int id) {
        return id == viewId;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public final boolean isResolved() {
        return suspectType == 0;
    }

    public final boolean isList() {
        // Bottom navigation nodes (30) are not lists here, so they never become the list index of
        // a path.
        return this.listType == 20 || this.listType == 10;
    }

    public int getListType() {
        return this.listType;
    }

    public int getIndexOfChild() {
        return this.indexOfChild;
    }

    public String getClassName() {
        return this.className;
    }

    @Override
    public String toString() {
        return "MappedView{type=" + suspectType + ", listType=" + listType + ", indexOfChild=" + indexOfChild + ", id=" + viewId + ", idName='" + resourceName + "', className='" + className + "'}";
    }
}
