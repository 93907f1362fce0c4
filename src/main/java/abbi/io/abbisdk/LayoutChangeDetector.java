/*
 * Passes layout changes of an attached view to a UiChangeListener, unless the change in width and
 * height both match the expected screen size.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;

/**
 * Notifies the listener of layout changes, except when the change in size equals the given screen size.
 */
public class LayoutChangeDetector implements View.OnLayoutChangeListener {

    private final UiChangeListener listener;
    private final Point expectedSize;


    LayoutChangeDetector(Point screenSize, UiChangeListener listener) {
        expectedSize = screenSize;
        this.listener = listener;
    }

    void attach(View target) {
        target.addOnLayoutChangeListener(this);
    }

    void detach(View target) {
        target.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        int hd = (r - l) - (or - ol);
        int vd = (b - t) - (ob - ot);
        try {
            // Skipped only when both deltas are non-zero and equal the screen size. Example: with
            // a screen of 1080x1920, a view growing from 0x0 to 1080x1920 is skipped, while a
            // change of 0 in width and 200 in height is reported.
            if (hd == 0 || vd == 0 || hd != expectedSize.x || vd != expectedSize.y) {
                listener.onUiChanged();
            }
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
    }
}
