/*
 * Bounces text vertically into place: in the fade-in window it rises from below its laid-out top,
 * reaches it, and rebounds downward once in a smaller arc; in the fade-out window it makes that
 * small dip again and then drops back to the start. ensureMetrics sizes the launch speed to the
 * window, and calculatePosition walks bounce segments in seconds to find the top position.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public class BounceUpTextEffect extends BaseMoveTextEffect {

    protected float desiredTopPosition;

    private float startTopPosition;

    private double angle = 0.5 * Math.PI;
    private float velocity = 1900;
    // should be > 0 && <= 1
    private float elastic = 0.3f;
    /**
     * Positive gravity, with canvas y growing downward, pulls the text toward smaller top values,
     * that is upward.
     */
    private float gravity = 10000;
    // bounce count
    private int nMaxBounds = 1;
    private double vy = 0;

    public BounceUpTextEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                     Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                     HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }


    protected void calculatePosition(long timeProgress) {
        int nb = 0;
        // Between the windows the text sits at rest; outside the segment nothing is updated.
        if(timeProgress > inEffectEnd && timeProgress < outEffectStart) {
            currentTopPosition = desiredTopPosition;
        } else
        if(timeProgress >= inEffectStart && timeProgress <= outEffectEnd) {
            vy = velocity * Math.sin(angle);
            double segDuration = 2 * vy / gravity;
            double startSegmentTime = 0;
            double endSegmentTime = segDuration / 2;
            if(timeProgress <= inEffectEnd) {
                // With effectDuration 1,000,000 and vy 6250, segDuration is 1.25 s: the rise fills
                // 0–0.625 s and the one bounce 0.625–1.0 s, ending at rest exactly at inEffectEnd.
                float timeCurrent = (timeProgress - inEffectStart) / 1000000f;
                segDuration = 2 * vy / gravity;
                startSegmentTime = 0;
                endSegmentTime = segDuration / 2;
                // Each pass moves to the next bounce, shorter by elastic; beyond nMaxBounds the
                // position stays as it was.
                while(nb <= nMaxBounds && endSegmentTime < timeCurrent) {
                    vy *= elastic;
                    segDuration *= elastic;
                    startSegmentTime = endSegmentTime;
                    endSegmentTime += segDuration;
                    nb++;
                }
                if(nb <= nMaxBounds) {
                    double delta = (timeCurrent - startSegmentTime);
                    if(nb == 0) {
                        currentTopPosition = (float) (startTopPosition + (0 - gravity * delta / 2 )* delta);
                    } else {
                        // With vy 1875 the text dips about 176 px below rest and is back 0.375 s
                        // later.
                        currentTopPosition = (float) (desiredTopPosition + (vy - gravity * delta / 2 )* delta);
                    }
                }
            } else
            if(timeProgress >= outEffectStart)  {
                float timeCurrent = (timeProgress - outEffectStart) / 1000000f;
                vy = velocity * Math.sin(angle) * elastic;
                segDuration = 2 * vy / gravity;
                startSegmentTime = 0;
                endSegmentTime = segDuration;
                while(nb <= nMaxBounds && endSegmentTime < timeCurrent) {
                    vy /= elastic;
                    segDuration /= elastic;
                    startSegmentTime = endSegmentTime;
                    endSegmentTime += segDuration;
                    nb++;
                }
                if(nb <= nMaxBounds) {
                    double delta = (timeCurrent - startSegmentTime);
                    // After the short dip vy is restored to 6250, and 0.625 s later the offset is
                    // +1953.125, back at the start as outEffectEnd arrives.
                    currentTopPosition = (float) (desiredTopPosition + (vy - gravity * delta / 2 )* delta) ;
                }
            }
        }
    }


    @Override
    protected void ensureMetrics(int contentWidth, int contentHeight, int textWidth, int textHeight) {
        super.ensureMetrics(contentWidth, contentHeight, textWidth, textHeight);
        // The parent's layout leaves the rest top in currentTopPosition, captured before it is
        // moved away.
        desiredTopPosition = currentTopPosition;
        startTopPosition = contentHeight;
        currentTopPosition = startTopPosition;
        // Chosen so half a flight plus one elastic bounce spans one window: 10000 * 1 / 1.6 = 6250
        // for effectDuration 1,000,000. It uses effectDuration as it stands when called.
        velocity = (float)(gravity * effectDuration /(Math.sin(angle) * (1 + 2 * elastic) *1000000));
        vy = velocity * Math.sin(angle);
        // The start is vy² / (2 * gravity) below rest, 1953.125 px in the example, overriding the
        // contentHeight value set above.
        startTopPosition = desiredTopPosition + (float) (vy * vy / (2 * gravity));


    }



}
