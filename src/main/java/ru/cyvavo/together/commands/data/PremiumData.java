/*
 * Wraps the name of a premium feature to track, fixed at construction and exposed read-only.
 */
package ru.cyvavo.together.commands.data;

public class PremiumData extends InternalData {

    public static final int ACTION_TRACK_PREMIUM = 3;
    public static final String FIELD_FEATURE = "feature";

    private String feature;

    public PremiumData(String feature) {
        super();
        this.feature = feature;
    }

    public final String getFeature() {
        return feature;
    }
}
