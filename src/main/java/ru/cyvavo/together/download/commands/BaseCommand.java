package ru.cyvavo.together.download.commands;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

/**
 * GET-command template run by DataDownloadManager: run() calls process() unless the network is
 * unsuitable or an import is running; subclasses do their request in process() with the helpers
 * of BaseGetRunnable. method is the API path, generateUrl() the full URL.
 */
public abstract class BaseCommand extends BaseGetRunnable {

    protected String method;

    protected TogetherApplication app = TogetherApplication.getInstance();

    /**
     * A command counts as running from its creation (it is created to be executed at once) until
     * run() returns, so a queued command is neither started twice nor left unkilled.
     */
    public BaseCommand(String method) {
        this.method = method;
        isRunning = true;
    }

    @Override
    public void run() {
        try {
            if (!checkNoImportIntersection()) {
                TLog.d(this, "Import is running. Skip", method);
            } else if (!isNetworkSuitable()) {
                TLog.d(this, "Network is not suitable. Skip", method);
            } else if (isKilled()) {
                TLog.d(this, "Killed before start", method);
            } else {
                process();
            }
        } catch (Exception e) {
            onFault(e);
        } finally {
            isRunning = false;
        }
    }

    protected void process() {
        TLog.d(this, "Process", method);
    }

    protected Boolean isNetworkSuitable() {
        return app.isNetworkSuiable();
    }

    /**
     * False while an import writes records, so downloaded items do not race the import.
     */
    protected boolean checkNoImportIntersection() {
        return !model.importRecords.isImportRunning();
    }
}
