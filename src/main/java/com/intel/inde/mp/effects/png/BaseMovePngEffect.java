/*
 * Inserts a position step ahead of the fading PNG overlay: on every frame the subclass first moves
 * dstRec for the current time, then the inherited applyEffect sets alpha and draws.
 */
package com.intel.inde.mp.effects.png;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public abstract class BaseMovePngEffect extends PngFadeInEffect {

    public BaseMovePngEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out,rotateAngle, eglUtil);
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        // Position goes first so the inherited applyEffect works with this frame's coordinates.
        calculatePosition(timeProgress);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }

    protected abstract void calculatePosition(long timeProgress);

}
