package ru.cyvavo.together.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers for values sent to the server.
 */
public class DateTimeUtil {

    /**
     * The device's current offset from UTC, daylight saving included, as "+HH:mm" or "-HH:mm"
     * (for example "+03:00", "-05:30").
     */
    public static String getTimeZone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
