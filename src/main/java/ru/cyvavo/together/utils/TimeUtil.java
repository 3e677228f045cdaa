package ru.cyvavo.together.utils;

import java.util.Locale;

/**
 * Conversions between player positions, percent progress (0..100) and time labels.
 */
public class TimeUtil {

    /**
     * Position at the given percent of totalDuration, in totalDuration's unit; 50 of 8000 gives
     * 4000.
     */
    public static int progressToTimer(int progress, float totalDuration) {
        return (int) (progress / 100f * totalDuration);
    }

    /**
     * currentDuration as a percent of totalDuration; 0 when the total is not positive.
     */
    public static float getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0f;
        }
        return currentDuration * 100f / totalDuration;
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; negative values show as "00:00".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; 65 gives "1:05".
     */
    public static String secondsToDuration(int seconds) {
        int total = Math.max(0, seconds);
        int hours = total / 3600;
        int minutes = total % 3600 / 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
