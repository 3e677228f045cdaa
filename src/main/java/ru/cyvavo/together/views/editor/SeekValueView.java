/*
 * Pairs a SeekBar with a label that shows the current integer value and a fixed postfix. The
 * limits, the default and the postfix come from XML attributes. They must be read before
 * inflateView, which uses them to set the bar maximum, the postfix text and the starting value. A
 * user drag updates lastValue and calls the OnSeekValueChangeListener, while setValue changes the
 * display without calling it.
 */
package ru.cyvavo.together.views.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class SeekValueView extends RelativeLayout {

    private int minValue = 0;
    private int maxValue = 100;
    private int defaultValue = 0;
    private String postfix = "%";

    private SeekBar seek;
    private TextView label;
    private TextView postfixView;
    private int lastValue;

    private OnSeekValueChangeListener onValueChangeListener;

    public SeekValueView(Context context) {
        super(context);
        inflateView();
    }

    public SeekValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        inflateView();
    }

    public SeekValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        inflateView();
    }

    /**
     * Only attributes present in the XML are visited; absent ones keep the field defaults 0, 100,
     * 0 and %.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekValue);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            // attribute indices within R.styleable.SeekValue
            switch (attr)
            {
                case 0:
                    minValue = a.getInt(attr, 0);
                    break;
                case 1:
                    maxValue = a.getInt(attr, 100);
                    break;
                case 2:
                    defaultValue = a.getInt(attr, 0);
                    break;
                case 3:
                    postfix = a.getString(attr);
                    break;
            }
        }
        a.recycle();
    }

    private void inflateView() {
        inflate(getContext(), R.layout.seek_value, this);
        seek = (SeekBar)findViewById(R.id.seek_value_seek_bar);
        label = (TextView)findViewById(R.id.seek_value_label);
        postfixView = (TextView)findViewById(R.id.seek_value_postfix);
        postfixView.setText(postfix);
        seek.setOnSeekBarChangeListener(seekbarChangeListener);
        // The maximum is set before setValue, so the starting progress is not clamped to the bar's
        // previous maximum.
        seek.setMax(maxValue);
        // If defaultValue lies outside the range, setValue does nothing, so lastValue stays 0 and
        // the label keeps its layout text.
        setValue(defaultValue);
    }

    public void setValue(int value) {
        // Out-of-range values are dropped without notice, and no listener is called from here.
        if(value >= minValue && value <= maxValue) {
            lastValue = value;
            label.setText(String.valueOf(lastValue));
            // The bar runs from 0 to maxValue and the drag handler reads progress as the value,
            // so progress equals the value itself.
            int progress = lastValue;
            seek.setProgress(progress);
        }
    }

    public int getValue() {
        return lastValue;
    }

    public void setOnSeekValueChangeListener(OnSeekValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set from code arrives with fromUser false, so the setValue call below does
            // not loop back into this handler.
            if(fromUser) {
                // The bar's own range starts at 0, so a drag below minValue snaps back. With min
                // 10, dragging to 4 calls setValue(10), which moves the bar and the label but does
                // not call the listener.
                if(progress < minValue) {
                    setValue(minValue);
                } else {
                    lastValue = progress;
                    label.setText(String.valueOf(lastValue));
                    if(onValueChangeListener != null) {
                        onValueChangeListener.onValueChanged(SeekValueView.this, lastValue);
                    }
                }
            }
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        // The inner SeekBar is enabled separately, because enabling a parent does not change its
        // children.
        super.setEnabled(enabled);
        seek.setEnabled(enabled);
    }

    public static interface OnSeekValueChangeListener {
        void onValueChanged(SeekValueView seekValue, int value);
    }
}
