/*
 * Play control that is shown only while paused. A click starts the player when it is not playing
 * and its video state is nonzero. The player's callbacks show the button on pause and hide it on
 * start, the opposite of PauseButton.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;

public class PlayButton extends PlaybackButton {
    public PlayButton(Context context) {
        super(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_play, R.drawable.video_player_icon_play_white);
    }

    @Override
    protected void processOnClick() {
        super.processOnClick();
        if (player != null) {
            if(!player.isPlaying()) {
                // A video state of 0 blocks the start. An IllegalStateException from start is
                // logged and not rethrown, so the click handler does not throw.
                if(player.getVideoState() != 0) {
                    try {
                        player.start();
                    } catch (IllegalStateException e) {
                        TLog.e(this, TLog.getStackTraceString(e));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        setVisibility(View.INVISIBLE);
    }
}
