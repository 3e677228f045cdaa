/*
 * Contract for a view that hands out one extra control view.
 */
package ru.cyvavo.together.views.contentcontainer.extended;

import android.view.View;

public interface IExtentionControl {
    public View getExtendedControl();
}
