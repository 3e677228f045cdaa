/*
 * Callback for a BorderView tap, carrying the tapped view and its border remote id.
 */
package ru.cyvavo.together.views.snapshot;

public interface IBorderClickListener {
    public void onBorderClick(BorderView clickedView, int remoteId);
}
