/*
 * A full album as read from JSON: the short album entry plus its short id, status, processed
 * number, soundtrack, transition effects, border and item list.
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.album.recordchanges.TransitionChangeAtom;

public class AlbumResponse extends ShortAlbumResponse {
    @SerializedName("short_id")
    public String shortId;
    @SerializedName("status")
    public int status;
    @SerializedName("processed")
    public double processed;
    @SerializedName("soundtrack")
    public SoundtrackInfoResponse soundtrack;
    @SerializedName("effects")
    public List<TransitionChangeAtom> effects;
    @SerializedName("border")
    public int border;
    @SerializedName("items")
    public List<ItemOfAlbumResponse> items;
    /**
     * itemsCount comes from its own key and is not computed from the items list.
     */
    @SerializedName("items_count")
    public int itemsCount;
}
