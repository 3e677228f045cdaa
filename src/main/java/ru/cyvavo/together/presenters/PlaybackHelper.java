/*
 * Drives a video player screen that plays either one whole-album video or a playlist of record and
 * photo items, optionally mixing in a separate soundtrack player. Surface creation calls
 * initHelper, which picks the mode from the shared PlayListData; startPlay then creates the
 * current player, the soundtrack and the border. MediaPlayer callbacks (onPrepared,
 * onVideoSizeChanged, onCompletion, onError) advance a small state machine from there. In playlist
 * mode the following item is preloaded into nextMP and swapped in by playNext, while
 * playedItemNumber in playlistData tracks the active item. Failed items are flagged on the
 * playlist so later lookups skip them.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoPlaybackActivity;
import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.manager.SharingTaskItem;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.MediaPlayerErrorUtil;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.helpers.ImageVideoPlayer;
import ru.cyvavo.together.views.helpers.PartialVideoPlayer;
import ru.cyvavo.together.views.helpers.VideoSoundtrackMediaPlayer;

/**
 * The constructor registers the instance on the application event bus so onRedirectEvent receives
 * events; only onActivityStop unregisters it.
 */
public class PlaybackHelper
        extends PlaybackHelperBase {

    //playback mode
    public static final int MODE_VIDEO_STREAM = 3;
    public static final int MODE_PLAYLIST = 1;

    /**
     * Taken from the Model singleton in initHelper; its playedItemNumber and totalDuration are
     * read and written throughout, so writes here land on the same object the model holds.
     */
    public PlayListData playlistData;
    public Boolean soundtrackMode = false; // means that sound track is on, but will be turned off if some problems.
    /**
     * Preloaded player for the item after the current one; playNext promotes it to currentMP and
     * creates a new one behind it.
     */
    public PartialVideoPlayer nextMP;
    public VideoSoundtrackMediaPlayer soundtrackMp;

    public String title = null;
    public int localId = -1;
    public int mode = 0;

    private boolean playbackHasRemoteItems = false;
    public boolean networkAvailable;
    /**
     * Set by the first startVideoPlayback and never reset, so that method's body runs once per
     * helper; later items start through playNext instead.
     */
    private boolean playbackOnceStarted = false;
    /**
     * Pending start offset in milliseconds within the target item, computed by seekToProgress and
     * applied by playNext or startVideoPlayback; onPrepared of the current player resets it to 0.
     */
    private int startPlayTime = 0;
    private int playerIndex = 0; //for time line navigation
    /**
     * Soundtrack readiness: 0 after playSoundTrack, 1 once soundtrackMp reports onPrepared, 2
     * after it completes; seeks and playIfReadyToPlay act on the soundtrack only at 1.
     */
    private int audioState = 0;

    /**
     * Playlist index whose next player has failed once with extra Integer.MIN_VALUE, or -1 for
     * none; finishCurrentBeforePlayingNext retries that index, and a second such failure marks the
     * item failed.
     */
    private int indexFailedAndGivenChance = -1;

    private boolean isBuffering = false;
    /**
     * Remote border id to show over the video, or -1 when none; only values above 0 are acted on.
     */
    private int needShowBorder = -1;

    public PlaybackHelper(IPlaybackActivity activity) {
        super(activity);
        register();
    }

    /**
     * Must be called before the current player is prepared, since onPrepared consumes playerIndex
     * and clears it.
     */
    public final void setStartIndex(int startIndex) {
        playerIndex = startIndex;
    }

    /**
     * Returns currentMP only when it is a PartialVideoPlayer, ImageVideoPlayer included since it
     * is created as one, otherwise null, so callers must null-check.
     */
    public PartialVideoPlayer getCurrentMediaPlayer() {
        return (currentMP instanceof PartialVideoPlayer) ? (PartialVideoPlayer) currentMP : null;
    }

    /**
     * Builds a player for the first item at or after startIndex that is not flagged failed.
     * "record" items get a PartialVideoPlayer, "photo" items an ImageVideoPlayer drawing into the
     * activity's image holder, and any other type, a null item or no remaining item yields null.
     * The player carries the resolved index, not startIndex: for items [failed record, photo] and
     * startIndex 0 it returns an ImageVideoPlayer for index 1.
     */
    private PartialVideoPlayer createPartialVideoPlayer(int startIndex) {
        PartialVideoPlayer vp = null;
        int successIndex = getNextSuccessfulIndex(startIndex);
        if (successIndex >= 0) {
            PlayListData.PlayListItem plItem = playlistData.getItems().get(successIndex);
            if (plItem != null && plItem.contentType != null) {
                if (plItem.contentType.equals("record")) {
                    vp = new PartialVideoPlayer(audioManager, this, plItem, successIndex);
                } else if (plItem.contentType.equals("photo")) {
                    vp = new ImageVideoPlayer(audioManager, this, plItem, successIndex, getActivity().getImageHolder());
                }
            }
        }
        return vp;
    }

    /**
     * Runs from surfaceCreated, and a missing playlist finishes the activity. Without an album the
     * item list is played; with one the whole album plays as a single stream, with the dialog and
     * border chosen from the album's local path and remote status. When no local path exists and
     * the network branch does not apply, it cancels and quits. Title and localId then come from
     * the first item or the album, and playback starts.
     */
    protected void initHelper() {
        super.initHelper();
        playlistData = Model.getInstance().videoPlayer.playListData;
        networkAvailable = TogetherApplication.getInstance().isNetworkSuiable();
        if (playlistData == null) {
            TLog.e(this, "PlaylistData is NULL. Fatal. Quit the player.");
            finishActivity();
        } else {
            if (playlistData.album == null) {
                mode = MODE_PLAYLIST;
            } else {
                int albumRemoteBorderId = getAlbumBorder();
                int albumRemoteStatus = getAlbumRemoteStatus();
                // A border is kept only when its id is positive and the album status is not 2; the
                // downloaded-local branch below clears it again.
                if (albumRemoteBorderId > 0 && albumRemoteStatus != 2) {
                    needShowBorder = albumRemoteBorderId;
                }
                if (playlistData.isAlbumLocalPathAvailable() && playlistData.isAlbumLocalPathDownloadedOne()) {
                    mode = MODE_VIDEO_STREAM;
                    needShowBorder = -1;
                    getActivity().openDialog(8);
                } else if (albumRemoteStatus == 2 && networkAvailable) {
                    mode = MODE_VIDEO_STREAM;
                    getActivity().openDialog(9);
                } else if (!playlistData.isAlbumLocalPathAvailable()) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    Toast.makeText(getActivity(), R.string.message_wait_for_video_transcode, Toast.LENGTH_LONG).show();
                    finishActivity();
                    return;
                } else {
                    mode = MODE_VIDEO_STREAM;
                    getActivity().openDialog(8);
                }
            }
            switch (mode) {
                case MODE_PLAYLIST:
                    getActivity().ga.trackView("Appear to Records Player");
                    // An empty or null item list leaves title null and localId -1.
                    if (!(playlistData.getItems() == null || playlistData.getItems().size() == 0)) {
                        title = playlistData.getItems().get(0).title;
                        localId = playlistData.getItems().get(0).localId;
                    }
                    break;
                case MODE_VIDEO_STREAM:
                    title = playlistData.album.getAsString("title");
                    localId = playlistData.album.getAsInteger("_id");
                    break;
            }
            activity.updateTitle(title);
            startPlay();
        }
    }


    /**
     * Reads borderRemoteId from the album, returning -1 when the playlist, album or key is absent.
     */
    private int getAlbumBorder() {
        int borderRemoteId = -1;
        if (playlistData != null && playlistData.album != null && playlistData.album.get("borderRemoteId") != null) {
            borderRemoteId = playlistData.album.getAsInteger("borderRemoteId");
        }
        return borderRemoteId;
    }


    /**
     * Reads the album status, returning 0 when it is absent; initHelper and startPlay compare it
     * with 2.
     */
    private int getAlbumRemoteStatus() {
        int status = 0;
        if (playlistData != null && playlistData.album != null && playlistData.album.get("status") != null) {
            status = playlistData.album.getAsInteger("status");
        }
        return status;
    }


    /**
     * Resets playback to item 0 and starts the players for the mode. In stream mode the soundtrack
     * is set up only when the album status is not 2 or the network is down. The soundtrack call
     * comes before the video player is created, so its volume change reaches only a player that
     * already exists.
     */
    private void startPlay() {
        playlistData.playedItemNumber = 0;
        switch (mode) {
            case MODE_VIDEO_STREAM:
                if (getAlbumRemoteStatus() != 2 || !networkAvailable) {
                    playSoundTrack();
                }
                startPlayWholeAlbum();
                startPlayBorder();
                break;
            default:
                playSoundTrack();
                startPlayVideoPlaylist();
                startPlayBorder();
                break;
        }
    }


    /**
     * Plays the whole album through one player at index 0 and attaches it to the UI straight after
     * starting its initialization.
     */
    private void startPlayWholeAlbum() {
        currentMP = new PartialVideoPlayer(audioManager, this, playlistData.getWholeAlbumItem(), 0);
        ((PartialVideoPlayer) currentMP).startInitializing();
        if (activity != null) {
            activity.attachMediaPlayertoUI();
        }
    }


    /**
     * Creates the player for playedItemNumber, which startPlay set to 0; if no unfailed item
     * remains or the first one has an unknown content type, currentMP becomes null and nothing
     * starts.
     */
    private void startPlayVideoPlaylist() {
        currentMP = createPartialVideoPlayer(playlistData.playedItemNumber);
        if (getCurrentMediaPlayer() != null) {
            getCurrentMediaPlayer().startInitializing();
            if (activity != null) {
                activity.attachMediaPlayertoUI();
            }
        }
    }


    /**
     * Loads the large border for needShowBorder into the border holder; startVideoPlayback later
     * makes the holder visible.
     */
    private void startPlayBorder() {
        if (needShowBorder > 0 && getActivity() != null) {
            String borderUrl = ContentResolverUtils.getBigBorderByRemoteId(getActivity().getContentResolver(), needShowBorder);
            getActivity().getBorderHolder().setScreen(borderUrl, null);
        }
    }


    /**
     * Enables soundtrack mode when a local soundtrack exists or a remote one is reachable over the
     * network. The video is muted so only the soundtrack is heard, the soundtrack player is
     * created once and reused, and audioState returns to 0 until it is prepared. Otherwise the
     * mode is cleared, the video is set to full volume and an existing soundtrack player is muted
     * rather than released.
     */
    private void playSoundTrack() {
        TLog.d(this, "Play soundtrack");
        if (playlistData.isSoundtrackLocalAvailable() || (networkAvailable && playlistData.isSoundtrackRemoteAvailable())) {
            soundtrackMode = true;
            TLog.d(this, "Soundtrack mode ON");
            if (currentMP != null) {
                currentMP.setVolume(0.0f, 0.0f);
            }
            if (soundtrackMp == null) {
                soundtrackMp = new VideoSoundtrackMediaPlayer(this);
                soundtrackMp.initUrl();
            }
            audioState = 0;
        } else {
            soundtrackMode = false;
            TLog.d(this, "Soundtrack mode OFF");
            if (currentMP != null) {
                currentMP.setVolume(1.0f, 1.0f);
            }
            if (soundtrackMp != null) {
                soundtrackMp.setVolume(0.0f, 0.0f);
            }
        }
    }


    /**
     * Does nothing outside soundtrack mode. With originalSound the video plays at full volume and
     * the soundtrack drops to 0.1; without it the video is muted and the soundtrack is at 1.0.
     * dontChangeIfM3U8 true leaves the soundtrack volume as it is and changes only the video.
     */
    public void setOriginalSound(boolean originalSound, boolean dontChangeIfM3U8) {
        if (soundtrackMode) {
            TLog.d(this, "Set original sound ", originalSound, " is m3u8 ", dontChangeIfM3U8);
            if (soundtrackMp != null && !dontChangeIfM3U8) {
                float soundtrackVolume = originalSound ? 0.1f : 1.0f;
                soundtrackMp.setVolume(soundtrackVolume, soundtrackVolume);
            }
            if (currentMP != null) {
                float currentVideoVolume = originalSound ? 1.0f : 0f;
                currentMP.setVolume(currentVideoVolume, currentVideoVolume);
            }
        }
    }


    public void onBegin(PartialVideoPlayer mediaplayer) {
        TLog.d(this, "On begin");
    }


    /**
     * Starts the soundtrack with the video whenever it is not already playing, choosing its volume
     * from the current item's originalSound flag; the buffering indicator is cleared in any case.
     */
    public void onStart(PartialVideoPlayer mediaplayer) {
        TLog.d(this, "On start");
        if (soundtrackMode && (soundtrackMp != null) && !soundtrackMp.isPlaying()) {
            TLog.d(this, "Soundtrack MP start");
            // lower the soundtrack if the item keeps its original sound
            if (playlistData.getItems() != null && playlistData.getItems().get(playlistData.playedItemNumber).originalSound) {
                soundtrackMp.setVolume(0.1f, 0.1f);
            } else {
                soundtrackMp.setVolume(1.0f, 1.0f);
            }
            soundtrackMp.start();
        }
        if (getActivity() != null) {
            getActivity().updateBuffering(false);
        }
    }


    /**
     * Pauses the soundtrack together with the video so the two stay in step, and clears the
     * buffering indicator.
     */
    public void onPause(PartialVideoPlayer mediaplayer) {

        TLog.d(this, "On pause");
        if (soundtrackMode && (soundtrackMp != null)) {
            TLog.d(this, "Soundtrack MP pause");
            soundtrackMp.pause();
        }
        if (getActivity() != null) {
            getActivity().updateBuffering(false);
        }
    }


    /**
     * Handles a timeline seek given as a percentage; calls from nextMP are only logged. In stream
     * mode the target is always the current item, so the single player seeks in place. In playlist
     * mode the percent maps to an item and then to the first unfailed item from there. When the
     * two differ, progress moves to that item's start percent, and when no item is found the
     * activity finishes.
     */
    public void seekToProgress(MediaPlayer mediaplayer, int newProgress) {
        if (mediaplayer.equals(currentMP)) {
            if (playlistData != null) {
                // totalDuration is in seconds, as onPrepared stores it; multiplying by 1000f gives
                // milliseconds for progressToTimer.
                float totalDuration = playlistData.totalDuration * 1000f;
                int newPlayingItem;
                if (mode == MODE_VIDEO_STREAM) {
                    newPlayingItem = playlistData.playedItemNumber;
                } else {
                    newPlayingItem = playlistData.getItemNumberForPercent(newProgress);
                }
                int newSuccessIndex;
                if (mode == MODE_VIDEO_STREAM) {
                    newSuccessIndex = playlistData.playedItemNumber;
                } else {
                    newSuccessIndex = getNextSuccessfulIndex(newPlayingItem);
                }
                if (newPlayingItem == -1 || newSuccessIndex == -1) {
                    finishActivity();
                } else {
                    int oldPlayedItem = playlistData.playedItemNumber;
                    if (newSuccessIndex != newPlayingItem) {
                        newProgress = (int) playlistData.getStartPercentForRecord(newSuccessIndex);
                    }
                    int currentPosition = TimeUtil.progressToTimer(newProgress, totalDuration);
                    // Keeps the soundtrack aligned with the timeline, wrapping a track shorter
                    // than the video: position 70000 ms with a 30000 ms track seeks the track to
                    // 10000 ms. A zero duration is skipped to avoid division by zero.
                    if (soundtrackMode && (audioState == 1) && (soundtrackMp != null) && soundtrackMp.isPlaying()) {
                        int soundDuration = soundtrackMp.getDuration();
                        if (soundDuration != 0) {
                            int soundPosition = currentPosition % soundDuration;
                            soundtrackMp.seekTo(soundPosition);
                        }
                    }
                    if (newPlayingItem == oldPlayedItem) {
                        TLog.d(this, "Seek inside current video");
                        // seek inside the current item
                        TLog.d(this, "Current position = ", currentPosition);
                        // currentPosition is the position on the whole timeline computed above.
                        currentMP.seekTo(currentPosition);
                        currentMP.updateHandler();
                    } else {
                        // begin new video
                        if (playlistData.getItems().size() > newPlayingItem) {
                            PlayListData.PlayListItem newPlayingItemImitation = playlistData.getItems().get(newPlayingItem);
                            // Offset into the target item in ms: with totalDuration 120 s,
                            // newProgress 50 and the item starting at 40 percent, (120 / 100) *
                            // (50 - 40) * 1000 = 12000 ms; playNext applies it once the item
                            // begins.
                            startPlayTime =
                                    (int) ((playlistData.totalDuration / 100f) * (newProgress - playlistData.getStartPercentForItem(newPlayingItemImitation)) * 1000);
                            // When the adjacent item is already preloaded as nextMP, the normal
                            // advance path is reused.
                            if (newPlayingItem == oldPlayedItem + 1 && nextMP != null) {
                                TLog.d(this, "Seek inside next video");
                                finishCurrentBeforePlayingNext();
                            } else {
                                TLog.d(this, "Seek somewhere. New Index = ", newPlayingItem);
                                // go play other item
                                playlistData.playedItemNumber = newPlayingItem;
                                if (soundtrackMode && (audioState == 1) && (soundtrackMp != null) && soundtrackMp.isPlaying()) {
                                    soundtrackMp.pause();
                                }
                                if (getCurrentMediaPlayer() != null) {
                                    getCurrentMediaPlayer().seekOut();
                                }
                                if (getActivity() != null) {
                                    getActivity().updateBuffering(true);
                                }
                                // createPartialVideoPlayer may resolve to a later index when the
                                // target item is failed; playNext then corrects playedItemNumber
                                // from the player.
                                if ((playlistData.getItems().size() - 1) >= playlistData.playedItemNumber) {
                                    if (nextMP != null) {
                                        nextMP.release();
                                    }
                                    nextMP = createPartialVideoPlayer(playlistData.playedItemNumber);
                                    if (nextMP != null) {
                                        nextMP.startInitializing();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (mediaplayer.equals(nextMP)) {
            TLog.e(this, "Next mediaplayer calls seekToProgress");
        }
    }


    /**
     * For the current player in stream mode, records the album length in seconds, and in either
     * mode consumes a pending playerIndex by seeking to that record's start. In playlist mode
     * without one, it preloads the next item and corrects the current record's duration with the
     * real one. playerIndex is cleared before seekToProgress so a later onPrepared takes the
     * normal path. For nextMP it swaps players when the current one reports state 2 and returns
     * without the readiness check; for the soundtrack it sets audioState to 1.
     */
    public void onPrepared(MediaPlayer mp) {
        TLog.d(this, "onPrepared called");
        if (mp.equals(currentMP)) {
            TLog.d(this, "for current video player");
            startPlayTime = 0;
            switch (mode) {
                case MODE_VIDEO_STREAM:
                    // Integer division of the player's millisecond duration, so 95500 ms gives 95
                    // s.
                    playlistData.totalDuration = currentMP.getDuration() / 1000;
                    if (playerIndex > 0) {
                        long seekTo = (long) playlistData.getStartTimeForRecord(playerIndex);
                        playerIndex = 0;
                        int progress = (int) TimeUtil.getProgressPercentage(seekTo, (long) playlistData.totalDuration);
                        seekToProgress(currentMP, progress);
                    }
                    break;
                case MODE_PLAYLIST:
                default:
                    if (playerIndex == 0) {
                        if ((playlistData.getItems().size() - 1) > playlistData.playedItemNumber) {
                            nextMP = createPartialVideoPlayer(playlistData.playedItemNumber + 1);
                            if (nextMP != null) {
                                nextMP.startInitializing();
                            }
                        }
                        if (currentMP != null && currentMP.getDuration() != 0) {
                            playlistData.correctRecordDuration(playlistData.playedItemNumber,
                                    currentMP.getDuration());
                        }
                    } else {
                        long seekTo = (long) playlistData.getStartTimeForRecord(playerIndex);
                        int progress = (int) TimeUtil.getProgressPercentage(seekTo, (long) playlistData.totalDuration);
                        playerIndex = 0;
                        seekToProgress(currentMP, progress);
                    }
                    break;
            }
        } else if (mp.equals(nextMP)) {
            TLog.d(this, "for next video player");
            if (getCurrentMediaPlayer() != null && getCurrentMediaPlayer().getVideoState() == 2) {
                playNext();
            }
            return;
        } else if (mp.equals(soundtrackMp)) {
            TLog.d(this, "for sound player");
            audioState = 1;
        }
        //here we are if current mp player is ready or soundtrackplayer is ready.
        //so we check if everything is ready to begin playback
        playIfReadyToPlay();
    }


    /**
     * Completion of the current player advances the playlist. Completion of the soundtrack sets
     * audioState 2 and releases it, so onStart finds no soundtrack to restart for the remaining
     * video.
     */
    public void onCompletion(MediaPlayer mp) {
        if (mp.equals(currentMP)) {
            TLog.d(this, "Current MP on completion");
            finishCurrentBeforePlayingNext();

        } else if (mp.equals(nextMP)) {
            TLog.d(this, "Next MP on completion");
        } else if (mp.equals(soundtrackMp)) {
            TLog.d(this, "Reached the end of audio");
            audioState = 2;
            releaseSoundTrackPlayer();
        }
    }


    /**
     * Advances playedItemNumber and acts on nextMP's state: 1 swaps immediately, 0 shows buffering
     * and waits for onPrepared, and 3 for the index given a second chance releases the current
     * player and rebuilds nextMP for that index. A missing nextMP or one in state 2 ends the
     * activity, which is how the last item closes the screen.
     */
    private void finishCurrentBeforePlayingNext() {
        playlistData.playedItemNumber++;
        if (soundtrackMode && (audioState == 1) && (soundtrackMp != null) && soundtrackMp.isPlaying() && playbackHasRemoteItems) {
            soundtrackMp.pause();
        }
        if (nextMP != null && nextMP.getVideoState() != 2) {
            if (nextMP.getVideoState() == 1) {
                playNext();
            } else if (nextMP.getVideoState() == 0) {
                if (getActivity() != null) {
                    getActivity().updateBuffering(true);
                }
            } else if (nextMP.getVideoState() == 3) {

                if (nextMP.getPlayingIndex() == indexFailedAndGivenChance) {
                    try {
                        currentMP.setDisplay(null);
                    } catch (IllegalStateException e) {
                        TLog.e(this, "setDisplay exception ");
                    }
                    currentMP.release();

                    nextMP = createPartialVideoPlayer(indexFailedAndGivenChance);
                    if (nextMP != null) {
                        nextMP.startInitializing();
                    }
                }
            }
        } else {
            finishActivity();
        }
    }


    /**
     * Swaps nextMP in, detaching the current player from the surface first so the surface is free
     * before nextMP takes it. An image player in image mode 0 gets no surface. A pending
     * startPlayTime from a seek is applied once. playedItemNumber is taken from the new player
     * because failed items may have been skipped, and the item after it is preloaded.
     */
    private void playNext() {
        try {
            currentMP.setDisplay(null);
        } catch (IllegalStateException e) {
            TLog.e(this, "setDisplay exception ");
        }
        if ((nextMP instanceof ImageVideoPlayer) && (((ImageVideoPlayer) nextMP)).getImagePlayingMode() == 0) {
            nextMP.setDisplay(null);
        } else {
            nextMP.setDisplay(activity.getmHolder());
        }
        TLog.d(this, "Begin next player manually");
        nextMP.begin();
        if (startPlayTime != 0) {
            nextMP.seekTo(startPlayTime);
            startPlayTime = 0;
        }
        currentMP.release();
        currentMP = nextMP;
        playlistData.playedItemNumber = currentMP.getPlayingIndex();
        if (activity != null) {
            activity.attachMediaPlayertoUI();
            activity.resizeSurface(currentMP);
        }
        if ((playlistData.getItems().size() - 1) > playlistData.playedItemNumber) {
            nextMP = createPartialVideoPlayer(playlistData.playedItemNumber + 1);
            if (nextMP != null) {
                nextMP.startInitializing();
            }
        }
    }


    /**
     * Starts playback only when every source is ready: the current player in state 1 with a known
     * video size and, in soundtrack mode, audioState 1. It is called from onPrepared,
     * onVideoSizeChanged and the soundtrack error path, since whichever of these arrives last must
     * trigger the start.
     */
    private void playIfReadyToPlay() {
        if (!soundtrackMode) {
            if (getCurrentMediaPlayer() != null && getCurrentMediaPlayer().getVideoState() == 1 && mIsVideoSizeKnown) {
                startVideoPlayback();
            }
        } else if (getCurrentMediaPlayer() != null && getCurrentMediaPlayer().getVideoState() == 1 && mIsVideoSizeKnown && audioState == 1) {
            startVideoPlayback();
            soundtrackMp.start();
        }
    }


    /**
     * A pending seek offset is applied before begin. Image players in image mode 0 start without a
     * surface; other players start only while the activity holds a surface holder. Afterwards the
     * border is shown if one was chosen and the dialog is closed.
     */
    protected void startVideoPlayback() {
        if (playbackOnceStarted) {
            return;
        }
        playbackOnceStarted = true;
        TLog.d(this, "Start video playback, playlistItemNumber = ", playlistData.playedItemNumber, ", startPlayTime = ", startPlayTime);
        if (startPlayTime > 0) {
            currentMP.seekTo(startPlayTime);
        }
        if ((currentMP instanceof ImageVideoPlayer) && (((ImageVideoPlayer) currentMP).getImagePlayingMode() == 0)) {
            //image mode, no surface needed.
            currentMP.begin();
            if (playlistData.playedItemNumber == 0 && activity != null) {
                activity.resizeSurface(currentMP);
            }
        } else if (activity.getmHolder() != null) {  // make sure surface is attached and ready for trigger
            currentMP.begin();
        }
        if (needShowBorder > 0 && getActivity() != null) {
            getActivity().getBorderHolder().setVisibility(View.VISIBLE);
        }
        if (getActivity() != null) {
            getActivity().closeDialog();
        }
    }


    /**
     * Stops the soundtrack, logging an IllegalStateException from a player that cannot stop, then
     * releases and nulls soundtrackMp, so repeated calls from onActivityStop and finishActivity do
     * nothing after the first.
     */
    private void releaseSoundTrackPlayer() {
        if (soundtrackMp != null) {
            try {
                soundtrackMp.stop();
            } catch (IllegalStateException e) {
                TLog.e(this, "Release soundtrack Illegal state: " + TLog.getStackTraceString(e));
            }
            soundtrackMp.release();
            soundtrackMp = null;
        }
    }

    /**
     * After the base release, nextMP is stopped only when it reports playing, and an
     * IllegalStateException from that check or the stop is logged before the release.
     */
    @Override
    protected void releasePlayer() {
        super.releasePlayer();
        if (nextMP != null) {
            try {
                if (nextMP.isPlaying()) {
                    nextMP.stop();
                }
            } catch (IllegalStateException e) {
                TLog.e(this, "Release next Illegal state: " + TLog.getStackTraceString(e));
            }
            // nextMP is released in any state, including while it is still preparing.
            nextMP.release();
            nextMP = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // SurfaceHolder.Callback interface and helpers
    ////////////////////////////////////////////////////////////////////////////

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        TLog.d(this, "Surface Changed!");
        if (activity != null) {
            activity.setmHolder(surfaceholder);
        }
    }


    /**
     * Clears the holder so startVideoPlayback will not begin a non-image player without a surface.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        TLog.d(this, "Surface Destroyed!");
        if (activity != null) {
            activity.setmHolder(null);
        }
    }

    /**
     * Stores the new holder before initHelper so the first players can attach to it; initHelper
     * runs on every surface creation.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        TLog.d(this, "Surface Created!");
        if (activity != null) {
            activity.setmHolder(holder);
        }
        initHelper();
    }

    ////////////////////////////////////////////////////////////////////////////
    // MediaPlayer callbacks helpers
    ////////////////////////////////////////////////////////////////////////////

    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp.equals(currentMP)) {
            TLog.e(this, "Current video player error: " + MediaPlayerErrorUtil.getErrorMessage(what, extra));
            currentMP.setVideoState(3);
            addFailedItem(currentMP.getPlayingIndex());
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == Integer.MIN_VALUE)) || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                Toast.makeText(getActivity(), "Sorry, can't access the video.", Toast.LENGTH_LONG).show();
                finishActivity();
            }
        } else if (mp.equals(nextMP)) {
            TLog.e(this, "Next video player error: " + MediaPlayerErrorUtil.getErrorMessage(what, extra));
            nextMP.setVideoState(3);
            int nextIndex = nextMP.getPlayingIndex();
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                    addFailedItem(nextIndex);
                    Toast.makeText(getActivity(), "Can't access next video frame, so it will be skipped.", Toast.LENGTH_LONG).show();
                    nextMP.release();
                    if (nextIndex + 1 == playlistData.getItems().size()) {
                        nextMP = null;
                    } else {
                        nextMP = createPartialVideoPlayer(nextIndex + 1);
                        if (nextMP != null) {
                            nextMP.startInitializing();
                        }
                    }
                } else if (extra == Integer.MIN_VALUE) {
                    if (indexFailedAndGivenChance != -1 && indexFailedAndGivenChance == nextIndex) {
                        addFailedItem(nextIndex);
                        indexFailedAndGivenChance = -1;
                        Toast.makeText(getActivity(), "Can't access next video frame, so it will be skipped.", Toast.LENGTH_LONG).show();
                        nextMP.release();
                        if (nextIndex + 1 == playlistData.getItems().size()) {
                            nextMP = null;
                        } else {
                            nextMP = createPartialVideoPlayer(nextIndex + 1);
                            if (nextMP != null) {
                                nextMP.startInitializing();
                            }
                        }
                    } else {
                        //spare one chance
                        indexFailedAndGivenChance = nextIndex;
                    }
                }
            }
        } else if (mp.equals(soundtrackMp)) {
            TLog.e(this, "Audio player error: " + MediaPlayerErrorUtil.getErrorMessage(what, extra));
            // Only unknown errors with IO or Integer.MIN_VALUE extra drop the soundtrack; the
            // video then gets its own sound back.
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == Integer.MIN_VALUE)) {
                soundtrackMode = false;
                if (currentMP != null) {
                    currentMP.setVolume(1.0f, 1.0f);
                }
                if (getActivity() != null) {
                    getActivity().openDialog(7); //no sound
                }
                releaseSoundTrackPlayer();
                // With soundtrackMode cleared, playIfReadyToPlay no longer waits for audioState 1,
                // so the video can start on its own.
                playIfReadyToPlay();
            }
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (getActivity() != null) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    isBuffering = true;
                    getActivity().updateBuffering(isBuffering);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    isBuffering = false;
                    getActivity().updateBuffering(isBuffering);
                    break;
            }
        }
        return super.onInfo(mp, what, extra);
    }

    public boolean getIsBuffering() {
        return isBuffering;
    }

    /**
     * Flags an item as failed so getNextSuccessfulIndex and createPartialVideoPlayer skip it; -1
     * is ignored, and an out-of-range index is logged through the caught exception.
     */
    private void addFailedItem(int index) {
        if (playlistData != null && playlistData.getItems() != null && index != -1) {
            try {
                playlistData.getItems().get(index).failed = true;
            } catch (IndexOutOfBoundsException e) {
                TLog.e(this, "add failed index exception :", TLog.getStackTraceString(e));
            }
        }
    }

    /**
     * Linear scan for the first unfailed item at or after startIndex. It returns -1 for a -1
     * input, no items, or when every remaining item is failed; failed flags [false, true, true,
     * false] scanned from 1 give 3.
     */
    private int getNextSuccessfulIndex(int startIndex) {
        int nextIndex = -1;
        if (playlistData != null && playlistData.getItems() != null && startIndex != -1) {
            for (int i = startIndex; i < playlistData.getItems().size(); i++) {
                if (!playlistData.getItems().get(i).failed) {
                    nextIndex = i;
                    break;
                }
            }
        }
        return nextIndex;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        TLog.d(this, "onBufferingUpdate percent:" + percent);
        if (getActivity() != null) {
            if (percent < 100) {
                getActivity().updateBuffering(true);
            } else {
                getActivity().updateBuffering(false);
            }
        }
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        super.onVideoSizeChanged(mp, width, height);
        if (mp.equals(currentMP)) {
            TLog.d(this, "Current onVideoSizeChanged called: " + width + "x" + height);
        } else if (mp.equals(nextMP)) {
            TLog.d(this, "Next onVideoSizeChanged called: " + width + "x" + height);
            return;
        }
        playIfReadyToPlay();
    }

    ////////////////////////////////////////////////////////////////////////////
    // AUDIOFOCUS INTERFACE
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onAudioFocusLossDuck() {
        super.onAudioFocusLossDuck();
        switch (mode) {
            case MODE_VIDEO_STREAM:
                if (currentMP != null) {
                    currentMP.setVolume(0.1f, 0.1f);
                }
                if (soundtrackMp != null) {
                    soundtrackMp.setVolume(0.1f, 0.1f);
                }
                break;
            case MODE_PLAYLIST:
                if (currentMP != null) {
                    currentMP.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }


    @Override
    protected void onAudioFocusLossTransient() {
        super.onAudioFocusLossTransient();
        switch (mode) {
            case MODE_VIDEO_STREAM:
                if (currentMP != null) {
                    currentMP.pause();
                }
                if (soundtrackMp != null) {
                    soundtrackMp.pause();
                }
                break;
            case MODE_PLAYLIST:
                if (currentMP != null) {
                    currentMP.pause();
                }
                break;
        }
    }

    @Override
    protected void onAudioFocusLoss() {
        // Permanent loss of audio focus ends the screen.
        super.onAudioFocusLoss();
        finishActivity();
    }


    @Override
    protected void onAudioFocusGain() {
        super.onAudioFocusGain();
        switch (mode) {
            case MODE_VIDEO_STREAM:
                if (currentMP != null) {
                    if (!soundtrackMode) {
                        currentMP.setVolume(1.0f, 1.0f);
                    }
                    if (!currentMP.isPlaying()) {
                        currentMP.start();
                    }
                }
                if (soundtrackMode && soundtrackMp != null) {
                    soundtrackMp.setVolume(1.0f, 1.0f);
                    if (!soundtrackMp.isPlaying()) {
                        soundtrackMp.start();
                    }
                }
                break;
            case MODE_PLAYLIST:
                if (currentMP != null) {
                    currentMP.setVolume(1.0f, 1.0f);
                    if (!currentMP.isPlaying()) {
                        currentMP.start();
                    }
                }
                break;
        }
    }


    public void notifyNetworkProblem() {
        Toast.makeText(getActivity(), R.string.message_need_internet_for_action, Toast.LENGTH_LONG).show();
        finishActivity();
    }


    @Override
    public void onActivityPause() {
        if (currentMP != null) {
            try {
                if (getCurrentMediaPlayer().getVideoState() == 1 && getCurrentMediaPlayer().isPlaying()) {
                    currentMP.pause();
                }
            } catch (IllegalStateException e) {
                TLog.e(this, "onPause. Exception: " + TLog.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onActivityResume() {
        if (currentMP != null) {
            try {
                if (getCurrentMediaPlayer().getVideoState() == 1 && !getCurrentMediaPlayer().isPlaying()) {
                    currentMP.start();
                }
            } catch (IllegalStateException e) {
                TLog.e(this, "Start current player Illegal state: " + TLog.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onActivityStop() {
        // Stopping the activity tears everything down: the soundtrack is released, the event bus
        // subscription removed, then finishActivity runs.
        super.onActivityStop();
        releaseSoundTrackPlayer();
        unregister();
        finishActivity();
    }

    @Override
    public void finishActivity() {
        TogetherApplication.getInstance().sharingController.disposeContext();
        releaseSoundTrackPlayer();
        super.finishActivity();
    }

    /**
     * Returns null when the activity is some other IPlaybackActivity, which is why callers
     * null-check it.
     */
    public VideoPlaybackActivity getActivity() {
        return (activity instanceof VideoPlaybackActivity) ? (VideoPlaybackActivity) activity : null;
    }

    @Subscribe
    public void onRedirectEvent(final RedirectEvent event) {
        if (event.getIsError() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event.getErrorMessage()) {
                        case 0:
                        case 2:
                            getActivity().openDialog(3);
                            break;
                        case 1:
                            getActivity().openDialog(DialogUtil.DIALOG_CHECK_INTERNET);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shares the first item as a single record in playlist mode or the album in stream mode; with
     * mode 0 or missing data nothing is shared.
     */
    public void shareAlbum() {
        switch (mode) {
            case MODE_PLAYLIST:
                if (playlistData.getItems() != null && playlistData.getItems().size() > 0 && playlistData.getItems().get(0) != null) {
                    TogetherApplication.getInstance().sharingController.share(getActivity(), new SharingTaskItem(SharingContentTypes.SINGLE_RECORD, playlistData.getItems().get(0).localId, playlistData.getItems().get(0).mongoId, playlistData.getItems().get(0).title));
                }
                break;
            case MODE_VIDEO_STREAM:
                if (playlistData.album != null) {
                    TogetherApplication.getInstance().sharingController.share(getActivity(), new SharingTaskItem(SharingContentTypes.SINGLE_ALBUM, playlistData.album.getAsInteger("_id"), playlistData.album.getAsString("mongoId"), playlistData.album.getAsString("title")));
                }
                break;
        }
    }

    /**
     * Guava's EventBus throws IllegalArgumentException when unregistering an object it does not
     * hold; the exception is printed and swallowed.
     */
    private void unregister() {
        try {
            TogetherApplication.getInstance().eventBus.unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration errors are printed and swallowed as well, leaving the helper without redirect
     * events.
     */
    private void register() {
        try {
            TogetherApplication.getInstance().eventBus.register(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
