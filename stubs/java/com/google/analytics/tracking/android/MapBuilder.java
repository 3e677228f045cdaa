/*
 * Stand-in for the Google Analytics SDK v3 MapBuilder (com.google.analytics.tracking.android),
 * which is not available here. Builds a hit as the protocol's "&"-prefixed field map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> fields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : Long.toString(value));
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
            Double tax, Double shipping, String currencyCode) {
        return new MapBuilder()
                .set("&t", "transaction")
                .set("&ti", transactionId)
                .set("&ta", affiliation)
                .set("&tr", revenue == null ? null : Double.toString(revenue))
                .set("&tt", tax == null ? null : Double.toString(tax))
                .set("&ts", shipping == null ? null : Double.toString(shipping))
                .set("&cu", currencyCode);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
            Double price, Long quantity, String currencyCode) {
        return new MapBuilder()
                .set("&t", "item")
                .set("&ti", transactionId)
                .set("&in", name)
                .set("&ic", sku)
                .set("&iv", category)
                .set("&ip", price == null ? null : Double.toString(price))
                .set("&iq", quantity == null ? null : Long.toString(quantity))
                .set("&cu", currencyCode);
    }

    /**
     * A null value leaves the field out.
     */
    public MapBuilder set(String key, String value) {
        // Unlike the real SDK's set, which drops a null key with a logged warning, this stub
        // stores a null key like any other, since HashMap accepts one; a null value removes the
        // field.
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
