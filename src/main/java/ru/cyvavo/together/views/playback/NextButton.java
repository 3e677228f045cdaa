/*
 * Seek-forward button. Each click moves the playlist position ahead by seekForwardTime
 * milliseconds, stops at the playlist duration, and converts the target to a progress value before
 * seeking.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class NextButton extends PlaybackButton {
    /**
     * The step size in milliseconds, used by every click.
     */
    private int seekForwardTime = 5000;

    public NextButton(Context context) {
        super(context);
    }

    public NextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_next, R.drawable.video_player_icon_next_white);
    }

    @Override
    protected void processOnClick() {
        super.processOnClick();
        if (player != null){
            int currentPosition = player.getPlaylistCurrentPosition();

            // Example: at position 58000 in a 60000 playlist, 58000 + 5000 is past the end, so the
            // seek goes to 60000 instead.
            if (currentPosition + seekForwardTime <= player.getPlaylistDuration()){
                player.seekToProgress(convertMsecToProgress(currentPosition + seekForwardTime));
            } else {
                player.seekToProgress(convertMsecToProgress(player.getPlaylistDuration()));
            }
        }
    }
}
