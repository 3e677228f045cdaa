package ru.cyvavo.together.views.listview;

/**
 * Callbacks for scrollable views.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * Called when the view is scrolled.
     *
     * @param scrollY    Current scroll Y position in pixels.
     * @param firstScroll true when scrolling view just starts to move.
     * @param dragging true when scrolling view is dragged.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the user touches view.
     */
    void onDownMotionEvent();

    /**
     * Called when user's finger is up or the touch is cancelled.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
