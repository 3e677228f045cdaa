/*
 * A media player for one playlist item, identified by videoIndex. It picks a source URL, may
 * resolve it through a redirect, prepares asynchronously and forwards lifecycle events to a shared
 * PlaybackHelper. startInitializing picks a URL with getVideoUrlForItem. initUrl plays existing
 * local files through setVideoUrl, checkSurfaceAndPrepare and prepareVideoPlayback, and for remote
 * URLs posts a NeedLoadRecordEvent on the event bus instead. Redirects register this object on the
 * bus and wait for a RedirectEvent whose old URL equals initVideoUrl, then continue on the UI
 * thread. Position, duration and percent queries become playlist-wide values through the helper's
 * playlistData when it exists.
 */
package ru.cyvavo.together.views.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.events.manager.upload.record.NeedLoadRecordEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.presenters.PlaybackHelper;
import ru.cyvavo.together.utils.FileUtils;

public class PartialVideoPlayer extends TogetherMediaPlayer implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    protected PlayListData.PlayListItem videoItem;
    protected PlaybackHelper playbackHelper;
    /**
     * The URL being resolved or played; onRedirectEvent accepts only events whose old URL equals
     * it.
     */
    protected String initVideoUrl;

    /**
     * The URL handed to setDataSource; checkSurfaceAndPrepare does nothing while it is null or
     * empty.
     */
    private String videoUrl;

    public PartialVideoPlayer(AudioManager audioManager, PlaybackHelper playbackHelper,
                              PlayListData.PlayListItem videoItem, int videoIndex) {
        super(audioManager);
        this.playbackHelper = playbackHelper;
        // Without a helper, playingMode keeps the inherited value.
        if (this.playbackHelper != null) {
            this.playingMode = this.playbackHelper.mode;
        }
        this.videoItem = videoItem;
        this.videoIndex = videoIndex;
    }

    public void startInitializing() {
        TLog.d(this, "New video player instance", " Index : " + videoIndex);
        initUrl(getVideoUrlForItem());
    }

    /**
     * Later checks overwrite earlier ones, so an existing local file generally beats a remote
     * path; the result is null when the item is null or nothing qualifies.
     */
    private String getVideoUrlForItem() {
        String url = null;
        if (videoItem != null) {
            boolean isNetworkAvailable = playbackHelper.networkAvailable;
            if (videoItem.contentType == null) {
                if (videoItem.remotePath != null
                        && videoItem.status == 2 && isNetworkAvailable){
                    url = videoItem.remotePath;
                }
                // For the downloaded-local album an existing local file always wins; otherwise it
                // is used only when no remote path was chosen. Example: status 2, network up,
                // local file present, other album gives the remote path.
                if (playbackHelper.playlistData.isAlbumLocalPathDownloadedOne()) {
                    if (videoItem.localPath != null && FileUtils.checkFileExist(videoItem.localPath)){
                        url = videoItem.localPath;
                    }
                }else{
                    if (url == null && videoItem.localPath != null && FileUtils.checkFileExist(videoItem.localPath)) {
                        url = videoItem.localPath;
                    }
                }
            } else if (videoItem.contentType.equals("record")) {
                // Records also accept status 4, and an existing local file always replaces the
                // remote path.
                if (videoItem.remotePath != null
                        && (videoItem.status == 4 ||
                            videoItem.status == 2) && isNetworkAvailable){
                    url = videoItem.remotePath;
                }
                if (videoItem.localPath != null && FileUtils.checkFileExist(videoItem.localPath)) {
                    url = videoItem.localPath;
                }
            } else if (videoItem.contentType.equals("photo")) {
                if (videoItem.snapshotRemoteOriginalPath != null && isNetworkAvailable){
                    url = videoItem.snapshotRemoteOriginalPath;
                }
                if(videoItem.snapshotLocalPath!=null){
                    // Existence is checked under external storage, but the relative
                    // snapshotLocalPath is what gets returned.
                    File file = new File(Environment.getExternalStorageDirectory()+videoItem.snapshotLocalPath);
                    if(file.exists()){
                        url = videoItem.snapshotLocalPath;
                    }
                }
            }
        }
        return url;
    }

    protected void initUrl(String videoUrl) {
        // With no URL, a network-down state is reported as a network problem and anything else as
        // an error with codes 1 and -1004.
        if (videoUrl == null || videoUrl.isEmpty()) {
            TLog.e(this, "Can't init player. No URL to play. Network ",
                    playbackHelper.networkAvailable ? "is available" : "isn't active");
            if (!playbackHelper.networkAvailable) {
                playbackHelper.notifyNetworkProblem();
            } else {
                playbackHelper.onError(this, 1, -1004);
            }
        } else {
            initVideoUrl = videoUrl;
            videoState = 0;
            // Locality means that a file exists at the path, not a URL scheme; other URLs are not
            // prepared here, and a load request is posted instead.
            if (isLocalLink(initVideoUrl)) { // local
                setVideoUrl(initVideoUrl);
            } else {
                TogetherApplication.getInstance().ga.trackSingleVideoIsInCloud();
                TogetherApplication.getInstance().eventBus.post(new NeedLoadRecordEvent(videoItem));
            }
        }
    }

    /**
     * The argument is not used: the URL comes from buildHLSUrl. The player registers on the bus
     * before asking for the redirect so that the reply can reach it. It returns false when no URL
     * can be built.
     */
    protected Boolean redirectUrl(String videoUrl) {
        Boolean result = false;
        String remoteUrl = buildHLSUrl();
        if (remoteUrl != null) {
            initVideoUrl = remoteUrl;
            result = true;
            subscribe();
            getApp().downloadManager.makeRedirect(remoteUrl);
        }
        return result;
    }

    /**
     * A URL is built only when no local file exists, the network is up and the local path's
     * extension is 3gp or mp4. Every "m3u8" in the remote path is then replaced with that
     * extension, so a path ending in .m3u8 with an mp4 local file ends in .mp4.
     */
    private final String buildHLSUrl() {
        if (videoItem != null && !FileUtils.checkFileExist(videoItem.localPath) && playbackHelper.networkAvailable) {
            String ext = getFileExtension();
            if (ext != null
                    && ("3gp".equals(ext) || "mp4".equals(ext))
                    && videoItem.remotePath != null) {
                return videoItem.remotePath.replace("m3u8", ext);
            }
        }
        return null;
    }

    private final String getFileExtension() {
        String ext = null;
        if (videoItem != null && videoItem.localPath != null && !videoItem.localPath.isEmpty()) {
            ext = FilenameUtils.getExtension(videoItem.localPath);
            TLog.d(this, "extension = " + ext);
        }
        return ext;
    }

    private boolean isLocalLink(String url) {
        return url != null && FileUtils.checkFileExist(url);
    }

    @Subscribe
    public void onRedirectEvent(final RedirectEvent event) {
        // Events for other players are ignored, and the player unsubscribes after the first match.
        // Without an activity, a matching event is consumed with no further action.
        if (event != null && event.getOldUrl() != null && event.getOldUrl().equals(initVideoUrl)) {
            unsubscribe();
            if (playbackHelper != null && playbackHelper.getActivity() != null) {
                if (event.getIsError()) {
                    playbackHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRedirectFault();
                        }
                    });
                } else {
                    playbackHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVideoUrl(event.getNewUrl());
                        }
                    });

                }
            }
        }
    }

    /**
     * The base version only logs; ImageVideoPlayer overrides it to fall back to image mode.
     */
    protected void onRedirectFault() {
        TLog.e(this, "Redirect fault " + initVideoUrl, " Index : " + videoIndex);
    }

    protected void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        checkSurfaceAndPrepare();
    }

    public void checkSurfaceAndPrepare() {
        // Returns quietly when there is no URL or no surface holder yet; because the method is
        // public, a later call can start preparation once the holder exists.
        if (videoUrl == null || videoUrl.isEmpty() ||
                playbackHelper.getActivity() == null || playbackHelper.getActivity().getmHolder() == null) return;
        prepareVideoPlayback();
    }

    protected synchronized void prepareVideoPlayback() {
        TLog.d(this, "Start preparing", " Index : " + videoIndex);
        try {
            // Only the first player is attached to the activity's surface.
            if (videoIndex == 0) {
                setDisplay(playbackHelper.getActivity().getmHolder());
            }

            // HLS playlists need the session id as an Authorization header, which the Context, Uri
            // and headers overload of setDataSource carries.
            if (videoUrl != null && videoUrl.endsWith(".m3u8")) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", Model.getInstance().auth.getSessionId());
                Uri mUri = Uri.parse(videoUrl);
                setDataSource(playbackHelper.getActivity(), mUri, headers);
            }  else {
                setDataSource(videoUrl);
            }

            // In soundtrack mode, items without originalSound are muted so that only the
            // soundtrack is heard.
            if (playbackHelper.soundtrackMode) {
                if (videoItem.originalSound) {
                    setVolume(1.0f, 1.0f);
                } else {
                    setVolume(0f, 0f);
                }
            } else {
                setVolume(1.0f, 1.0f);
            }
            setOnErrorListener(playbackHelper);
            setOnInfoListener(playbackHelper);
            setOnVideoSizeChangedListener(playbackHelper);
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            // prepareAsync returns at once, and onPrepared fires once preparation completes.
            prepareAsync();
        } catch (Exception e) {
            // Setup failures are logged and reported to the helper as an error.
            TLog.e(this, TLog.getStackTraceString(e), " Index : " + videoIndex);
            playbackHelper.onError(this, 1, -1004);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        TLog.d(this, "Complete preparing", " Index : " + videoIndex);
        // State 1 marks the player as ready, and buffering updates are wired only from this point
        // on.
        videoState = 1;
        setOnBufferingUpdateListener(playbackHelper);
        playbackHelper.onPrepared(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TLog.d(this, "Reached the end of video item", " Index : " + videoIndex);
        videoState = 2;
        playbackHelper.onCompletion(this);
    }

    public void begin() {
        super.begin();
        if (playbackHelper != null) {
            playbackHelper.onBegin(this);
        }
    }

    public void start() throws IllegalStateException {
        super.start();
        if (playbackHelper != null) {
            playbackHelper.onStart(this);
        }
    }

    public void pause() throws IllegalStateException {
        super.pause();
        if (playbackHelper != null) {
            playbackHelper.onPause(this);
        }
    }

    public void seekOut() {
        TLog.d(this, "Seek out. Index : " + videoIndex);
        // The state is set before stop, so it is 2 even when stop throws IllegalStateException,
        // which is logged.
        videoState = 2;
        try {
            stop();
        } catch (IllegalStateException e) {
            TLog.e(this, "Trouble to seekOut.", TLog.getStackTraceString(e));
        }
    }

    public void seekToProgress(int progress){
        TLog.d(this, "Seek to progress ", progress, " Index : " + videoIndex);
        // releaseHandler is called before the helper repositions the playlist at the new progress.
        releaseHandler();
        if (playbackHelper != null) {
            playbackHelper.seekToProgress(this, progress);
        }
    }

    public int getPlaylistCurrentPosition() {
        int posInsideVideoItem = getCurrentPosition();
        if (playbackHelper != null && playbackHelper.playlistData != null) {
            // The record's start time is in seconds. Example: a start time of 12 s and a position
            // of 3000 ms give 15000.
            posInsideVideoItem += playbackHelper.playlistData.getStartTimeForRecord(videoIndex)*1000;
        }
        return posInsideVideoItem;
    }

    public int getPlaylistDuration() {
        // totalDuration is in seconds and is rounded to ms, so 61.2 gives 61200.
        return playbackHelper != null && playbackHelper.playlistData != null ?
               Math.round(playbackHelper.playlistData.totalDuration * 1000.0f) : super.getDuration();
    }

    public int getStartPercentForRecord(int recordPosition) {
        return playbackHelper != null && playbackHelper.playlistData != null ?
               (int)playbackHelper.playlistData.getStartPercentForRecord(recordPosition) :
               super.getStartPercentForRecord(recordPosition);
    }

    public int getPercentForRecord(int recordPosition) {
        return playbackHelper != null && playbackHelper.playlistData != null ?
                playbackHelper.playlistData.getPercentForRecord(recordPosition) :
                super.getPercentForRecord(recordPosition);
    }

    public int getStartTimeForRecord(int recordPosition) {
        return playbackHelper != null && playbackHelper.playlistData != null ?
               playbackHelper.playlistData.getStartTimeForRecord(recordPosition) :
               super.getStartTimeForRecord(recordPosition);
    }

    protected boolean isBuffering() {
        return playbackHelper != null ? playbackHelper.getIsBuffering() : super.isBuffering();
    }

    @Override
    public void release() {
        TLog.d(this, "MP Released", " Index : " + videoIndex);
        // Listeners are cleared before super.release so that the helper stops receiving this
        // player's events.
        disableProxyReceiver();
        setOnBufferingUpdateListener(null);
        setOnErrorListener(null);
        setOnInfoListener(null);
        setOnVideoSizeChangedListener(null);
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        super.release();
    }

    private final void disableProxyReceiver() {
        try {
            // Walks three superclasses up from the runtime class and invokes a private no-argument
            // disableProxyListener there; any Throwable, including a missing method, is only
            // printed.
            Class root = this.getClass()
                    .getSuperclass().getSuperclass().getSuperclass();
            Method method = root.getDeclaredMethod("disableProxyListener");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void unsubscribe() {
        // IllegalArgumentException from the bus is caught and printed, so unsubscribing never
        // fails the caller.
        try {
            getApp().eventBus.unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void subscribe() {
        // IllegalArgumentException from the bus is caught and printed, so subscribing never fails
        // the caller.
        try {
            getApp().eventBus.register(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
