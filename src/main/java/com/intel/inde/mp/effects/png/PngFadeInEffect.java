/*
 * Fades a centered PNG overlay in over the first effectDuration of its segment, then keeps it
 * opaque until the segment ends. Each applyEffect call sets the paint alpha for the time before
 * handing on to the parent, and updateCoords recenters the bitmap on each draw.
 */
package com.intel.inde.mp.effects.png;

import android.graphics.Canvas;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class PngFadeInEffect extends PngOverlayEffect {

	public PngFadeInEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
		super(duration, bitmapUri, out, rotateAngle, eglUtil);
	}

	@Override
	public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
		calculateAlpha(timeProgress);

		super.applyEffect(inputTextureId, timeProgress, transformMatrix);
	}

	protected void calculateAlpha(long timeProgress) {
		float currentAlpha = 255;
		// Alpha is 0 at or outside the segment edges; from inEffectEnd to outEffectEnd it stays
		// 255, so the bitmap does not fade out.
		if (timeProgress <= inEffectStart || timeProgress >= outEffectEnd) {
			currentAlpha = 0;
		} else {
			if (timeProgress < inEffectEnd) {
				float timeCurrent = timeProgress - inEffectStart;
				// Quadratic ramp: with effectDuration 1,000,000 and 500,000 into the segment,
				// alpha is 255 * 0.25 = 63.75, rounded to 64.
				currentAlpha = 255 * timeCurrent * timeCurrent
						/ (effectDuration * effectDuration);
			} else if (timeProgress > outEffectStart) {
				currentAlpha = 255;
			}
		}
		if (paint != null) {
			paint.setAlpha(Math.round(currentAlpha));
		}
	}

    @Override
    protected void updateCoords(Canvas canvas) {
        // Integer division: a 720-high canvas and a 101-high bitmap give top 309.
        dstRec.top = (canvas.getHeight() - overlayBitmap.getHeight()) / 2;
        dstRec.left = (canvas.getWidth() - overlayBitmap.getWidth()) / 2;
    }
}
