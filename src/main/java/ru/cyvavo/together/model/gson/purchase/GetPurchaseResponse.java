/*
 * Gson model that reads the JSON purchase object into a PurchaseResponse, alongside the fields
 * BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.purchase;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetPurchaseResponse extends BaseResponse {
    @SerializedName("purchase")
    public PurchaseResponse purchase;
}
