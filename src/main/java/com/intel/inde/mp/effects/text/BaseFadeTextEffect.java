/*
 * Fades multi-line text in and out across its segment. setSegment fixes the fade-in and fade-out
 * windows, and each applyEffect call sets the paint alpha for the current time before the parent
 * draws. The moving text effects below share these window fields.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class BaseFadeTextEffect extends TextMultiLineOverlayEffect {

    /**
     * Default window length; shrunk to half the segment when the segment is shorter than two
     * windows, and never grown back.
     */
    protected long effectDuration = 1000000;

    protected long inEffectStart = 0;
    protected long inEffectEnd = 0;

    protected long outEffectStart = 0;
    protected long outEffectEnd = 0;


    public BaseFadeTextEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                       Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                       HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {

        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        calculateAlpha(timeProgress);

        super.applyEffect(inputTextureId, timeProgress, transformMatrix);
    }

    protected void calculateAlpha(long timeProgress) {
        float currentAlpha = 255;
        // At or outside the segment edges alpha is 0; between the two windows it stays 255. An
        // empty segment always lands here, so the divisions below never see a zero effectDuration.
        if (timeProgress <= inEffectStart || timeProgress >= outEffectEnd) {
            currentAlpha = 0;
        }
        else {
            if(timeProgress < inEffectEnd) {
                float timeCurrent = timeProgress - inEffectStart;
                // Fade-in is quadratic: with effectDuration 1,000,000, 250,000 into the segment
                // gives 255 * 0.0625, rounded to 16.
                currentAlpha = 255 * timeCurrent * timeCurrent / (effectDuration * effectDuration);
            }
            else
            if(timeProgress > outEffectStart) {
                float timeCurrent = timeProgress - outEffectStart;
                // The 0.95² factor makes the fade-out reach 0 at 95% of the window: 500,000 in
                // gives 255 - 63.75 / 0.9025, about 184; past 950,000 the value turns negative and
                // is clamped to 0 below.
                currentAlpha = 255 - 255 * timeCurrent * timeCurrent / (effectDuration * effectDuration * 0.95f * 0.95f);
                if(timeProgress == outEffectEnd) currentAlpha = 0;
            }
        }
        if(paint != null)
            paint.setAlpha(Math.round(Math.max(0f, currentAlpha)));
    }

    public void setSegment(FileSegment fileSegment) {
        super.setSegment(fileSegment);
        inEffectStart = fileSegment.left();
        outEffectEnd = fileSegment.right();
        // Example: a segment of 2,000,000–2,800,000 lasts 800,000, so effectDuration becomes
        // 400,000 and both windows meet at 2,400,000.
        long duration = outEffectEnd - inEffectStart;
        if (duration < effectDuration * 2) {
            effectDuration = duration / 2;
        }
        inEffectEnd = inEffectStart + effectDuration;
        outEffectStart = outEffectEnd - effectDuration;
    }
}
