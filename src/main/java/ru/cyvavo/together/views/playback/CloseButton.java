/*
 * A PlaybackButton subclass that adds nothing of its own; each of its three constructors only
 * passes its arguments on to the matching PlaybackButton constructor.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Close control of the player and editor overlays.
 */
public class CloseButton extends PlaybackButton {
    public CloseButton(Context context) {
        super(context);
    }

    public CloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
