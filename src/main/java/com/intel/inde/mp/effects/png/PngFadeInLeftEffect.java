/*
 * Slides a PNG in from the left edge to the horizontal center while the inherited alpha fades it
 * in, with quadratic easing over the fade-in window. Position comes each frame from the output
 * size captured at construction, and updateCoords is emptied so drawCanvas does not recenter it.
 */
package com.intel.inde.mp.effects.png;

import android.graphics.Canvas;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class PngFadeInLeftEffect extends BaseMovePngEffect {

    protected float width;
    protected float height;

    public PngFadeInLeftEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(duration, bitmapUri, out,rotateAngle, eglUtil);
        width = out.width();
        height = out.height();
    }

    @Override
    protected void updateCoords(Canvas canvas) {
    }

    protected void calculatePosition(long timeProgress) {
        // Outside the segment the bitmap is parked just off the left edge, vertically centered;
        // right and bottom are filled in, but drawCanvas reads only left and top.
        if(timeProgress <= inEffectStart || timeProgress >= outEffectEnd) {
            dstRec.top = (height - overlayBitmap.getHeight()) / 2;
            dstRec.left = - overlayBitmap.getWidth();
            dstRec.bottom = dstRec.top + height;
            dstRec.right = dstRec.left + width;
        }
        else {

            if (timeProgress < inEffectEnd) {
                float timeCurrent = timeProgress - inEffectStart;
                // fullLeftMove ends the slide at the centered left: width 1280 and a 200-wide
                // bitmap give 740, so left runs from -200 to 540, and halfway in time it is -200 +
                // 185 = -15. After inEffectEnd nothing updates, so the last value stays.
                float fullLeftMove = width - (width - overlayBitmap.getWidth()) / 2;
                int offsetLeft = (int) (fullLeftMove * timeCurrent * timeCurrent / (effectDuration * effectDuration));
                dstRec.left = (int) Math.floor(- overlayBitmap.getWidth() + offsetLeft);
                dstRec.top = (height - overlayBitmap.getHeight()) / 2;
                dstRec.right = dstRec.left + width;
                dstRec.bottom = dstRec.top + height;
            }
        }
    }

}
