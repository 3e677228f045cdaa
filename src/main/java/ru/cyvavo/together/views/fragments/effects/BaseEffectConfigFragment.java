/*
 * Base for effect configuration fragments: it keeps an enabled flag that survives recreation
 * through the saved state Bundle. It reapplies the flag through the manageIsEnabled hook on each
 * resume and on each setEnabled call. Subclasses override the hook to toggle their own controls,
 * and use getFragmentActivity to reach the hosting effect activity.
 */
package ru.cyvavo.together.views.fragments.effects;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.cyvavo.together.AddVideoEffectActivity;
import ru.cyvavo.together.views.fragments.BaseActivityFragment;

public class BaseEffectConfigFragment extends BaseActivityFragment
{
    protected static final String PARAM_ENABLED = "isEnabled";
    protected static final String PARAM_SELECTED_RANGE = "selectedRange";

    /**
     * Stays true unless a saved state Bundle holds the flag or setEnabled changes it.
     */
    protected boolean isEnabled = true;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(PARAM_ENABLED))
                isEnabled = savedInstanceState.getBoolean(PARAM_ENABLED);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        manageIsEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PARAM_ENABLED, isEnabled);
    }

    @Override
    public AddVideoEffectActivity getFragmentActivity()
    {
        // Null when the fragment is detached or hosted by another activity, so subclasses check it
        // before transferring values.
        return (getActivity() != null && getActivity() instanceof AddVideoEffectActivity) ? (AddVideoEffectActivity)getActivity() : null;
    }

    public void setEnabled(boolean enabled)
    {
        this.isEnabled = enabled;
        manageIsEnabled();
    }

    /**
     * Empty here; each subclass override shown uses views found in onViewCreated, so setEnabled
     * relies on the view already existing.
     */
    protected void manageIsEnabled()
    {

    }
}
