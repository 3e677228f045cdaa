/*
 * A PlaybackButton subclass that adds nothing of its own; each of its three constructors only
 * passes its arguments on to the matching PlaybackButton constructor.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Share control of the player overlay.
 */
public class ShareButton extends PlaybackButton {
    public ShareButton(Context context) {
        super(context);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
