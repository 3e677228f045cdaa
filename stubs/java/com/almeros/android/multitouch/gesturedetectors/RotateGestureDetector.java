/*
 * Stand-in for RotateGestureDetector of the android-gesture-detectors library
 * (com.almeros.android.multitouch.gesturedetectors), which is not available here: no served
 * package has it. Follows the line through the first two fingers and reports how far it turned.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * Returns true when the delta was used; the next delta is then measured from the current
         * angle. Otherwise deltas add up until one is used.
         */
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener listener;
    private float previousAngle;
    private float rotationDegreesDelta;
    private boolean inProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The pair of fingers may have changed, so the angle starts over from the fingers
                // that stay.
                int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                int[] pair = firstTwoPointers(event, lifted);
                inProgress = pair != null;
                if (inProgress) {
                    previousAngle = angleOf(event, pair);
                    rotationDegreesDelta = 0f;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress || event.getPointerCount() < 2) {
                    return false;
                }
                float angle = angleOf(event, firstTwoPointers(event, -1));
                rotationDegreesDelta = normalize(previousAngle - angle);
                if (listener.onRotate(this)) {
                    previousAngle = angle;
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
     * Degrees the fingers turned since the last delta the listener used; positive is
     * counter-clockwise on the screen.
     */
    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }

    private static int[] firstTwoPointers(MotionEvent event, int skipIndex) {
        int[] pair = new int[2];
        int found = 0;
        for (int i = 0; i < event.getPointerCount() && found < 2; i++) {
            if (i != skipIndex) {
                pair[found++] = i;
            }
        }
        return found == 2 ? pair : null;
    }

    /**
     * Angle of the line from the first finger to the second, in degrees, screen y pointing down.
     */
    private static float angleOf(MotionEvent event, int[] pair) {
        double dx = event.getX(pair[1]) - event.getX(pair[0]);
        double dy = event.getY(pair[1]) - event.getY(pair[0]);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Brings a difference of angles into (-180, 180], so crossing the ±180° line is no jump.
     */
    private static float normalize(float degrees) {
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees <= -180f) {
            degrees += 360f;
        }
        return degrees;
    }
}
