/*
 * A row with a checkbox that uses a custom check drawable, aligned to the right. Its checked state
 * can be read and set. When a change listener is set, every state change is reported to it as a
 * SWITCH change carrying the new boolean.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class SwitchRowButton extends BaseRowButton {

	protected CheckBox control;

	public SwitchRowButton(Context context) {
		super(context);
	}

	public SwitchRowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchRowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void buildControl() {
		control = new CheckBox(getContext());
		control.setButtonDrawable(R.drawable.together_btn_check_holo_light);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(control, params);
	}

	public Boolean getIsSwitched() {
		return control.isChecked();
	}

	/**
	 * isSwitched is unboxed, so null throws NullPointerException.
	 */
	public void setIsSwitched(Boolean isSwitched) {
		control.setChecked(isSwitched);
	}

	@Override
	public void setOnChangeListener(final OnChangeListener l) {
		super.setOnChangeListener(l);
		// A checkbox keeps one listener, so this replaces any set before, such as a subclass's.
		// CompoundButton also fires on setChecked calls that change the state, so setIsSwitched is
		// reported too.
		control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mChangeListener != null) {
					mChangeListener.onChange(ChangeTypes.SWITCH, isChecked);
				}
			}
		});
	}
}
