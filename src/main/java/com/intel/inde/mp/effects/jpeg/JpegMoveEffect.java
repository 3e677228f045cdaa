package com.intel.inde.mp.effects.jpeg;

import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Slow pan over a still photo: the fitted picture is shown 1.2 times larger and moves from right
 * to left over duration, so the view travels from its left part to its right part.
 */
public class JpegMoveEffect extends JpegOverlayEffect {

    private static final float SCALE = 1.2f;

    private RectF base;

    public JpegMoveEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out, rotateAngle, eglUtil);
        base = new RectF(dstRec);
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        float width = base.width() * SCALE;
        float height = base.height() * SCALE;
        // The picture slides left by its whole surplus width: for a 1280 wide fit, 1536 wide
        // shown, the left edge goes from base.left to base.left - 256.
        float extra = width - base.width();
        float left = base.left - extra * getProgress(timeProgress);
        float top = base.centerY() - height / 2;
        dstRec.set(left, top, left + width, top + height);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }
}
