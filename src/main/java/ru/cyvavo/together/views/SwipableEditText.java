/*
 * EditText that takes focus on touch down but reports every touch as unconsumed and refuses drag
 * events.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class SwipableEditText extends EditText {
    public SwipableEditText(Context context) {
        super(context);
    }

    public SwipableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwipableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        // Focus is requested only on ACTION_DOWN, after the text field has seen the event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }
        // Report the event as unconsumed so parents can still handle swipes
        return false;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning false, including for the drag start, tells the framework this view takes no
        // part in the drag, so dropped content never lands in the field.
        return false;
    }
}
