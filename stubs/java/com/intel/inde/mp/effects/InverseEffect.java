// Stand-in for com.intel.inde.mp.effects.InverseEffect of the Intel INDE Media Pack, which is not
// available here: turns each frame into its negative.
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class InverseEffect extends VideoEffect {

    public InverseEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        drawFiltered(frame, new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0}));
    }
}
