/*
 * Lets the user pick a colour from radio buttons built by ToogleImageChooser: ids 1 to 6 map to
 * fixed colour resources, and id 0 opens an AmbilWarnaDialog for a custom colour. Every group
 * change goes through handleChange, which updates selectedColor and then tells the
 * OnColorChangeListener. A custom colour is painted into the id-0 button's background as a
 * MultiColorShape circle. A click handler on that button reopens the dialog when the button is
 * already checked.
 */
package ru.cyvavo.together.views.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.cyvavo.together.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorChooser extends ToogleImageChooser {
    private OnColorChangeListener colorListener;
    private RadioButton multiColorBtn;
    protected int selectedColor;

    public ColorChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void handleChange(RadioGroup group, int checkedId) {
        // Id 0 is the custom-colour button. The dialog opens only while the chooser is enabled,
        // and the listener fires on OK; cancel checks the previously selected button again.
        if(checkedId == 0) {
            if (isEnabled()) {
                // The dialog starts from the current colour. selectedIndex stays unchanged until
                // OK, so cancel can check the earlier button again.
                AmbilWarnaDialog chooseColorDialog = new AmbilWarnaDialog(getContext(), getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        applyCustomColor(color);
                        if (colorListener != null) {
                            colorListener.onColorChange(ColorChooser.this, selectedColor);
                        }
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                        radioGroup.check(selectedIndex);
                    }
                });
                chooseColorDialog.show();
            }
        } else {
            selectedIndex = checkedId;
            // Ids outside 1 to 6 leave selectedColor as it was, but the listener below is still
            // called.
            switch (selectedIndex) {
                case 1 :
                    selectedColor = getResources().getColor(R.color.dialog_white);
                    break;
                case 2 :
                    selectedColor = getResources().getColor(R.color.dialog_dark);
                    break;
                case 3 :
                    selectedColor = getResources().getColor(R.color.dialog_blue);
                    break;
                case 4 :
                    selectedColor = getResources().getColor(R.color.dialog_green);
                    break;
                case 5 :
                    selectedColor = getResources().getColor(R.color.dialog_yellow);
                    break;
                case 6 :
                    selectedColor = getResources().getColor(R.color.dialog_red);
                    break;

            }
            if (colorListener != null) {
                colorListener.onColorChange(this, selectedColor);
            }
        }
    }

    /**
     * The button is repainted before it is checked, so its new background is in place when the
     * group reports the change.
     */
    public void applyCustomColor(int color) {
        selectedIndex = 0;
        selectedColor = color;
        modifyButtonBackground();
        radioGroup.check(selectedIndex);
    }

    protected void modifyButtonBackground() {
        if(multiColorBtn != null) {
            MultiColorShape bcgr = new MultiColorShape(selectedColor);
            multiColorBtn.setBackground(bcgr);
        }
    }

    /**
     * Returns 0 until a colour has been chosen or applied.
     */
    public int getColor() {
        return selectedColor;
    }

    @Override
    protected void customStyleButton(RadioButton button, int index, int radioSelector) {
        button.setBackground(getResources().getDrawable(radioSelector));
        button.setButtonDrawable(R.drawable.together_btn_radio_holo_light);
        // Clicking an already checked radio button raises no group change, so this handler reopens
        // the dialog in that case. Android toggles the button before it runs the click handler. On
        // a first click from another button, handleChange has already opened the dialog while
        // selectedIndex still holds the old value, so the selectedIndex check stops a second
        // dialog.
        if (index == 0) {
            multiColorBtn = button;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v != null && v instanceof RadioButton) {
                        RadioButton radioBtn = (RadioButton) v;
                        if(radioBtn.isChecked() && selectedIndex == 0) {
                            handleChange(radioGroup, 0);
                        }
                    }
                }
            });
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.colorListener = listener;
    }

    public static interface OnColorChangeListener {
        void onColorChange(ColorChooser chooser, int color);
    }
}
