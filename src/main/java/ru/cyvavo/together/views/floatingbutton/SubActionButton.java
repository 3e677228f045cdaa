package ru.cyvavo.together.views.floatingbutton;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A button of a {@link FloatingActionMenu}. It is sized when built (its background's own size,
 * or 48 dp without one) so the menu can place it before it is ever laid out.
 */
public class SubActionButton extends FrameLayout {
    private static final int DEFAULT_SIZE_DP = 48;

    private SubActionButton(Activity activity, Drawable background) {
        super(activity);
        setClickable(true);
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                activity.getResources().getDisplayMetrics());
        int width = defaultSize;
        int height = defaultSize;
        if (background != null) {
            setBackgroundDrawable(background);
            if (background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
                width = background.getIntrinsicWidth();
                height = background.getIntrinsicHeight();
            }
        }
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public static class Builder {
        private final Activity activity;
        private Drawable background;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setBackgroundDrawable(Drawable background) {
            this.background = background;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(activity, background);
        }
    }
}
