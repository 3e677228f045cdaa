/*
 * Empty-state placeholder for tags. Its init, run from the PlaceholderBase constructor, inflates
 * placeholder_by_tag and stacks and centers its children vertically.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class PlaceholderByTags extends PlaceholderBase {
    public PlaceholderByTags(Context context) {
        super(context);
    }

    public PlaceholderByTags(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderByTags(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * No button is wired here, so the inherited listener is never called by this placeholder.
     */
    @Override
    protected void init(){
        inflate(getContext(), R.layout.placeholder_by_tag, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }
}
