/*
 * Download result event that takes its content type from the first argument, set after the base
 * constructor has stored the record id, the result and the optional error id.
 */
package ru.cyvavo.together.events.sharing;

public class DownloadResultEvent extends BaseProgressResultEvent {
    public DownloadResultEvent(int type, int recordId, int result, int errorId) {
        super(recordId, result, errorId);
        contentType = type;
    }

    public DownloadResultEvent(int type, int recordId, int result) {
        super(recordId, result);
        contentType = type;
    }
}
