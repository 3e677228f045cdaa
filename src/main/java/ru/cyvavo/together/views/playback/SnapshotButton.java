package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Snapshot control of the editor overlay; the screen sets its click action.
 */
public class SnapshotButton extends PlaybackButton {
    public SnapshotButton(Context context) {
        super(context);
    }

    public SnapshotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
