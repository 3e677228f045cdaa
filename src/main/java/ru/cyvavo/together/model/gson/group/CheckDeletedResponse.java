/*
 * Fetch reply whose "items" field lists deleted ids by kind.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

public class CheckDeletedResponse extends BaseGetResponse {
    @SerializedName("items")
    public DeletedItemsResponse items;
}
