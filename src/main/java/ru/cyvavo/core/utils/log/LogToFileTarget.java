package ru.cyvavo.core.utils.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Логгер, дописывающий сообщения в файл. Each message becomes one line at the end of the file;
 * the file is created on the first message. TLog's time prefix stays on for this target.
 */
public class LogToFileTarget extends AbstractLoggerTarget implements ILoggerTarget {
    private final String path;
    private Writer writer;

    public LogToFileTarget(String path) {
        this.path = path;
    }

    /**
     * Targets are called from any thread, so writes are serialized. A write that fails closes the
     * file; the next message opens it again.
     */
    public synchronized void internalLog(String message, int level) {
        if (!getActive()) {
            return;
        }
        try {
            if (writer == null) {
                writer = new FileWriter(path, true);
            }
            writer.write(message);
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
