package ru.cyvavo.together.events.hls;

/**
 * Event carrying a record id and an upload progress value, both set once in the constructor and
 * only read afterwards.
 */
public class UploadRecordProgressEvent {

    private int recordID;
    private int progresss;

    public UploadRecordProgressEvent(int id, int progresss) {
        this.recordID = id;
        this.progresss = progresss;
    }

    public int getRecordID () {
        return this.recordID;
    }

    public int getProgresss () {
        return this.progresss;
    }
}
