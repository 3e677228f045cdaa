/*
 * Shows the playback position as clock text. The value is the playing record's start offset plus
 * the position inside that record. Time ticks refresh it only while the player is playing. Range
 * changes refresh it only while the player is paused.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.utils.TimeUtil;

public class PlayedTimeButton extends TextButtonBase {

    public PlayedTimeButton(Context context) {
        super(context);
    }

    public PlayedTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayedTimeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setText("00:00");
    }

    @Override
    public void onUpdateTime(long totalDuration, long currentDuration) {
        super.onUpdateTime(totalDuration,currentDuration);
        if (player != null) {
            if (player.isPlaying()) {
                // getStartTimeForRecord is multiplied by 1000, so it is treated as seconds, while
                // currentDuration is in milliseconds. For example, start 12 and position 3500 give
                // 15500 ms.
                setText("" + TimeUtil.milliSecondsToTimer(player.getStartTimeForRecord(player.getPlayingIndex()) * 1000 + currentDuration));
            }
        }
    }



    @Override
    public void onMinRangeChanged(int minRange) {
        super.onMinRangeChanged(minRange);
        if (player != null) {
            if (!player.isPlaying()) {
                // No time ticks update the label while paused, so the position is read straight
                // from the player.
                int currentDuration = player.getCurrentPosition();
                setText("" + TimeUtil.milliSecondsToTimer(player.getStartTimeForRecord(player.getPlayingIndex()) * 1000 + currentDuration));
            }
        }
    }
}
