/*
 * Fills a circle with one colour; ColorChooser uses it as the background of the custom-colour
 * button.
 */
package ru.cyvavo.together.views.editor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MultiColorShape extends Drawable {
    private int		mColor;
    private Paint	mPaint = new Paint();

    public MultiColorShape(int color)
    {
        mPaint.setAntiAlias(true);

        setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        mPaint.setColor(mColor);
        // The radius is the centre x of the bounds, so bounds 0 to 40 wide give a circle of radius
        // 20 that touches both sides.
        canvas.drawCircle(b.centerX(), b.centerY(), b.centerX(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        return;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        return;
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    public void setColor(int color) {
        mColor = color;
        // We need to force the drawable to draw itself again.
        invalidateSelf();
    }
}
