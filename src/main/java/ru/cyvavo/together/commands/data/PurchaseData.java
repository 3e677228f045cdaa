package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a purchase to validate on the server: the product (SKU) id and the store's purchase
 * token.
 */
public class PurchaseData extends InternalData {

    @SerializedName("productId")
    private String productId;
    @SerializedName("token")
    private String token;

    public PurchaseData(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }
}
