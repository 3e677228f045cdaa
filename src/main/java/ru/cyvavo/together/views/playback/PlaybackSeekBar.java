/*
 * SeekBar base class that registers itself as its own change listener and, once given a player, as
 * the player's media listener. Every seek-bar and player callback here is left empty for
 * subclasses to fill in.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import ru.cyvavo.together.views.helpers.TogetherMediaPlayer;

public class PlaybackSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener,
        TogetherMediaPlayer.MediaPlayerInterface {
    protected TogetherMediaPlayer player;

    public PlaybackSeekBar(Context context) {
        super(context);
        initWidget();
    }

    public PlaybackSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    public PlaybackSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget();
    }

    /**
     * Every constructor calls this after super. Because it runs inside the constructor, subclass
     * fields with initializers are not yet set when an override of it executes.
     */
    protected void initWidget(){
        setOnSeekBarChangeListener(this);

        // Clicks are sent to processOnClick, which does nothing unless a subclass overrides it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processOnClick();
            }
        });
    }



    protected void processOnClick(){

    }

    /**
     * A null player is stored but not registered, so no player callbacks reach this bar until a
     * non-null player is set.
     */
    public void setMediaPlayer(TogetherMediaPlayer player){
        this.player = player;
        if (player != null) {
            player.setMediaListener(this);
        }
    }

    /**
     * The fromUser flag separates drags from programmatic updates; here all changes are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onUpdateTime(long duration, long current) {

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
