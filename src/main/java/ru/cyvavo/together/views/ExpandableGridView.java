package ru.cyvavo.together.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Expandable list of categories whose children are grid cells. It comes with a layout
 * transition, so its users can animate groups opening and closing.
 */
public class ExpandableGridView extends ExpandableListView {

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout may already have set one with animateLayoutChanges.
        if (getLayoutTransition() == null) {
            setLayoutTransition(new LayoutTransition());
        }
    }
}
