/*
 * Derives two sketch-effect parameters from one integer progress value when the object is built:
 * an intensity of progress divided by ten and a threshold of progress times 25.5, truncated to an
 * int. Both are computed once, and the getters return the stored results.
 */
package ru.cyvavo.together.views.fragments.effects.specific;

public class SketchEffectSpecific extends BaseEffectSpecific {

    private final int progress;

    private int threshold;
    private float intensity;

    public SketchEffectSpecific(int progress) {
        this.progress = progress;
        calcFloatValue();
    }

    private void calcFloatValue() {
        // Example: progress 3 gives intensity 0.3 and threshold 76, since 3 * 25.5 = 76.5
        // truncates to 76. Progress 10 gives 1.0 and 255.
        intensity = progress / 10f;
        threshold = (int) (progress * 25.5);
    }

    public int getThreshold() {
        return threshold;
    }

    public float getIntensity() {
        return intensity;
    }
}
