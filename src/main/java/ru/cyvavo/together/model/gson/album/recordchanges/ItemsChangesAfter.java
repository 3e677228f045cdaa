/*
 * Item group that adds a single reference atom next to its items, written under the "after" key.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemsChangesAfter extends ItemsChanges {
    @SerializedName("after")
    public ChangeAtom after;

    public ItemsChangesAfter(List<ChangeAtom> items, ChangeAtom after){
        super(items);
        this.after = after;
    }
}
