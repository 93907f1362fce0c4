/*
 * Shows a one-line status message in a full-width window pinned to the top of the screen. The
 * window holds a thin accent-coloured strip and a centred, rounded accent label with white text.
 * The constructor builds the views and the window parameters once. show() adds the window,
 * setMessage replaces the label text, setHidden toggles visibility, and hide() removes the window.
 * The label sits only inside the layout that is added and removed, so whether the label is
 * attached tells whether the window is shown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class StatusBanner {
    private final TextView msgView;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final RelativeLayout layout;
    private final WeakReference appContext;

    public StatusBanner(Context context) {
        // Only the application context is kept, held weakly, and it is used to get the
        // WindowManager; the views are built on the context passed in.
        this.appContext = new WeakReference(context.getApplicationContext());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // A toast-type window that never takes focus, so key input stays with the app underneath.
        // It spans the screen width at the top centre.
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.x = 0;
        lp.y = 0;

        RelativeLayout main = new RelativeLayout(context);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        View topSide = new View(context);
        topSide.setBackgroundColor(Color.parseColor(SdkStyle.accentColor));
        topSide.setLayoutParams(barParams);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE turns centring on.
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        GradientDrawable roundedRectDrawable = new GradientDrawable();
        roundedRectDrawable.setCornerRadius(8f);
        roundedRectDrawable.setColor(Color.parseColor(SdkStyle.accentColor));
        TextView statusView = new TextView(context);
        statusView.setLayoutParams(labelParams);
        // Rounded corners need setBackground, available from Jelly Bean on. Older releases get a
        // flat rectangle of the same colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            statusView.setBackground(roundedRectDrawable);
        } else {
            statusView.setBackgroundColor(Color.parseColor(SdkStyle.accentColor));
        }
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(12);
        // 25 px of space on each side of the text and none above or below.
        statusView.setPadding(25, 0, 25, 0);
        statusView.setClickable(false);
        statusView.setFocusableInTouchMode(false);
        statusView.setFocusable(false);

        main.addView(topSide);
        main.addView(statusView);

        windowManager = (WindowManager) ((Context) appContext.get()).getSystemService(Context.WINDOW_SERVICE);
        msgView = statusView;
        this.layoutParams = lp;
        layout = main;
    }

    public void show() {
        try {
            // Adding a view that is already in a window throws, so an attached label only writes a
            // log line. Any other failure to add is caught and logged.
            if (!ViewUtils.isViewAttached(msgView)) {
                windowManager.addView(layout, layoutParams);
            } else {
                SdkLogger.logError("create() tv is already attached to window");
            }
        } catch (Exception e) {
            SdkLogger.logError("create() adding statusView failed");
        }
    }

    /**
     * Changes a view, so it must run on the main thread; WalkthroughCaptureMode posts its calls
     * through a main-looper handler.
     */
    @UiThread
    public void setMessage(String message) {
        msgView.setText(message);
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // Skipped when the window is not attached, so calling hide() twice or before show() does
        // nothing.
        if (ViewUtils.isViewAttached(msgView))
            windowManager.removeView(layout);
    }
}
