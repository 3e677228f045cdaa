/*
 * Seek bar and text label inflated from range_group. One internal listener is attached once and
 * forwards every start, stop and progress event to whatever listener is set later. Replacing or
 * clearing that listener therefore never touches the seek bar. setTimeLabel and setProgress write
 * straight to their views, and the label is not derived from the progress here.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class RangeGroup extends LinearLayout
{
    private SeekBar durationProgress;
    private TextView durationText;
    private SeekBar.OnSeekBarChangeListener listener;

    public RangeGroup(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    public RangeGroup(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RangeGroup(final Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.range_group, this);
        durationProgress = (SeekBar) findViewById(R.id.photo_duration_progress);
        durationText = (TextView) findViewById(R.id.photo_duration_edit);
        // Each forwarded event checks for null, so events that arrive before a listener is set are
        // dropped.
        durationProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                if (listener != null)
                    listener.onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                if (listener != null)
                    listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if (listener != null)
                    listener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    /**
     * Passing null stops forwarding, and the seek bar keeps working.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener)
    {
        listener = changeListener;
    }

    public void setTimeLabel(String timeLabel)
    {
        durationText.setText(timeLabel);
    }

    /**
     * When the value changes, SeekBar calls onProgressChanged with fromUser false, and that call
     * is forwarded to the listener too.
     */
    public void setProgress(int progress)
    {
        durationProgress.setProgress(progress);
    }
}
