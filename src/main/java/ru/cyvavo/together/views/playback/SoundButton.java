/*
 * Toggles volume between the maximum and the level saved before jumping to it. onChangeVolume
 * keeps isMax and the selected state in step with whatever volume the player reports, so changes
 * made elsewhere are reflected too.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class SoundButton extends PlaybackButton {
    /**
     * Volume captured just before jumping to maximum; the next click while at maximum restores it.
     */
    private int lastVolume;
    /**
     * Written only in onChangeVolume, so a click takes the correct branch only if the player
     * reported its last volume change back.
     */
    private boolean isMax;

    public SoundButton(Context context) {
        super(context);
    }

    public SoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_sound, R.drawable.video_player_icon_sound_white);
    }

    @Override
    protected void processOnClick() {
        super.processOnClick();
        if (player != null) {
            if (isMax) {
                player.changeVolume(lastVolume, player.getMaxVolume());
                setSelected(false);
            } else {
                // Saved before the volume is overwritten, so the next click can restore it.
                lastVolume = player.getCurrentVolume();
                int maxVolume = player.getMaxVolume();
                player.changeVolume(maxVolume, maxVolume);
                setSelected(true);
            }
        }
    }

    @Override
    public void onChangeVolume(int currentVolume, int maxVolume) {
        super.onChangeVolume(currentVolume, maxVolume);
        if (currentVolume == player.getMaxVolume()) {
            isMax = true;
            setSelected(true);
        } else {
            isMax = false;
            setSelected(false);
        }
    }
}
