/*
 * Border from the server with its numeric id, category name and list of images.
 */
package ru.cyvavo.together.model.gson.border;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BorderResponse {
    @SerializedName("border_id")
    public int remoteId;
    @SerializedName("category")
    public String category;
    /**
     * categoryId has no SerializedName and starts at -1, a value Gson keeps when the JSON has no
     * matching key.
     */
    public int categoryId = -1;
    @SerializedName("images")
    public List<BorderImageResponse> images;
}
