/*
 * Album change body holding a list of insert groups under "insert".
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AlbumRecordChangesInsertOnly extends AlbumRecordChanges {
    @SerializedName("insert")
    public List<ItemsChanges> insert;

    public void addInsertItem(ItemsChanges insertItem) {
        // Null groups are ignored, and the list is created on the first add, so it stays null
        // until something is added.
        if (insertItem == null)
            return;
        if (insert == null)
            insert = new ArrayList<>();
        insert.add(insertItem);
    }
}
