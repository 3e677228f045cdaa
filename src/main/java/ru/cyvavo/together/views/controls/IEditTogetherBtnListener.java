/*
 * Callbacks from editable buttons, for a whole-button click and a clean-icon click, each passing
 * the button itself.
 */
package ru.cyvavo.together.views.controls;

import android.view.View;

public interface IEditTogetherBtnListener
{
    public void onChangeClick(View btn);

    public void onCleanBtnClick(View btn);
}
