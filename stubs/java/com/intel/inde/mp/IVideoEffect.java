// Stand-in for com.intel.inde.mp.IVideoEffect of the Intel INDE Media Pack, which is not available
// here: a video effect the composer applies to every frame inside its segment.
package com.intel.inde.mp;

import com.intel.inde.mp.domain.FileSegment;

public interface IVideoEffect {
    /**
     * Time window of the effect in microseconds; (0, 0) means the whole file.
     */
    void setSegment(FileSegment segment);

    FileSegment getSegment();

    /**
     * Called by the composer once per frame inside the segment, with the frame's time in
     * microseconds.
     */
    void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix);
}
