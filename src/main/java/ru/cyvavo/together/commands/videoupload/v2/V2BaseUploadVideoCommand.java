/*
 * Base for the v2 upload commands. It narrows the internal data to UploadRecordDataV2 and reads
 * and writes the local record row through the content resolver, using the record id held in that
 * data. Subclasses use it to load the record's path and mongo id, to test whether uploadState
 * blocks the upload, to write uploadState back, and to sum per-segment progress into one
 * percentage. It also returns fixed data-type and action-type codes.
 */
package ru.cyvavo.together.commands.videoupload.v2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.commands.data.UploadSegmentData;
import ru.cyvavo.together.model.database.Contract;

public class V2BaseUploadVideoCommand extends BaseUploadCommand {
    /**
     * recordID is selected as _id, together with the columns the upload needs. Only findRecordData
     * uses this projection; checkUploadIsBlocked reads every column.
     */
    private static String[] recordProjection = new String[]{
            "recordID as _id",
            "mongoID",
            "title",
            "localVideoPath",
            "status"
    };
    public V2BaseUploadVideoCommand(InternalData intData) {
        super(intData);
    }

    public V2BaseUploadVideoCommand(UploadRecordDataV2 recordData, UploadCommandStatusCallback statusCallback) {
        super(recordData, statusCallback);
    }

    @Override
    public UploadRecordDataV2 getInternalData() {
        // The cast works only when the data really is an UploadRecordDataV2. The InternalData
        // constructor accepts any InternalData, so another subtype would fail here with
        // ClassCastException.
        return (UploadRecordDataV2) super.getInternalData();
    }

    protected boolean checkUploadIsBlocked(){
        // If the cursor is null or the row is missing, cv stays empty and the method returns false
        // instead of failing. Only an uploadState of exactly 5 counts as blocked.
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getInternalData().getRecordId()),
                null,
                null,
                null,
                null);
        ContentValues cv = new ContentValues();
        if (c != null) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }
        Integer uploadState = cv.getAsInteger("uploadState");
        return uploadState != null && uploadState == 5;
    }

    protected ContentValues findRecordData() {
        ContentValues cv = null;
        // Returns null when there is no data, when the record id is -1, or when no row is found.
        // Callers check for both null and size 0.
        if (getInternalData() != null && getInternalData().getRecordId() != -1) {
           Cursor c = getContentResolver().query(
                    ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getInternalData().getRecordId()),
                    recordProjection,
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                c.close();
            }
        }

        if (cv == null || cv.size() == 0) {
            TLog.e(this, "Failed to find ContentValues for record id =", (getInternalData() == null ? "upload data is empty" : getInternalData().getRecordId()));
        }

        return cv;
    }

    @Override
    public int getCommandDataType() {
        return 15;
    }


    /**
     * Calculates total progress of loading as the sum of the segments' progress proportions.
     *
     * @return total progress, rounded
     */
    protected int calculateTotalProgress() {
        // A finished segment adds its whole proportion; an unfinished one adds uploadProgress/100
        // of it.
        float total = 0;

        for (int i = 0; i < getInternalData().segments.size(); i++) {
            UploadSegmentData uploadData = getInternalData().segments.get(i);
            total += (uploadData.uploaded ? uploadData.progressProportion : (uploadData.uploadProgress/100)*uploadData.progressProportion);
        }

        // Each proportion is built from rangeTo - rangeFrom, which is one byte short of the
        // segment's size. A 1,000,000-byte file therefore gives two proportions of 49.9999, which
        // sum to 99.9998; rounding turns that into 100.
        return Math.round(total);
    }

    protected void updateUploadState(int newState){
        ContentValues cv = new ContentValues();
        cv.put("uploadState", newState);
        // The row is matched by recordID in the selection rather than by an id appended to the
        // URI. An update count other than 1 is neither logged nor reported.
        int count = getContentResolver().update(
                Contract.RECORD_CONTENT_URI,
                cv,
                "recordID=?",
                new String[] {Integer.toString(getInternalData().getRecordId())}
        );
        if (count == 1)
            TLog.d(this, "uploadState updated locally with value:", newState);
    }
    @Override
    public int getCommandActionType() {
        return 1;
    }
}
