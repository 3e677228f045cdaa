/*
 * Item group that adds a single reference atom next to its items, written under the "before" key.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemsChangesBefore extends ItemsChanges {
    @SerializedName("before")
    public ChangeAtom before;

    public ItemsChangesBefore(List<ChangeAtom> items, ChangeAtom before) {
        super(items);
        this.before = before;
    }
}
