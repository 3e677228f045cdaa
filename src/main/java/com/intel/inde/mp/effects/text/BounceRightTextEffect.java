/*
 * Moves text sideways with a simple ballistic model: in the fade-in window it speeds in from the
 * far left to its laid-out spot and makes one small bounce back; in the fade-out window it replays
 * this in reverse and flies back out left. ensureMetrics tunes the start velocity, and
 * calculatePosition turns time into seconds and walks bounce segments to find the left position.
 */
package com.intel.inde.mp.effects.text;

import android.content.Context;
import android.graphics.Typeface;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public class BounceRightTextEffect extends BaseMoveTextEffect {

    protected float desiredLeftPosition;

    private float startLeftPosition;

    private double angle = 0.5 * Math.PI;
    private float velocity = 1900;
    // should be > 0 && <= 1
    private float elastic = 0.3f;
    /**
     * Negative gravity pulls toward larger left values, so the text speeds up to the right.
     */
    private float gravity = -10000;
    // bounce count
    private int nMaxBounds = 1;
    private double vx = 0;

    public BounceRightTextEffect(int rotateAngle, IEglUtil eglUtil, Context context, CharSequence text,
                      Typeface typeface, float textSizeScale, int textColor, int backgroundColor,
                      HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        super(rotateAngle, eglUtil, context, text, typeface, textSizeScale, textColor, backgroundColor, horizontalAlign, verticalAlign);
    }


    protected void calculatePosition(long timeProgress) {
        int nb = 0;
        // Between the windows the text rests; before inEffectStart or after outEffectEnd no branch
        // runs and the last position stays.
        if(timeProgress > inEffectEnd && timeProgress < outEffectStart) {
            currentLeftPosition = desiredLeftPosition;
        } else
        if(timeProgress >= inEffectStart && timeProgress <= outEffectEnd) {
            vx = velocity * Math.sin(angle);
            double segDuration = 2 * vx / gravity;
            double startSegmentTime = 0;
            double endSegmentTime = segDuration / 2;
            if(timeProgress <= inEffectEnd) {
                // Worked case, effectDuration 1,000,000: vx -6250 gives segDuration 1.25 s, so the
                // approach fills 0–0.625 s, ending 5000 * 0.625² = 1953.125 px further right at
                // rest, and the bounce fills 0.625–1.0 s.
                float timeCurrent = (timeProgress - inEffectStart) / 1000000f;
                segDuration = 2 * vx / gravity;
                startSegmentTime = 0;
                endSegmentTime = segDuration / 2;
                // Each pass steps to the next, shorter segment; once time passes the last allowed
                // one, nb exceeds nMaxBounds and the position is left unchanged.
                while(nb <= nMaxBounds && endSegmentTime < timeCurrent) {
                    vx *= elastic;
                    segDuration *= elastic;
                    startSegmentTime = endSegmentTime;
                    endSegmentTime += segDuration;
                    nb++;
                }
                if(nb <= nMaxBounds) {
                    double delta = (timeCurrent - startSegmentTime);
                    if(nb == 0) {
                        currentLeftPosition = (float) (startLeftPosition + (0 - gravity * delta / 2 )* delta);
                    } else {
                        // With vx -1875 the text swings about 176 px left of rest and returns
                        // there 0.375 s later.
                        currentLeftPosition = (float) (desiredLeftPosition + (vx - gravity * delta / 2 )* delta);
                    }
                }
            } else
            if(timeProgress >= outEffectStart)  {
                float timeCurrent = (timeProgress - outEffectStart) / 1000000f;
                vx = velocity * Math.sin(angle) * elastic;
                segDuration = 2 * vx / gravity;
                startSegmentTime = 0;
                endSegmentTime = segDuration;
                while(nb <= nMaxBounds && endSegmentTime < timeCurrent) {
                    vx /= elastic;
                    segDuration /= elastic;
                    startSegmentTime = endSegmentTime;
                    endSegmentTime += segDuration;
                    nb++;
                }
                if(nb <= nMaxBounds) {
                    double delta = (timeCurrent - startSegmentTime);
                    // Exit runs the 0.375 s bounce first, then vx is divided back to -6250 and the
                    // offset reaches -1953.125 at outEffectEnd, back at the start.
                    currentLeftPosition = (float) (desiredLeftPosition + (vx - gravity * delta / 2 )* delta) ;
                }
            }
        }
    }


    @Override
    protected void ensureMetrics(int contentWidth, int contentHeight, int textWidth, int textHeight) {
        super.ensureMetrics(contentWidth, contentHeight, textWidth, textHeight);
        desiredLeftPosition = currentLeftPosition;
        startLeftPosition = - textWidth;
        currentLeftPosition = startLeftPosition;
        // Velocity is solved so half a flight plus one elastic bounce lasts one window: v = g * D
        // / (1 + 2 * elastic), which for D of 1,000,000 is -10000 / 1.6 = -6250. effectDuration is
        // read as it stands, so the timing matches the window only if setSegment has already set
        // it.
        velocity = (float)(gravity * effectDuration /(Math.sin(angle) * (1 + 2 * elastic) *1000000));
        vx = velocity * Math.sin(angle);
        // The start is vx² / (2 * gravity) from rest, -1953.125 px in the example, replacing the
        // -textWidth value set above.
        startLeftPosition = desiredLeftPosition + (float) (vx * vx / (2 * gravity));


    }



}
