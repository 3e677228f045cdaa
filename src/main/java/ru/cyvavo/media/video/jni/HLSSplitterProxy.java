/*
 * Bridges a native HLS splitter to a SplitToChunksCallback. Calls go in this order: the
 * constructor runs native setup, initSplit stores the callback and passes the path, chunk
 * directory and chunk duration to native code, then startSplit begins. Each endSegment forwards a
 * finished chunk to the callback, and endFileProcessing sends onComplete and drops the callback.
 */
package ru.cyvavo.media.video.jni;

import ru.cyvavo.core.utils.log.TLog;

public class HLSSplitterProxy {

    /**
     * Chunk length handed to initMedia, passed as the string "8".
     */
    private final String CHUNK_DURATION = "8";
    private SplitToChunksCallback splitCallback;

    public HLSSplitterProxy() {
        initializeTranscoder();
    }

    private native String getLastInitErrorReason();
    private native String initMedia(String videoPath, String chunkDir, String chunkDuration);
    private native void startReading();
    private native void initializeTranscoder();

    public String initSplit(SplitToChunksCallback callback, String videoPath, String chunkDir){
        splitCallback = callback;
        return initMedia(videoPath, chunkDir, CHUNK_DURATION);
    }

    public void startSplit(){
        startReading();
    }

    /**
     * Needs the callback set by initSplit. Once endFileProcessing has cleared it, this call throws
     * NullPointerException.
     */
    public void endSegment(String segmentFileName, float cuttedLength){
        TLog.d(this, "Complete encode chunk " + segmentFileName + "    duration = " + cuttedLength);
        splitCallback.onChunk(segmentFileName, cuttedLength);
    }

    public void endFileProcessing(String videoPath){
        TLog.d(this, "Encode file " + videoPath + " to HLS COMPLETE");
        splitCallback.onComplete();
        splitCallback = null;
    }

    public String getErrorReason(){
        return getLastInitErrorReason();
    }
}
