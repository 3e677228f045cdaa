/*
 * Base for playback widgets that only show text: it turns off focus and clicks, so the widget acts
 * as a label.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

public class TextButtonBase extends PlaybackButton {

    public TextButtonBase(Context context) {
        super(context);
    }

    public TextButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextButtonBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setFocusable(false);
        setClickable(false);
    }
}
