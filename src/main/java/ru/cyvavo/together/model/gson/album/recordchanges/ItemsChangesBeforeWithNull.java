/*
 * Item group whose "before" field defaults to JsonNull.INSTANCE, a JSON null value, in place of a
 * reference atom.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.JsonNull;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemsChangesBeforeWithNull extends ItemsChanges {
    @SerializedName("before")
    public JsonNull before = JsonNull.INSTANCE;

    public ItemsChangesBeforeWithNull(List<ChangeAtom> items) {
        super(items);
    }
}
