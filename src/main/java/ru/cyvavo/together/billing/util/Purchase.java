/*
 * Parses one purchase JSON string into final fields in the package-private constructor. The
 * getters only return those fields, so a Purchase never changes after it is built.
 */
package ru.cyvavo.together.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play billing reports it (the INAPP_PURCHASE_DATA JSON). Purchase state 0 is
 * purchased, 1 cancelled, 2 refunded.
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    /**
     * Throws JSONException only for text that is not a JSON object. Absent keys do not fail
     * because each opt call falls back to a default, so a missing purchaseState reads as 0
     * (purchased).
     */
    Purchase(String purchaseJson) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
