/*
 * Shared contract for album content views: duration, editable mode, content id and edit-action
 * click listener.
 */
package ru.cyvavo.together.views.contentcontainer;

public interface IAlbumContentBase {
    public void setDuration(int seconds);
    public void setEditable(Boolean flag);
    public void setContentId(int id);
    public int getContentId();
    public void setOnPreviewClickListener(OnEditActionsClickListener l);
}
