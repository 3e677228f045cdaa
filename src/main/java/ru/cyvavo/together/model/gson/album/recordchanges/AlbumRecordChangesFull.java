/*
 * Album change body holding both the inherited "insert" groups and a "delete" group.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

//всё добавилось вместе
public class AlbumRecordChangesFull extends AlbumRecordChangesInsertOnly {
    @SerializedName("delete")
    public ItemsChanges delete;
}
