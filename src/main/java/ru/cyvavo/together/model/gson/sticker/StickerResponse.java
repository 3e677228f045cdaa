/*
 * Gson model of one sticker, with remoteId read from sticker_id and images from the images array;
 * categoryId carries no annotation and starts at -1.
 */
package ru.cyvavo.together.model.gson.sticker;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerResponse {
    @SerializedName("sticker_id")
    public int remoteId;
    @SerializedName("category")
    public String category;
    @SerializedName("images")
    public List<StickerImageResponse> images;

    public int categoryId = -1;
}
