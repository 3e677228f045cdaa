/*
 * Pause control that is shown only while playing. A click pauses the player if it is playing. The
 * player's onStart and onPause callbacks make the button visible on start and INVISIBLE on pause,
 * which keeps its layout space; PlayButton does the opposite.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.together.R;

public class PauseButton extends PlaybackButton {
    public PauseButton(Context context) {
        super(context);
    }

    public PauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void processOnClick() {
        super.processOnClick();
        if (player != null) {
            // A click while already paused only notifies the activity listener through super.
            if(player.isPlaying()) {
                player.pause();
            }
        }
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_pause, R.drawable.video_player_icon_pause_white);
    }

    @Override
    public void onStart() {
        super.onStart();
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisibility(View.INVISIBLE);
    }
}
