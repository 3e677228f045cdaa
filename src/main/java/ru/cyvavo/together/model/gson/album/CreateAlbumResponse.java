/*
 * Reply to album creation: the base response fields plus the created album under "album".
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class CreateAlbumResponse extends BaseResponse {
    @SerializedName("album")
    public AlbumResponse album;
}
