/*
 * Video preview whose action-icon and tap hooks are both empty, so no centered action icon is ever
 * created, the trim and sound indicators keep their inflated state, and play-mode taps open
 * nothing.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressVideoPreviewElement extends VideoPreviewElement {

    public ProgressVideoPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressVideoPreviewElement(Context context) {
        super(context);
    }

    @Override
    protected void updateActionIcon() { }

    @Override
    protected void handlePreviewClick() { }
}
