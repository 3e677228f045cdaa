/*
 * Adds the album object, read by Gson from the album key, to the BaseGetResponse fields.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.group.BaseGetResponse;

public class GetAlbumDataResponse extends BaseGetResponse {
    @SerializedName("album")
    public AlbumResponse album;
}
