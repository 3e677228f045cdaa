/*
 * Extends the parsed record with two unannotated fields and an upload check built from the
 * inherited status, uploadState and time fields.
 */
package ru.cyvavo.together.model.gson.record;

public class ExtendedRecordGson extends RecordResponse {
    /* Default value is -1. */
    public int localId = -1;
    public String snapshotLocalUrl;

    /**
     * True when status is 2 or uploadState is 4, and the source time is not newer than processed.
     * For example, status 2 with sourceChangedTime 100 and processed 90 gives false, while a zero
     * in either time gives true.
     */
    public Boolean isUploaded() {
        boolean latestVersionInTheCloud = sourceChangedTime <= 0 || processed <= 0 || sourceChangedTime <= processed;
        return (status == 2 || uploadState == 4) && latestVersionInTheCloud;
    }
}
