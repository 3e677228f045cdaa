/*
 * Square selection overlay for a picker item, inflated from picker_selector on a white background.
 * It is visible only while selected or disabled, showing a red or a grey indicator, and otherwise
 * invisible. Each setter stores its flag and then reruns updateView. onMeasure makes the height
 * equal to the measured width.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class PickerItemOverlay extends RelativeLayout {


    private boolean selected = false;
    private boolean disabled = false;

    private ImageView indicator;

    public PickerItemOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PickerItemOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerItemOverlay(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.picker_selector, this);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.picker_selector_bg_white);
        indicator = (ImageView) findViewById(R.id.picker_selector_indicator);
        updateView();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        updateView();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateView();
    }

    private void updateView() {
        // Selected takes priority: with both flags true the red indicator shows. INVISIBLE still
        // keeps the overlay's layout space.
        if (selected) {
            this.setVisibility(VISIBLE);
            indicator.setImageResource(R.drawable.icon_import_selection_red);
        }else if (disabled) {
            this.setVisibility(VISIBLE);
            indicator.setImageResource(R.drawable.icon_import_selection_grey);
        } else {
            this.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero width keeps the default size. Otherwise, for example, a 120-px-wide overlay is
        // measured 120 by 120 whatever its height was.
        if (getMeasuredWidth() != 0)
        {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
