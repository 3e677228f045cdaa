/*
 * Builds a round clickable frame that puts itself into the activity's content view as soon as it
 * is constructed and is then placed by gravity plus margins. The Builder collects the activity and
 * an optional background and hands both to the private constructor, so a button exists only
 * through build(). The constructor attaches the view first and then calls setPosition for the
 * bottom-right corner. setPosition may be called again at any time: it replaces the layout params
 * and so moves the button.
 */
package ru.cyvavo.together.views.floatingbutton;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button floating over the activity: it is added to the activity's content view when
 * built and stays in one of its corners or edge middles (see {@link #setPosition}).
 */
public class FloatingActionButton extends FrameLayout {
    /**
     * Codes run clockwise from top centre. Any other value, including 0, lands at bottom right in
     * setPosition.
     */
    private static final int POSITION_TOP_CENTER = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_RIGHT_CENTER = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;
    private static final int POSITION_BOTTOM_CENTER = 5;
    private static final int POSITION_BOTTOM_LEFT = 6;
    private static final int POSITION_LEFT_CENTER = 7;
    private static final int POSITION_TOP_LEFT = 8;

    /**
     * Space kept from the content view's edges, converted to pixels in setPosition; at a display
     * density of 2.0 it becomes 32 px.
     */
    private static final int MARGIN_DP = 16;

    private FloatingActionButton(Activity activity, Drawable background) {
        super(activity);
        setClickable(true);
        if (background != null) {
            setBackgroundDrawable(background);
        }
        // The button is added without params, so it first gets the content view's defaults, which
        // setPosition replaces at once with wrap-content params.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this);
        setPosition(POSITION_BOTTOM_RIGHT, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Places the button inside the activity's content view.
     *
     * @param position 1 top centre, 2 top right, 3 right centre, 4 bottom right, 5 bottom centre,
     *                 6 bottom left, 7 left centre, 8 top left
     * @param layoutParams size of the button; gravity and margins are set here
     */
    public void setPosition(int position, FrameLayout.LayoutParams layoutParams) {
        // Gravity here is relative to the content view. Codes 4 and unknown codes share the
        // default branch.
        switch (position) {
            case POSITION_TOP_CENTER:
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_TOP_RIGHT:
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case POSITION_RIGHT_CENTER:
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_BOTTOM_CENTER:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_BOTTOM_LEFT:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case POSITION_LEFT_CENTER:
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_TOP_LEFT:
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_RIGHT:
            default:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        // All four sides get the margin, but only the sides facing the chosen edges shift the
        // button; bottom right, for example, stays 16 dp from the bottom and right edges.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
                getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        // The caller's params object itself becomes the view's params, including the gravity and
        // margins written above.
        setLayoutParams(layoutParams);
    }

    public static class Builder {
        private final Activity activity;
        private Drawable background;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setBackgroundDrawable(int drawableResource) {
            // The drawable is loaded here, when it is set. Without this call background stays null
            // and the button gets no background.
            background = activity.getResources().getDrawable(drawableResource);
            return this;
        }

        public FloatingActionButton build() {
            // Each call creates and attaches a new button, so calling build twice puts two buttons
            // on screen.
            return new FloatingActionButton(activity, background);
        }
    }
}
