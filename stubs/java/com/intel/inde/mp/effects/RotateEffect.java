// Stand-in for com.intel.inde.mp.effects.RotateEffect of the Intel INDE Media Pack, which is not
// available here: turns each frame by the angle (degrees) around its centre.
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class RotateEffect extends VideoEffect {

    public RotateEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        Bitmap source = frame.copy(Bitmap.Config.ARGB_8888, false);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        canvas.rotate(angle, frame.getWidth() / 2f, frame.getHeight() / 2f);
        canvas.drawBitmap(source, 0, 0, null);
        source.recycle();
    }
}
