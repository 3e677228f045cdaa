/*
 * Cleanable button that can also display a soundtrack title.
 */
package ru.cyvavo.together.views.controls;

import ru.cyvavo.together.views.list.ICleanableButton;

public interface ISoundtrackCleanableButton extends ICleanableButton
{
    public void setSoundtrackTitle(String title);
}
