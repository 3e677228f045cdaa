/*
 * Toggles mute on the player and keeps its own selected state equal to muted. A click either saves
 * the current volume and sets the volume to 0, or restores the saved volume. isMuted changes only
 * in onChangeVolume, so the next click goes the right way only after the player reports the volume
 * change back. Volume changes from any other source update the state the same way.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class MuteButton extends PlaybackButton {
    /**
     * The last non-zero volume, restored when unmuting by click.
     */
    private int lastVolume;
    private boolean isMuted;

    public MuteButton(Context context) {
        super(context);
    }

    public MuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MuteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_mute, R.drawable.video_player_icon_mute_white);
    }

    @Override
    protected void processOnClick() {
        // super runs first, so the activity listener is notified before the volume changes.
        super.processOnClick();
        if (player != null){
            // Example: the volume is 7 of 15; a click saves 7 and sets 0; the callback with 0 sets
            // isMuted; the next click restores 7.
            if (isMuted) {
                player.changeVolume(lastVolume, player.getMaxVolume());
                setSelected(false);
            } else {
                lastVolume = player.getCurrentVolume();
                player.changeVolume(0, player.getMaxVolume());
                setSelected(true);
            }
        }
    }

    @Override
    public void onChangeVolume(int curVolume, int maxVolume) {
        super.onChangeVolume(curVolume, maxVolume);
        // Each nonzero volume is stored as lastVolume, so unmuting returns to the most recent
        // audible level.
        if (curVolume == 0) {
            isMuted = true;
            setSelected(true);
        } else {
            isMuted = false;
            lastVolume = curVolume;
            setSelected(false);
        }
    }
}
