/*
 * Native accessors for a video file's stream properties, plus one Java helper that rounds the
 * average frame rate fraction.
 */
package ru.cyvavo.media.video.jni;

public class VideoInfoExtractor {

    public native String extractInfo(String videoPath);
    public native String getCodecName();
    public native int getWidth();
    public native int getHeight();
    public native int getFrameRate();
    public native int getBitRate();
    public native String getVideoRotate();
    public native int getAvgFrameRateNum();
    public native int getAvgFrameRateDen();


    /**
     * Divides num by den as floats, so 30000/1001 ≈ 29.97 rounds to 30. A zero denominator gives
     * infinity or NaN, which Math.round turns into an int limit or 0.
     */
    public int getAvgFrameRate(){
        float frameRate = (float)getAvgFrameRateNum() / (float)getAvgFrameRateDen();
        return Math.round(frameRate);
    }
}
