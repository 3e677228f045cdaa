/*
 * Adds the overall "total_items" count to fetch replies for grouped or sorted lists.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

public class BaseGroupResponse extends BaseGetResponse {
    @SerializedName("total_items")
    public int totalItems;
}
