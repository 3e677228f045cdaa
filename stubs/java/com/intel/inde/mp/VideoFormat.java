// Stand-in for com.intel.inde.mp.VideoFormat of the Intel INDE Media Pack, which is not available
// here: a video track format (mime type, frame size, bit rate, frame rate, key frame interval).
package com.intel.inde.mp;

import com.intel.inde.mp.domain.Resolution;

public abstract class VideoFormat extends MediaFormat {
    private final Resolution frameSize;
    private int bitRateInKBytes;
    private int frameRate;
    private int iFrameInterval;

    protected VideoFormat(String mimeType, int width, int height) {
        super(mimeType);
        frameSize = new Resolution(width, height);
    }

    public Resolution getVideoFrameSize() {
        return frameSize;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        bitRateInKBytes = bitRate;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getVideoFrameRate() {
        return frameRate;
    }

    public void setVideoIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}
