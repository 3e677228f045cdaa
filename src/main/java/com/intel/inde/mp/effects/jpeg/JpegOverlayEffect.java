package com.intel.inde.mp.effects.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.IEglUtil;
import com.intel.inde.mp.effects.OverlayEffect;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.cyvavo.core.utils.log.TLog;

/**
 * Draws a still picture over the frames. The picture is read from bitmapUri, turned by rotateAngle
 * degrees (its EXIF orientation) and fitted into the output frame, centred, with its aspect kept.
 * Subclasses move or scale dstRec over time; duration is the length of that animation in
 * microseconds.
 */
public class JpegOverlayEffect extends OverlayEffect {

    protected Paint paint;
    protected Rect srcRec;
    protected RectF dstRec;
    protected Bitmap overlayBitmap;

    protected final long duration;

    public JpegOverlayEffect(long duration, Uri bitmapUri, Resolution out, int rotateAngle, IEglUtil eglUtil) {
        super(rotateAngle, eglUtil);
        this.duration = duration;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        overlayBitmap = loadBitmap(bitmapUri.getString(), out, rotateAngle);
        initTransitionValues(out);
    }

    /**
     * Source is the whole picture, destination the picture fitted into the output frame. For a
     * 1000x1000 picture in 1280x720 that is (280, 0, 1000, 720).
     */
    protected void initTransitionValues(Resolution out) {
        srcRec = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        dstRec = fitRect(out.width(), out.height());
    }

    protected RectF fitRect(float frameWidth, float frameHeight) {
        float scale = Math.min(frameWidth / overlayBitmap.getWidth(), frameHeight / overlayBitmap.getHeight());
        float width = overlayBitmap.getWidth() * scale;
        float height = overlayBitmap.getHeight() * scale;
        float left = (frameWidth - width) / 2;
        float top = (frameHeight - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Share of the animation done at timeProgress, 0..1, counted from the start of the segment.
     */
    protected float getProgress(long timeProgress) {
        if (duration <= 0) return 1f;
        float progress = (float) (timeProgress - getSegment().left()) / duration;
        return Math.max(0f, Math.min(1f, progress));
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        canvas.drawBitmap(overlayBitmap, srcRec, dstRec, paint);
    }

    /**
     * Decodes the picture, halving it while it stays at least as large as the output frame, and
     * turns it upright.
     */
    private static Bitmap loadBitmap(String path, Resolution out, int rotateAngle) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= out.width()
                && options.outHeight / (sampleSize * 2) >= out.height()) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(path, options);
        if (bitmap != null && rotateAngle % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateAngle);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Reads the file as a plain stream (not by its file descriptor); null when it can't be read.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            TLog.e(JpegOverlayEffect.class, "Can't read picture ", path, TLog.getStackTraceString(e));
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void finalize() {
        super.finalize();
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }
}
