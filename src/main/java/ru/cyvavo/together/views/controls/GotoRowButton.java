/*
 * Row button whose control is a borderless image button with a next-item arrow, vertically
 * centered at the right edge. A tap sends a SWITCH change with a null value to the inherited
 * change listener. If no listener is set, the tap is ignored.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class GotoRowButton extends BaseRowButton {

    public GotoRowButton(Context context) {
        super(context);
    }
    public GotoRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GotoRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void buildControl() {
        View controlChild = makeGoToButton();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // -1 is RelativeLayout.TRUE, so the align-right rule is switched on.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        controlChild.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChangeListener != null)
                    mChangeListener.onChange(ChangeTypes.SWITCH, null);
            }
        });
        addView(controlChild, params);
    }

    protected View makeGoToButton()
    {
        StateListDrawable slDraw = new StateListDrawable();
        // The pressed and default states use the same drawable, and the background is removed
        // below, so a press shows no visible change.
        slDraw.addState(new int[]{ android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ic_action_next_item));
        slDraw.addState(new int[0], getResources().getDrawable(R.drawable.ic_action_next_item));
        ImageButton gotoButton = new ImageButton(getContext());
        gotoButton.setImageDrawable(slDraw);
        // Padding is in raw pixels, not dp.
        gotoButton.setPadding(10, 10, 10, 10);
        gotoButton.setBackgroundResource(0);
        return gotoButton;
    }

}
