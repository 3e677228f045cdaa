/*
 * Gson model of one sticker image: the url string and the int array from the JSON size key.
 */
package ru.cyvavo.together.model.gson.sticker;

import com.google.gson.annotations.SerializedName;

public class StickerImageResponse {
    @SerializedName("size")
    public int[] sizes;

    @SerializedName("url")
    public String url;
}
