/*
 * Installs DefaultExceptionHandler as the process-wide uncaught exception handler, wrapping
 * whichever handler was set before. The work runs on a newly started thread, so the handler may
 * not be in place yet when register returns.
 */
package ru.cyvavo.core.utils.log;

import android.content.Context;

public class ExceptionRegistrator {

  public static void register(final Context context) {
    TLog.d(ExceptionRegistrator.class, "Registering default exceptions handler");
    Thread thread = new Thread() {
      @Override
      public void run() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (currentHandler != null) {
          TLog.d(ExceptionRegistrator.class, "current handler class=" + currentHandler.getClass().getName());
        }
        // wrap the previous handler
        if (!(currentHandler instanceof DefaultExceptionHandler)) {
          Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
        }
      }
    };
    thread.start();

  }

}
