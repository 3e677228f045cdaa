/*
 * Rewinds playback by a fixed step on each click and never goes before the start of the playlist.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class PrevButton extends PlaybackButton {

    /**
     * Step in milliseconds, compared against getPlaylistCurrentPosition before being converted to
     * progress.
     */
    private int seekBackwardTime = 5000;

    public PrevButton(Context context) {
        super(context);
    }

    public PrevButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrevButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_prev, R.drawable.video_player_icon_prev_white);
    }

    @Override
    protected void processOnClick() {
        super.processOnClick();
        if (player != null) {
            int currentPosition = player.getPlaylistCurrentPosition();
            // At 12000 ms it seeks to the progress for 7000 ms. At 3000 ms the difference would be
            // negative, so it seeks to progress 0 instead.
            if (currentPosition - seekBackwardTime >= 0) {
                // seek backward by the fixed step
                player.seekToProgress(convertMsecToProgress(currentPosition - seekBackwardTime));
            } else {
                // backward to starting position
                player.seekToProgress(0);
            }
        }
    }
}
