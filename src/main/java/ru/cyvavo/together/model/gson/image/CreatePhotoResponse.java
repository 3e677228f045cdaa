/*
 * Gson model that reads the JSON image object into an ImageResponse, alongside the fields
 * BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.image;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class CreatePhotoResponse extends BaseResponse {
    @SerializedName("image")
    public ImageResponse photo;
}
