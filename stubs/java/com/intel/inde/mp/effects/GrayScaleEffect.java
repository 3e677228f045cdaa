// Stand-in for com.intel.inde.mp.effects.GrayScaleEffect of the Intel INDE Media Pack, which is not
// available here: turns each frame grey.
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class GrayScaleEffect extends VideoEffect {

    public GrayScaleEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        drawFiltered(frame, matrix);
    }
}
