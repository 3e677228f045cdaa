/*
 * Gson fills these from the message, rc, ts and errors keys; errors stays an untyped JsonObject.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Базовый класс ответа от сервера
 */


public class BaseResponse {
    @SerializedName("message") public String message;
    @SerializedName("rc") public int rc;
    @SerializedName("ts") public double ts;
    @SerializedName("errors") public JsonObject errors;
}
