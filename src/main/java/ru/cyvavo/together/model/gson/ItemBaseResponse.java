/*
 * Fields shared by album, record and image replies; owner_id maps to userMongoId, and the
 * timestamps stay doubles.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.annotations.SerializedName;

public class ItemBaseResponse {
    @SerializedName("owner_id")
    public String userMongoId;
    @SerializedName("created")
    public double created;
    @SerializedName("updated")
    public double updated;
    @SerializedName("duration")
    public float duration;
    @SerializedName("title")
    public String title;
}
