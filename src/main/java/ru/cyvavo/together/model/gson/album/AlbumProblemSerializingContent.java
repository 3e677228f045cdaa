/*
 * Holds the two optional parts, record changes and a list of short album entries, that
 * AlbumProblemDataSerializer writes into one JSON object.
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;

public class AlbumProblemSerializingContent {
    @SerializedName("recordsChanges")
    public AlbumRecordChanges recordsChanges;
    @SerializedName("albums")
    public List<ShortAlbumResponse> albums;
}
