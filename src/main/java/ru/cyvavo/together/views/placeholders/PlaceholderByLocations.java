/*
 * Empty-state placeholder for locations. Its init, run from the PlaceholderBase constructor,
 * inflates placeholder_by_location and stacks and centers its children vertically.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class PlaceholderByLocations extends PlaceholderBase {
    public PlaceholderByLocations(Context context) {
        super(context);
    }

    public PlaceholderByLocations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderByLocations(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * No button is wired here, so this class never calls the inherited listener.
     */
    @Override
    protected void init(){
        inflate(getContext(), R.layout.placeholder_by_location, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }
}
