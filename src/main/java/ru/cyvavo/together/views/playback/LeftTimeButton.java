/*
 * Text button that shows the remaining playback time, updated from player callbacks. The value is
 * the playlist duration in whole units of 1000 minus the playing record's start time, multiplied
 * by 1000, minus the current position, then formatted by TimeUtil.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.utils.TimeUtil;

public class LeftTimeButton extends TextButtonBase {
    public LeftTimeButton(Context context) {
        super(context);
    }

    public LeftTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftTimeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // The text stays at zero until the player reports a time or a range change.
        setText("00:00");
    }

    @Override
    public void onUpdateTime(long total, long current) {
        super.onUpdateTime(total, current);
        // Example: a duration of 90500 becomes 90 after integer division; with a start of 30 and
        // current at 15000, the result is (90 - 30) * 1000 - 15000 = 45000. Updates happen only
        // while playing.
        if (player != null && player.isPlaying()){
            setText(""+ TimeUtil.milliSecondsToTimer(((player.getPlaylistDuration() / 1000 - player.getStartTimeForRecord(player.getPlayingIndex())) * 1000) - current));
        }
    }

    @Override
    public void onMaxRangeChanged(int max) {
        super.onMaxRangeChanged(max);
        // While paused, the position is read from the player itself, because this callback carries
        // no current time.
        if (player != null && !player.isPlaying()) {
            int current = player.getCurrentPosition();
            setText("" + TimeUtil.milliSecondsToTimer(((player.getPlaylistDuration() / 1000 - player.getStartTimeForRecord(player.getPlayingIndex())) * 1000) - current));
        }
    }
}
