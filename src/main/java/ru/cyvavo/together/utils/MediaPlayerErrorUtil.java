/*
 * Builds a log line from the two codes a MediaPlayer error callback passes: getErrorMessage joins
 * each code's name and raw number, taking the first name from getWhatName and the second from
 * getExtraName.
 */
package ru.cyvavo.together.utils;

import android.media.MediaPlayer;

/**
 * Readable text for the (what, extra) pair of MediaPlayer.OnErrorListener.onError, for logs. For
 * example (100, -1004) gives "MEDIA_ERROR_SERVER_DIED (100), MEDIA_ERROR_IO (-1004)".
 */
public class MediaPlayerErrorUtil {

    public static String getErrorMessage(int what, int extra) {
        return getWhatName(what) + " (" + what + "), " + getExtraName(extra) + " (" + extra + ")";
    }

    private static String getWhatName(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "MEDIA_ERROR_UNKNOWN";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "MEDIA_ERROR_SERVER_DIED";
            // Codes with no name here still show in the log, because getErrorMessage prints the
            // raw number beside the name; (100, 0) gives "MEDIA_ERROR_SERVER_DIED (100),
            // UNKNOWN_EXTRA (0)".
            default:
                return "UNKNOWN_ERROR";
        }
    }

    private static String getExtraName(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "MEDIA_ERROR_IO";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "MEDIA_ERROR_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "MEDIA_ERROR_UNSUPPORTED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "MEDIA_ERROR_TIMED_OUT";
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                return "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
            case Integer.MIN_VALUE:
                return "MEDIA_ERROR_SYSTEM";
            default:
                return "UNKNOWN_EXTRA";
        }
    }
}
