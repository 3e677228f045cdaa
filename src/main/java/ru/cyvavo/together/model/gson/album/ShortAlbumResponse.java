/*
 * Minimal album entry: the shared item fields plus the album's id, read from "album_id".
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.ItemBaseResponse;

public class ShortAlbumResponse extends ItemBaseResponse {
    @SerializedName("album_id")
    public String mongoId;
}
