/*
 * Stand-in for ShowcaseView's Target (com.github.amlcurran.showcaseview), which is not available
 * in the form the app uses: the served versions (5.3.0 to 5.4.3) lack members the app calls.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/**
 * What a showcase points at.
 */
public interface Target {
    /**
     * Points at nothing.
     */
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return null;
        }
    };

    /**
     * Centre of the target in window coordinates, or null when it has no place on the screen.
     */
    Point getPoint();
}
