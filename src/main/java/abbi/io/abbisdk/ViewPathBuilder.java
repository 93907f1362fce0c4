/*
 * Records a path from a view up through its ancestors so ViewFinder can find the same view later.
 * The constructor adds the view as node 0. inspectParentView then climbs parent by parent, adding
 * one node per container with the child's index, and stops at a list whose item position it can
 * report. trimPath cuts the path at the first ancestor that can be found by id. The fragment
 * containing the topmost node is looked up, and everything is packed into a MappedViewsContainer.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class ViewPathBuilder extends ViewTypeResolver {

    private final MappedViewsContainer viewPath;
    /**
     * Node 0 is the view and each later node is the previous node's parent.
     */
    private List pathItems = new ArrayList();

    public ViewPathBuilder(View viewFound, Activity viewActivity) throws JSONException {

        ViewPathNode lowestNode = new ViewPathNode(viewFound);
        pathItems.add(lowestNode);

        int viewPosition = inspectParentView(viewFound);

        int listIndex = trimPath(lowestNode, viewPosition);

        Fragment fragment = findFragmentForActivity(viewActivity);
        viewPath = new MappedViewsContainer(viewActivity, fragment, pathItems, listIndex, viewPosition);
    }

    private int resolvePosition(int viewPosition, ViewPathNode mappedViewItem, ViewGroup viewParent) {
        // Three outcomes for a list node. A resolved list with a known position keeps that
        // position. An unresolved list keeps climbing and takes its position from a list further
        // up. A resolved list with no position gives -1. Example: a RecyclerView with a unique id
        // and an item at position 4 returns 4.
        return !mappedViewItem.isList() || viewPosition == -1 || !mappedViewItem.isResolved() ? (!mappedViewItem.isResolved() && mappedViewItem.isList() ? inspectParentView(viewParent) : -1) : viewPosition;
    }

    private int trimPath(ViewPathNode viewItem, int currentListPosition) {
        int listIndex = -1;
        boolean hasListIndex = currentListPosition != -1;
        // No list and a resolved target: the target alone can be found by id.
        if (viewItem.isResolved()) {
            if (hasListIndex) {
                listIndex = findNestedIndex();
            } else {
                pathItems.clear();
                pathItems.add(viewItem);
            }
        } else if (hasListIndex) {
            listIndex = findNestedIndex();
        } else {
            // With no list, keeps nodes up to the first resolved ancestor; if none is resolved,
            // the whole path to the root stays.
            for (int i = 1; i < pathItems.size(); i++) {
                ViewPathNode node = (ViewPathNode) pathItems.get(i);
                if (node.isResolved()) {
                    pathItems = pathItems.subList(0, i + 1);
                    break;
                }
            }
        }
        return listIndex;
    }

    private int inspectParentView(View childView) {
        int viewPosition = -1;
        ViewParent viewParent = childView.getParent();
        if (viewParent instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) viewParent;
            int indexInParent = container.indexOfChild(childView);
            ViewPathNode viewItem = new ViewPathNode(container, indexInParent);
            pathItems.add(viewItem);


            if (container instanceof AdapterView) {
                viewItem.setListType(10);
                // getPositionForView gives the adapter position of the row that contains the
                // child.
                viewPosition = ((AdapterView) container).getPositionForView(childView);
                viewPosition = resolvePosition(viewPosition, viewItem, container);

            } else if (getRecyclerViewClass().isAssignableFrom(container.getClass())) {
                try {
                    viewItem.setListType(20);
                    viewPosition = getLayoutPosition(childView, container);
                    SdkLogger.logDebug("inspectParentView() position of view inside recycler-adapter: %s", viewPosition);
                    viewPosition = resolvePosition(viewPosition, viewItem, container);

                } catch (Exception e) {
                    SdkLogger.logError("inspectParentView() reflection error: " + e.getMessage());
                    // If reflection fails, the RecyclerView is treated as a plain container and
                    // the climb goes on.
                    viewPosition = inspectParentView(container);
                }

            } else if (getBottomNavigationClass().isAssignableFrom(container.getClass())) {
                viewItem.setListType(30);
                // When the view is not a BaselineLayout but path node 1 is, the view's node is
                // dropped, so the path starts at the BaselineLayout.
                if (!((ViewPathNode) pathItems.get(0)).getClassName().equals("android.support.design.internal.BaselineLayout")) {
                    if (((ViewPathNode) pathItems.get(1)).getClassName().equals("android.support.design.internal.BaselineLayout")) {
                        pathItems.remove(0);
                    }
                }
                // A bottom navigation reports the child's index inside it as the position; isList
                // does not count listType 30.
                viewPosition = container.indexOfChild(childView);

            } else {
                // Plain containers continue the climb; the recursion ends at a parent that is not
                // a ViewGroup.
                viewPosition = inspectParentView(container);
            }
        }
        return viewPosition;
    }

    private int getLayoutPosition(View childView, ViewGroup container) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = container.getClass().getMethod("getChildLayoutPosition", View.class);
        return (Integer) m.invoke(container, childView);
    }

    private Fragment findFragmentForActivity(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;

            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                // Uses the topmost node, the one ViewFinder looks up by id first; the first
                // fragment whose view tree yields a match wins.
                ViewPathNode viewItem = (ViewPathNode) pathItems.get(pathItems.size() - 1);

                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.getView() != null) {
                        View view = viewItem.findViewInActivityOrFragment(activity, fragment);
                        if (view != null) {
                            return fragment;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the last list node met before the first resolved node above a list, and
     * cuts the path after that resolved node. Example: nodes [view, row, list at 2, frame,
     * resolved container at 4] return 2 and keep nodes 0..4.
     */
    private int findNestedIndex() {
        int parentListIndex = -1;
        for (int i = 1; i < pathItems.size(); i++) {
            ViewPathNode viewItem = (ViewPathNode) pathItems.get(i);

            if (viewItem.isList()) {
                parentListIndex = i;
            } else if (parentListIndex != -1 && viewItem.isResolved()) {
                pathItems = pathItems.subList(0, i + 1);
                break;
            }
        }
        return parentListIndex;
    }

    public MappedViewsContainer getViewPath() {
        return this.viewPath;
    }

}
