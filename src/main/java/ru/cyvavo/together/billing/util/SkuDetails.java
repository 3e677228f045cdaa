package ru.cyvavo.together.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Play billing describes it (one entry of DETAILS_LIST).
 */
public class SkuDetails {
    final String sku;
    private final String price;
    private final Long priceMicros;
    private final String currency;
    private final String title;

    SkuDetails(String detailsJson) throws JSONException {
        JSONObject o = new JSONObject(detailsJson);
        sku = o.optString("productId");
        price = o.optString("price");
        priceMicros = o.has("price_amount_micros") ? o.getLong("price_amount_micros") : null;
        currency = o.optString("price_currency_code");
        title = o.optString("title");
    }

    /**
     * Formatted price with its currency sign, e.g. "$2.99".
     */
    public String getPrice() {
        return price;
    }

    /**
     * Price in millionths of the currency unit, e.g. 2990000 for 2.99; null when Play gave none.
     */
    public Long getPriceMicros() {
        return priceMicros;
    }

    /**
     * ISO 4217 code, e.g. "USD".
     */
    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }
}
