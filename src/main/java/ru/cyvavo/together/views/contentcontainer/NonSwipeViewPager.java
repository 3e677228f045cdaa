/*
 * A ViewPager that handles touches, and so swiping, only while enabled; when disabled, both touch
 * hooks return false and leave the events unhandled. setEnabled also passes the flag down to every
 * descendant view, depth first.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class NonSwipeViewPager extends ViewPager {
    public NonSwipeViewPager(Context context) {
        super(context);
    }

    /**
     * Recurses into nested groups before setting each group's own flag, and skips null children.
     */
    private final void setChildrenEnabled(final ViewGroup vg, final boolean enabled) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);
            if (child != null) {
                if (child instanceof ViewGroup) {
                    setChildrenEnabled((ViewGroup) child, enabled);

                    child.setEnabled(enabled);
                } else {
                    child.setEnabled(enabled);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled keeps the pager from claiming a swipe, so the touch goes
        // to its children.
        if (isEnabled()) return super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEnabled()) return super.onTouchEvent(ev);
        return false;
    }
}
