package com.intel.inde.mp.effects.jpeg;

import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Transition: the picture (a still of the next clip) grows from the frame centre to its full
 * fitted size over duration.
 */
public class JpegZoomCenterEffect extends JpegOverlayEffect {

    private RectF base;

    public JpegZoomCenterEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out, rotateAngle, eglUtil);
        base = new RectF(dstRec);
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        float progress = getProgress(timeProgress);
        float halfWidth = base.width() * progress / 2;
        float halfHeight = base.height() * progress / 2;
        dstRec.set(base.centerX() - halfWidth, base.centerY() - halfHeight,
                base.centerX() + halfWidth, base.centerY() + halfHeight);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }
}
