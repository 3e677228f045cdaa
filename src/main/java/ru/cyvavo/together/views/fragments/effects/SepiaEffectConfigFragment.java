/*
 * Lets the user tune three sepia channel weights (red, green and blue) as doubles from 0.01 to 1.0
 * with three SeekBars, and shows each weight in a TextView. After the view is created it restores
 * any saved weights, moves the bars to match and shows the values without notifying the activity.
 * Each later user move sends all three weights to the hosting activity as one SepiaEffectSpecific.
 * The weights are saved in the Bundle beside the inherited enabled flag.
 */
package ru.cyvavo.together.views.fragments.effects;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.effects.specific.SepiaEffectSpecific;

public class SepiaEffectConfigFragment extends BaseEffectConfigFragment
{
    protected static final String PARAM_SELECTED_RED_RANGE = "selectedRedValue";
    protected static final String PARAM_SELECTED_GREEN_RANGE = "selectedGreenValue";
    protected static final String PARAM_SELECTED_BLUE_RANGE = "selectedBlueValue";

    /**
     * Defaults used until a value is restored from saved state or changed by the user; each bar
     * position is its weight times 100.
     */
    private double currentSelectedRedValue = 0.7;
    private double currentSelectedGreenValue = 0.3;
    private double currentSelectedBlueValue = 0.12;

    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    private TextView redTextView;
    private TextView greenTextView;
    private TextView blueTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_configure_sepia, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        init();

        // Maybe values were saved
        if(savedInstanceState != null)
        {
            // Each key is restored on its own, so a missing key keeps its default.
            if(savedInstanceState.containsKey(PARAM_SELECTED_RED_RANGE))
            {
                currentSelectedRedValue = savedInstanceState.getDouble(PARAM_SELECTED_RED_RANGE);
            }
            if(savedInstanceState.containsKey(PARAM_SELECTED_GREEN_RANGE))
            {
                currentSelectedGreenValue = savedInstanceState.getDouble(PARAM_SELECTED_GREEN_RANGE);
            }
            if(savedInstanceState.containsKey(PARAM_SELECTED_BLUE_RANGE))
            {
                currentSelectedBlueValue = savedInstanceState.getDouble(PARAM_SELECTED_BLUE_RANGE);
            }
        }

        // Runs after restoring so the bars show the restored weights; setProgress here reports
        // fromUser false, so the listener sends nothing.
        initSeekBars();
        manageValues(false);
    }

    private void init()
    {
        if(getView() != null)
        {
            redSeekBar = (SeekBar)getView().findViewById(R.id.sepia_effect_red_seek);
            redSeekBar.setOnSeekBarChangeListener(onSeekListener);

            greenSeekBar = (SeekBar)getView().findViewById(R.id.sepia_effect_green_seek);
            greenSeekBar.setOnSeekBarChangeListener(onSeekListener);

            blueSeekBar = (SeekBar)getView().findViewById(R.id.sepia_effect_blue_seek);
            blueSeekBar.setOnSeekBarChangeListener(onSeekListener);

            redTextView = (TextView)getView().findViewById(R.id.sepia_effect_red_value);
            greenTextView = (TextView)getView().findViewById(R.id.sepia_effect_green_value);
            blueTextView = (TextView)getView().findViewById(R.id.sepia_effect_blue_value);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(outState != null)
        {
            outState.putDouble(PARAM_SELECTED_RED_RANGE, currentSelectedRedValue);
            outState.putDouble(PARAM_SELECTED_GREEN_RANGE, currentSelectedGreenValue);
            outState.putDouble(PARAM_SELECTED_BLUE_RANGE, currentSelectedBlueValue);
        }
    }

    /**
     * Maps a bar position to a weight: 0 is raised to 1 and gives 0.01, 50 gives 0.5, and anything
     * above 100 is capped at 1.0, so a weight set from a bar is never zero.
     */
    private double progressToValue(int progress)
    {
        progress = progress == 0 ? 1 : progress;
        double value = (double)progress/100;
        if(value > 1.0) value = 1.0;
        return value;
    }

    private void initSeekBars()
    {
        // Inverse of progressToValue: a weight of 0.5 puts the bar at 50, and the cast drops any
        // fraction.
        redSeekBar.setProgress((int)(currentSelectedRedValue*100));
        greenSeekBar.setProgress((int)(currentSelectedGreenValue*100));
        blueSeekBar.setProgress((int)(currentSelectedBlueValue*100));
    }

    private void manageValues(boolean withTransfer)
    {
        redTextView.setText(String.valueOf(currentSelectedRedValue));
        greenTextView.setText(String.valueOf(currentSelectedGreenValue));
        blueTextView.setText(String.valueOf(currentSelectedBlueValue));

        // Only user moves pass true; restore and setup show the values without telling the
        // activity.
        if(withTransfer && getFragmentActivity() != null)
        {
            getFragmentActivity().transferSelectedValue(new SepiaEffectSpecific(currentSelectedRedValue, currentSelectedGreenValue, currentSelectedBlueValue));
        }
    }

    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                double value = progressToValue(progress);
                // One listener serves all three bars, so the bar is identified by comparing it
                // with the stored fields; a bar that matches none still triggers a transfer of the
                // unchanged weights.
                if (seekBar.equals(redSeekBar))
                {
                    currentSelectedRedValue = value;
                }
                else if (seekBar.equals(greenSeekBar))
                {
                    currentSelectedGreenValue = value;
                }
                else if (seekBar.equals(blueSeekBar))
                {
                    currentSelectedBlueValue = value;
                }
                // Every user move sends all three weights, not just the one that changed.
                manageValues(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    @Override
    protected void manageIsEnabled()
    {
        super.manageIsEnabled();

        // Applies the inherited flag to all three bars; the text views are left as they are.
        redSeekBar.setEnabled(isEnabled);
        greenSeekBar.setEnabled(isEnabled);
        blueSeekBar.setEnabled(isEnabled);
    }
}
