/*
 * Connects a video surface and a media player to a playback screen. Surface callbacks pass the
 * holder to the IPlaybackActivity, and creating the surface also requests music-stream audio focus
 * through initHelper. Player callbacks act only on the player stored in currentMP: errors from it
 * set its video state, and one error pairing closes the screen. The screen's lifecycle drives the
 * player: pause and resume toggle playback, stop releases the player and gives up focus, and
 * dispose drops the screen and the audio manager. Focus changes are routed to four overridable
 * hooks that only log here.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.Toast;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.MediaPlayerErrorUtil;
import ru.cyvavo.together.views.helpers.TogetherMediaPlayer;

public class PlaybackHelperBase implements SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Video state codes passed to TogetherMediaPlayer.setVideoState; in this class only
	 * STATE_ERROR is set, and only from onError.
	 */
	public static final int STATE_SET_SOURCE = 0;
	public static final int STATE_PREPARED = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_ERROR = 3;

	/**
	 * Set to true in onVideoSizeChanged when a nonzero size arrives for the current player;
	 * nothing in this class resets it.
	 */
	protected Boolean mIsVideoSizeKnown = true;
	/**
	 * Player whose callbacks are acted on; errors and size changes from any other player are
	 * ignored. releasePlayer sets it to null.
	 */
	public TogetherMediaPlayer currentMP;
	/**
	 * Checked for null before most uses and set to null by dispose; onError casts it to Activity
	 * to show the toast.
	 */
	protected IPlaybackActivity activity;
	public String title = null;
	public int localId = -1;

	// Audio management
	public AudioManager audioManager;
	/**
	 * Sends each of the four focus outcomes to its overridable hook and ignores any other code.
	 * The same instance goes to requestAudioFocus and abandonAudioFocus, which is how the system
	 * matches the abandon to the request.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				onAudioFocusGain();
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				onAudioFocusLoss();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				onAudioFocusLossTransient();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				onAudioFocusLossDuck();
				break;

			default:
				break;

			}
		}
	};

	public PlaybackHelperBase(IPlaybackActivity activity) {
		this.activity = activity;
		
	}
	
	/**
	 * Runs on every surfaceCreated, so a recreated surface requests focus again; it is skipped
	 * when no screen is attached.
	 */
	protected void initHelper(){
		
		if (activity != null) {
			createAudioManager();
		}
		
	}

	/**
	 * Asks for lasting focus on the music stream through the application context. A refused
	 * request is only logged and does not stop playback.
	 */
	private void createAudioManager() {
		audioManager = (AudioManager) TogetherApplication.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(audioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); 
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			TLog.d(this, "Audio focus granted");
		} else {
			TLog.e(this, "Can't grant AUDIO_FOCUS, result=", result);
		}
	}

	/**
	 * Focus hooks for subclasses; the base versions only log.
	 */
	protected void onAudioFocusGain() {
		TLog.d(this, "onAudioFocusGain");
	}

	protected void onAudioFocusLoss() {
		TLog.d(this, "onAudioFocusLoss");
	}

	protected void onAudioFocusLossTransient() {
		TLog.d(this, "onAudioFocusLossTransient");
	}

	protected void onAudioFocusLossDuck() {
		TLog.d(this, "onAudioFocusLossDuck");
	}

	/**
	 * Hands the new holder to the screen so drawing targets the current surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width,
			int height) {
		TLog.d(this, "Surface Changed!");
		if (activity != null) {
			activity.setmHolder(_holder);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		TLog.d(this, "Surface Created!");
		if (activity != null) {
			activity.setmHolder(_holder);
		}
		
		// Create audio manager and so on
		initHelper();
	}

	/**
	 * Clears the screen's holder so it is not used after the surface is gone; the player is left
	 * untouched here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		TLog.d(this, "Surface Destroyed!");
		if (activity != null) {
			activity.setmHolder(null);
		}

	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, so it goes on to call the
	 * completion listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp.equals(currentMP)) {
			TLog.e(this,
					"Current video player error: "
							+ MediaPlayerErrorUtil.getErrorMessage(what, extra));
			// Any of these error codes marks the current player as failed.
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
					|| what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
					|| what == MediaPlayer.MEDIA_ERROR_MALFORMED
					|| what == MediaPlayer.MEDIA_ERROR_TIMED_OUT
					|| what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
					|| what == MediaPlayer.MEDIA_ERROR_UNKNOWN
					|| what == MediaPlayer.MEDIA_ERROR_IO) {
				currentMP.setVideoState(STATE_ERROR);
			}
			// An unknown error whose extra is the IO code counts as fatal: a toast is shown, then
			// the player is released and the screen finished.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
					&& extra == MediaPlayer.MEDIA_ERROR_IO) {
				Toast.makeText((Activity) activity,
						"Sorry, can't access the video.", Toast.LENGTH_LONG)
						.show();
				finishActivity();
			}
		}
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		TLog.d(this, "onBufferingUpdate percent:" + percent);

	}

	/**
	 * Only logs; returning false leaves the info unconsumed.
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
		TLog.d(this, "onInfo: "
				+ MediaPlayerErrorUtil.getErrorMessage(what, extra));
		if (activity != null) {
			switch (what) {
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (mp == null) {
			TLog.e(this, "Video size changed for null player");
		} else {
			if (mp.equals(currentMP)) {
				TLog.d(this, "Video Size changed for current player");
				// A zero width or height skips the resize and leaves mIsVideoSizeKnown unchanged.
				if (width == 0 || height == 0) {
					TLog.e(this, "invalid video width(" + width
							+ ") or height(" + height + ")");
					return;
				}
				if (activity != null) {
					activity.resizeSurface(mp);
				}
				mIsVideoSizeKnown = true;
			}
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
	}

	/**
	 * The player is released before the null check, so it is freed even when no screen is
	 * attached.
	 */
	public void finishActivity() {
		releasePlayer();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * isPlaying or pause can throw IllegalStateException when the player is in an invalid state;
	 * the exception is logged and the call ends.
	 */
	public void onActivityPause() {
		TLog.d(this, "onActivityPause");
		if (currentMP != null) {
			try {
				if (currentMP.isPlaying()) {
					currentMP.pause();
				}
			} catch (IllegalStateException e) {
				TLog.e(this, "onPause. Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Starts any current player that is not playing, including one that completed or was paused
	 * for another reason.
	 */
	public void onActivityResume() {
		TLog.d(this, "onActivityResume");
		if (currentMP != null) {
			try {
				if (!currentMP.isPlaying()) {
					currentMP.start();
				}
			} catch (IllegalStateException e) {
				TLog.e(this, "Illegal state: " + e.getMessage());
			}
		}
	}

	/**
	 * Unlike dispose, this releases the player. Focus is abandoned, but audioManager is kept, so a
	 * later surfaceCreated requests focus again.
	 */
	public void onActivityStop() {
		TLog.d(this, "onActivityStop");
		releasePlayer();
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}
	}

	/**
	 * stop() can throw if the player never started. release() is called in every state.
	 * The reference is always cleared.
	 */
	protected void releasePlayer() {
		TLog.d(this, "Release Video player");
		if (currentMP != null) {
			try {
				currentMP.stop();
			} catch (IllegalStateException e) {
				TLog.e(this, "Illegal state: " + e.getMessage());
			}
			currentMP.release();
			currentMP = null;
		}
	}

	/**
	 * Abandons audio focus and drops references. The player is left as it is.
	 */
	public void dispose() {
		activity = null;
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}
		audioManager = null;
	}

}
