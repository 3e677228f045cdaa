package ru.cyvavo.together.views.floatingbutton;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of sub-buttons that fan out on an arc around a main button. Tapping the main button opens
 * or closes it. Open items live in the activity's content view; each is placed with its centre
 * on a circle around the main button's centre, spread evenly from the start angle to the end
 * angle (degrees, clockwise from the right, as the screen's y axis points down).
 */
public class FloatingActionMenu {
    private static final int RADIUS_DP = 96;
    private static final int ANIMATION_DURATION = 300;

    private final Activity activity;
    private final View mainActionView;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private final List<Item> subActionItems;
    private MenuStateChangeListener stateChangeListener;
    private boolean open;

    private FloatingActionMenu(Activity activity, View mainActionView, int startAngle, int endAngle, List<Item> subActionItems) {
        this.activity = activity;
        this.mainActionView = mainActionView;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.subActionItems = subActionItems;
        this.radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP,
                activity.getResources().getDisplayMetrics());
        mainActionView.setClickable(true);
        mainActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    close(true);
                } else {
                    open(true);
                }
            }
        });
    }

    public void open(boolean animated) {
        if (open) {
            return;
        }
        open = true;
        final ViewGroup content = getContentView();
        int[] contentLocation = new int[2];
        content.getLocationOnScreen(contentLocation);
        int[] center = getMainActionCenter();

        int count = subActionItems.size();
        int sweep = endAngle - startAngle;
        // On a full circle the last item would land on the first, so the arc is split count ways.
        int steps = (Math.abs(sweep) >= 360 || count == 1) ? count : count - 1;
        for (int i = 0; i < count; i++) {
            Item item = subActionItems.get(i);
            double angle = Math.toRadians(startAngle + (steps == 0 ? 0 : sweep * i / (double) steps));
            int itemCenterX = center[0] + (int) Math.round(radius * Math.cos(angle));
            int itemCenterY = center[1] + (int) Math.round(radius * Math.sin(angle));
            item.x = itemCenterX - item.width / 2;
            item.y = itemCenterY - item.height / 2;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(item.width, item.height, Gravity.TOP | Gravity.LEFT);
            lp.setMargins(item.x - contentLocation[0], item.y - contentLocation[1], 0, 0);
            if (item.view.getParent() == null) {
                content.addView(item.view, lp);
            } else {
                item.view.setLayoutParams(lp);
            }
            if (animated) {
                // Starts at the main button's centre and moves out to its place.
                ViewHelper.setTranslationX(item.view, center[0] - itemCenterX);
                ViewHelper.setTranslationY(item.view, center[1] - itemCenterY);
                ViewHelper.setAlpha(item.view, 0f);
                ViewPropertyAnimator.animate(item.view).setListener(null).translationX(0).translationY(0).alpha(1f)
                        .setDuration(ANIMATION_DURATION);
            } else {
                ViewHelper.setTranslationX(item.view, 0);
                ViewHelper.setTranslationY(item.view, 0);
                ViewHelper.setAlpha(item.view, 1f);
            }
        }
        // Told once the items are laid out, so their sizes can be read.
        content.post(new Runnable() {
            @Override
            public void run() {
                MenuStateChangeListener listener = stateChangeListener;
                if (open && listener != null) {
                    listener.onMenuOpened(FloatingActionMenu.this);
                }
            }
        });
    }

    public void close(boolean animated) {
        if (!open) {
            return;
        }
        open = false;
        final ViewGroup content = getContentView();
        int[] center = getMainActionCenter();
        for (final Item item : subActionItems) {
            if (animated) {
                ViewPropertyAnimator.animate(item.view)
                        .translationX(center[0] - (item.x + item.width / 2))
                        .translationY(center[1] - (item.y + item.height / 2))
                        .alpha(0f)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewPropertyAnimator.animate(item.view).setListener(null);
                                // Reopened meanwhile: the item stays.
                                if (!open) {
                                    content.removeView(item.view);
                                }
                            }
                        });
            } else {
                content.removeView(item.view);
            }
        }
        MenuStateChangeListener listener = stateChangeListener;
        if (listener != null) {
            listener.onMenuClosed(this);
        }
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * The sub-buttons in the order they were added; x and y are the screen position of an open
     * item's top-left corner.
     */
    public List<Item> getSubActionItems() {
        return subActionItems;
    }

    /**
     * Lifts the main button and any open items by dy pixels, e.g. above a snackbar.
     */
    public void moveUp(int dy) {
        moveBy(-dy);
    }

    /**
     * Lowers the main button and any open items by dy pixels, undoing {@link #moveUp(int)}.
     */
    public void moveDown(int dy) {
        moveBy(dy);
    }

    private void moveBy(int dy) {
        ViewHelper.setTranslationY(mainActionView, ViewHelper.getTranslationY(mainActionView) + dy);
        if (open) {
            for (Item item : subActionItems) {
                item.y += dy;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.view.getLayoutParams();
                lp.topMargin += dy;
                item.view.setLayoutParams(lp);
            }
        }
    }

    private ViewGroup getContentView() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    private int[] getMainActionCenter() {
        int[] location = new int[2];
        mainActionView.getLocationOnScreen(location);
        location[0] += mainActionView.getWidth() / 2;
        location[1] += mainActionView.getHeight() / 2;
        return location;
    }

    public static class Item {
        public int x;
        public int y;
        public View view;
        private final int width;
        private final int height;

        private Item(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    public static class Builder {
        private final Activity activity;
        private final List<Item> subActionItems = new ArrayList<Item>();
        private int startAngle = 180;
        private int endAngle = 270;
        private View mainActionView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Adds a sub-button; its size is taken from its layout params (as a {@link SubActionButton}
         * has), otherwise from measuring it.
         */
        public Builder addSubActionView(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int width;
            int height;
            if (lp != null && lp.width > 0 && lp.height > 0) {
                width = lp.width;
                height = lp.height;
            } else {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            subActionItems.add(new Item(view, width, height));
            return this;
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder attachTo(View mainActionView) {
            this.mainActionView = mainActionView;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(activity, mainActionView, startAngle, endAngle, subActionItems);
        }
    }
}
