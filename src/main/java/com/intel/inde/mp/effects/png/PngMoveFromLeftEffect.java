/*
 * Slides the PNG in from the left like its parent but without fading: calculateAlpha ignores the
 * time and sets alpha 255 on every frame.
 */
package com.intel.inde.mp.effects.png;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class PngMoveFromLeftEffect extends PngFadeInLeftEffect {

    public PngMoveFromLeftEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out,rotateAngle, eglUtil);
    }

    protected void calculateAlpha(long timeProgress) {
        int currentAlpha = 255;
        paint.setAlpha(currentAlpha);
    }

}
