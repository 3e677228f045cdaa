/*
 * Draws one line of text straight onto each overlay canvas with Paint, optionally over a filled
 * background box. The constructor stores the style and alignment and builds the paints. drawCanvas
 * measures the text on every frame, lets ensureMetrics fix the baseline position on the first
 * call, and then draws the box and the text. Unlike the multi-line effect, the text size here is
 * in raw pixels.
 */
package com.intel.inde.mp.effects.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;
import com.intel.inde.mp.effects.OverlayEffect;

public class TextSingleLineOverlayEffect extends OverlayEffect {

    private float topStart = 0;
    private float leftStart = 0;
    /**
     * A fixed 100-pixel gap from the canvas edges, not scaled by density.
     */
    private float margin = 100;
    /**
     * Horizontal space added on each side of the text inside the background box.
     */
    private int padding = 10;
    private Paint textPaint;
    /**
     * Font metrics used for the box height, filled only when a background is drawn; top lies above
     * the baseline (negative) and bottom below it.
     */
    private FontMetrics fm;
    private Paint pathPaint;
    protected CharSequence staticText = "";
    private HorizontalAlign horizontalAlign;
    private VerticalAlign verticalAlign;
    private Typeface typeface = Typeface.DEFAULT;
    private float textSize = 40;
    private int textColor = Color.BLACK;
    private int backgroundColor = Color.TRANSPARENT;
    /**
     * Applied after the colour, so it replaces the background colour's own alpha.
     */
    private int backgroundAlpha;

    public TextSingleLineOverlayEffect(int angle, IEglUtil eglUtil, CharSequence text, Typeface typeface, float textSize, int textColor, int backgroundColor, int backgroundAlpha, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(angle, eglUtil);this.staticText = text;
        this.typeface = typeface;
        this.textSize = textSize;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.backgroundAlpha = backgroundAlpha;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;

        initPaint();
    }

    private void initPaint() {
        // A transparent background leaves pathPaint and fm null, which drawCanvas uses to skip the
        // box.
        if (backgroundColor != Color.TRANSPARENT) {
            fm = new FontMetrics();

            pathPaint = new Paint();
            pathPaint.setStyle(Paint.Style.FILL);

            pathPaint.setColor(backgroundColor);
            pathPaint.setAlpha(backgroundAlpha);

            // Same typeface and size as textPaint, so its measured width and metrics match the
            // drawn text.
            pathPaint.setTypeface(this.typeface);
            pathPaint.setTextSize(textSize);
            pathPaint.getFontMetrics(fm);
        }

        textPaint = new Paint();
        textPaint.setTypeface(this.typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // Stays 0 without a background, so vertical placement then treats the text as having no
        // height.
        float boxHeight = 0.f;
        float measuredTextWidth;

        if (pathPaint != null) {
            measuredTextWidth = pathPaint.measureText(staticText.toString());
            if (fm != null) {
                boxHeight = fm.bottom - fm.top;
            }
        } else {
            measuredTextWidth = textPaint.measureText(staticText.toString());
        }

        ensureMetrics(width, height, measuredTextWidth, boxHeight);

        if ((pathPaint != null) && (fm != null)) {
            // drawText takes y as the baseline, so adding fm.top and fm.bottom to it spans the
            // full font height; the box is padding * 2 wider than the text, and the text starts
            // padding in from the box's left edge.
            canvas.drawRect(leftStart, topStart + fm.top, leftStart + (padding * 2) + measuredTextWidth, topStart + fm.bottom, pathPaint);
            canvas.drawText(staticText.toString(), leftStart + padding, topStart, textPaint);
        } else {
            canvas.drawText(staticText.toString(), leftStart, topStart, textPaint);
        }
    }

    private void ensureMetrics(float width, float height, float measuredTextWidth, float boxHeight) {
        // Positions are computed only while both are still 0, so normally just on the first frame;
        // later frames reuse them even if the text width or the canvas changes.
        if ((topStart == 0) && (leftStart == 0)) {
            switch (horizontalAlign) {
                case LEFT:
                    leftStart = margin;
                    break;
                case CENTER:
                    leftStart = (width - measuredTextWidth) / 2;
                    break;
                case RIGHT:
                    // With width 1280, text width 300 and margin 100: RIGHT gives 880, CENTER
                    // gives 490, and LEFT gives 100.
                    leftStart = width - margin - measuredTextWidth;
                    break;
            }

            switch (verticalAlign) {
                case TOP:
                    // topStart is used as the baseline, so TOP places the baseline, not the tops
                    // of the glyphs, 100 px down.
                    topStart = margin;
                    break;
                case CENTER:
                    topStart = (height - boxHeight) / 2;
                    break;
                case BOTTOM:
                    topStart = height - margin - boxHeight;
                    break;
            }
        }
    }
}
