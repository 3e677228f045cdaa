// Stand-in for com.intel.inde.mp.domain.Pair of the Intel INDE Media Pack, which is not available
// here: a pair of values, e.g. a (start, end) window in microseconds.
package com.intel.inde.mp.domain;

public class Pair<T1, T2> {
    public final T1 left;
    public final T2 right;

    public Pair(T1 left, T2 right) {
        this.left = left;
        this.right = right;
    }
}
