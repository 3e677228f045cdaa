/*
 * Renders a fixed block of text, which may span several lines, onto each overlay canvas. It does
 * this by laying out an Android TextView off-screen and drawing the view's cached bitmap. The
 * constructor stores the style and alignment and configures the view. On the first drawCanvas, the
 * view is measured against the canvas minus the margins, ensureMetrics places it, and the view's
 * drawing cache becomes the bitmap that every later frame reuses. finalize releases that bitmap
 * and the view.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.intel.inde.mp.domain.graphics.IEglUtil;
import com.intel.inde.mp.effects.OverlayEffect;

public class TextMultiLineOverlayEffect extends OverlayEffect {

    /**
     * Canvas x of the bitmap's left edge, set by ensureMetrics on the first draw and used by every
     * later drawBitmap call.
     */
    protected float currentLeftPosition = 0;

    protected float currentTopPosition = 0;

    /**
     * Gap kept between the text block and the canvas edges; initTextView replaces this default 10
     * with 10 dp in pixels, e.g. 20 at density 2.0.
     */
    protected int margin = 10;

    protected CharSequence staticText = "";

    protected HorizontalAlign horizontalAlign;
    protected VerticalAlign verticalAlign;
    /**
     * Stays null until the first drawCanvas; once it is non-null, later frames skip measuring and
     * positioning.
     */
    Bitmap drawingCache;
    protected Paint paint;
    private Context context;
    private TextView textView;
    private Typeface typeface = Typeface.DEFAULT;
    private float textSize = 14;
    private int textColor = Color.BLACK;
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Constructs Effect
     * @param angle
     * @param eglUtil
     * @param context
     * @param text - will be used to create TextView inside Effect to draw subtitles
     * @param typeface
     * @param textSize
     * @param textColor
     * @param backgroundColor
     * @param horizontalAlign
     * @param verticalAlign
     */
    public TextMultiLineOverlayEffect(int angle, IEglUtil eglUtil, Context context, CharSequence text, Typeface typeface, float textSize, int textColor, int backgroundColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(angle, eglUtil);
        this.context = context;
        this.staticText = text;
        this.typeface = typeface;
        this.textSize = textSize;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;

        paint = new Paint();
        paint.setAntiAlias(true);

        // Must run after every field above is assigned, because the view reads text, typeface,
        // size, colours and alignment from them.
        initTextView();
    }

    private void initTextView() {
        textView = new TextView(context);
        final int padding10 = (int) (10 * context.getResources().getDisplayMetrics().density);
        // Padding and margin both use the same 10 dp converted to pixels, so the text sits 10 dp
        // inside its background and the background 10 dp from the canvas edge.
        margin = (int) (10 * context.getResources().getDisplayMetrics().density);

        textView.setPadding(padding10, padding10, padding10, padding10);
        textView.setText(staticText);

        textView.setTypeface(typeface);
        // The size is read as dp, so it scales with screen density rather than being a raw pixel
        // size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        textView.setTextColor(textColor);
        // A transparent colour leaves the view with no background set at all.
        if (backgroundColor != Color.TRANSPARENT) {
            textView.setBackgroundColor(backgroundColor);
        }

        // horizontalAlign must not be null, since a switch on a null enum throws
        // NullPointerException; the same holds for both switches in ensureMetrics.
        switch (horizontalAlign) {
            case LEFT:
                textView.setGravity(Gravity.LEFT);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                break;
            case CENTER:
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            case RIGHT:
                textView.setGravity(Gravity.RIGHT);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                break;
        }

        // Enables the bitmap that getDrawingCache returns in drawCanvas; while it is disabled,
        // that call builds no bitmap.
        textView.setDrawingCacheEnabled(true);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        // Measuring, positioning and rendering happen only once; later frames reuse the bitmap and
        // the positions even if the canvas size changes.
        if (drawingCache == null) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // AT_MOST lets the view wrap its text to no more than the canvas size minus a margin
            // on each side, e.g. a 1280-wide canvas with margin 20 allows 1240.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(width - margin * 2, View.MeasureSpec.AT_MOST);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(height - margin * 2, View.MeasureSpec.AT_MOST);

            textView.measure(measuredWidth, measuredHeight);

            int measuredTextWidth = textView.getMeasuredWidth();
            int measuredTextHeight = textView.getMeasuredHeight();

            ensureMetrics(width, height, measuredTextWidth, measuredTextHeight);

            // layout gives the view its measured bounds, so the drawing cache is built at exactly
            // that size.
            textView.layout(0, 0, measuredTextWidth, measuredTextHeight);

            drawingCache = textView.getDrawingCache();
        }

        canvas.drawBitmap(drawingCache, currentLeftPosition, currentTopPosition, paint);
    }

    @Override
    protected void finalize() {
        super.finalize();
        if (textView != null) {
            // The cache is switched off and the bitmap recycled so the pixel memory is freed at
            // once instead of waiting for the bitmap to be collected.
            textView.setDrawingCacheEnabled(false);
            textView = null;
        }

        if (drawingCache != null) {
            drawingCache.recycle();
            drawingCache = null;
        }

        context = null;
    }

    protected void ensureMetrics(int width, int height, int measuredTextWidth, int measuredTextHeight) {
        // With width 1280, text width 400 and margin 20: LEFT gives 20, CENTER gives round(880 /
        // 2) = 440, and RIGHT gives 1280 - 20 - 400 = 860.
        switch (horizontalAlign) {
            case LEFT:
                currentLeftPosition = margin;
                break;
            case CENTER:
                currentLeftPosition = Math.round((width - measuredTextWidth) / 2.0f);
                break;
            case RIGHT:
                currentLeftPosition = width - margin - measuredTextWidth;
                break;
        }

        switch (verticalAlign) {
            case TOP:
                currentTopPosition = margin;
                break;
            case CENTER:
                // With height 720 and text height 101, CENTER gives round(619 / 2.0) =
                // round(309.5) = 310.
                currentTopPosition = Math.round((height - measuredTextHeight) / 2.0f);
                break;
            case BOTTOM:
                currentTopPosition = height - margin - measuredTextHeight;
                break;
        }
    }
}
