/*
 * Turns each frame into a pencil sketch on the CPU: drawFrame copies the bitmap's pixels into an
 * array, builds a grey image and its negative, blurs the negative with two passes of boxBlur
 * (rows, then columns), colour-dodges the grey by the blurred negative and writes the mixed grey
 * result back into the same bitmap.
 */
package com.intel.inde.mp.effects;

import android.graphics.Bitmap;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Pencil sketch: each frame becomes grey, is colour-dodged with its own blurred negative (edges
 * stay dark, flat areas turn white), and the sketch is mixed with the grey frame by intensity
 * (0..1; 1 is the pure sketch).
 */
public class SketchEffect extends VideoEffect {

    private static final int BLUR_RADIUS = 4;

    private final float intensity;

    public SketchEffect(int angle, IEglUtil eglUtil, float intensity) {
        super(angle, eglUtil);
        this.intensity = intensity;
    }

    @Override
    protected void drawFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Pixels are read row-major with stride width, so pixel (x, y) sits at y * width + x;
        // boxBlur and index rely on this layout.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] gray = new int[pixels.length];
        int[] negative = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Integer luma weights summing to 1000 keep the result within 0..255; pure red
            // 0xffff0000 gives 299 * 255 / 1000 = 76.
            gray[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            negative[i] = 255 - gray[i];
        }
        // Blurring rows and then columns gives a 9 by 9 box average (radius 4 each way) at the
        // cost of two 9-wide passes.
        int[] blurred = boxBlur(boxBlur(negative, width, height, true), width, height, false);

        for (int i = 0; i < pixels.length; i++) {
            int g = gray[i];
            int b = blurred[i];
            // The b >= 255 case avoids division by zero. For g = 100 and b = 55 the dodge is 25500
            // / 200 = 127, and any b of 155 or more makes it 255.
            int dodge = b >= 255 ? 255 : Math.min(255, g * 255 / (255 - b));
            // With intensity 0.5, g = 100 and dodge = 255 the value is round(177.5) = 178.
            int value = Math.round(g + (dodge - g) * intensity);
            // The original alpha byte is kept; only the colour channels are replaced by the grey
            // value.
            pixels[i] = (pixels[i] & 0xff000000) | (value << 16) | (value << 8) | value;
        }
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * One pass of a box blur of BLUR_RADIUS along rows or columns.
     */
    private static int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            int sum = 0;
            int count = 0;
            // Sliding window: i starts at -BLUR_RADIUS so the first BLUR_RADIUS + 1 samples are
            // summed before position 0 is written, and each step adds the sample entering at i + 4
            // and drops the one leaving at i - 5.
            for (int i = -BLUR_RADIUS; i < length; i++) {
                int add = i + BLUR_RADIUS;
                if (add < length) {
                    sum += in[index(line, add, width, horizontal)];
                    count++;
                }
                int remove = i - BLUR_RADIUS - 1;
                if (remove >= 0) {
                    sum -= in[index(line, remove, width, horizontal)];
                    count--;
                }
                if (i >= 0 && i < length) {
                    // count shrinks at the ends, so edges average fewer samples: position 0
                    // averages 0..4 (count 5), position 5 averages 1..9 (count 9).
                    out[index(line, i, width, horizontal)] = sum / count;
                }
            }
        }
        return out;
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        // Horizontal passes walk row line; vertical passes walk column line, stepping position
        // rows down.
        return horizontal ? line * width + position : position * width + line;
    }
}
