package ru.cyvavo.together.views.listview;

/**
 * Constants that represent the scroll state of a scrollable view.
 */
public enum ScrollState {

    /**
     * No scrolling direction; the view is not moving.
     */
    STOP,

    /**
     * Scrolling to up side.
     */
    UP,

    /**
     * Scrolling to down side.
     */
    DOWN,
}
