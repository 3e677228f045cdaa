// Stand-in for com.intel.inde.mp.MediaFile of the Intel INDE Media Pack, which is not available
// here: one source file of a MediaComposer and the segments of it that go into the output.
package com.intel.inde.mp;

import com.intel.inde.mp.domain.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFile {
    private final File file;
    private final long durationInMicroSec;
    private final List<Pair<Long, Long>> segments = new ArrayList<Pair<Long, Long>>();

    MediaFile(File file, long durationInMicroSec) {
        this.file = file;
        this.durationInMicroSec = durationInMicroSec;
    }

    /**
     * Adds a window (start, end) in microseconds of this file to the output. Without segments the
     * whole file is used.
     */
    public void addSegment(Pair<Long, Long> segment) {
        segments.add(segment);
    }

    File getFile() {
        return file;
    }

    /**
     * The windows used for the output; the whole file when no segment was added.
     */
    List<Pair<Long, Long>> getUsedSegments() {
        if (segments.isEmpty()) {
            List<Pair<Long, Long>> whole = new ArrayList<Pair<Long, Long>>();
            whole.add(new Pair<Long, Long>(0L, durationInMicroSec));
            return whole;
        }
        return segments;
    }

    long getUsedDurationInMicroSec() {
        long duration = 0;
        for (Pair<Long, Long> segment : getUsedSegments()) {
            duration += Math.max(0, segment.right - segment.left);
        }
        return duration;
    }
}
