/*
 * Slides text sideways into its laid-out position during the fade-in window and back out during
 * the fade-out window, both on a quadratic curve, while the inherited alpha fades it.
 * ensureMetrics takes the parent's position as rest and picks an off-screen start from the
 * alignment; calculatePosition interpolates between the two.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public class FadeMoveTextEffect extends BaseMoveTextEffect {

    protected float desiredLeftPosition;
    protected float desiredTopPosition;

    protected float startLeftPosition;
    protected float totalHorizontalMove;

    public FadeMoveTextEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                      Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                      HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }


    protected void calculatePosition(long timeProgress) {
        if(timeProgress <= inEffectStart || timeProgress >= outEffectEnd) {
            // Outside the segment the text waits at the off-screen start.
            currentLeftPosition = startLeftPosition;
        }
        else {

            if(timeProgress < inEffectEnd) {
                float timeCurrent = timeProgress - inEffectStart;
                // Example: start -300 and rest 490 give totalHorizontalMove 790; halfway through
                // the fade-in left is -300 + 790 * 0.25 = -102.5.
                currentLeftPosition = startLeftPosition + totalHorizontalMove * timeCurrent * timeCurrent / (effectDuration * effectDuration);
            }
            else
            if(timeProgress > outEffectStart) {
                float timeCurrent = timeProgress - outEffectStart;
                // Mirror of the fade-in: the text leaves rest slowly, speeds up, and is back at
                // the start when the window ends.
                currentLeftPosition = desiredLeftPosition - totalHorizontalMove * timeCurrent * timeCurrent / (effectDuration * effectDuration);
                if(timeProgress == outEffectEnd) currentLeftPosition = startLeftPosition;
            }
            else
            {
                if (currentLeftPosition != desiredLeftPosition)
                    currentLeftPosition = desiredLeftPosition;
            }
        }
    }


    @Override
    protected void ensureMetrics(int contentWidth, int contentHeight, int textWidth, int textHeight) {
        super.ensureMetrics(contentWidth, contentHeight, textWidth, textHeight);
        desiredLeftPosition = currentLeftPosition;
        desiredTopPosition =  currentTopPosition;

        // LEFT and CENTER text enters from beyond the left edge, RIGHT text from beyond the right
        // edge.
        switch (horizontalAlign) {
            case CENTER:
                startLeftPosition = 0 - textWidth ;
                break;
            case LEFT:
                startLeftPosition = 0 - textWidth;
                break;
            case RIGHT:
                startLeftPosition = contentWidth;
                break;
            default:
                break;
        }
        currentLeftPosition = startLeftPosition;
        // Signed distance: negative when the start lies to the right of the rest position.
        totalHorizontalMove = desiredLeftPosition - startLeftPosition;


    }



}
