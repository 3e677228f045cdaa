/*
 * Gson model that reads the JSON purchases array into a list of PurchaseResponse items, alongside
 * the fields BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.purchase;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetPurchasesResponse extends BaseResponse {
    @SerializedName("purchases")
    public List<PurchaseResponse> purchases;
}
