package com.intel.inde.mp.effects.jpeg;

import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Transition: the picture (a still of the next clip) slides in from the left edge over duration
 * and covers the frame at the end of the segment.
 */
public class JpegSlideInLeftEffect extends JpegOverlayEffect {

    private RectF base;
    private final float frameWidth;

    public JpegSlideInLeftEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out, rotateAngle, eglUtil);
        base = new RectF(dstRec);
        frameWidth = out.width();
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        float offset = -frameWidth * (1f - getProgress(timeProgress));
        dstRec.set(base.left + offset, base.top, base.right + offset, base.bottom);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }
}
