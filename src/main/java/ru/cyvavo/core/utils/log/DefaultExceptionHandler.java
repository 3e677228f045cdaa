package ru.cyvavo.core.utils.log;

/**
 * Writes an uncaught exception to the log, then hands it to the handler that was installed
 * before, so the usual crash handling still happens.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TLog.e(this, "Uncaught exception in thread " + thread.getName() + ":\n",
                TLog.getStackTraceString(ex));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
