package ru.cyvavo.together.utils;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

/**
 * Touch feedback for API 21 and later. Older systems keep the view's background unchanged.
 */
public class Utils {

    /**
     * Wraps the view's current background in a ripple of the theme's highlight colour. A view
     * without a background gets a ripple bounded by the view.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyLollipopRipple(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        TypedValue value = new TypedValue();
        int color = 0x33000000;
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.colorControlHighlight, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        Drawable content = view.getBackground();
        Drawable mask = content == null ? new ColorDrawable(Color.WHITE) : null;
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(color), content, mask));
    }

    /**
     * Sets the given ripple drawable as background on API 21 and later.
     */
    public static void applyLollipopRipple(View view, int rippleResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundResource(rippleResId);
        }
    }

    /**
     * Sets the ripple drawable on API 21 and later, and the plain background before that.
     */
    public static void applyLollipopRipple(View view, int rippleResId, int preLollipopResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundResource(rippleResId);
        } else {
            view.setBackgroundResource(preLollipopResId);
        }
    }
}
