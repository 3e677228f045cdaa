/*
 * Image view whose size follows a fixed 600×433 background shape. AT_MOST mode gives exactly that
 * size, and EXACTLY mode scales the height to the given width. Each time, it also writes the size
 * plus padding into its layout params.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EditorImageGrid extends ImageView {
    public EditorImageGrid(Context context) {
        super(context);
    }

    public EditorImageGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorImageGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // In UNSPECIFIED mode neither branch runs, so the view measures as 0 by 0.
        int w = 0;
        int h = 0;

        int backWidth = 600;
        int backHeight = 433;

        // Height per unit of width, 433/600 ≈ 0.7217.
        float backImageAR = (float) backHeight / backWidth;

        if (specWidthMode == MeasureSpec.AT_MOST) {
            w = backWidth;
            h = backHeight;
            // Requires layout params to be already assigned, which means the view must have been
            // added to a parent.
            getLayoutParams().width = w + getPaddingsByWidth();
            getLayoutParams().height = h + getPaddingsByHeight();
        } else if (specWidthMode == MeasureSpec.EXACTLY) {
            // The parent has determined an exact width; keep the background aspect ratio.
            w = specWidthSize;
            // An exact width of 300 gives floor(300 × 0.7217) = 216.
            h = (int) Math.floor(specWidthSize * backImageAR);
            getLayoutParams().width = w + getPaddingsByWidth();
            getLayoutParams().height = h + getPaddingsByHeight();
        }

        setMeasuredDimension(w, h);
    }

    protected int getPaddingsByWidth() {
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getPaddingsByHeight() {
        return getPaddingBottom() + getPaddingTop();
    }

}
