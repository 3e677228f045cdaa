/*
 * Adds a position step in front of the fading text effect: on every frame the subclass may update
 * the current text position from the time, then the inherited applyEffect sets alpha and draws, so
 * moving text also fades.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public abstract class BaseMoveTextEffect extends BaseFadeTextEffect {


    public BaseMoveTextEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                       Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                       HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }


    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        calculatePosition(timeProgress);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }
    /**
     * Implementations compare timeProgress with the window fields set in setSegment and write the
     * inherited current position.
     */
    protected abstract void calculatePosition(long timeProgress);
}
