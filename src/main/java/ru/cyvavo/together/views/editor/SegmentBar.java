/*
 * An integer RangeSeekBar whose bounds and images can be set from XML through the SegmentBar
 * styleable, read by position 0 to 5.
 */
package ru.cyvavo.together.views.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.playback.RangeSeekBar;

public class SegmentBar extends RangeSeekBar<Integer> {
    public SegmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNotifyWhileDragging(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentBar);
        // Both bounds default to 0 when their attribute is missing.
        absoluteMinValue = a.getInteger(0, 0);
        absoluteMaxValue = a.getInteger(1, 0);
        int thumbImageResId = a.getResourceId(2, 0);
        int thumbPressedResId = a.getResourceId(3, 0);
        int trackDisabledResId = a.getResourceId(4, 0);
        int trackActiveResId = a.getResourceId(5, 0);
        a.recycle();
        //init internal values
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        numberType = NumberType.fromNumber(absoluteMinValue);

        // A resource id of 0 means the attribute was not given, so the inherited image is kept.
        if(thumbImageResId != 0) {
            thumbImage = BitmapFactory.decodeResource(getResources(), thumbImageResId);
        }
        if(thumbPressedResId != 0) {
            thumbPressedImage = BitmapFactory.decodeResource(getResources(), thumbPressedResId);
        }
        if(trackDisabledResId != 0) {
            // The cast requires these resources to be nine-patch drawables.
            trackDisabled = (NinePatchDrawable)getResources().getDrawable(trackDisabledResId);
        }
        if(trackActiveResId != 0) {
            trackActive = (NinePatchDrawable)getResources().getDrawable(trackActiveResId);
        }
    }

    public SegmentBar(final int absoluteMinValue, final int absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(absoluteMinValue, absoluteMaxValue, context);
        setNotifyWhileDragging(true);
    }
}
