/*
 * Plays a playlist item either as a streamed video or as a still snapshot held on screen for the
 * item's duration. initUrl routes items that have a mongoId and status 2 towards an HLS URL,
 * possibly through a redirect. Every other item, and any item whose redirect fails, falls back to
 * image mode. Image mode fakes preparation after 800 ms and keeps a wall-clock timeline built from
 * startMs, pause intervals and a seek offset, which start, pause, seekTo and getCurrentPosition
 * maintain while the SnapshotView shows the snapshot. In video mode these calls go straight to
 * PartialVideoPlayer.
 */
package ru.cyvavo.together.views.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.presenters.PlaybackHelper;
import ru.cyvavo.together.views.snapshot.SnapshotView;

public class ImageVideoPlayer extends PartialVideoPlayer {
    public static final int MODE_AS_IMAGE = 0;
    public static final int MODE_AS_VIDEO = 1;

    /**
     * Milliseconds spent paused since the last seek or begin; they are subtracted from the elapsed
     * time.
     */
    private long totalPauseTime = 0;
    /**
     * The position in ms set by the last seekTo, added to the elapsed time.
     */
    private long seekDelta = 0;

    private int currentImagePosition;

    private String imageInitialUrl;
    private SnapshotView imageHolder;
    private Handler imageHandler;

    /**
     * Wall-clock ms at begin or at the last seek; while it is 0, getCurrentPosition reports 0.
     */
    private long startMs;
    private long startPauseMs;
    private boolean playing = false;
    private boolean paused = false;

    /**
     * The mode stays MODE_AS_IMAGE until setVideoUrl switches it, including while a redirect is
     * pending.
     */
    private int imagePlayingMode = MODE_AS_IMAGE;

    public ImageVideoPlayer(AudioManager audioManager, PlaybackHelper playbackHelper,
                            PlayListData.PlayListItem videoItem, int videoIndex, SnapshotView imageHolder) {
        super(audioManager, playbackHelper, videoItem, videoIndex);
        this.imageHolder = imageHolder;
    }

    @Override
    protected void initUrl(String videoUrl) {
        videoState = 0;
        imageInitialUrl = videoUrl;
        if (videoItem.mongoId != null && !videoItem.mongoId.isEmpty()
                && videoItem.status == 2) {
            // The HLS playlist URL is built from the configured server URL and the item's mongoId.
            initVideoUrl = ru.cyvavo.together.model.Model.getInstance().config.serverURL + "video/" + videoItem.mongoId + ".m3u8";
            // redirectUrl returns true when it has started an asynchronous redirect; the video URL
            // then arrives later through onRedirectEvent or onRedirectFault.
            if (!redirectUrl(initVideoUrl)) {
                setVideoUrl(initVideoUrl);
            } else {
                TLog.d(this, "Redirecting " + initVideoUrl, " Index : " + videoIndex);
            }
        } else {
            behaveLikeImage(videoUrl);
        }
    }

    @Override
    protected void onRedirectFault() {
        super.onRedirectFault();
        // A failed redirect falls back to showing the item as an image, using the URL originally
        // passed to initUrl.
        behaveLikeImage(imageInitialUrl);
    }

    @Override
    protected void setVideoUrl(String videoUrl) {
        // The mode is set before super so that every later override already sees video mode.
        imagePlayingMode = MODE_AS_VIDEO;
        super.setVideoUrl(videoUrl);
    }

    private void behaveLikeImage(String imageUrl) {
        TLog.d(this, "Image path = ", imageUrl);
        imagePlayingMode = MODE_AS_IMAGE;
        if (imageUrl == null) {
            TLog.e(this, "No image url to play");
            playbackHelper.onError(this, -1004, 1);
        } else {
            setOnErrorListener(playbackHelper);
            setOnInfoListener(playbackHelper);
            setOnVideoSizeChangedListener(playbackHelper);
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            // The no-argument Handler binds to the calling thread's Looper, so this path needs a
            // thread that has one, such as the UI thread.
            imageHandler = new Handler();
            // After 800 ms onPrepared runs as if an asynchronous prepare had finished, which sets
            // videoState to 1 and notifies the helper.
            imageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPrepared(ImageVideoPlayer.this);
                }
            }, 800);
        }
    }

    @Override
    public void begin() {
        super.begin();
        if (imagePlayingMode == MODE_AS_IMAGE) {
            showImage();
            // Resets the clock so that the position counts from this moment.
            startMs = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (imagePlayingMode == MODE_AS_IMAGE) {
            showImage();
            if (paused) {
                // The length of the pause just ended is added, so it does not count as playback
                // time.
                totalPauseTime += Calendar.getInstance().getTimeInMillis() - startPauseMs;
                paused = false;
            }
            playing = true;
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        if (imagePlayingMode == MODE_AS_IMAGE) {
            paused = true;
            startPauseMs = Calendar.getInstance().getTimeInMillis();
            playing = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (imagePlayingMode == MODE_AS_IMAGE) {
            hideImage();
        }
        super.onCompletion(mp);
    }

    @Override
    public boolean isPlaying() {
        boolean result = false;
        if (imagePlayingMode == MODE_AS_IMAGE) {
            // In states 2 and 3 it logs and returns false; state 2 is what onCompletion and
            // seekOut set.
            if (videoState == 3 || videoState == 2) {
                TLog.e(this, "Can't get isPlaying() player is in state ", videoState);
            } else {
                result = playing;
            }
        } else {
            result = super.isPlaying();
        }
        return result;
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // Example: while paused, seekTo(5000) at time T; start at T+3000 adds 3000 to
        // totalPauseTime; at T+4000 the position is 5000 + 4000 - 3000 = 6000.
        if (imagePlayingMode == MODE_AS_IMAGE) {
            seekDelta = msec;
            startMs = Calendar.getInstance().getTimeInMillis();
            // While paused, the pause is restarted at the seek time so that the pause before the
            // seek is not counted.
            if (paused) startPauseMs = startMs;
            totalPauseTime = 0;
        } else {
            super.seekTo(msec);
        }
    }

    @Override
    public void seekOut() {
        if (imagePlayingMode == MODE_AS_IMAGE) {
            TLog.d(this, "Seek out. Index : " + videoIndex);
            videoState = 2;
            playing = false;
            paused = false;
            hideImage();
        } else {
            super.seekOut();
        }
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (imagePlayingMode == MODE_AS_IMAGE) {
            if (startMs != 0) {
                // seekDelta plus elapsed time minus total pause time; while paused, the clock is
                // frozen at startPauseMs, and negative results fall back to 0.
                currentImagePosition = (int)(seekDelta + ((paused ? startPauseMs : Calendar.getInstance().getTimeInMillis()) - startMs) - totalPauseTime);
                TLog.d(this, "Image current position ", currentImagePosition);
                if (currentImagePosition>=0) currentPosition = currentImagePosition;
            }
        } else {
            currentPosition = super.getCurrentPosition();
        }
        return currentPosition;
    }

    @Override
    public int getDuration() {
        // The duration is held in seconds as a float, so 4.5 becomes 4500 ms in image mode.
        return imagePlayingMode == MODE_AS_IMAGE ? Math.round(videoItem.duration * 1000.0f) : super.getDuration();
    }

    @Override
    public int getVideoWidth() {
        // In image mode the holder's size stands in as the video size.
        return imagePlayingMode == MODE_AS_IMAGE ? imageHolder.getWidth() : super.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return imagePlayingMode == MODE_AS_IMAGE ? imageHolder.getHeight() : super.getVideoHeight();
    }

    private void showImage() {

        imageHolder.setScreen(videoItem.snapshotRemoteOriginalPath, videoItem.snapshotLocalPath);
        imageHolder.setVisibility(View.VISIBLE);
    }

    private void hideImage() {
        imageHolder.setVisibility(View.GONE);
    }

    public int getImagePlayingMode() {
        return imagePlayingMode;
    }

}
