package ru.cyvavo.together.views.listview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that can take a vertical drag away from its children (the list) and report it to a
 * {@link TouchInterceptionListener}, which moves the frame, e.g. to slide the toolbar away.
 * <p>
 * Differences are measured in this layout's own coordinates from the point where the gesture
 * went down. While the listener moves the layout along with the finger, that difference is the
 * part of the finger movement not applied yet. When the listener stops wanting the gesture, the
 * rest of it goes back to the children, starting with a fresh down event.
 */
public class TouchInterceptionFrameLayout extends FrameLayout {

    /**
     * Callbacks for the gesture this layout may take over.
     */
    public interface TouchInterceptionListener {
        /**
         * Asked on every down and move the layout sees while its children have the gesture, and
         * on every move while it has the gesture itself.
         *
         * @param ev     the event
         * @param moving false for the down event, true for moves
         * @param diffX  horizontal distance from the down point
         * @param diffY  vertical distance from the down point
         * @return true to handle the gesture in this layout
         */
        boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY);

        void onDownMotionEvent(MotionEvent ev);

        void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        void onUpOrCancelMotionEvent(MotionEvent ev);
    }

    private TouchInterceptionListener listener;
    private final PointF initialPoint = new PointF();
    private boolean intercepting;
    private boolean childrenHaveGesture;
    private View gestureChild;

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollInterceptionListener(TouchInterceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialPoint.set(ev.getX(), ev.getY());
                childrenHaveGesture = false;
                gestureChild = null;
                listener.onDownMotionEvent(ev);
                intercepting = listener.shouldInterceptTouchEvent(ev, false, 0, 0);
                return intercepting;
            case MotionEvent.ACTION_MOVE:
                intercepting = listener.shouldInterceptTouchEvent(ev, true,
                        ev.getX() - initialPoint.x, ev.getY() - initialPoint.y);
                return intercepting;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return super.onTouchEvent(ev);
        }
        if (childrenHaveGesture) {
            // The listener gave the gesture up: the children get the rest of it.
            dispatchToChildren(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                childrenHaveGesture = false;
                gestureChild = null;
                intercepting = false;
                listener.onUpOrCancelMotionEvent(ev);
            }
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the down event, so the whole gesture comes here.
                initialPoint.set(ev.getX(), ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                float diffX = ev.getX() - initialPoint.x;
                float diffY = ev.getY() - initialPoint.y;
                intercepting = listener.shouldInterceptTouchEvent(ev, true, diffX, diffY);
                if (intercepting) {
                    listener.onMoveMotionEvent(ev, diffX, diffY);
                } else {
                    childrenHaveGesture = true;
                    MotionEvent down = MotionEvent.obtainNoHistory(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    dispatchToChildren(down);
                    down.recycle();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                intercepting = false;
                listener.onUpOrCancelMotionEvent(ev);
                return true;
        }
        return true;
    }

    /**
     * Sends the event, in the child's coordinates, to the child that got the handed-back down
     * event; the down event itself goes to the top-most visible child under it.
     */
    private void dispatchToChildren(MotionEvent ev) {
        if (gestureChild == null) {
            for (int i = getChildCount() - 1; i >= 0 && gestureChild == null; i--) {
                View child = getChildAt(i);
                float x = ev.getX() + getScrollX() - child.getLeft();
                float y = ev.getY() + getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE
                        && x >= 0 && y >= 0 && x < child.getWidth() && y < child.getHeight()) {
                    gestureChild = child;
                }
            }
            if (gestureChild == null) {
                return;
            }
        }
        MotionEvent childEvent = MotionEvent.obtainNoHistory(ev);
        childEvent.offsetLocation(getScrollX() - gestureChild.getLeft(), getScrollY() - gestureChild.getTop());
        gestureChild.dispatchTouchEvent(childEvent);
        childEvent.recycle();
    }
}
