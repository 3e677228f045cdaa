// Stand-in for com.intel.inde.mp.domain.Resolution of the Intel INDE Media Pack, which is not
// available here: a frame size, comparable by value (callers count videos per resolution).
package com.intel.inde.mp.domain;

public class Resolution {
    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resolution)) return false;
        Resolution other = (Resolution) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }
}
