/*
 * Stand-in for ShowcaseView's ViewTarget (com.github.amlcurran.showcaseview), which is not
 * available in the form the app uses: the served versions (5.3.0 to 5.4.3) lack members the app
 * calls.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * Points at the centre of a view.
 */
public class ViewTarget implements Target {
    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    /**
     * Null while the view is not laid out.
     */
    @Override
    public Point getPoint() {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
