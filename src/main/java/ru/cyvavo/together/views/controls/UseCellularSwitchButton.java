/*
 * A switch row bound to the model's use-cellular setting. When the control is built, its state is
 * read from the config, and every later toggle is written back.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import ru.cyvavo.together.model.Model;

public class UseCellularSwitchButton extends SwitchRowButton {

	public UseCellularSwitchButton(Context context) {
		super(context);
	}

	public UseCellularSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UseCellularSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void buildControl() {
		super.buildControl();
		// Set before the listener is attached, so loading the initial value does not write it back
		// to the config.
		setIsSwitched(Model.getInstance().config.isUseCellular());
		// This is the checkbox's only listener, so a later setOnChangeListener call from
		// SwitchRowButton replaces it and the config is no longer updated.
		control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Model.getInstance().config.setUseCellular(isChecked, true);
			}
		});
	}

}
