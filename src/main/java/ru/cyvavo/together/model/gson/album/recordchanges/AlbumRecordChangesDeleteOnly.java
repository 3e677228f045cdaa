/*
 * Album change body that carries only a "delete" group of items.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class AlbumRecordChangesDeleteOnly extends AlbumRecordChanges {
    @SerializedName("delete")
    public ItemsChanges delete;
}
