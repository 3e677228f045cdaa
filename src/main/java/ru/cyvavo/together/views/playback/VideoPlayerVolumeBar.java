/*
 * Volume slider tied both ways to the player: drags set the volume, and volume callbacks rescale
 * and move the bar.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VideoPlayerVolumeBar extends PlaybackSeekBar {

    public VideoPlayerVolumeBar(Context context) {
        super(context);
    }

    public VideoPlayerVolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerVolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar,progress,fromUser);
        if (player != null) {
            // Only user drags change the volume. Programmatic updates from onChangeVolume report
            // fromUser false and are ignored, which stops the two from feeding back into each
            // other.
            if (fromUser) {
                player.changeVolume(progress, player.getMaxVolume());
            }
        }
    }

    @Override
    public void onChangeVolume(int currentVolume, int maxVolume) {
        super.onChangeVolume(currentVolume, maxVolume);
        // Max is set before progress, so the new volume is not clamped to an older, smaller
        // maximum.
        setMax(maxVolume);
        setProgress(currentVolume);
    }
}
