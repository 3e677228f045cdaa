/*
 * Row button whose control is a single-line, non-focusable text at the right edge. The text starts
 * as the space-used "calculating" string and is replaced through setInfoText. The text view is
 * created on first build and reused afterwards.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class InfoRowButton extends BaseRowButton {
    protected TextView info;

    public InfoRowButton(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public InfoRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoRowButton(Context context) {
        super(context);
    }

    @Override
    protected void buildControl() {
        // The minimum height is 92 raw pixels.
        setMinimumHeight(92);
        View controlChild = makeInfoArea();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the row is vertically centered and aligned to the right
        // edge.
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        addView(controlChild, params);
    }

    private View makeInfoArea() {
        if (info == null) {
            info = new TextView(getContext());
            info.setText(R.string.space_used_calculating);
            info.setMaxLines(1);
            info.setFocusable(false);
            info.setFocusableInTouchMode(false);
            // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling
            // the size a second time.
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.text_small));
            info.setTextColor(getResources().getColor(R.color.button_hint_gray_color));
            info.setPadding(10, 0, 10, 0);
        }
        return info;
    }

    public void setInfoText(CharSequence text) {
        // Before buildControl has run, info is null and the text is dropped, not kept for later.
        if (info != null) {
            info.setText(text);
        }
    }

}
