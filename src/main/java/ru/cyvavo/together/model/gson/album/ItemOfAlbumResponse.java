/*
 * One entry of an album's item list: its id under "item_id" and its type string.
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

public class ItemOfAlbumResponse {
    @SerializedName("item_id")
    public String mongoId;
    @SerializedName("type")
    public String type;
}
