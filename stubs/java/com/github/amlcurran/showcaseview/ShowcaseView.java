/*
 * Stand-in for ShowcaseView (com.github.amlcurran.showcaseview), which is not available in the
 * form the app uses: the served versions (5.3.0 to 5.4.3) lack setSingleShotId, showHintImage and
 * a public hasShot. A small working overlay: it dims the activity except for a circle around the
 * target, shows a title, a text and an optional hint image, and hides on a tap. A showcase with a
 * single-shot id counts as shot once it has been hidden, and stays so across app starts.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
    private static final String PREFS_SHOTS = "showcase_internal";
    private static final long NO_SHOT_ID = -1;
    private static final int SHOWCASE_RADIUS_DP = 64;

    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int backgroundColor;
    private final float showcaseRadius;
    private final LinearLayout contentBlock;
    private final TextView titleView;
    private final TextView textView;
    private final ImageView hintView;

    private Point showcasePoint;
    private long singleShotId = NO_SHOT_ID;
    private OnShowcaseEventListener listener;

    private ShowcaseView(Context context, int styleRes) {
        super(context);
        // The attributes must be asked for in ascending id order: textColor comes before
        // background.
        TypedArray style = context.obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColor, android.R.attr.background});
        int textColor = style.getColor(0, Color.WHITE);
        backgroundColor = style.getColor(1, 0xCC000000);
        style.recycle();

        setWillNotDraw(false);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        showcaseRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHOWCASE_RADIUS_DP,
                getResources().getDisplayMetrics());

        int padding = (int) showcaseRadius / 2;
        contentBlock = new LinearLayout(context);
        contentBlock.setOrientation(LinearLayout.VERTICAL);
        contentBlock.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hintView = new ImageView(context);
        hintView.setVisibility(GONE);
        contentBlock.addView(titleView);
        contentBlock.addView(textView);
        contentBlock.addView(hintView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(contentBlock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Ties the shot state to this id; a negative id means the showcase is never stored as shot.
     */
    public void setSingleShotId(long shotId) {
        singleShotId = shotId;
    }

    /**
     * Whether the showcase with the current single-shot id was already shown and hidden.
     */
    public boolean hasShot() {
        return singleShotId != NO_SHOT_ID
                && getContext().getSharedPreferences(PREFS_SHOTS, Context.MODE_PRIVATE)
                .getBoolean("hasShot" + singleShotId, false);
    }

    public void setContentTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setContentText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Shows a picture under the text until the showcase is hidden.
     */
    public void showHintImage(int drawableRes) {
        hintView.setImageResource(drawableRes);
        hintView.setVisibility(VISIBLE);
    }

    /**
     * Moves the circle onto the target at once; the text goes to the half of the screen the
     * target is not in.
     */
    public void setShowcase(Target target, boolean animate) {
        showcasePoint = target.getPoint();
        int gravity = showcasePoint != null && showcasePoint.y > getResources().getDisplayMetrics().heightPixels / 2
                ? Gravity.TOP : Gravity.BOTTOM;
        ((FrameLayout.LayoutParams) contentBlock.getLayoutParams()).gravity = gravity;
        contentBlock.requestLayout();
        invalidate();
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        if (singleShotId != NO_SHOT_ID) {
            getContext().getSharedPreferences(PREFS_SHOTS, Context.MODE_PRIVATE).edit()
                    .putBoolean("hasShot" + singleShotId, true).apply();
        }
        OnShowcaseEventListener hideListener = listener;
        if (hideListener != null) {
            hideListener.onShowcaseViewHide(this);
        }
        setVisibility(GONE);
        hintView.setVisibility(GONE);
        if (hideListener != null) {
            hideListener.onShowcaseViewDidHide(this);
        }
    }

    /**
     * A tap anywhere hides the showcase; no touch reaches the activity below while it shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(backgroundColor);
        if (showcasePoint != null) {
            // The overlay is drawn in window coordinates; this view may sit below a status bar.
            int[] location = new int[2];
            getLocationInWindow(location);
            canvas.drawCircle(showcasePoint.x - location[0], showcasePoint.y - location[1], showcaseRadius, eraser);
        }
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }

    public static class Builder {
        private final Activity activity;
        private int styleRes;

        /**
         * The look is the same with either style.
         */
        public Builder(Activity activity, boolean useNewStyle) {
            this.activity = activity;
        }

        public Builder setStyle(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        /**
         * Puts the showcase, hidden, over the whole activity window.
         */
        public ShowcaseView build() {
            ShowcaseView showcaseView = new ShowcaseView(activity, styleRes);
            showcaseView.setVisibility(GONE);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return showcaseView;
        }
    }
}
