package ru.cyvavo.together.views.listview;

import android.view.ViewGroup;

/**
 * An interface for scrollable views.
 */
public interface Scrollable {

    /**
     * Return vertical scroll position in pixels.
     *
     * @return Vertical scroll position in pixels.
     * @see android.view.View#getScrollY()
     */
    int getCurrentScrollY();

    /**
     * Scroll vertically to the absolute scrollY position given.
     *
     * @param scrollY Vertical scroll position in pixels.
     * @see android.view.View#scrollTo(int, int)
     */
    void scrollVerticallyTo(int scrollY);

    /**
     * Set {@link ObservableScrollViewCallbacks}.
     * Scroll events will be notified via the callback.
     *
     * @see ObservableScrollViewCallbacks
     */
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Set view group to detect touch moves.
     *
     * @param viewGroup A view group to detect touch moves.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
