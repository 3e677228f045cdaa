/*
 * Cleanable button that can also show a selected border given as a URI string.
 */
package ru.cyvavo.together.views.controls;

import ru.cyvavo.together.views.list.ICleanableButton;

public interface IBorderCleanableButton extends ICleanableButton
{
    public void setSelectedBorder(String uri);
}
