/*
 * Forwards every touch event to a GestureDetector, whose listener classifies flings and calls one
 * of the two empty hooks that subclasses override. onTouch returns the detector's answer for each
 * event.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on the view into onSwipeLeft / onSwipeRight, which screens override.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Distance is in pixels and velocity in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Needed, or the detector never sees the rest of the gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the detector never saw the down event; no swipe is
            // then reported.
            if (e1 == null || e2 == null)
                return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // For example, a fling 150 px right and 40 px down at 500 px/s is horizontal and long
            // enough, so onSwipeRight runs. A fling of 80 px right is below the 100 px threshold
            // and is ignored.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                // True marks the fling as handled; vertical or short flings return false.
                return true;
            }
            return false;
        }
    }
}
