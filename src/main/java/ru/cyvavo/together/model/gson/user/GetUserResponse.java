/*
 * Gson model that reads the JSON user object into a UserResponse, alongside the fields
 * BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.user;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetUserResponse extends BaseResponse {
    @SerializedName("user")     public UserResponse user;
}
