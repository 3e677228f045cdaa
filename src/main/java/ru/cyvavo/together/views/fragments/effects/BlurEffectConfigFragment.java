/*
 * Lets the user pick a blur range with one SeekBar, shows it in a TextView and hands each user
 * change to the hosting activity as a BlurEffectSpecific. The range and the inherited enabled flag
 * are saved in the Bundle and restored after the view is created. A restored range is only
 * displayed, not transferred again.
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
import ru.cyvavo.together.views.fragments.effects.specific.BlurEffectSpecific;

public class BlurEffectConfigFragment extends BaseEffectConfigFragment
{
    /**
     * Starting range, used until the user moves the bar or a saved value is restored.
     */
    private int currentSelectedRange = 13;

    private SeekBar seekBar;
    private TextView valueTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_configure_blur, container, false);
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
            if(savedInstanceState.containsKey(PARAM_SELECTED_RANGE))
            {
                currentSelectedRange = savedInstanceState.getInt(PARAM_SELECTED_RANGE);
                // Passing false keeps a restored value from being sent to the activity again; it
                // only refreshes the label.
                manageProgress(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(outState != null)
        {
            outState.putInt(PARAM_SELECTED_RANGE, currentSelectedRange);
        }
    }

    private void init()
    {
        if(getView() != null)
        {
            seekBar = (SeekBar)getView().findViewById(R.id.blur_effect_seek);
            seekBar.setOnSeekBarChangeListener(onSeekListener);

            valueTextView = (TextView)getView().findViewById(R.id.blur_effect_value);
        }
    }

    /**
     * A range of 0 is raised to 1 and pushed back to the bar: dragging to 0 ends with range 1, the
     * bar at 1, the label showing "1", and BlurEffectSpecific(1) transferred when withTransfer is
     * true.
     */
    private void manageProgress(boolean withTransfer)
    {
        if(currentSelectedRange == 0)
        {
            currentSelectedRange = 1;
            seekBar.setProgress(currentSelectedRange);
        }
        valueTextView.setText(String.valueOf(currentSelectedRange));

        if(withTransfer && getFragmentActivity() != null)
        {
            getFragmentActivity().transferSelectedValue(new BlurEffectSpecific(currentSelectedRange));
        }
    }

    @Override
    protected void manageIsEnabled()
    {
        super.manageIsEnabled();

        seekBar.setEnabled(isEnabled);
    }

    // ------------------------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------------------------
    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // A programmatic setProgress, as in manageProgress, reports fromUser false and is
            // ignored here, so the clamp cannot loop; the equality check skips repeated identical
            // positions.
            if(fromUser)
            {
                if(currentSelectedRange != progress)
                {
                    currentSelectedRange = progress;
                    manageProgress(true);
                }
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
}
