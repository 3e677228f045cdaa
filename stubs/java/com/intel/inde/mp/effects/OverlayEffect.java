// Stand-in for com.intel.inde.mp.effects.OverlayEffect of the Intel INDE Media Pack, which is not
// available here: an effect whose subclass draws over each frame with a Canvas.
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public abstract class OverlayEffect extends VideoEffect {

    public OverlayEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        drawCanvas(new Canvas(frame));
    }

    protected abstract void drawCanvas(Canvas canvas);
}
