/*
 * Writes TLog messages to Android logcat under the tag given at construction.
 */
package ru.cyvavo.core.utils.log;

import android.util.Log;

/**
 * Логгер, использующий стандартный logcat Android.
 * 
 */
public class LogCatTarget extends AbstractLoggerTarget implements ILoggerTarget {
    private String tag;

    public LogCatTarget(String logTag) {
        tag = logTag;
        // With this flag off, TLog sends this target messages without its level and time prefix.
        setWithTime(false);
    }

    public void internalLog(String message, int level) {
        if (getActive()) {
            // Levels other than ERROR, WARN, INFO and DEBUG, such as VERBOSE, are dropped without
            // output.
            switch (level) {
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            }
        }
    }
}
