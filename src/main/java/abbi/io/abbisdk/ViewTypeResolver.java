/*
 * Looks up the support RecyclerView and BottomNavigationView classes by name once per instance and
 * caches them for isAssignableFrom checks. When a class can't be loaded, TextView.class is cached
 * instead, so callers get a non-null class every time.
 */
package abbi.io.abbisdk;

import android.widget.TextView;

public abstract class ViewTypeResolver {

    private Class recyclerViewClass;

    private Class bottomNavClass;

    protected Class getRecyclerViewClass() {
        if (recyclerViewClass == null) {
            try {
                recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
            } catch (Exception e) {
                SdkLogger.logError("Couldn't find RecyclerView class. error: %s", e.getMessage());
                recyclerViewClass = TextView.class;
            }
        }
        return recyclerViewClass;
    }

    protected Class getBottomNavigationClass() {
        if (bottomNavClass == null) {
            try {
                bottomNavClass = Class.forName("android.support.design.widget.BottomNavigationView");
            } catch (Exception e) {
                SdkLogger.logError("Couldn't find RecyclerView class. error: %s", e.getMessage());
                bottomNavClass = TextView.class;
            }
        }
        return bottomNavClass;
    }
}
