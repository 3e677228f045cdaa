// Stand-in for com.intel.inde.mp.effects.BlurEffectRS of the Intel INDE Media Pack, which is not
// available here (the real one blurs with RenderScript): blurs each frame by shrinking it by the
// radius and drawing it back at full size with filtering.
package com.intel.inde.mp.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class BlurEffectRS extends VideoEffect {
    private final int radius;

    public BlurEffectRS(int angle, Context context, IEglUtil eglUtil, int radius) {
        super(angle, eglUtil);
        this.radius = radius;
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        int scale = Math.max(1, radius);
        Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, frame.getWidth() / scale),
                Math.max(1, frame.getHeight() / scale), true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(frame).drawBitmap(small, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()), paint);
        small.recycle();
    }
}
