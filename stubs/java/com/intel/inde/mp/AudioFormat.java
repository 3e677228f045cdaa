// Stand-in for com.intel.inde.mp.AudioFormat of the Intel INDE Media Pack, which is not available
// here: an audio track format (mime type, sample rate, channels, bit rate, AAC profile).
package com.intel.inde.mp;

public abstract class AudioFormat extends MediaFormat {
    private final int sampleRate;
    private final int channelCount;
    private int bitRateInBytes;
    private int profile;

    protected AudioFormat(String mimeType, int sampleRate, int channelCount) {
        super(mimeType);
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void setAudioBitrateInBytes(int bitRate) {
        bitRateInBytes = bitRate;
    }

    public void setAudioProfile(int profile) {
        this.profile = profile;
    }
}
