/*
 * Result event for a progress-tracked operation on a local record. It holds the record id, a
 * result code, an optional error message id and a content type. The fields are protected so that
 * subclasses such as DownloadResultEvent can overwrite contentType after construction, and callers
 * read them through the getters.
 */
package ru.cyvavo.together.events.sharing;

public class BaseProgressResultEvent {

    public static final int RESULT_SUCCESS = 33;
    public static final int RESULT_FAULT = 88;

    protected int result;
    protected int localId;
    protected int errorMessageId;
    /**
     * Stays 1 unless a subclass assigns it; UploadResultEvent keeps this value.
     */
    protected int contentType = 1;

    /**
     * The error message id is left at 0 when this constructor is used.
     */
    public BaseProgressResultEvent(int recordId, int result) {
        this.result = result;
        this.localId = recordId;
    }

    public BaseProgressResultEvent(int recordId, int result, int errorId) {
        this.result = result;
        this.localId = recordId;
        errorMessageId = errorId;
    }

    public int getErrorMessageId() {
        return errorMessageId;
    }

    public int getLocalId() {
        return localId;
    }

    public int getResult() {
        return result;
    }

    public int getContentType() {
        return contentType;
    }
}
