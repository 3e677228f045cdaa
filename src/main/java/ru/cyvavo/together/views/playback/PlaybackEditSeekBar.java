/*
 * Range seek bar tied to the player for trimming. Moving either thumb pauses playback and sends
 * the new min or max to the player. Player time updates move the progress marker across the whole
 * playlist. Changes in playing state are applied through setIsPlaying after a delay on a Handler:
 * 500 ms after a start, and 50 ms after a pause or the end of a record. lastMinValue and
 * lastMaxValue hold the last thumb values acted on and start at 0 and 100.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.os.Handler;

import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.helpers.TogetherMediaPlayer;

public class PlaybackEditSeekBar extends RangeSeekBar<Integer> implements RangeSeekBar.OnRangeSeekBarChangeListener<Integer>,
        TogetherMediaPlayer.MediaPlayerInterface {

    protected TogetherMediaPlayer player;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view, so
     * delayed visibility updates run on that thread.
     */
    private Handler visibilityHandler = new Handler();
    private int lastMinValue = 0;
    private int lastMaxValue = 100;
    /**
     * The runnable reads this field when it runs, not when it is posted, so the latest value wins
     * even if several posts are queued.
     */
    boolean isPlaying = false;

    /**
     * Posts are not removed before new ones are added, so a quick start followed by a pause can
     * run this more than once; each run applies the current isPlaying.
     */
    private Runnable updateVisibilityTask = new Runnable() {
        @Override
        public void run() {
            setIsPlaying(isPlaying, true);
        }
    };

    public PlaybackEditSeekBar(int absoluteMinValue, int absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(absoluteMinValue, absoluteMaxValue, context);
        initWidget();
    }

    private void initWidget(){
        // Notifying while dragging sends every thumb move to the player, not only the final one.
        setNotifyWhileDragging(true);
        setOnRangeSeekBarChangeListener(this);
    }

    public void setMediaPlayer(TogetherMediaPlayer player){
        this.player = player;
        if (player != null) {
            player.setMediaListener(this);
            player.updateHandler();
        }
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer minValue, Integer maxValue) {
        // Example: with the last values at 0 and 100, dragging the min thumb to 10 stores 10,
        // pauses playback, and calls changeMinRange(10). If both values change in one event,
        // nothing is sent and the stored values stay as they were.
        if (player == null) return;
        // react only when exactly one of the two thumbs has moved
        if ((minValue != lastMinValue && maxValue == lastMaxValue) ||
                (minValue == lastMinValue && maxValue != lastMaxValue)){
            if (minValue != lastMinValue){
                lastMinValue = minValue;
                if (player.isPlaying()) {
                    player.pause();
                }
                player.changeMinRange(minValue);
            } else if (maxValue != lastMaxValue){
                lastMaxValue = maxValue;
                if (player.isPlaying()) {
                    player.pause();
                }
                player.changeMaxRange(maxValue);
            }
        }
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onPause() {
        isPlaying = false;
        visibilityHandler.postDelayed(updateVisibilityTask, 50);
    }

    @Override
    public void onStart() {
        isPlaying = true;
        visibilityHandler.postDelayed(updateVisibilityTask, 500);
    }

    @Override
    public void onUpdateTime(long total, long current) {
        // The record's share of the playlist is scaled by progress within the record. Example: a
        // record starting at 20 percent and spanning 40 percent, with recordprogress of 50, gives
        // 20 + 0.4 * 50 = 40.
        float recordprogress = TimeUtil.getProgressPercentage(current, total);
        if (player != null) {
            int progress = (int) (player.getStartPercentForRecord(player.getPlayingIndex()) + ((float) player.getPercentForRecord(player.getPlayingIndex()) / 100f) * recordprogress);
            setProgress(progress);
            // When the record reaches its total, or recordprogress passes 99, playback counts as
            // stopped and the paused look is applied 50 ms later.
            if (current >= total || recordprogress > 99){
                isPlaying = false;
                visibilityHandler.postDelayed(updateVisibilityTask, 50);
            }
        }
    }

    @Override
    public void seekToProgress(int progress) {

    }

    @Override
    public void onChangeVolume(int curVolume, int maxVolume) {

    }

    @Override
    public void onMinRangeChanged(int min) {

    }

    @Override
    public void onMaxRangeChanged(int max) {

    }
}
