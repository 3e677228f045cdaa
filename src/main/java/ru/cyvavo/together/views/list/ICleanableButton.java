package ru.cyvavo.together.views.list;

import ru.cyvavo.together.views.controls.IEditTogetherBtnListener;

/**
 * Contract for controls with an edit mode, whose clean and change taps go to one edit listener.
 */
public interface ICleanableButton {
	public void setEditButtonListener(IEditTogetherBtnListener l);
	
	public void setEditMode(boolean value);
	
	public boolean isEditMode();
}
