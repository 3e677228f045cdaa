/*
 * Stand-in for MoveGestureDetector of the android-gesture-detectors library
 * (com.almeros.android.multitouch.gesturedetectors), which is not available here: no served
 * package has it. Follows the focus point (the mean of all fingers) and reports how far it moved.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        /**
         * Returns true when the delta was used; the next delta is then measured from the current
         * focus. Otherwise deltas add up until one is used.
         */
        boolean onMove(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF previousFocus = new PointF();
    private final PointF focusDelta = new PointF();
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A finger more or less moves the focus without the fingers moving, so the
                // measure starts over from the new focus.
                previousFocus.set(focusOf(event));
                focusDelta.set(0f, 0f);
                inProgress = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    return false;
                }
                PointF focus = focusOf(event);
                focusDelta.set(focus.x - previousFocus.x, focus.y - previousFocus.y);
                if (listener.onMove(this)) {
                    previousFocus.set(focus);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                return true;
            default:
                return false;
        }
    }

    /**
     * How far the focus moved, in pixels, since the last delta the listener used.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    /**
     * Mean of the fingers on the screen; a finger being lifted no longer counts.
     */
    private static PointF focusOf(MotionEvent event) {
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        return count == 0 ? new PointF() : new PointF(sumX / count, sumY / count);
    }
}
