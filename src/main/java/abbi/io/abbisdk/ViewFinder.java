/*
 * Locates a live view from a recorded MappedViewsContainer path and reports whether it is visible.
 * In the path, node 0 is the target and the last node is its topmost recorded ancestor. Each node
 * above 0 holds the index of the node below it among its children. The constructor does all the
 * work once. calcFindView picks the fragment, then either descends from the top node by id and
 * child indexes, or, when the path crosses a list, finds the list and then the item at the
 * recorded position. calcViewState checks size and on-screen bounds. When the view is off screen,
 * it asks the nearest ScrollView or NestedScrollView to scroll. Off-screen list items start a list
 * scroll and yield no view, so a later finder built from the same path can find them; the
 * scrolling flag keeps such scrolls from piling up.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;

public class ViewFinder extends ViewTypeResolver {

    private final MappedViewsContainer path;
    /**
     * Weak, so a finder kept after its activity is gone does not hold that activity; every use
     * casts it back to Activity.
     */
    private final WeakReference activityRef;
    /**
     * Set from calcViewState, or to 2 when the search threw.
     */
    private int viewState;
    private View foundView;
    private Fragment fragment;
    /**
     * True while a scroll is queued; findViewInAdapter and scrollToVisible check it before
     * queueing another.
     */
    private boolean scrolling;
    /**
     * Offset of the found view inside its scroll container, written by accumulateOffset.
     */
    private Point scrollPoint;

    public ViewFinder(Activity activity, MappedViewsContainer path) throws JSONException {
        activityRef = new WeakReference<>(activity);
        scrolling = false;
        this.path = path;

        SdkLogger.logVerbose("JsonToView() starting search for: %s", path.toString());

        try {
            foundView = calcFindView();
            viewState = calcViewState();
        } catch (Exception e) {
            SdkLogger.logError("JsonToView() error: %s", e.getMessage());
            // An exception in either step reports the view as not found.
            viewState = 2;
        }
    }

    /**
     * Maps the list item at the recorded position down to the target node at path index 0.
     */
    private View findViewInList(ViewGroup container) {
        View itemView = findItemAtPosition(container);
        if (itemView == null) {
            SdkLogger.logWarning("Couldn't find item at position %s inside of list. data: %s", path.getViewPositionInList(), path.toString());
        } else {
            ViewPathNode directNode = (ViewPathNode) path.getPath().get(0);
            // The target was recorded with a usable id and the item itself carries that id, so the
            // item is the target.
            if (directNode.isResolved() && directNode.matchesId(itemView.getId())) {
                SdkLogger.logDebug("Item has no sons.");
            } else if (directNode.isResolved()) {
                // Otherwise the item's subtree is searched by the target's id.
                itemView = directNode.findView(itemView);
            } else {
                // Without a usable id, steps down by child index. The item is node list-1, and
                // each node i gives the index of node i-1. Example with the list at index 3: the
                // item is node 2, i=2 yields node 1, and i=1 yields node 0.
                for (int i = path.getIndexOfListInPath() - 1; i > 0; i--) {
                    ViewPathNode node = (ViewPathNode) path.getPath().get(i);
                    itemView = ((ViewGroup) itemView).getChildAt(node.getIndexOfChild());
                }
            }
        }
        return itemView;
    }

    @Nullable
    private View findViewInRecycler(ViewGroup container, int position) {
        try {
            // Looks up the view holder bound to the adapter position; a null holder means that row
            // is not laid out.
            Method getViewMethod = container.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            getViewMethod.setAccessible(true);
            Object viewHolder = getViewMethod.invoke(container, position);
            boolean isViewNull = viewHolder == null;

            if (!isViewNull) {
                Field itemView = viewHolder.getClass().getField("itemView");

                if (itemView != null) {
                    return (View) itemView.get(viewHolder);
                }
            }

            // An off-screen row starts a smooth scroll and returns null, so a later search can
            // find the row once it is bound.
            if (isViewNull) {
                Method scrollToMethod = container.getClass().getMethod("smoothScrollToPosition", int.class);
                scrollToMethod.setAccessible(true);
                scrollToMethod.invoke(container, position);
            }
        } catch (Exception e) {
            SdkLogger.logError("Error while trying to access ReyclerView via Reflaction. error: %s", e.getMessage());
        }

        return null;
    }

    @Nullable
    private View findViewInAdapter(AdapterView container, int position) {
        // Fallbacks in order: a laid-out child at the position, then the selected view when the
        // position is selected, otherwise a queued scroll and a null result.
        View itemView = getViewAtPosition(position, container);
        if (itemView == null) {
            if (container.getSelectedItemPosition() == position) {
                itemView = container.getSelectedView();
            } else {
                // Only one scroll is queued at a time; the runnable clears the flag after it
                // issues the scroll call.
                if (!scrolling) {
                    scrolling = true;
                    ((Activity) this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // AbsListView subclasses scroll smoothly; other adapter views jump
                            // with setSelection.
                            if (container instanceof AbsListView) {
                                ((AbsListView) container).smoothScrollToPosition(position);
                            } else {
                                container.setSelection(position);
                            }
                            scrolling = false;
                        }
                    });
                }
            }
        }
        return itemView;
    }

    /**
     * Scrolls vertically only, to the view's summed top offset inside the scroll container.
     */
    private void scrollToView(ViewGroup scroll, View view) {
        Point point = new Point();
        accumulateOffset(scroll, view.getParent(), view, point);

        if (scroll instanceof ScrollView) {
            ((ScrollView) scroll).smoothScrollTo(0, point.y);
        } else if (scroll instanceof NestedScrollView) {
            ((NestedScrollView) scroll).smoothScrollTo(0, point.y);
        }
    }

    /**
     * Recursively adds the left and top of the view and of every ancestor below container.
     * Example: a view with top 40, inside a LinearLayout with top 300 that sits directly in the
     * ScrollView, gives y = 340. container must be reachable through ViewGroup parents.
     */
    private void accumulateOffset(ViewGroup container, ViewParent viewParent, View view, Point point) {
        ViewGroup parent = (ViewGroup) viewParent;
        point.x += view.getLeft();
        point.y += view.getTop();
        if (parent.equals(container)) {
            scrollPoint = point;
        } else {
            accumulateOffset(container, parent.getParent(), parent, point);
        }
    }

    private View findItemAtPosition(ViewGroup container) {
        View item = null;

        // listType 10 was recorded for an AdapterView and 20 for a RecyclerView. Any other value,
        // such as the bottom-navigation 30, is not searched here and gives null.
        int listType = ((ViewPathNode) path.getPath().get(path.getIndexOfListInPath())).getListType();
        int position = path.getViewPositionInList();
        switch (listType) {
            case 10:
                item = findViewInAdapter((AdapterView) container, position);
                break;
            case 20:
                item = findViewInRecycler(container, position);
                break;
            default:
                SdkLogger.logError("getItemAtPosition: not handled listType received: " + listType);
        }
        return item;
    }

    private int calcViewState() {
        try {
            // 0: visible (or scrolled into view), 1: found but not visible, 2: not found
            int viewState = 2;
            if (foundView == null) {
                SdkLogger.logDebug("calcViewState() view instance wasn't found. data: %s", path.toString());

            } else if (foundView.getWidth() <= 0 || foundView.getHeight() <= 0) {
                SdkLogger.logDebug("calcViewState() view instance was found, but view has no size. data: %s", path.toString());
                viewState = 1;
            } else if (!foundView.isShown()) {
                SdkLogger.logDebug("calcViewState() view instance was found, but view isn't shown. data: %s", path.toString());
                viewState = 1;
            } else {
                Rect hitRect = new Rect();
                ViewUtils.getContentView((Activity) activityRef.get()).getHitRect(hitRect);
                // getGlobalVisibleRect returns false when no part of the view is on screen, which
                // sends it to the scroll step.
                if (foundView.getGlobalVisibleRect(hitRect)) {
                    SdkLogger.logDebug("calcViewState() view instance was found, view is visible in screen. data: %s", path.toString());
                    viewState = 0;
                } else {
                    try {
                        // Success only means a scroll was queued or was already under way, yet the
                        // state is reported as visible.
                        scrollToVisible();
                        viewState = 0;
                    } catch (Exception e) {
                        SdkLogger.logError("Crashed while tyring to scroll. error: %s", e.getMessage());
                        // Reached when no ScrollView or NestedScrollView encloses the view.
                        viewState = 1;
                    }
                }
            }
            return viewState;
        } catch (NullPointerException e) {
            SdkLogger.logError("calcViewState() null pointer exception for %s. data: %s", e.getMessage(), path.toString());
            return 2;
        }
    }

    private void scrollToVisible() throws Exception {
        View scrollable = null;
        ViewParent parent = foundView.getParent();
        // Climbs to the nearest ScrollView or NestedScrollView; other scrolling containers such as
        // HorizontalScrollView are not matched.
        while (parent != null) {
            if (parent instanceof ScrollView) {
                scrollable = (View) parent;
                break;
            } else if (parent instanceof NestedScrollView) {
                scrollable = (View) parent;
                break;
            } else {
                parent = parent.getParent();
            }
        }
        if (scrollable == null) {
            throw new IllegalAccessException("Can't try to scroll when has not parent with scroll.");
        }

        Rect rect = new Rect();
        scrollable.getHitRect(rect);
        if (scrollable.getScrollY() < rect.centerY()) {
        }
        // Skipped while another scroll is queued; the scroll itself runs on the UI thread.
        if (!scrolling) {
            final View finalScrollable = scrollable;
            ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrolling = true;
                    if (finalScrollable instanceof ScrollView) {
                        scrollToView((ViewGroup) finalScrollable, foundView);
                    } else if (finalScrollable instanceof NestedScrollView) {
                        scrollToView((ViewGroup) finalScrollable, foundView);
                    }
                    scrolling = false;
                }
            });
        }
    }

    private View calcFindView() {
        if (activityRef.get() == null) {
            SdkLogger.logDebug("calcFindView() stopped. activity reference returned null. data: %s", path.toString());
            return null;
        } else if (path.getPath() == null || path.getPath().isEmpty()) {
            SdkLogger.logDebug("calcFindView() stopped. wrapper is empty or null. data: %s", path.toString());
            return null;

        } else {
            fragment = findFragment();
            // A path with no matching fragment is still searched when the current activity's
            // canonical name equals the recorded one. Otherwise the path belongs to another screen
            // and nothing is returned.
            if (fragment == null && !((Activity) activityRef.get()).getClass().getCanonicalName().equals(path.getActivityName())) {
                SdkLogger.logWarning("calcFindView() View had no fragment/activity. data: %s", path.toString());
                return null;
            }
            // Paths that cross a list need the position-based search; plain paths descend from the
            // top node.
            return path.hasIndexOfListInPath() ? findViewOfList() : findViewByPath();
        }
    }

    /**
     * Returns the first attached support fragment that is an instance of the recorded class, so
     * subclasses match too. It returns null when no name was recorded, the activity is not a
     * FragmentActivity, the class can't be loaded or the manager has no fragments.
     */
    private Fragment findFragment() {
        if (path.getFragmentName() == null || path.getFragmentName().isEmpty()) {
            // has no fragment in path
            return null;
        } else if (!(activityRef.get() instanceof FragmentActivity)) {
            return null;
        }

        Class fragmentClass;
        try {
            fragmentClass = Class.forName(path.getFragmentName());
        } catch (ClassNotFoundException e) {
            SdkLogger.logError("calcFindView() failed to find fragment named %s. error: %s", path.getFragmentName(), e.getMessage());
            return null;
        }

        List<Fragment> fragments = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            // has no fragments
            return null;
        }

        for (Fragment fragment : fragments) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment;
            }
        }

        return null;
    }

    private View findViewByPath() {

        // The last node is the topmost recorded ancestor. It is looked up by id in the fragment's
        // view or, when there is no fragment, in the activity window.
        int size = path.getPath().size() - 1;
        ViewPathNode alignedNode = (ViewPathNode) path.getPath().get(size);
        View view = alignedNode.findViewInActivityOrFragment((Activity) activityRef.get(), fragment);

        if (size == 0) {
            // has only one node in path
        } else {
            // Example with three nodes: node 2 is found by id, i=2 gives node 1, and i=1 gives
            // node 0, the target. A non-ViewGroup midway ends the walk early.
            for (int i = size; i > 0; i--) {
                ViewPathNode node = (ViewPathNode) path.getPath().get(i);
                if (!(view instanceof ViewGroup)) {
                    // trying to access no child by index. returning last view instead.
                    return view;
                }
                view = ((ViewGroup) view).getChildAt(node.getIndexOfChild());
            }
        }
        return view;
    }

    private View findViewOfList() {
        View view;

        ViewGroup container = findListView();

        if (container != null) {
            SdkLogger.logDebug("findViewOfList() found list. diving in.");
            view = findViewInList(container);
        } else {
            SdkLogger.logDebug("findViewOfList() couldn't find list instance. data: %s", path.toString());
            view = null;
        }

        return view;
    }

    private ViewGroup findListView() {
        View view;
        // A list recorded with a usable id is found directly.
        ViewPathNode node = (ViewPathNode) path.getPath().get(path.getIndexOfListInPath());

        if (node.isResolved()) {
            view = node.findViewInActivityOrFragment((Activity) activityRef.get(), fragment);
            if (view instanceof ViewGroup) {
                return (ViewGroup) view;
            }
        }

        view = null;
        node = null;
        int size = path.getPath().size() - 1;
        // Re-anchors by id at every resolved node above the list and otherwise steps by the child
        // index that the node above stores. Nodes before the first resolved one are skipped. The
        // loop stops at node list+1, so the final getChildAt below steps into the list itself.
        for (int i = size; i > path.getIndexOfListInPath(); i--) {
            node = (ViewPathNode) path.getPath().get(i);
            if (node.isResolved()) {
                view = node.findViewInActivity((Activity) activityRef.get());
            } else if (view != null) {
                view = ((ViewGroup) view).getChildAt(((ViewPathNode) path.getPath().get(i + 1)).getIndexOfChild());
            }
        }
        // Here node is node list+1. It is null only when the loop did not run, and then view is
        // null too.
        return view != null ? (ViewGroup) ((ViewGroup) view).getChildAt(node.getIndexOfChild()) : null;
    }

    public final View getView() {
        return foundView;
    }

    /**
     * Only children that are currently laid out are returned. Example: first visible position 5
     * with 4 children covers 5..8, so position 7 gives child 2 and position 9 gives null.
     */
    public View getViewAtPosition(int position, AdapterView parent) {
        View view;
        int first = parent.getFirstVisiblePosition();
        int last = first + parent.getChildCount() - 1;
        if (position >= first && position <= last) {
            view = parent.getChildAt(position - first);
        } else {
            view = null;
        }
        return view;
    }

    public int getViewState() {
        return viewState;
    }
}
