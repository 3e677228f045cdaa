/*
 * Save-policy row built on MultiConditionalRowButton. Condition 2 shows the save-on-device label
 * and icon, condition 3 the save-both label and icon, and any other value leaves the label and
 * icon unchanged.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class PolicyRowButton extends MultiConditionalRowButton {


    public PolicyRowButton(Context context) {
        super(context);
    }

    public PolicyRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolicyRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateViewOnCondition(int condition) {
        // getCondition already equals the argument, because setCondition stores the value before
        // calling this hook.
        switch (getCondition())
        {
            case 2:
                setLabel(getResources().getString(R.string.policy_save_on_device));
                // control exists only after buildControl, so a condition set before that updates
                // only the label.
                if (control != null)
                        control.setImageResource(R.drawable.icon_device_active);
                break;
            case 3:
                setLabel(getResources().getString(R.string.policy_save_both));
                if (control != null)
                    control.setImageResource(R.drawable.icon_both_active);
                break;
            default:
                break;
        }

    }


}
