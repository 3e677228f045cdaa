/*
 * Image view that can draw its content shifted for a single frame. setBounds stores an offset, and
 * the next onDraw translates the canvas by its negative and then clears it.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawingImageView extends ImageView {
    private PointF bound;

    public DrawingImageView(Context context) {
        super(context);
    }

    public DrawingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBounds(PointF p) {
        this.bound = p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bound != null) {
            canvas.save();
            // An offset of (20, 10) draws the image 20 px left and 10 px up.
            canvas.translate(-bound.x, -bound.y);
            super.onDraw(canvas);
            canvas.translate(bound.x, bound.y);
            canvas.restore();
            // One-shot: later redraws are unshifted unless setBounds is called again.
            this.bound = null;
        } else
            super.onDraw(canvas);
    }
}
