/*
 * Upload result event that adds nothing to its base class, so contentType keeps the base value of
 * 1.
 */
package ru.cyvavo.together.events.sharing;

public class UploadResultEvent extends BaseProgressResultEvent {

    public UploadResultEvent(int recordId, int result, int errorId) {
        super(recordId, result, errorId);
    }

    public UploadResultEvent(int recordId, int result) {
        super(recordId, result);
    }

}
