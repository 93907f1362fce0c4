/*
 * Shows a CaptureButton in its own floating window above the app, lets the user drag that window
 * with a finger, and reports a tap to a CaptureClickListener. The constructor fixes the window
 * parameters and gets the WindowManager from the application context. show() adds the window once,
 * remove() takes it away when attached, and setHidden only toggles visibility. onTouch moves the
 * window by editing the shared layoutParams and pushing them to the WindowManager. On release,
 * those same x and y values decide whether the touch counts as a tap.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class FloatingCaptureButton implements View.OnTouchListener {

    private final CaptureButton captureButton;
    private final WindowManager.LayoutParams layoutParams;

    private final WindowManager windowManager;
    private final WeakReference appContext;
    private final CaptureClickListener listener;
    /**
     * Window position saved on ACTION_DOWN; MOVE offsets are added to it.
     */
    private float startWindowX, startWindowY;
    /**
     * Finger position on ACTION_DOWN in screen coordinates. Raw values are used because the view
     * itself moves under the finger, so coordinates relative to the view would shift.
     */
    private float touchDownRawX, touchDownRawY;

    public FloatingCaptureButton(Context context, CaptureClickListener listener) {
        this.appContext = new WeakReference(context.getApplicationContext());
        this.listener = listener;

        captureButton = new CaptureButton(context);
        captureButton.setOnTouchListener(this);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = captureButton.getLayoutParams().width;
        lp.height = captureButton.getLayoutParams().height;
        // The window is sized from CaptureButton's own layout params. It is a non-focusable window
        // over the app, so key input stays with the app: from Android 8 an overlay window, as toast
        // windows are no longer the apps' to add (and later take no touches), before it a toast
        // window. It starts at the left edge, 100 px from the top.
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        lp.x = 0;
        lp.y = 100;
        layoutParams = lp;

        windowManager = (WindowManager) ((Context)appContext.get()).getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        // A view with a parent is already in a window, so a second show() does not add it again.
        if (captureButton.getParent() == null) {
           windowManager.addView(captureButton, layoutParams);
        }
        SdkLogger.logDebug("");
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            SdkLogger.logDebug("Capture button hidden");
            captureButton.setVisibility(View.GONE);
        } else {
            captureButton.setVisibility(View.VISIBLE);
        }
    }

    public void remove() {
        if (ViewUtils.isViewAttached(captureButton)) {
            SdkLogger.logDebug("Capture button removed");
            windowManager.removeView(captureButton);
        }
    }

    public CaptureButton getCaptureButton() {
        return captureButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startWindowX = layoutParams.x;
                startWindowY = layoutParams.y;
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release with the window less than 20 px from its start on both axes.
                // A real drag therefore does not also fire the listener.
                if (isNear(layoutParams.x, startWindowX) && isNear(layoutParams.y, startWindowY))
                    listener.onCaptureBubbleClicked();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: window at x 0, finger down at raw x 50, finger now at raw x 80, so the
                // window moves to x 30.
                layoutParams.x = (int) (startWindowX + (event.getRawX() - touchDownRawX));
                layoutParams.y = (int) (startWindowY + (event.getRawY() - touchDownRawY));
                windowManager.updateViewLayout(v, layoutParams);
                break;
            default:
                break;
        }
        // Returning false leaves the event to the button's own touch handling as well.
        return false;
    }

    /**
     * True when the two values differ by less than 20. Target 115 and from 100 give a gap of 15,
     * which passes; a gap of exactly 20 fails.
     */
    private static boolean isNear(int target, float from) {
        int closeness = 20;
        return (target == from ||
                ((target + closeness) > from && from > (target - closeness)) ||
                ((from + closeness) > target && target > (from - closeness)));
    }

    public interface CaptureClickListener {
        public void onCaptureBubbleClicked();
    }

}
