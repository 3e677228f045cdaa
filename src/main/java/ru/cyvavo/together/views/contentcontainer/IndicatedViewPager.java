/*
 * Wraps a NonSwipeViewPager in a RelativeLayout and draws one bullet per page in a row pinned to
 * the bottom, with the current page's bullet white and the rest dark gray. Every constructor runs
 * init, which builds both children. setAdapter sets the pager's offscreen limit to the page count,
 * rebuilds the bullets and jumps to page 0. Swipes reach onPageSelected because the wrapper
 * registers itself as the pager's listener, so replacing that listener through
 * setOnPageChangeListener stops the bullets from following swipes.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class IndicatedViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener {
    /**
     * Created in init and added before the bullet row, so the row, added later to this
     * RelativeLayout, draws on top of it.
     */
    private NonSwipeViewPager mPager;

    /**
     * Holds one TextView bullet per page in page order, so child i belongs to page i; setIndicator
     * casts every child to TextView.
     */
    private LinearLayout mIndicatorsContainer;

    public IndicatedViewPager(final Context context) {
        super(context);
        init();
    }

    public IndicatedViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatedViewPager(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IndicatedViewPager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs in every constructor, so both children exist before any public method is called.
     */
    private void init() {
        mPager = new NonSwipeViewPager(getContext());
        mPager.setOnPageChangeListener(this);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The pager starts with WRAP_CONTENT height; once this layout has a nonzero drawing
        // height, the pager gets that height in pixels and the listener removes itself, so the
        // resize happens once. While the height is 0 the listener stays and tries again on the
        // next layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                getDrawingRect(rect);
                if (rect.height() > 0) {
                    ViewGroup.LayoutParams params = mPager.getLayoutParams();
                    params.height = rect.height();
                    mPager.setLayoutParams(params);
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mIndicatorsContainer = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pins the bullet row to the bottom edge, over the lower part of the pager.
        params.addRule(ALIGN_PARENT_BOTTOM);
        mIndicatorsContainer.setGravity(Gravity.CENTER);
        // The button_margin dimension is used as padding on all four sides of the row.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.button_margin);
        mIndicatorsContainer.setPadding(padding, padding, padding, padding);
        addView(mIndicatorsContainer, params);
    }

    /**
     * A null adapter clears the pager and returns early, leaving the bullets and the current item
     * as they were. Otherwise the offscreen limit equals the page count: with 5 pages, 5 are kept
     * on each side, so every page stays attached to the pager.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mPager != null) {
            if (adapter == null) {
                mPager.setAdapter(adapter);
                return;
            }
            mPager.setOffscreenPageLimit(adapter.getCount());
            mPager.setAdapter(adapter);
        }
        // Bullets are rebuilt for the new count before page 0 is selected, so setIndicator finds a
        // bullet at index 0 to turn white.
        initIndicators(adapter.getCount());
        setCurrentItem(0);
    }

    /**
     * Removes the old bullets first, so repeated setAdapter calls do not add to them; a count of 0
     * leaves the row empty.
     */
    private void initIndicators(int count) {
        mIndicatorsContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView tv = new TextView(getContext());
            // Each bullet is a single bullet character whose size comes from the text_large
            // dimension, applied in pixels.
            tv.setText(Html.fromHtml("\u2022"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_large));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mIndicatorsContainer.addView(tv, params);
        }
    }

    public void setCurrentItem(int item) {
        mPager.setCurrentItem(item);
        setIndicator(item);
    }

    /**
     * Turns the bullet at item white and all others dark gray; an item outside 0..count-1 leaves
     * every bullet gray.
     */
    private void setIndicator(int item) {
        for (int i = 0; i < mIndicatorsContainer.getChildCount(); i++) {
            TextView tv = (TextView) mIndicatorsContainer.getChildAt(i);
            if (i == item) {
                tv.setTextColor(getContext().getResources().getColor(android.R.color.white));
            } else {
                tv.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    /**
     * Sets the left, top and right margins to 0 and the bottom margin to margin pixels, working on
     * the row's existing LayoutParams object.
     */
    public void setIndicatorbottomMargin(int margin) {
        LayoutParams params = (LayoutParams) mIndicatorsContainer.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
    }

    public final int getCurrentItem() {
        // -1 stands for a missing pager.
        return (mPager != null ? mPager.getCurrentItem() : -1);
    }

    /**
     * Returns the pager's child at that index among its attached child views.
     */
    public final View getPageAt(int position) {
        return mPager.getChildAt(position);
    }

    /**
     * Replaces the pager's single listener, which init set to this wrapper; see onPageSelected.
     */
    public final void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (mPager != null) {
            mPager.setOnPageChangeListener(listener);
        }
    }

    /**
     * Passes the flag to the pager, which then blocks or allows touches and toggles its page
     * views, and to the bullet row.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPager.setEnabled(enabled);
        mIndicatorsContainer.setEnabled(enabled);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        setIndicator(position);
    }
}
