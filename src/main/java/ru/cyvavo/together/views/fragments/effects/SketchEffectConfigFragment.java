/*
 * Lets the user pick a sketch range with one SeekBar and hands each user change to the hosting
 * activity as a SketchEffectSpecific, labelling it with the intensity that object reports. The
 * range and the inherited enabled flag survive recreation through the Bundle. A restored range
 * updates the label without being transferred.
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
import ru.cyvavo.together.views.fragments.effects.specific.SketchEffectSpecific;

public class SketchEffectConfigFragment extends BaseEffectConfigFragment
{
    /**
     * Default used until a value is restored or the user moves the bar; the same as
     * BitmapProcessingUtil's default SketchEffectSpecific.
     */
    private int currentSelectedRange = 8;

    private SeekBar seekBar;
    private TextView valueTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_configure_sketch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        init();

        // Maybe values were saved
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(PARAM_SELECTED_RANGE))
            {
                currentSelectedRange = savedInstanceState.getInt(PARAM_SELECTED_RANGE);
                // Passing false only refreshes the label for the restored range.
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
        // getView() returns the view built in onCreateView here, since init is only called from
        // onViewCreated.
        seekBar = (SeekBar)getView().findViewById(R.id.sketch_effect_seek);
        seekBar.setOnSeekBarChangeListener(onSeekListener);

        valueTextView = (TextView)getView().findViewById(R.id.sketch_effect_value);
    }

    /**
     * A range of 0 becomes 1 and the bar is moved back to 1; that setProgress reports fromUser
     * false, so the listener does not re-enter.
     */
    private void manageProgress(boolean withTransfer)
    {
        if(currentSelectedRange == 0)
        {
            currentSelectedRange = 1;
            seekBar.setProgress(currentSelectedRange);
        }

        // One object feeds both the label and the transfer, so the shown intensity always matches
        // what the activity receives.
        SketchEffectSpecific effectSpecific = new SketchEffectSpecific(currentSelectedRange);
        valueTextView.setText(String.valueOf(effectSpecific.getIntensity()));

        if(withTransfer && getFragmentActivity() != null)
        {
            getFragmentActivity().transferSelectedValue(effectSpecific);
        }
    }

    @Override
    protected void manageIsEnabled()
    {
        super.manageIsEnabled();

        seekBar.setEnabled(isEnabled);
    }

    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(fromUser)
            {
                // Skips positions equal to the current range, so a repeated callback sends
                // nothing.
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
