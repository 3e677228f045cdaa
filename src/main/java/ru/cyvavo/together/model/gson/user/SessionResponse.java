/*
 * Gson model that reads the session string from the JSON, alongside the fields BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.user;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class SessionResponse extends BaseResponse {
    @SerializedName("session")  public String session;
}
