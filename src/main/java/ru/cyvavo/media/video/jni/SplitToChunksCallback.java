/*
 * Receives each finished chunk with its length, then a completion signal, from HLSSplitterProxy.
 */
package ru.cyvavo.media.video.jni;

public interface SplitToChunksCallback {

    void onChunk(String fileOrDir, float cuttedLength);
    void onComplete();
}
