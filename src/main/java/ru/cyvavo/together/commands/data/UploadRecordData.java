/*
 * Tracks the upload of one record's video as a list of chunks, each added with its path and
 * duration, plus encoding status, total duration and a string state. Setting the record id also
 * derives the base filename for chunk files. Setting the error code moves the state between READY
 * and ERROR.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.cyvavo.media.video.jni.SplitToChunksCallback;
import ru.cyvavo.together.utils.FileUtils;

public class UploadRecordData extends InternalData {
    public static final int ACTION_UPLOAD_RECORD = 1;

    @SerializedName("localVideoPath")
    public String localVideoPath = null;

    @SerializedName("recordId")
    private int recordId;
    @SerializedName("streamUploadError")
    private String streamUploadError = "NONE";

    @SerializedName("hlsStreamURL")
    public String hlsStreamURL = "";
    public String state = "READY";
    public SplitToChunksCallback splitCallback = null;
    @SerializedName("chunksBaseFilename")
    public String chunksBaseFilename = null;

    @SerializedName("chunks")
    public ArrayList<ChunkData> chunks = new ArrayList<ChunkData>();
    @SerializedName("encoded")
    public boolean encoded = false;
    @SerializedName("totalDuration")
    public float totalDuration = 0;
    private transient boolean isKilled = false;

    /**
     * The index passed is chunks.size() before the add, so chunks get 0, 1, 2 in the order they
     * are added.
     */
    public void addChunk(String chunkPath, float chunkDuration) {
        ChunkData c = new ChunkData(chunkPath, chunkDuration, chunks.size());
        chunks.add(c);
    }

    public UploadRecordData() {
    }

    public UploadRecordData(int recordId) {
        setRecordId(recordId);
    }

    public String getErrorCode() {
        return streamUploadError;
    }

    public void setErrorCode(String error) {
        streamUploadError = error;
        // error must be non-null because equals is called on it; any value other than NONE gives
        // state ERROR.
        if (!error.equals("NONE")) {
            state = "ERROR";
        } else {
            state = "READY";
        }
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
        // e.g. record id 42 gives the chunks directory followed by 42_; the no-argument
        // constructor never calls this, leaving the field null.
        chunksBaseFilename = FileUtils.getChunksDir() + String.valueOf(this.recordId) + "_";
    }

    public void kill(boolean bKill) {
        isKilled = bKill;
    }

    public boolean getIsKilled() {
        return isKilled;
    }
}
