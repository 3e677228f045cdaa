package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Transition: the frames come up from black during the first second of the segment (half the
 * segment when it is shorter than two seconds), the black layer thinning linearly.
 */
public class FadeInEffect extends VideoEffect {

    protected long effectDuration = 1000000;

    private int alpha = 0;

    public FadeInEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    public void setSegment(FileSegment segment) {
        super.setSegment(segment);
        long duration = segment.right() - segment.left();
        if (duration > 0 && duration < effectDuration * 2) {
            effectDuration = duration / 2;
        }
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        alpha = alphaAt(timeProgress);
        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }

    /**
     * Opacity of the black layer, 0 to 255, at the given time of the segment.
     */
    protected int alphaAt(long timeProgress) {
        long elapsed = timeProgress - getSegment().left();
        if (effectDuration <= 0 || elapsed >= effectDuration) {
            return 0;
        }
        return Math.round(255 * (1f - (float) Math.max(0, elapsed) / effectDuration));
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        if (alpha > 0) {
            new Canvas(frame).drawColor(Color.argb(alpha, 0, 0, 0));
        }
    }
}
