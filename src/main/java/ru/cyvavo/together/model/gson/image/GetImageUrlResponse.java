/*
 * Gson model that reads the JSON image_url string into imageUrl, alongside the fields BaseResponse
 * maps.
 */
package ru.cyvavo.together.model.gson.image;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetImageUrlResponse extends BaseResponse {
    @SerializedName("image_url")
    public String imageUrl;
}
