package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TogetherButton used as an on/off switch: its state is shown with setSelected, which the
 * background selector draws as pressed.
 */
public class TogetherToggleButton extends TogetherButton {
    public TogetherToggleButton(Context context) {
        super(context);
    }

    public TogetherToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TogetherToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
