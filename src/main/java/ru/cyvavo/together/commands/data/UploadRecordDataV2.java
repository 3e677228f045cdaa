/*
 * Tracks the upload of one record's video as a list of segments under a session, with the
 * resulting stream URL, an error string and an integer state. Unlike UploadRecordData, setting the
 * error code does not change the state, which callers set separately through setState.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadRecordDataV2 extends InternalData {
    public static final int ACTION_UPLOAD_RECORD = 1;

    @SerializedName("recordId")
    private int recordId;
    @SerializedName("mongoId")
    public String mongoId;
    @SerializedName("localVideoPath")
    public String localVideoPath = null;
    @SerializedName("session")
    public String session;
    @SerializedName("segments")
    public List<UploadSegmentData> segments; // chunks
    @SerializedName("streamUrl")
    public String streamUrl = null;
    @SerializedName("streamUploadError")
    private String streamUploadError = "NONE";
    @SerializedName("state")
    private int currentState = 0;
    /**
     * Gson skips transient fields by default, so a kill request is not saved and a deserialized
     * copy starts not killed.
     */
    private transient boolean isKilled = false;

    public UploadRecordDataV2(int recordId) {
        this.recordId = recordId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setErrorCode(String error) {
        streamUploadError = error;
    }

    public String getErrorCode() {
        return streamUploadError;
    }

    public void setState(int state){
        currentState = state;
    }

    public int getState(){ return currentState; }

    public void kill(boolean bKill) {
        isKilled = bKill;
    }

    public boolean getIsKilled() {
        return isKilled;
    }
}
