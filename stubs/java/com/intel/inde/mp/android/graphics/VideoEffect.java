// Stand-in for com.intel.inde.mp.android.graphics.VideoEffect of the Intel INDE Media Pack, which
// is not available here: the base of the video effects. The real library renders each frame with
// OpenGL ES; this stand-in engine hands every effect the frame as a Bitmap instead.
package com.intel.inde.mp.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class VideoEffect implements IVideoEffect {
    protected final int angle;
    protected final IEglUtil eglUtil;
    private FileSegment segment = new FileSegment(0, 0);
    private Bitmap frame;

    public VideoEffect(int angle, IEglUtil eglUtil) {
        this.angle = angle;
        this.eglUtil = eglUtil;
    }

    @Override
    public void setSegment(FileSegment segment) {
        this.segment = segment;
    }

    @Override
    public FileSegment getSegment() {
        return segment;
    }

    /**
     * The frame the engine composes next, in place of the real library's input texture.
     */
    public void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        if (frame != null) {
            drawFrame(frame);
        }
    }

    /**
     * Changes the frame in place; the plain effect leaves it as it is.
     */
    protected void drawFrame(Bitmap frame) {
    }

    /**
     * Redraws the frame through a colour matrix.
     */
    protected static void drawFiltered(Bitmap frame, ColorMatrix matrix) {
        Bitmap source = frame.copy(Bitmap.Config.ARGB_8888, false);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(frame).drawBitmap(source, 0, 0, paint);
        source.recycle();
    }

    @Override
    protected void finalize() {
    }
}
