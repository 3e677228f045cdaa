package ru.cyvavo.together.views.listview;

/**
 * Small helpers for the scroll effects of the main list.
 */
public final class ScrollUtils {

    private ScrollUtils() {
    }

    /**
     * Clamps value to the range [minValue, maxValue].
     */
    public static float getFloat(final float value, final float minValue, final float maxValue) {
        return Math.min(maxValue, Math.max(minValue, value));
    }
}
