/*
 * Base for fetch replies, adding the "last_delete" number, read as a double, to the base response.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class BaseGetResponse extends BaseResponse {
    @SerializedName("last_delete")
    public double lastDelete;
}
