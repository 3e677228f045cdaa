/*
 * Changed text item with its id under "text_id", set directly.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class TextChangeAtom extends ChangeAtom {
    @SerializedName("text_id")
    public String id;
}
