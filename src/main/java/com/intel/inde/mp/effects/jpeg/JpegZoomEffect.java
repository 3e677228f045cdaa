/*
 * Zooms a still picture by rewriting the inherited dstRec on every frame from a saved copy of the
 * fitted rectangle and the animation progress, then letting the parent draw the picture into it.
 */
package com.intel.inde.mp.effects.jpeg;

import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Slow zoom into a still photo: over duration the fitted picture grows from 1.0 to 1.25 times its
 * size around the frame centre.
 */
public class JpegZoomEffect extends JpegOverlayEffect {

    private static final float MAX_ZOOM = 0.25f;

    private RectF base;

    public JpegZoomEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out, rotateAngle, eglUtil);
        // The copy is the fixed reference; each frame scales from it rather than from the previous
        // frame's dstRec.
        base = new RectF(dstRec);
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        // At progress 0.5 the scale is 1.125: a 720x720 fit centred at (640, 360) becomes 810x810,
        // spanning (235, -45) to (1045, 765), past the frame edges.
        float scale = 1f + MAX_ZOOM * getProgress(timeProgress);
        float halfWidth = base.width() * scale / 2;
        float halfHeight = base.height() * scale / 2;
        dstRec.set(base.centerX() - halfWidth, base.centerY() - halfHeight,
                base.centerX() + halfWidth, base.centerY() + halfHeight);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }
}
