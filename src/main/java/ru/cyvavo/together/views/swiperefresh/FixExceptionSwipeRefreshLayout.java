/*
 * A SwipeRefreshLayout whose touch handling catches any Throwable from the base implementation and
 * then reports the event as unhandled.
 */
package ru.cyvavo.together.views.swiperefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixExceptionSwipeRefreshLayout extends SwipeRefreshLayout {

    public FixExceptionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FixExceptionSwipeRefreshLayout(Context context,
                                          AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false when the base call throws, so the caller sees the event as not consumed.
        boolean handled = false;
        try {
            handled =super.onTouchEvent(ev);

        } catch (Throwable e) {
            // anything thrown by the base implementation is swallowed
        }
        return handled;
    }

}
