/*
 * Base class for player control buttons. Every constructor calls initWidget, which sends clicks to
 * processOnClick. Subclasses override both and call super, so the click still reaches the optional
 * activity listener. setMediaPlayer stores the player and registers this button as its media
 * listener; after that, player callbacks arrive in the empty MediaPlayerInterface methods that
 * subclasses override. Because initWidget runs inside the constructor, subclass fields that have
 * initializers are not yet assigned when it runs.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.controls.TogetherButton;
import ru.cyvavo.together.views.helpers.TogetherMediaPlayer;

public class PlaybackButton extends TogetherButton implements TogetherMediaPlayer.MediaPlayerInterface {

    private OnClickListener activityClickListener;
    protected TogetherMediaPlayer player;

    public PlaybackButton(Context context) {
        super(context);
        initWidget();
    }

    public PlaybackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    public PlaybackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget();
    }

    /**
     * This listener is called on every click before the subclass action, because subclasses call
     * super.processOnClick first.
     */
    public void setActivityClickListener(OnClickListener l){
        activityClickListener = l;
    }

    protected void initWidget(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processOnClick();
            }
        });
    }

    /**
     * When no activity listener is set, this does nothing, and subclass overrides still act after
     * calling it.
     */
    protected void processOnClick(){
        if (activityClickListener != null){
            activityClickListener.onClick(this);
        }
    }

    /**
     * Passing null clears the stored player, and every subclass then ignores clicks. Registration
     * happens only for a non-null player.
     */
    public void setMediaPlayer(TogetherMediaPlayer player){
        this.player = player;
        if (player != null) {
            player.setMediaListener(this);
        }
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUpdateTime(long duration, long current) {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void seekToProgress(int progress) {

    }

    @Override
    public void onChangeVolume(int curVolume, int maxVolume) {

    }

    /**
     * Returns 0 when no player is set. Otherwise the float percentage from TimeUtil is cut toward
     * zero, so 2.9 becomes 2.
     */
    protected int convertMsecToProgress(int msec){
        if (player != null){
            int progress = (int) TimeUtil.getProgressPercentage(msec, player.getPlaylistDuration());
            return progress;
        } else {
            return 0;
        }
    }

    @Override
    public void onMinRangeChanged(int min) {

    }

    @Override
    public void onMaxRangeChanged(int max) {

    }
}
