// Stand-in for com.intel.inde.mp.effects.SepiaEffect of the Intel INDE Media Pack (in the variant
// with red, green and blue weights that this app calls), which is not available here: tones each
// frame. Each channel becomes the frame's luminance times 0.8 * (1 + weight), so the default
// weights 0.7 / 0.3 / 0.12 give about 1.36 / 1.04 / 0.90 of the grey value.
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class SepiaEffect extends VideoEffect {
    private final float red;
    private final float green;
    private final float blue;

    public SepiaEffect(int angle, IEglUtil eglUtil, float red, float green, float blue) {
        super(angle, eglUtil);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        float r = 0.8f * (1 + red);
        float g = 0.8f * (1 + green);
        float b = 0.8f * (1 + blue);
        drawFiltered(frame, new ColorMatrix(new float[]{
                0.299f * r, 0.587f * r, 0.114f * r, 0, 0,
                0.299f * g, 0.587f * g, 0.114f * g, 0, 0,
                0.299f * b, 0.587f * b, 0.114f * b, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
