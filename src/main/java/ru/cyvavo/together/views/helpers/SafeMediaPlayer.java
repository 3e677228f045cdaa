/*
 * Wraps the platform MediaPlayer so that calls made in the wrong state are logged and answered
 * with a neutral value instead of throwing. Each override first checks videoState: state 3 blocks
 * every guarded call, position and duration queries also refuse state 0, and isPlaying and
 * setVolume refuse state 2 as well, returning 0 or false. Calls that drive the decoder are also
 * skipped for an ImageVideoPlayer whose getImagePlayingMode() is 0. Within this class, isPlaying
 * is the only place that moves videoState to 3, after the platform throws IllegalStateException.
 */
package ru.cyvavo.together.views.helpers;

import android.media.MediaPlayer;

import ru.cyvavo.core.utils.log.TLog;

public class SafeMediaPlayer extends MediaPlayer {

    // 0 - initial state, 2 - state without playback, 3 - error state
    protected int videoState = 0;

    public SafeMediaPlayer() {
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (videoState == 3) {
            TLog.e(this, "Can't seekTo() player is in error state");
        } else {
            // An ImageVideoPlayer in image playing mode 0 skips the seek without logging. Any
            // other player seeks, even in state 0, and any Throwable from the platform is only
            // printed, so the caller never sees it.
            if (!(this instanceof ImageVideoPlayer)
                    || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                try {
                    super.seekTo(msec);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getVideoHeight() {
        // Returns 0 in the error state instead of asking the platform. State 0 is passed through,
        // and exceptions are not caught here.
        int height = 0;
        if (videoState == 3) {
            TLog.e(this, "Can't getVideoHeight() player is in error state");
        } else {
            height = super.getVideoHeight();
        }
        return height;
    }

    public int getVideoWidth() {
        int width = 0;
        if (videoState == 3) {
            TLog.e(this, "Can't getVideoWidth() player is in error state");
        } else {
            width = super.getVideoWidth();
        }
        return width;
    }

    @Override
    public int getCurrentPosition() {
        int pos = 0;
        // Both the initial and the error state return 0 without a platform query. A caught
        // IllegalStateException also yields 0 but leaves videoState unchanged.
        if (videoState == 3 || videoState == 0) {
            TLog.e(this, "Can't getCurrentPosition() player is in error/init state");
        } else {
            try {
                pos = super.getCurrentPosition();
            } catch (IllegalStateException e) {
                TLog.e(this, "getCurrentPosition() throws IllegalStateException", TLog.getStackTraceString(e));
            }
        }
        return pos;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (videoState == 3 || videoState == 0) {
            TLog.e(this, "Can't getCurrentPosition() videoState is ", videoState);
        } else {
            duration = super.getDuration();
        }
        return duration;
    }

    public boolean isPlaying() {
        boolean playing = false;
        // Returns false in states 0, 2 and 3, so callers cannot tell "refused" from "not playing".
        if (videoState == 3 || videoState == 0
                || videoState == 2) {
            TLog.e(this, "Can't get isPlaying() player is in state ", videoState);
        } else {
            try {
                playing = super.isPlaying();
            } catch (IllegalStateException e) {
                // Marks the player as errored, so every later guarded call is refused until a
                // subclass sets videoState again.
                videoState = 3;
                TLog.e(this, "isPlaying() throws IllegalStateException ", TLog.getStackTraceString(e));
            }
        }
        return playing;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (videoState == 3) {
            TLog.e(this, "Can't prepareAsync() player is in error state");
        } else {
            if (!(this instanceof ImageVideoPlayer)
                    || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                // This call is not wrapped, so an IllegalStateException from the platform still
                // reaches the caller.
                super.prepareAsync();
            }
        }
    }

    public void setVideoScalingMode(int mode) {
        if (videoState == 3) {
            TLog.e(this, "Can't setVideoScalingMode() player is in error state");
        } else {
            if (!(this instanceof ImageVideoPlayer)
                    || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                super.setVideoScalingMode(mode);
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Refused in states 0, 2 and 3, unlike seekTo, which is only refused in state 3.
        if (videoState == 3 || videoState == 0
                || videoState == 2) {
            TLog.e(this, "Can't setVolume() player is in state:", videoState);
        } else {
            if (!(this instanceof ImageVideoPlayer)
                    || ((ImageVideoPlayer) this).getImagePlayingMode() != 0) {
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (Throwable e) {
                    TLog.d("can't set volume, exception thrown ", e);
                    e.printStackTrace();
                }
            }
        }
    }

    public void release() {
        try {
            // A release that fails with IllegalStateException is logged and swallowed, so callers
            // can always call release during teardown.
            super.release();
        } catch (IllegalStateException e) {
            TLog.e(this, "Failed to relase player", TLog.getStackTraceString(e));
        }
    }

}
