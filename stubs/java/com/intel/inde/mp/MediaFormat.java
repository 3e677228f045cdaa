// Stand-in for com.intel.inde.mp.MediaFormat of the Intel INDE Media Pack, which is not available
// here: the common type of the audio and video track formats.
package com.intel.inde.mp;

public abstract class MediaFormat {
    private final String mimeType;

    protected MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
