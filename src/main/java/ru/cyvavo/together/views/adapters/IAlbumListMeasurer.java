/*
 * Setter contract for an album list's item count, item height and header height.
 */
package ru.cyvavo.together.views.adapters;

public interface IAlbumListMeasurer {
    public void setItemCount(int count);
    public void setItemHeight(int itemHeight);
    public void setHeaderHeight(int headerHeight);
}
