package com.intel.inde.mp.effects;

import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Transition: the frames go down to black during the last second of the segment (half the segment
 * when it is shorter than two seconds), the black layer thickening linearly. A whole-file segment
 * (0, 0) has no known end, so nothing fades. The timing and the black layer are FadeInEffect's.
 */
public class FadeOutEffect extends FadeInEffect {

    public FadeOutEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    protected int alphaAt(long timeProgress) {
        long outStart = getSegment().right() - effectDuration;
        if (getSegment().right() == 0 || effectDuration <= 0 || timeProgress <= outStart) {
            return 0;
        }
        return Math.round(255 * Math.min(1f, (float) (timeProgress - outStart) / effectDuration));
    }
}
