/*
 * Holds one blur radius for an effect. The constructor argument always replaces the default of 13
 * set by the field initializer.
 */
package ru.cyvavo.together.views.fragments.effects.specific;

public class BlurEffectSpecific extends BaseEffectSpecific {
    private static final int DEFAULT_RADIUS = 13;
    private int radius = DEFAULT_RADIUS;

    public BlurEffectSpecific(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }
}
