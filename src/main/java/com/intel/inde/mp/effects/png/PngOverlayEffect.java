/*
 * Draws a bitmap overlay at its native size on each frame, placed by updateCoords, and derives
 * fade-in and fade-out windows from the segment it is given. The time-based subclasses read these
 * window fields, which stay 0 until setSegment runs.
 */
package com.intel.inde.mp.effects.png;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;
import com.intel.inde.mp.effects.jpeg.JpegOverlayEffect;

public class PngOverlayEffect extends JpegOverlayEffect {

	/**
	 * Default window length, in the same units as the segment bounds; setSegment can only shrink
	 * it, never grow it back.
	 */
	protected long effectDuration = 1000000;

	protected long inEffectStart = 0;
	protected long inEffectEnd = 0;

	protected long outEffectStart = 0;
	protected long outEffectEnd = 0;


	public PngOverlayEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
		super(duration, bitmapUri, out,rotateAngle,  eglUtil);
	}

	protected void initTransitionValues(Resolution out) {
		// Source and destination both start out covering the whole output frame.
		srcRec = new Rect(0, 0, out.width(), out.height());
        dstRec = new RectF(0, 0, out.width(), out.height());
	}

    protected void updateCoords(Canvas canvas) {
        dstRec.top = (canvas.getHeight() - overlayBitmap.getHeight()) / 2;
        dstRec.left = (canvas.getWidth() - overlayBitmap.getWidth()) / 2;
    }

	@Override
	public void setSegment(FileSegment fileSegment) {
		super.setSegment(fileSegment);

        inEffectStart = fileSegment.left();
		outEffectEnd = fileSegment.right();
		// Windows are capped at half the segment so they never overlap: a segment of 0–1,500,000
		// gives effectDuration 750,000, and inEffectEnd and outEffectStart both land at 750,000.
		long duration = outEffectEnd - inEffectStart;
        if (duration < effectDuration * 2) {
            effectDuration = duration / 2;
        }
        inEffectEnd = inEffectStart + effectDuration;
        outEffectStart = outEffectEnd - effectDuration;
	}


    @Override
    protected void drawCanvas(Canvas canvas) {
        // Coordinates are refreshed before drawing; only left and top are used, and paint carries
        // whatever alpha a subclass set.
        updateCoords(canvas);
        canvas.drawBitmap(overlayBitmap, dstRec.left, dstRec.top, paint);
    }
}
