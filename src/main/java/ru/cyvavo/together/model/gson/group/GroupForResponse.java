/*
 * Listing reply whose items are read as the shared base type ItemBaseResponse, so only that type's
 * fields are filled.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.ItemBaseResponse;

public class GroupForResponse extends BaseGroupResponse {
    @SerializedName("items")
    public List<ItemBaseResponse> items;
}
