package ru.cyvavo.together.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its vertical scroll position to {@link ObservableScrollViewCallbacks}.
 * <p>
 * A ListView has no scroll position of its own, so it is worked out from the heights of the rows
 * seen so far: the rows above the first visible one plus how far that one is scrolled out. Rows
 * never laid out count with the height of the first visible row.
 * <p>
 * When the list starts scrolling it asks its parents not to intercept the gesture; the view group
 * given to {@link #setTouchInterceptionViewGroup(ViewGroup)} is released from that request on
 * every event, so it can still take the gesture over (see {@link TouchInterceptionFrameLayout}).
 */
public class ObserverableListView extends ListView implements Scrollable {

    private ObservableScrollViewCallbacks callbacks;
    private ViewGroup touchInterceptionViewGroup;
    private OnScrollListener userScrollListener;

    private final SparseIntArray rowHeights = new SparseIntArray();
    private int scrollY;
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, state);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            onListScrolled();
        }
    };

    public ObserverableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The own listener stays installed and passes every callback on to this one.
        userScrollListener = l;
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        touchInterceptionViewGroup = viewGroup;
    }

    @Override
    public int getCurrentScrollY() {
        return scrollY;
    }

    @Override
    public void scrollVerticallyTo(int y) {
        int defaultHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        int position = 0;
        int top = 0;
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        while (position < count - 1) {
            int height = rowHeights.get(position, defaultHeight) + getDividerHeight();
            if (height <= 0 || top + height > y) {
                break;
            }
            top += height;
            position++;
        }
        setSelectionFromTop(position, top - y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (touchInterceptionViewGroup != null) {
            touchInterceptionViewGroup.requestDisallowInterceptTouchEvent(false);
        }
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = false;
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
            }
        }
        return handled;
    }

    private void onListScrolled() {
        if (getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            rowHeights.put(first + i, getChildAt(i).getHeight());
        }
        View firstChild = getChildAt(0);
        int above = 0;
        for (int position = 0; position < first; position++) {
            above += rowHeights.get(position, firstChild.getHeight()) + getDividerHeight();
        }
        scrollY = above - firstChild.getTop() + getPaddingTop();

        if (prevScrollY < scrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        if (prevScrollY != scrollY && callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
        }
        prevScrollY = scrollY;
    }
}
