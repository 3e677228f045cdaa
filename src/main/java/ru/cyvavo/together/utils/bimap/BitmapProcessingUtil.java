package ru.cyvavo.together.utils.bimap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.BlurEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.SepiaEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.SketchEffectSpecific;

/**
 * The video filters applied to a photo on the CPU, for previews: the effect is chosen by the
 * filter screen's id (23 sepia, 24 inverse, 25 grayscale, 26 blur, 27 sketch) and tuned by its
 * specific, with the same defaults as AddEffectToVideoCommand (sepia 0.7/0.3/0.12, sketch 0.8,
 * blur 13).
 */
public class BitmapProcessingUtil {

    /**
     * A new bitmap with the effect; the source itself for an id that is no effect.
     */
    public static Bitmap applyEffect(int effectId, Bitmap source, BaseEffectSpecific specific) {
        if (specific == null) {
            specific = getDefaultSpecific(effectId);
        }
        if (effectId == 23) {
            SepiaEffectSpecific sepia = (SepiaEffectSpecific) specific;
            float r = 0.8f * (1 + (float) sepia.getRed());
            float g = 0.8f * (1 + (float) sepia.getGreen());
            float b = 0.8f * (1 + (float) sepia.getBlue());
            return filtered(source, new ColorMatrix(new float[]{
                    0.299f * r, 0.587f * r, 0.114f * r, 0, 0,
                    0.299f * g, 0.587f * g, 0.114f * g, 0, 0,
                    0.299f * b, 0.587f * b, 0.114f * b, 0, 0,
                    0, 0, 0, 1, 0}));
        } else if (effectId == 24) {
            return filtered(source, new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
        } else if (effectId == 25) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            return filtered(source, matrix);
        } else if (effectId == 26) {
            return blur(source, ((BlurEffectSpecific) specific).getRadius());
        } else if (effectId == 27) {
            return sketch(source, ((SketchEffectSpecific) specific).getThreshold());
        }
        return source;
    }

    /**
     * Default parameters of the effect; null for effects without parameters.
     */
    public static BaseEffectSpecific getDefaultSpecific(int effectId) {
        if (effectId == 23) {
            return new SepiaEffectSpecific(0.7, 0.3, 0.12);
        } else if (effectId == 27) {
            return new SketchEffectSpecific(8);
        } else if (effectId == 26) {
            return new BlurEffectSpecific(13);
        }
        return null;
    }

    private static Bitmap filtered(Bitmap source, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * Shrinks the photo by the radius and draws it back at full size with filtering.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        int scale = Math.max(1, radius);
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / scale),
                Math.max(1, source.getHeight() / scale), true);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(small, null, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        small.recycle();
        return result;
    }

    /**
     * Black lines on white: a pixel turns black where its brightness differs from its right or
     * lower neighbour by more than 255 - threshold (so a higher threshold draws more lines).
     */
    private static Bitmap sketch(Bitmap source, int threshold) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
        }
        int limit = 255 - threshold;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int dx = x + 1 < width ? Math.abs(gray[i] - gray[i + 1]) : 0;
                int dy = y + 1 < height ? Math.abs(gray[i] - gray[i + width]) : 0;
                int value = Math.max(dx, dy) > limit ? 0 : 255;
                pixels[i] = (pixels[i] & 0xff000000) | (value << 16) | (value << 8) | value;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
