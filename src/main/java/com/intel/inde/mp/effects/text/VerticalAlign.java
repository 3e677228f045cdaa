/*
 * Holds the three vertical placements that the text overlay effects read in ensureMetrics, with
 * static helpers that convert each one to a position index and back.
 */
package com.intel.inde.mp.effects.text;

public enum VerticalAlign {
    TOP, CENTER, BOTTOM;

    public static int getPosition(VerticalAlign valign) {
        // A null argument throws NullPointerException; -1 is only the starting value, since every
        // constant is mapped.
        int value = -1;

        switch (valign) {
            case TOP:
                value = 0;
                break;
            case CENTER:
                value = 1;
                break;
            case BOTTOM:
                value = 2;
                break;
        }

        return value;
    }

    public static VerticalAlign getAlignByPosition(int valign) {
        // Any int other than 0, 1 or 2 returns null, so callers must check the result before using
        // it.
        VerticalAlign value = null;

        switch (valign) {
            case 0:
                value = VerticalAlign.TOP;
                break;
            case 1:
                value = VerticalAlign.CENTER;
                break;
            case 2:
                value = VerticalAlign.BOTTOM;
                break;
        }

        return value;
    }
}
