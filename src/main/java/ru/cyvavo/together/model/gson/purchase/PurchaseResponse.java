/*
 * Gson model of one purchase entry, each field filled from the key in its annotation.
 */
package ru.cyvavo.together.model.gson.purchase;

import com.google.gson.annotations.SerializedName;

public class PurchaseResponse {
    @SerializedName("purchase_id")
    public String purchaseId;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    /**
     * The JSON key is expiration_time even though the field is named endTime.
     */
    @SerializedName("expiration_time")
    public float endTime;
    @SerializedName("start_time")
    public float startTime;
}
