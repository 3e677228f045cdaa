/*
 * Gson model that reads the JSON record object into a RecordResponse, alongside the fields
 * BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.record;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class CreateRecordResponse extends BaseResponse {
    @SerializedName("record")
    public RecordResponse record;
}
