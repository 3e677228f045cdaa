/*
 * Builds a RadioGroup of image buttons from an array resource of drawable ids given in XML, one
 * button per entry, each with an id equal to its index. Every group change goes through
 * handleChange, which subclasses such as ColorChooser override. The base version records
 * selectedIndex and passes the change on to an optional listener. selectedIndex is -1 until a
 * button is chosen.
 */
package ru.cyvavo.together.views.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.cyvavo.together.R;

public class ToogleImageChooser extends FrameLayout {
    protected RadioGroup radioGroup;
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;
    private int radio_selectors[] = null;
    protected int selectedIndex = -1;

    public ToogleImageChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initView();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToogleImageChooser);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    // Attribute 0 names a typed array. Each entry's resource id is copied, and
                    // entries that are not resources become 0.
                    int resId = a.getResourceId(attr, 0);
                    if(resId != 0) {
                        TypedArray array = getResources().obtainTypedArray(resId);
                        int len = array.length();
                        radio_selectors = new int[len];
                        for (int j = 0; j < len; ++j) {
                            radio_selectors[j] = array.getResourceId(j, 0);
                        }
                        array.recycle();
                    }
                    break;
            }
        }
        a.recycle();
    }

    private void initView() {
        inflate(getContext(), R.layout.toogle_image_chooser, this);
        radioGroup = (RadioGroup)findViewById(R.id.toogle_image_radio_group);
        // The listener is attached before the buttons are added, so later checks all pass through
        // handleChange.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                handleChange(group, checkedId);
            }
        });
        //create radio buttons
        if (radio_selectors != null && radio_selectors.length != 0) {
            // A 2dp margin in pixels; for example, density 1.5 gives 3.
            int margin = Math.round(getResources().getDisplayMetrics().density * 2);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(getContext(), null);
            lp.setMargins(margin, margin, margin, margin);
            RadioButton button;
            for (int i = 0; i < radio_selectors.length; ++i) {
                button = new RadioButton(getContext());
                // Every chooser reuses the button ids 0 to n-1, so the buttons are kept out of
                // Android's id-keyed state saving.
                button.setSaveEnabled(false);
                button.setId(i);
                if (i == 0)
                    button.setSelected(true);
                button.setLayoutParams(lp);
                customStyleButton(button, i, radio_selectors[i]);
                radioGroup.addView(button);
            }
        }
    }

    protected void customStyleButton(RadioButton button, int index, int radioSelector) {
        // Default styling; ColorChooser overrides it to keep a radio drawable and to remember the
        // custom-colour button.
        button.setBackground(getResources().getDrawable(radioSelector));
        button.setButtonDrawable(R.drawable.null_selector);
    }

    protected void handleChange(RadioGroup group, int checkedId) {
        selectedIndex = checkedId;
        if(checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(group, checkedId);
    }

    public void check(int id) {
        // If id is already checked, the group raises no event and the listener is not called.
        // Otherwise handleChange runs and records the same index.
        selectedIndex = id;
        radioGroup.check(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener l) {
        checkedChangeListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        radioGroup.setEnabled(enabled);
        // Each button is changed as well, because RadioGroup.setEnabled does not reach its
        // children.
        for(int i = 0; i < radioGroup.getChildCount(); ++i) {
            ((RadioButton)radioGroup.getChildAt(i)).setEnabled(enabled);
        }
    }
}
