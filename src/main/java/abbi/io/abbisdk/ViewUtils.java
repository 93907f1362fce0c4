/*
 * Static helpers for the SDK's view work: unit conversion by display density, container and decor
 * view lookup, and labels for views. They also cover API-level fallbacks for backgrounds, script
 * evaluation and attachment checks, plus reflective access to a view's touch listener. Most
 * lookups log and return a fallback value on failure instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * Uses the system display density and truncates, so 300 px at density 2.0 gives 150.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * With a plain action bar, the decor view is given an SDK id and that id is returned;
     * otherwise the content frame id is used.
     */
    public static int getContainerId(Activity activity, boolean hasPlainActionBar) throws Exception {
        int containerId;
        if(hasPlainActionBar) {
            containerId = setDecorViewId(activity);
            SdkLogger.logDebug("container: decor: %s",containerId);
        } else {
            containerId = android.R.id.content;
            SdkLogger.logDebug("container: id.content: %s",android.R.id.content);
        }
        return containerId;
    }

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }


    /**
     * Looks up only framework dimensions in the "android" package. An unknown name gives id 0 and
     * the method returns 0, as it does on any exception.
     */
    public static int getDimenPixelSize(Context context, String dimenName){
        int retPixelSize = 0;
        try {
            Resources resources = context.getResources();
            int dimenId;
            dimenId = resources.getIdentifier(dimenName,"dimen","android");
            if(dimenId > 0){
                retPixelSize = resources.getDimensionPixelSize(dimenId);
            }
        } catch (Exception e) {
            SdkLogger.logError("Exception: " + e.toString());
        }
        return retPixelSize;
    }

    @IdRes static private int setDecorViewId(Activity activity) throws Exception {
        int id = R.id.abbi_ABPromotionLoader_randomId;
        View decorView = activity.getWindow().getDecorView();
        // Replaces whatever id the decor view had, each time a container id is requested this way.
        decorView.setId(id);
        return id;
    }

    /**
     * Integer division drops the milliseconds, so the value is whole seconds since the epoch.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static ViewGroup getDecorView(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    public static String getHintText(EditText view) {
        String content = "";
        try
        {
            // A view without a hint throws here, and the method returns an empty string.
            content = view.getHint().toString();
        }
        catch (Exception e)
        {
            SdkLogger.logError("error: %s",e.getMessage());
        }
        return content;
    }

    /**
     * Prefers the text, then the content description, each cut to 128 characters. When both are
     * empty it falls back to the resource name.
     */
    public static String getTextOrDescription(TextView tv) {
        String label = tv.getText().toString();
        if(!label.isEmpty()){
            if(label.length() > 128)
                label = label.substring(0, 128);
            return label;
        }
        else if(tv.getContentDescription() != null) {
            label = tv.getContentDescription().toString();
            if(!label.isEmpty())
            {
                if(label.length() > 128)
                    label = label.substring(0, 128);
                return label;
            }
        }
        return getViewResourceName(tv);
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable backgroundDrawable) {
        // setBackground exists from API 16; earlier levels use the deprecated call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.setBackground(backgroundDrawable);
        } else {
            view.setBackgroundDrawable(backgroundDrawable);
        }
    }

    public static void evaluateScript(WebView web, String code) {
        // Before API 19 the code runs by loading a javascript: URL, and no result is returned
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.evaluateJavascript(code, null);
        } else {
            web.loadUrl("javascript:" + code);
        }
    }

    public static boolean isViewAttached(View view) {
        // isAttachedToWindow is used from API 19; below that, having a parent view stands in for
        // attachment.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? view.isAttachedToWindow() : view.getParent() != null;
    }

    /**
     * Same as the context version, but with the system display density.
     */
    public static int dpToPx(int dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    public static ViewGroup getContentView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public static String getViewLabel(View view) {
        if(view instanceof TextView)
            return getTextOrDescription((TextView) view);
        return getViewResourceName(view);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Turns a window Y into one relative to the activity's container, so 500 with the container at
     * 80 gives 420. On any error the input is returned unchanged.
     */
    public static int calcViewYLocation(int absoluteY) {
        try
        {
            Activity activity = AnalyticsTracker.getInstance().getActivity();
            // Finding the container may also set the decor view's id, as getContainerId does.
            View container = activity.findViewById(ViewUtils.getContainerId(activity, SdkUtils.hasPlainActionBar(activity)));
            int[] containerLocation = new int[2];
            container.getLocationInWindow(containerLocation);
            absoluteY -= containerLocation[1];
        }
        catch (Exception e)
        {
            SdkLogger.logError("calcViewYLocation error: " + e.getMessage());
        }
        return absoluteY;
    }

    public static String getViewResourceName(View view) {
        String resName = "";
        // Views without an id are labeled by their class simple name.
        if (view.getId() != View.NO_ID) {
            try {
                resName = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                SdkLogger.logError("exception. message: %s",e.getMessage());
                // When the id has no resource entry, the number itself is used as the name.
                resName = "" + view.getId();
            }
        } else {
            resName = view.getClass().getSimpleName();
        }
        return resName;
    }

    /**
     * Reads the listener by reflection through View's private mListenerInfo and its
     * mOnTouchListener field. The result is null when the fields are absent, access fails, or no
     * listener info exists yet.
     */
    public static View.OnTouchListener getOnTouchListener(View view) {
        View.OnTouchListener listener = null;
        try {
            Class<?> viewCls = Class.forName("android.view.View");
            Field field = viewCls.getDeclaredField("mListenerInfo");
            Object listenerInfo = null;
            if (field != null) {
                field.setAccessible(true);
                listenerInfo = field.get(view);
            }
            Class<?> listenerInfoCls = Class.forName("android.view.View$ListenerInfo");
            Field tlistener = listenerInfoCls.getDeclaredField("mOnTouchListener");
            if (tlistener != null && listenerInfo != null) {
                tlistener.setAccessible(true);
                listener = (View.OnTouchListener) tlistener.get(listenerInfo);
            }
        } catch (NoSuchFieldException e) {
            SdkLogger.logWithPriority("getOnTouchListener() No Such Field. " + e.getMessage(), "ViewsMapper", Log.ERROR);
        } catch (IllegalAccessException e) {
            SdkLogger.logWithPriority("getOnTouchListener() Illegal Access. " + e.getMessage(), "ViewsMapper", Log.ERROR);
        } catch (ClassNotFoundException e) {
            SdkLogger.logWithPriority("getOnTouchListener() Class Not Found. " + e.getMessage(), "ViewsMapper", Log.ERROR);
        }
        return listener;
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Walks down the base-context chain until it finds an Activity, and returns null when the
        // chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
