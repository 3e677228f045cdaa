/*
 * Ids of deleted content as four string lists, for records, texts, images and albums; a missing
 * key leaves its list null.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeletedItemsResponse {
    @SerializedName("records")
    public List<String> records;
    @SerializedName("texts")
    public List<String> texts;
    @SerializedName("images")
    public List<String> images;
    @SerializedName("albums")
    public List<String> albums;
}
