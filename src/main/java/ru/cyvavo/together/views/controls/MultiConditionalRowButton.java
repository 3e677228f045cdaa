/*
 * Row button with an image control at the right edge and a stored integer condition. setCondition
 * saves the value and passes it to updateViewOnCondition, a hook that is empty here and is
 * overridden by subclasses to set icon and label. A tap on the image sends SWITCH with the stored
 * condition to the change listener. The tap does not change the condition itself.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MultiConditionalRowButton extends BaseRowButton {

    protected ImageView control;
    /**
     * Stays 0 until setCondition is called.
     */
    private int currentCondition;

    public MultiConditionalRowButton(Context context) {
        super(context);
    }
    public MultiConditionalRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MultiConditionalRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void buildControl() {
        control = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        control.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChangeListener != null)
                {
                    mChangeListener.onChange(ChangeTypes.SWITCH, getCondition());
                }
            }
        });
        addView(control, params);
    }

    public void setCondition(int condition)
    {
        currentCondition = condition;
        updateViewOnCondition(condition);
    }

    public int getCondition()
    {
        return currentCondition;
    }

    /**
     * Empty hook. Subclasses override it to show each condition.
     */
    protected void updateViewOnCondition(int condition)
    {
    }
}
