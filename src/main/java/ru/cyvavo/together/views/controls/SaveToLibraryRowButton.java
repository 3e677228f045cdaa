/*
 * A row whose right-hand control is the cloud/phone picker, labelled with the save-to string. A
 * choice made in the picker is forwarded to the row's change listener as a SWITCH change that
 * carries option 1 or 2. The setters pass straight through to the picker, so the owner can show
 * progress and confirmed choices.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class SaveToLibraryRowButton extends BaseRowButton {

	private SaveToComplexButton control;

	public SaveToLibraryRowButton(Context context) {
		super(context);
	}

	public SaveToLibraryRowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SaveToLibraryRowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void buildControl() {
		// Placed vertically centred at the row's right edge, in wrap-content size.
		control = new SaveToComplexButton(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(control, params);
		setLabel(getResources().getString(R.string.policy_save_to));
		control.setComplexButtonListener(new SaveToComplexButton.ComplexButtonCallback() {

			@Override
			public void chooseOption(int option) {
				// mChangeListener is read at tap time, so a listener set after the control is
				// built still receives the choices.
				if (mChangeListener != null) {
					mChangeListener.onChange(ChangeTypes.SWITCH, option);
				}
			}
		});
	}

	public void setDeviceSelected(boolean value) {
		control.setPhoneState(value);
	}

	public void setPhoneProgress() {
		control.setPhoneProgress();
	}

	public void setCloudSelected(boolean value) {
		control.setCloudState(value);
	}

	public void setCloudProgress() {
		control.setCloudProgress();
	}
}
