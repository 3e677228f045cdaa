package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SnapshotView kept square: its height follows its measured width.
 */
public class SnapshotSquareView extends SnapshotView {

    public SnapshotSquareView(Context context) {
        super(context);
    }

    public SnapshotSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A pass that measures width 0 keeps the parent's result instead of collapsing to 0.
        if (getMeasuredWidth() != 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
