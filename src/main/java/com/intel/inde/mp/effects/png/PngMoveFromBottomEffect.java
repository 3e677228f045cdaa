/*
 * Raises a fully opaque PNG from below the frame to the vertical center during the fade-in window,
 * keeping it horizontally centered. It reuses the parent's captured width and height and its empty
 * updateCoords, and overrides calculateAlpha so alpha is 255 on every frame.
 */
package com.intel.inde.mp.effects.png;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class PngMoveFromBottomEffect extends PngFadeInLeftEffect {

    public PngMoveFromBottomEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out,rotateAngle, eglUtil);
    }

    protected void calculateAlpha(long timeProgress) {
        int currentAlpha = 255;

        paint.setAlpha(currentAlpha);
    }

    protected void calculatePosition(long timeProgress) {
        if(timeProgress <= inEffectStart || timeProgress >= outEffectEnd) {
            dstRec.left = (width - overlayBitmap.getWidth()) / 2;
            // Outside the segment the top sits at the frame height, just below the visible area.
            dstRec.top = height;
            dstRec.bottom = dstRec.top + height;
            dstRec.right = (width + overlayBitmap.getWidth()) / 2;

        }
        else {
            if (timeProgress < inEffectEnd) {
                float timeCurrent = timeProgress - inEffectStart;
                // Example: height 720 and a 120-high bitmap give fullTopMove 420, so top goes from
                // 720 to 300, and halfway in time offsetTop is 105 and top is 615. Once
                // inEffectEnd passes nothing updates, so the bitmap keeps the last top computed.
                float fullTopMove = height - (height - overlayBitmap.getHeight()) / 2;
                int offsetTop = (int) (fullTopMove * timeCurrent * timeCurrent / (effectDuration * effectDuration));
                dstRec.top = (int) Math.floor(height - offsetTop);
                dstRec.left = (width - overlayBitmap.getWidth()) / 2;
                dstRec.right = dstRec.left + width;
                dstRec.bottom = dstRec.top + height;
            }

        }

    }

}
