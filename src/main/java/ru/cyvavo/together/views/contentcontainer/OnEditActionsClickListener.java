/*
 * Callbacks for the change-preview action and the trim action of a preview element.
 */
package ru.cyvavo.together.views.contentcontainer;

public interface OnEditActionsClickListener {
    void onActionClick();

    void onTrim();
}
