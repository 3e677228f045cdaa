// Stand-in for com.intel.inde.mp.android.VideoFormatAndroid of the Intel INDE Media Pack, which is
// not available here: the Android video format (mime type and frame size).
package com.intel.inde.mp.android;

import com.intel.inde.mp.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {
    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType, width, height);
    }
}
