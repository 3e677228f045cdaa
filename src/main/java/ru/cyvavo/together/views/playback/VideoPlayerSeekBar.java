/*
 * Playback bar on a 0 to 100 percent scale for the whole playlist. During playback, each record's
 * local progress is mapped into that record's slice of the bar. A drag releases the player's
 * handler and seeks on release, and onBegin resets the bar and calls updateHandler.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import ru.cyvavo.together.utils.TimeUtil;

public class VideoPlayerSeekBar extends PlaybackSeekBar {

    public VideoPlayerSeekBar(Context context) {
        super(context);
    }

    public VideoPlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        if (player != null) {
            // The handler is released for the length of the drag; onBegin is where updateHandler
            // is called.
            player.releaseHandler();
        }
    }

    /**
     * When user stops moving the progress handler
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        if (player != null) {
            player.seekToProgress(seekBar.getProgress());
        }
    }

    @Override
    public void onUpdateTime(long totalDuration, long currentDuration) {
        float recordprogress = TimeUtil.getProgressPercentage(currentDuration, totalDuration);
        if (player != null) {
            int progress;
            // In playing mode 3 the record's own progress is shown unscaled. In other modes it
            // fills the record's slice: start percent 40, share 20 and local 50% give 40 + 20/100
            // × 50 = 50.
            if (player.getPlayingMode() == 3) {
                progress = (int) recordprogress;
            } else {
                progress = (int) (player.getStartPercentForRecord(player.getPlayingIndex()) + player.getPercentForRecord(player.getPlayingIndex()) / 100f * recordprogress);
            }
            setProgress(progress);
        }
    }

    @Override
    public void onBegin() {
        if (player != null) {
            // The bar starts at the current record's start percent, and max is fixed at 100 so
            // percent values map directly.
            setProgress(player.getStartPercentForRecord(player.getPlayingIndex()));
            setMax(100);
            player.updateHandler();
        }
    }

}
