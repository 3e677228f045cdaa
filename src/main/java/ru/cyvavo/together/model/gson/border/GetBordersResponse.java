/*
 * Reply listing borders: the base response fields plus the border list read from "borders".
 */
package ru.cyvavo.together.model.gson.border;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetBordersResponse extends BaseResponse {
    @SerializedName("borders")
    public List<BorderResponse> borders;
}
