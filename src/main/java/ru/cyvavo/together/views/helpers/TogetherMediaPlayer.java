/*
 * Extends the guarded player with trimmed playback, a polling task that detects completion, and
 * volume sync with system settings. Playback is bounded by minRange and maxRange, percentages of
 * the playlist duration. start() seeks back to the lower bound when the position is outside that
 * window, then schedules mUpdateTimeTask. That task reports time to the MediaPlayerInterface
 * listeners every 100 ms, fires the stored completion listener when playback passes or stalls near
 * the end, and pauses at the upper bound. A settings observer drives volumeHandler, whose message
 * 1 pushes the music stream volume to listeners, and release() undoes all of this.
 */
package ru.cyvavo.together.views.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.playback.VideoPlayerVolumeBar;

public class TogetherMediaPlayer extends SafeMediaPlayer {
    public static final int MODE_SINGLE_RECORD = 1;
    /**
     * Only MODE_PLAY_WHOLE_ALBUM is tested in this class: it turns off the past-the-end check and
     * the upper trim bound, but the stall check still applies.
     */
    public static final int MODE_PLAY_WHOLE_ALBUM = 3;
	protected int playingMode; //режим воспроизведения
	/**
	 * Starts at -1 and is only reported through getPlayingIndex and log lines here.
	 */
	protected int videoIndex = -1; //индекс video
    /**
     * Set by releaseHandler and cleared by updateHandler. The task checks it before reposting
     * itself, so a run already under way does not reschedule after a stop.
     */
    private boolean handlerReleased = false;
    private Handler mHandler = new Handler();
    private int minRange = 0; // минимальное значение отсчета
    private int maxRange = 100; // Максимальное значение отсчета
	public AudioManager audioManager; // объект для настройки громкости клиента


	private List<MediaPlayerInterface> mediaListeners;

	// зависание плейлиста на последних миллисекундах
	private static final int maxFreezDelta = 500;
	/**
	 * Twenty consecutive polls, about 2 s at 100 ms each, with no progress while under 500 ms
	 * remain count as a stall.
	 */
	private static final int maxFreezNumber = 20;
	private int completionFreesNumber;
	private long previousDelta;

	/**
	 * Kept here instead of given to the platform, since setOnCompletionListener is overridden
	 * without calling super. Completion is reported only by mUpdateTimeTask.
	 */
	private OnCompletionListener completionListener;

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long totalDuration = getDuration();
			long currentDuration = getCurrentPosition();

            // With a total of 10000 and a position of 10000, playback has reached the end and
            // completion fires. Zeros, which SafeMediaPlayer returns when it refuses a query, are
            // skipped.
            if (playingMode != MODE_PLAY_WHOLE_ALBUM && currentDuration >= totalDuration && currentDuration != 0 && totalDuration != 0) {
                TLog.i(this, "index=" + videoIndex + " current = " + currentDuration + " total = " + totalDuration);
                TLog.d(this, "Video jump over the end and was completed!");
				previousDelta = 0;
                if (completionListener != null) {
                    completionListener.onCompletion(TogetherMediaPlayer.this);
                }
				releaseHandler();
				return;
			}
			// зависание плейлиста на последних миллисекундах
            if (totalDuration - currentDuration >= previousDelta && previousDelta != 0 && previousDelta < maxFreezDelta) {
                TLog.i(this, "index=" + videoIndex + " current = " + currentDuration + " total = " + totalDuration);
				completionFreesNumber++;
			} else {
				completionFreesNumber = 0;
                previousDelta = totalDuration - currentDuration;
			}
            // A negative position, or a remaining time that went negative (possible in whole-album
            // mode, where the past-the-end check is skipped), also ends playback.
            if (completionFreesNumber >= maxFreezNumber || currentDuration < 0 || previousDelta < 0) {
                TLog.d(this, "Video freezed at the end and was completed!");
				previousDelta = 0;
                if (completionListener != null) {
                    completionListener.onCompletion(TogetherMediaPlayer.this);
                }
				releaseHandler();
				return;
			}

            if (playingMode != MODE_PLAY_WHOLE_ALBUM) {
                int currentMaxPosition = TimeUtil.progressToTimer(maxRange, getPlaylistDuration());
                if (currentDuration >= currentMaxPosition) {
                    // обрезка видео
                    TLog.d(this, "Reached the end of trimmed video. Pause playing");
                    // Returning here skips the repost, so polling stops even if the player was
                    // already paused. pause() also calls releaseHandler.
                    if (isPlaying()) {
                        pause();
                    }
                    return;
                }
            }
			if(mediaListeners != null){
				for(MediaPlayerInterface l : mediaListeners){
					if(l != null)
						l.onUpdateTime(totalDuration, currentDuration);
				}
			}

            if (!handlerReleased)
				mHandler.postDelayed(this, 100);
		}
	};

	public TogetherMediaPlayer(AudioManager am) {
		this.audioManager = am;
		// Only message 1 updates the volume. Returning false lets the Handler's own handleMessage
		// run as well.
		volumeHandler = new Handler(new Handler.Callback() { //todo что с этим хендлером и прочим?
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1)
                    updateVolume();
                return false;
            }
        });
        settingsWatcher = new VolumeContentObserver(volumeHandler);
        // Watches all system settings and their descendants. release() must unregister it, or the
        // observer keeps this player reachable.
        getApp().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsWatcher);
	}

    private VolumeContentObserver settingsWatcher;
    private Handler volumeHandler;

	public int getMaxVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return maxVolume;
	}


	public int getCurrentVolume() {
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return curVolume;
	}

    private void updateVolume() {
        changeVolume(getCurrentVolume(), getMaxVolume());
    }

	public void changeVolume(int curVolume, int maxVolume){
		// The stream volume is written only when it differs, with flags 0. Listeners are told the
		// given values either way.
		if(getCurrentVolume() != curVolume)
		    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
		if(mediaListeners != null){
			for(MediaPlayerInterface l : mediaListeners){
				if(l != null)
					l.onChangeVolume(curVolume, maxVolume);
			}
		}
	}

	public void seekToProgress(int progress) {
		// Polling is stopped during the seek and restarted by updateHandler, so its first run
		// comes 500 ms later.
		releaseHandler();
		int currentPosition = TimeUtil.progressToTimer(progress, getDuration());
		TLog.d(this, "Seek to progress ", currentPosition);
		seekTo(currentPosition);
		updateHandler();
	}

	public void changeMinRange(int minValue) {
		// Seeks to the new lower bound and notifies listeners, but leaves polling stopped until
		// start() or updateHandler runs.
		minRange = minValue;
		releaseHandler();
		int currentPosition = TimeUtil.progressToTimer(minRange, getDuration());
		TLog.d(this, "Seek to progress ", currentPosition);
		seekTo(currentPosition);
        if (mediaListeners != null) {
            for (MediaPlayerInterface l : mediaListeners) {
                if (l != null)
					l.onMinRangeChanged(minRange); // обновляем прогрес бар
			}
		}
	}

	public void changeMaxRange(int maxValue) {
		// Like changeMinRange, this stops polling and seeks, here to the new upper bound.
		maxRange = maxValue;
		releaseHandler();
		int currentPosition = TimeUtil.progressToTimer(maxRange, getDuration());
		TLog.d(this, "Seek to progress ", currentPosition); //todo и зачем это сейчас делаем?!
		seekTo(currentPosition);
        if (mediaListeners != null) {
            for (MediaPlayerInterface l : mediaListeners) {
                if (l != null)
					l.onMaxRangeChanged(maxRange); // обновляем прогрес бар
			}
		}
	}

	public int getMinRange() {
		return minRange;
	}

	public int getMaxRange() {
		return maxRange;
	}

    /*
    * Начальное значение прогресс бара
    */
    public int getStartPercentForRecord(int index){
        return 0;
    }

    /*
    * Максимальное значение прогресс бара
    */
    public int getPercentForRecord(int index){
        return 100; //todo параметризовать
    }

	public int getStartTimeForRecord(int index) {
		return 0;
	}

	public int getPlayingMode() {
		return playingMode;
	}

	protected boolean isBuffering() {
		return false;
	}

	public void begin() {
		// start() already sends onStart on success, so listeners get onStart and then onBegin.
		start();
        if (mediaListeners != null) {
            for (MediaPlayerInterface l : mediaListeners) {
                if (l != null)
					l.onBegin();
			}
		}
	}

	@Override
    public void pause() throws IllegalStateException {
        if (videoState == 3) {
            TLog.e(this, "Can't pause() player is in error state");
        } else {
            // States 0 and 2 are allowed here. Polling stops and onPause is sent even when the
            // platform pause is skipped in image mode 0.
            if (!(this instanceof ImageVideoPlayer) || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                super.pause();
            }
            releaseHandler();

            if (mediaListeners != null) {
                for (MediaPlayerInterface l : mediaListeners) {
                    if (l != null)
                        l.onPause();
                }
            }
		}
	}

	@Override
	public void start() throws IllegalStateException {
        if (videoState == 3) {
            TLog.e(this, "Can't start() player is in error state");
        } else {

            int currentMinPosition = TimeUtil.progressToTimer(minRange, getPlaylistDuration());
            int currentMaxPosition = TimeUtil.progressToTimer(maxRange, getPlaylistDuration());

            TLog.i(this, "CurrentMin = ", currentMinPosition, " CurrentMax = ", currentMaxPosition);

            // If the bounds come out as 0 and 10000, a position of 9600 lies within 500 ms of the
            // end, so playback restarts from the lower bound instead of stopping at once.
            if (getPlaylistCurrentPosition() < currentMinPosition ||
                    getPlaylistCurrentPosition() >= currentMaxPosition ||
                    getPlaylistCurrentPosition() >= (currentMaxPosition - maxFreezDelta)) { // если текущая позиция меньше минимального отсчета или больше или равна 500 милиекунд до максимального отсчета, запускать с начального отсчета

                TLog.d(this, "Start playing from the begining of trimmed video");

                // seekToProgress schedules the task itself. The next updateHandler call removes
                // that callback before reposting, so only one copy runs.
                seekToProgress(minRange); // будет запущен Handler
            }
            // Polling restarts even for an image player in mode 0, whose platform start is
            // skipped.
            updateHandler();

            if (!(this instanceof ImageVideoPlayer) || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                try {
                    // Any Throwable is logged and printed. onStart goes out only after a
                    // successful platform start.
                    super.start();

                    if (mediaListeners != null) {
                        for (MediaPlayerInterface l : mediaListeners) {
                            if (l != null)
                                l.onStart();
                        }
                    }
                } catch (Throwable e) {
                    TLog.d("can't start player, exception thrown ", e);
                    e.printStackTrace();
                }
            }
		}
	}

	@Override
	public void release() {
		// Polling and the settings observer are stopped before the platform player is released, so
		// neither touches a released player.
		releaseHandler();
		getApp().getContentResolver().unregisterContentObserver(settingsWatcher);
		releseMediaListeners();
		if(mediaListeners != null){
			mediaListeners.clear();
		}

		super.release();
	}


	public void setMediaListener(MediaPlayerInterface l) {
        if (mediaListeners == null)
			mediaListeners = new ArrayList<MediaPlayerInterface>();
		// Duplicates are allowed. A volume bar gets the current volume as soon as it is added.
		mediaListeners.add(l);
		if (l instanceof VideoPlayerVolumeBar) {
			updateVolume();
		}
	}

    /*
    * Остановка задачи обновления времени
    */
	public void releaseHandler() {
		handlerReleased = true;
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

    /*
    * Запуск задачи обновления времени
    */
	public void updateHandler() {
		handlerReleased = false;
		// Removing first keeps a single pending copy of the task when updateHandler is called
		// repeatedly.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 500);
	}

    /*
    * Стирание ссылок на MediaPlayerInterface
    */
	private void releseMediaListeners() {
		mediaListeners = null;
	}

    /*
    * свое слушалелье свершения воспроизведения
    */
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	protected TogetherApplication getApp() {
		return TogetherApplication.getInstance();
	}

	public  int getPlaylistDuration(){
		// Used for the trim bounds in start() and in the polling task. Here it is the duration of
		// the single media source.
		return getDuration();
	}

	public int getPlaylistCurrentPosition(){
		return getCurrentPosition();
	}

	public int getPlayingIndex(){
		return videoIndex;
	}


	public int getVideoState() {
		return videoState;
	}

	public void setVideoState(int state) {
		// This is the only outside path back out of state 3 once isPlaying has set it.
		videoState = state;
	}

	public interface MediaPlayerInterface {
		public void seekToProgress(int progress);

		public void onBegin();

		public void onPause();

		public void onStart();

		public void onUpdateTime(long totalDuration, long currentDuration);

		public void onChangeVolume(int curVolume, int maxVolume);

		public void onMinRangeChanged(int minRange);

		public void onMaxRangeChanged(int maxRange);

	}

}
