/*
 * Row button whose control is a RangeGroup filling the whole row. Its listener, label and progress
 * setters pass straight through to that group.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class RangeRowButton extends BaseRowButton {

    private RangeGroup range;

    public RangeRowButton(final Context context)
    {
        super(context);
    }

    public RangeRowButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RangeRowButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void buildControl()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // range is created only here, so the setters below rely on buildControl having run first.
        range = new RangeGroup(getContext());
        addView(range, params);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener)
    {
        // The listener is stored in the group, which forwards seek bar events to it.
        range.setOnSeekBarChangeListener(changeListener);
    }

    public void setTimeLabel(String timeLabel)
    {
        range.setTimeLabel(timeLabel);
    }

    public void setProgress(int progress)
    {
        range.setProgress(progress);
    }

}
