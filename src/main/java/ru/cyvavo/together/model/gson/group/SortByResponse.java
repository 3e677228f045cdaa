/*
 * Sorted listing reply: the total count from its base plus a flat list of records.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.record.RecordResponse;

public class SortByResponse extends BaseGroupResponse {
    @SerializedName("records")
    public List<RecordResponse> records;
}
