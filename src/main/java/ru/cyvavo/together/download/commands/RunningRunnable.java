package ru.cyvavo.together.download.commands;

import android.content.ContentResolver;
import android.content.Context;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

/**
 * Cancellable task run by DataDownloadManager. The manager reads getIsRunning() to tell finished
 * tasks from running ones and calls kill() to stop a task; the task itself checks isKilled() at
 * its stopping points.
 */
public abstract class RunningRunnable implements Runnable {

    protected volatile boolean isRunning = false;

    private volatile boolean killed = false;

    public RunningRunnable() {
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Only marks the task; the running code stops at its next isKilled() check.
     */
    public void kill() {
        TLog.d(this, "Task is killed");
        killed = true;
    }

    protected boolean isKilled() {
        return killed;
    }

    protected ContentResolver getContentResolver() {
        Context context = TogetherApplication.getInstance().getApplicationContext();
        return context == null ? null : context.getContentResolver();
    }
}
