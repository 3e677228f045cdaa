// Stand-in for com.intel.inde.mp.domain.FileSegment of the Intel INDE Media Pack, which is not
// available here: the time window of an effect in microseconds; (0, 0) means the whole file.
package com.intel.inde.mp.domain;

public class FileSegment {
    private final long left;
    private final long right;

    public FileSegment(long left, long right) {
        this.left = left;
        this.right = right;
    }

    public long left() {
        return left;
    }

    public long right() {
        return right;
    }
}
