/*
 * A group of changed items under "items", used as one insert or delete entry.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemsChanges {
    @SerializedName("items")
    public List<ChangeAtom> items;

    public ItemsChanges(List<ChangeAtom> items) {
        this.items = items;
    }

    public void addItem(ChangeAtom insertedItem) {
        // Null atoms are skipped and a null list is replaced on the first add, so the constructor
        // may be given null.
        if(insertedItem == null)
            return;
        if (items == null)
            items = new ArrayList<>();
        items.add(insertedItem);
    }
}
