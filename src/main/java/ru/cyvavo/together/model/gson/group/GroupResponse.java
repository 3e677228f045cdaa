/*
 * One group in a grouped reply: its id, title, a "total_items" count stored in total, and its
 * records under "items".
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.record.RecordResponse;

public class GroupResponse {
    @SerializedName("group_id")
    public String groupId;
    @SerializedName("title")
    public String title;
    /**
     * total is read from JSON and not taken from the size of items.
     */
    @SerializedName("total_items")
    public int total;
    @SerializedName("items")
    public List<RecordResponse> items;
}
