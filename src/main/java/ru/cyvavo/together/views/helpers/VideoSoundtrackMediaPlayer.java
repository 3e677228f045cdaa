/*
 * Plays an album's soundtrack alongside the playlist and switches each item's original sound on or
 * off as the soundtrack reaches it. initUrl() picks a local or remote soundtrack path from the
 * helper's playlist data. Remote paths go through redirect() for albums with status 2, and other
 * paths are initialized directly. PlaybackHelper receives the error, prepared and completion
 * callbacks, except that a synchronous prepare() on a non-stream source swaps looping for this
 * class's own completion handler, which counts loops and restarts. While playing, updateTimeTask
 * maps overall elapsed time to a playlist item, tells the helper whether it uses original sound,
 * and reschedules itself for when that item ends.
 */
package ru.cyvavo.together.views.helpers;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.presenters.PlaybackHelper;

public class VideoSoundtrackMediaPlayer extends SoundRedirectableMediaPlayer implements MediaPlayer.OnCompletionListener{
    private boolean manageOriginalSound = false; // управлять ли звучанием
    private Handler mHandler = new Handler();
    private PlaybackHelper helper;

    public VideoSoundtrackMediaPlayer(PlaybackHelper playbackHelper) {
        // The only constructor sets this to true, so every branch guarded by it is active.
        manageOriginalSound = true;
        helper = playbackHelper;
    }

    /**
     * Raised on each manual restart in onCompletion and never reset here. It lets elapsed time
     * grow across loops.
     */
    private int loopCount;// счетчик зацикливаний

    /*
    * задание пути к файлу саундтрека
    */
    public void initUrl(){
        path = helper.playlistData.isSoundtrackLocalAvailable()
                ? helper.playlistData.album.getAsString("localSoundPath")
                : helper.playlistData.album.getAsString("soundtrackUrl");
        if (path != null && !path.isEmpty()) {
            if (path.startsWith("http")) { // удаленный саундтрек
                int albumRemoteStatus;
                // The status is read as a Byte only for the null check. A missing status counts as
                // 0.
                if (helper.playlistData.album.getAsByte("status") == null) {
                    albumRemoteStatus = 0;
                } else{
                    albumRemoteStatus = helper.playlistData.album.getAsInteger("status");
                }
                // Only status 2 is redirected. Any other status initializes with the raw remote
                // URL.
                if (albumRemoteStatus == 2) { // для старых скачанных альбомов редирект не работает
                   redirect();
                } else { // лучше это тихое решение, чем вываливающаяся ошибка
                    TLog.d(this, "Soundtrack playback will fail, but we can't do anything. Album status is", albumRemoteStatus);
                    continueInit();
                }
            } else { // локальный саундтрек
                continueInit();
            }
        } else {
            // An empty or missing path is reported to the helper as an IO error from this player,
            // and no data source is ever set.
            helper.onError(this, MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    protected void onRedirectDone(final RedirectEvent event){
        // The redirect reply may arrive off the UI thread, so both outcomes are posted to it. With
        // no helper or activity, the event is dropped and the player is never initialized.
        if (helper != null && helper.getActivity() != null) {
            if (event.getIsError()){
                helper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TLog.e(this, "Sound redirect fault");
                        helper.onError(VideoSoundtrackMediaPlayer.this, MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO);
                    }
                });
            }else{
                helper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        path = event.getNewUrl();
                        continueInit();
                    }
                });
            }
        }
    }
    @Override
    protected void manageMediaPlayerListeners(){
        // Called from continueInit before prepareAsync, so the helper receives all three callbacks
        // from the first preparation on.
        setOnErrorListener(helper);
        setOnPreparedListener(helper);
        setOnCompletionListener(helper);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        // In stream mode, the looping turned on by continueInit stays in effect.
        if (manageOriginalSound && !m3u8_mode) {
            setLooping(false);
            this.setOnCompletionListener(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (manageOriginalSound && !m3u8_mode) {
             // For example, with a 30000 ms soundtrack and position 5000 on the second pass,
             // loopCount 1 makes updateTimeTask see 35000 ms elapsed.
             loopCount++;
             seekTo(0);
             start();
            }
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Each start posts the task at once. seekTo also reposts it, so a restart after completion
        // runs it again.
        if(manageOriginalSound)
        mHandler.post(updateTimeTask);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        if(manageOriginalSound)
            mHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        super.seekTo(msec);
        if(manageOriginalSound) {
            // Removing before posting keeps a single chain of updates after each seek.
            mHandler.removeCallbacks(updateTimeTask);
            mHandler.post(updateTimeTask);
        }
    }

    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            if (manageOriginalSound && helper != null) {
                // For example, position 5000, loopCount 1 and duration 30000 give 35000. With a
                // total of 60 that makes 60000, so progress is round(58.33) = 58, capped at 100.
                int currentDuration = getCurrentPosition() + loopCount * getDuration();
                float totalDuration = getPlaylistDuration();
                int progress = Math.min(100,Math.round(currentDuration * 100.f / totalDuration));
                int currentItemIndex = helper.playlistData.getItemNumberForPercent(progress);
                TLog.d(VideoSoundtrackMediaPlayer.this,"Current Index is",currentItemIndex,"current percent",progress);
                PlayListData.PlayListItem pItem = getPlayListItem(currentItemIndex);
                // When no item is found, the task is not reposted, and updates stop until the next
                // start or seek.
                if (pItem != null) {
                    boolean originalSound = pItem.originalSound;
                    // The record start time is multiplied by 1000, like totalDuration. With a
                    // start of 20 and 25000 elapsed, delta is 5000.
                    int startTimeForItem = helper.playlistData.getStartTimeForRecord(currentItemIndex) * 1000;
                    // доля записи
                    int delta = currentDuration - startTimeForItem;
                    // The delay is the record's duration minus the time already spent in it, so
                    // the next run lands at the item boundary.
                    long itemDuration = (long) helper.playlistData.getDurationForRecord(currentItemIndex) - delta ;
                    helper.setOriginalSound(originalSound, m3u8_mode);
                    mHandler.postDelayed(this, itemDuration);
                }
            }
        }

        private float getPlaylistDuration() {
            return helper.playlistData.totalDuration * 1000.f;
        }

        private PlayListData.PlayListItem getPlayListItem(int index) {
            PlayListData.PlayListItem pItem = null;
            try {
                // An out-of-range index is caught and logged, and null is returned, which ends the
                // update chain.
                pItem = helper.playlistData.getItems().get(index);
            } catch (Exception e) {
                TLog.e(VideoSoundtrackMediaPlayer.this, TLog.getStackTraceString(e));
            }
            return pItem;
        }
    };

}
