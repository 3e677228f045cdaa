/*
 * A two-icon control for choosing cloud or phone as the save target, where each target is idle, in
 * progress or selected. A tap on an idle target marks it in progress, redraws, and reports 1 for
 * cloud or 2 for phone through the registered callback. The owner then confirms or rejects through
 * setCloudState or setPhoneState, which clear the progress flag. updateView derives every icon
 * from the four flags, so it can be called after any change.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class SaveToComplexButton extends LinearLayout {

	public interface SaveToComplexBtnListener {
		public void saveTo(int num); // 1 - on cloud, 2 - on phone
	}

	public interface ComplexButtonCallback {
		public void chooseOption(int num);
	}

	/**
	 * Only one callback is held; a new one replaces the old, and while it is null taps still
	 * change the icons but report nothing.
	 */
	private ComplexButtonCallback listener;

	private TogetherButton cloud;
	private TogetherButton phone;

	private boolean isCloudSelected;
	private boolean isPhoneSelected;

	private boolean isCloudInProgress;
	private boolean isPhoneInProgress;

	public SaveToComplexButton(final Context context) {
		super(context);
		init();
	}

	public SaveToComplexButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SaveToComplexButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.save_complex_button, this);
		setOrientation(HORIZONTAL);
		phone = (TogetherButton) findViewById(R.id.saveToPhone);
		phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Taps are ignored while the target is selected or awaiting confirmation, so
				// several quick taps report the option only once.
				if (isPhoneSelected || isPhoneInProgress)
					return;
				setPhoneProgress();
				if (listener != null) {
					listener.chooseOption(2);
				}
			}
		});
		cloud = (TogetherButton) findViewById(R.id.saveToCloud);
		cloud.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (isCloudSelected || isCloudInProgress)
					return;
				setCloudProgress();
				if (listener != null) {
					listener.chooseOption(1);
				}
			}
		});
	}

	public void setPhoneState(boolean state) {
		// Redraws when the selection changes or progress is pending, so passing the current value
		// still ends progress: false while in progress turns the icon back to plain gray.
		if (state != isPhoneSelected || isPhoneInProgress) {
			isPhoneSelected = state;
			isPhoneInProgress = false;
			updateView();
		}
	}

	public void setPhoneProgress() {
		// Does nothing when already selected or in progress, so the flags never become in progress
		// on top of selected from here.
		if (isPhoneSelected || isPhoneInProgress)
			return;
		isPhoneInProgress = true;
		updateView();
	}

	public void setCloudState(boolean state) {
		if (state != isCloudSelected || isCloudInProgress) {
			isCloudSelected = state;
			isCloudInProgress = false;
			updateView();
		}
	}

	protected void setCloudProgress() {
		if (isCloudSelected || isCloudInProgress)
			return;
		isCloudInProgress = true;
		updateView();
	}

	public void setComplexButtonListener(final ComplexButtonCallback l) {
		listener = l;
	}

	/**
	 * Per target, selected wins over in progress, which wins over idle: selected with progress
	 * still set shows the active icon.
	 */
	private void updateView() {
		if (isCloudSelected) {
			cloud.setIcon(R.drawable.icon_cloud_active);
		} else {
			if (isCloudInProgress) {
				cloud.setIcon(R.drawable.icon_cloud_gray_with_stroke);
			} else {
				cloud.setIcon(R.drawable.icon_cloud_gray);
			}
		}
		if (isPhoneSelected) {
			phone.setIcon(R.drawable.icon_device_active);
		} else {
			if (isPhoneInProgress) {
				phone.setIcon(R.drawable.icon_device_gray_with_stroke);
			} else {
				phone.setIcon(R.drawable.icon_device_gray);
			}
		}
	}
}
