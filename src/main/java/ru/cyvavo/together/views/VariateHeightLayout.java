/*
 * Animates its own height to fit a header plus a number of equal list items, capped at the display
 * height. Each setter ignores unchanged input and then calls resize, which does nothing until a
 * header height is known and otherwise animates from the current measured height to the new
 * target.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.views.adapters.IAlbumListMeasurer;

public class VariateHeightLayout extends FrameLayout implements IAlbumListMeasurer {
    private int totalItems;
    private int headerHeight;
    private int itemheight;

    public VariateHeightLayout(Context context) {
        super(context);
    }

    public VariateHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VariateHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setHeaderHeight(int h) {
        if(h == 0) return;

        if(headerHeight != h) {
            headerHeight = h;

            resize();
        }
    }

    @Override
    public void setItemHeight(int h) {
        if(h == 0) return;

        // Item height only grows: a smaller value after a larger one is ignored, so the tallest
        // item seen sets the row height.
        if(itemheight < h) {
            itemheight = h;

            resize();
        }
    }

    @Override
    public void setItemCount(int count) {
        if(count != totalItems) {
            totalItems = count;

            resize();
        }
    }

    private void resize() {

        if(headerHeight != 0) {

            final int heightTo = calculate();

            // The start is the measured height, not the layout params, so a new resize begins from
            // where the view was last laid out.
            final int heightBeforeAnim = getMeasuredHeight();

            if(heightTo != heightBeforeAnim) {

                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // The last frame sets the exact target, since the int cast could leave it
                        // a pixel short.
                        getLayoutParams().height = interpolatedTime == 1
                                ? heightTo
                                : (int) (heightBeforeAnim + (heightTo - heightBeforeAnim) * interpolatedTime);
                        requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                // Expansion speed of 1dp/ms
                a.setDuration((int)(Math.abs(heightTo - heightBeforeAnim) / getContext().getResources().getDisplayMetrics().density));
                // With density 2, growing from 200 to 500 pixels gives a 150 ms animation.
                startAnimation(a);
            } else {
                // Already at the new height: a resize still running towards an older height stops.
                clearAnimation();
            }
        }
    }

    private int calculate() {
        int listHeight = headerHeight + totalItems*itemheight;
        // A header of 100 and six items of 80 gives 580, unless the display is shorter.
        return Math.min(listHeight, Model.getInstance().deviceInfo.displayHeight);
    }

}
