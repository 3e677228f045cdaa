/*
 * Fades text in and out without moving it: calculatePosition does nothing, so the current position
 * is left untouched each frame and only BaseFadeTextEffect's alpha curve changes over the segment.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public class TextFadeInEffect extends BaseMoveTextEffect {


    public TextFadeInEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                      Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                      HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }

    protected void calculatePosition(long timeProgress) {
    }
}
