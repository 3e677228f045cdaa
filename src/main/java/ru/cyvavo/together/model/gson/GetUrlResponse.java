/*
 * Adds a url string to the common response fields.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.annotations.SerializedName;

public class GetUrlResponse extends BaseResponse {
    @SerializedName("url")
    public String url;
}
