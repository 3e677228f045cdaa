/*
 * Title row whose setLayout, called from the base constructor, inflates list_renderer_title;
 * setIcon does nothing.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class ListRendererTitle extends ListRendererTitleBase {
    public ListRendererTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setLayout(Context context) {
        inflate(context, R.layout.list_renderer_title, this);
    }

    public void setIcon(int resource) {

    }


}
