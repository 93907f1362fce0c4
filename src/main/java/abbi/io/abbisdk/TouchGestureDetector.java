/*
 * Tells taps from drags in a window's touch stream, using the system touch slop. It updates
 * RealtimeSampler's last-interaction time on every DOWN, on an UP that ended a tap, and on each
 * MOVE after the drag threshold is crossed, using 2L there. The moved flag carries over between
 * events and is reset only by the UP that ends a drag.
 */
package abbi.io.abbisdk;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureDetector {
    private float downX;
    private float downY;
    /**
     * In pixels, scaled for screen density by ViewConfiguration.
     */
    private int touchSlop; // horizontal and vertical

    // state ======================================================================================
    private boolean moved = false;

    TouchGestureDetector() {
        ViewConfiguration vc = ViewConfiguration.get(AbbiCore.getApplication());

        touchSlop = vc.getScaledTouchSlop();
    }

    private float horizontalDeltaFrom(MotionEvent event) {
        // Raw screen coordinates, so the distance does not depend on which view received the
        // event.
        return Math.abs(event.getRawX() - downX);
    }

    private float verticalDeltaFrom(MotionEvent event) {
        return Math.abs(event.getRawY() - downY);
    }

    void handleTouch(MotionEvent motionEvent) throws Exception {
        switch (MotionEventCompat.getActionMasked(motionEvent)) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();

                RealtimeSampler.getInstance().updateLastInteractionNow();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (!moved) {
                    RealtimeSampler.getInstance().updateLastInteractionNow();
                } else {
                    // Resetting here lets the next gesture start as a tap; a drag's final UP makes
                    // no update.
                    moved = false;
                    return;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (moved) {
                    // already moved, no need to check again
                    RealtimeSampler.getInstance().updateLastInteraction(2L);
                    return;
                }

                float dX = horizontalDeltaFrom(motionEvent);
                float dY = verticalDeltaFrom(motionEvent);

                // Either axis alone is enough. Example: with a slop of 24, a move 10 px across and
                // 30 px down from the DOWN point counts as a drag.
                if (dX > touchSlop || dY > touchSlop) {
                    moved = true;
                }
            }
        }
    }
}
