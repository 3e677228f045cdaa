// Stand-in for com.intel.inde.mp.android.AudioFormatAndroid of the Intel INDE Media Pack, which is
// not available here: the Android audio format (mime type, sample rate, channel count).
package com.intel.inde.mp.android;

import com.intel.inde.mp.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {
    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(mimeType, sampleRate, channelCount);
    }
}
