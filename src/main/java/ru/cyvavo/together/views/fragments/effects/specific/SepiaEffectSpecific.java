package ru.cyvavo.together.views.fragments.effects.specific;

/**
 * Sepia weights of the red, green and blue channels, each 0.01..1 as chosen in
 * SepiaEffectConfigFragment (defaults 0.7, 0.3, 0.12).
 */
public class SepiaEffectSpecific extends BaseEffectSpecific {
    private final double red;
    private final double green;
    private final double blue;

    public SepiaEffectSpecific(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public double getRed() {
        return red;
    }

    public double getGreen() {
        return green;
    }

    public double getBlue() {
        return blue;
    }
}
