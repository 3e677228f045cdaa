package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title label of the player and editor overlays; the screen sets its text.
 */
public class TitleButton extends PlaybackButton {
    public TitleButton(Context context) {
        super(context);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
