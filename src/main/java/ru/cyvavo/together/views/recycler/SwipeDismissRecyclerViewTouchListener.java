/*
 * onTouch routes each gesture through onDown, onMove and onUp, and these share the row view, its
 * position, the down coordinates and a VelocityTracker. reset() clears that gesture state at every
 * down, up and cancel. A gesture is claimed at down, becomes a swipe at most once in onMove, and
 * ends in onUp with a slide-out or a spring-back. Each slide-out raises runningDismissAnimations
 * and then goes through collapse, which adds a PendingDismiss. Only the collapse that brings the
 * count back to zero calls reportDismisses, which hands every pending position to the callbacks at
 * once.
 */
package ru.cyvavo.together.views.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-dismiss for the rows of a RecyclerView; set it as the list's touch listener. A row the
 * callbacks allow follows a sideways swipe and fades; swiped past half its width, or flung
 * sideways, it slides out, its height collapses, and the callbacks are told. Rows dismissed while
 * another is still collapsing are reported together, highest position first, once all are done.
 * While the list is being scrolled by the finger, swipes are ignored; for that the list's scroll
 * callbacks must reach {@link #makeScrollListener()}.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked once per ACTION_DOWN with the row's adapter position; false leaves the
     * whole gesture to the list. After onDismiss returns, the dismissed row views get back their
     * offset, alpha and height.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * @param reverseSortedPositions adapter positions of the dismissed rows, highest first
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;
    /**
     * Sideways travel in pixels that a move must exceed before the gesture counts as a swipe.
     */
    private final int touchSlop;
    /**
     * Ten times the platform minimum, in pixels per second, so a flick must be fast to dismiss a
     * row that has not crossed half its width.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * The platform's short animation duration, used for slide-out, spring-back and collapse alike.
     */
    private final long animationTime;
    /**
     * May be null; it receives every scroll callback after the paused flag is updated.
     */
    private RecyclerView.OnScrollListener customScrollListener;

    /**
     * True only while the list reports SCROLL_STATE_DRAGGING; both onDown and onMove check it.
     */
    private boolean paused;
    private float downX;
    private float downY;
    /**
     * Null when the current gesture has no dismissible row; the other down fields only matter
     * while it is set.
     */
    private View downView;
    private int downPosition = RecyclerView.NO_POSITION;
    /**
     * Set at most once per gesture; from then on moves are consumed and the row follows the
     * finger.
     */
    private boolean swiping;
    private VelocityTracker velocityTracker;

    /**
     * Rows that slid out, kept until the last running dismissal ends; reset() does not touch this
     * list.
     */
    private final List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Raised when a slide-out starts and lowered when its collapse ends. Example: two rows
     * dismissed in quick succession take it to 1, 2, then 1 after the first collapse; nothing is
     * reported until it reaches 0.
     */
    private int runningDismissAnimations;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 10;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Gets the scroll callbacks that reach {@link #makeScrollListener()}, after this listener has
     * used them.
     */
    public void setCustomScrollListener(RecyclerView.OnScrollListener listener) {
        customScrollListener = listener;
    }

    /**
     * A scroll listener for the list: swipes pause while the finger scrolls the list.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any other state, including settling after a fling, lets swipes through again.
                paused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
                if (customScrollListener != null) {
                    customScrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (customScrollListener != null) {
                    customScrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        };
    }

    /**
     * A down always returns false so the list still sees taps and scrolls. Only moves after a
     * swipe starts, and the up that ends a swipe, are consumed. Other masked actions, such as a
     * second pointer, fall through to false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                return onUp(event);
            case MotionEvent.ACTION_CANCEL:
                if (downView != null && swiping) {
                    animateBack(downView);
                }
                // Ends the gesture whether or not it was a swipe, so later moves are ignored until
                // the next down.
                reset();
                return false;
        }
        return false;
    }

    private void onDown(MotionEvent event) {
        // Drops any tracker left from a gesture that never got an up or a cancel.
        reset();
        if (paused) {
            return;
        }
        View row = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (row == null) {
            return;
        }
        // Rows without a known adapter position are left alone.
        int position = recyclerView.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION || !callbacks.canDismiss(position)) {
            return;
        }
        downView = row;
        downPosition = position;
        downX = event.getRawX();
        downY = event.getRawY();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private boolean onMove(MotionEvent event) {
        // A down on no dismissible row leaves downView and the tracker null. A drag of the list
        // that starts mid-gesture also stops the swipe here.
        if (downView == null || velocityTracker == null || paused) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        // Example with a 16-pixel slop: dx 20, dy 8 starts a swipe (20 > 16, 8 < 10); dx 20, dy 12
        // does not, and the list may scroll instead.
        if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            swiping = true;
            // Also keeps the list's ancestors from intercepting the rest of the gesture.
            recyclerView.requestDisallowInterceptTouchEvent(true);
            // The list stops its own handling of this gesture.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            recyclerView.onTouchEvent(cancel);
            // The copy comes from MotionEvent's pool, so it is given back as soon as the list has
            // seen it.
            cancel.recycle();
        }
        if (!swiping) {
            return false;
        }
        // Floored at 1 so an unmeasured row cannot divide by zero.
        int width = Math.max(1, downView.getWidth());
        ViewHelper.setTranslationX(downView, deltaX);
        // Alpha falls linearly to 0 at half the width: on a 400-pixel row, dx 100 gives 1 -
        // 200/400 = 0.5, and dx 200 or more gives 0.
        ViewHelper.setAlpha(downView, Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
        return true;
    }

    private boolean onUp(MotionEvent event) {
        // An up with no claimed row only clears state, leaving the click to the list.
        if (downView == null || velocityTracker == null) {
            reset();
            return false;
        }
        // Saved because reset() clears swiping before the return.
        boolean wasSwiping = swiping;
        float deltaX = event.getRawX() - downX;
        velocityTracker.addMovement(event);
        // Velocities in pixels per second, matching the units of the fling limits.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float velocityY = velocityTracker.getYVelocity();
        int width = downView.getWidth();

        boolean dismiss = false;
        boolean toRight = false;
        // Integer division: a 401-pixel row needs more than 200 pixels of travel.
        if (Math.abs(deltaX) > width / 2 && swiping) {
            dismiss = true;
            toRight = deltaX > 0;
        } else if (swiping && minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                && Math.abs(velocityY) < Math.abs(velocityX)
                && (velocityX < 0) == (deltaX < 0)) {
            // A fling counts only in the direction the row was already swiped.
            dismiss = true;
            // By the check above this equals the swipe's direction.
            toRight = velocityX > 0;
        }

        // Copied because reset() clears the fields while the animation listener runs later.
        final View view = downView;
        final int position = downPosition;
        if (dismiss) {
            // Counted at slide-out start, so a collapse ending meanwhile cannot report while this
            // row is still in flight.
            runningDismissAnimations++;
            ViewPropertyAnimator.animate(view).translationX(toRight ? width : -width).alpha(0f)
                    .setDuration(animationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // animate() returns the view's shared animator, so the listener is
                            // cleared before a later animation on this row can fire it again.
                            ViewPropertyAnimator.animate(view).setListener(null);
                            collapse(view, position);
                        }
                    });
        } else if (swiping) {
            animateBack(view);
        }
        reset();
        // True only for a swipe, so a plain tap still reaches the list.
        return wasSwiping;
    }

    private void animateBack(View view) {
        // Clearing the listener keeps an earlier dismiss listener from firing after a spring-back.
        ViewPropertyAnimator.animate(view).translationX(0).alpha(1f).setDuration(animationTime).setListener(null);
    }

    /**
     * Shrinks the row to nothing, then reports it; the row view is restored afterwards, since the
     * list will use it again.
     */
    private void collapse(final View view, int position) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();
        // Saves the layout height, such as WRAP_CONTENT, not the measured pixels, so restoring
        // gives back the row's own sizing.
        pendingDismisses.add(new PendingDismiss(position, view, lp.height));

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to end reports, covering every row dismissed meanwhile.
                runningDismissAnimations--;
                if (runningDismissAnimations == 0) {
                    reportDismisses();
                }
            }
        });
        animator.start();
    }

    private void reportDismisses() {
        // Copied and cleared before onDismiss, so a dismissal that starts afterwards begins a
        // fresh batch.
        List<PendingDismiss> done = new ArrayList<PendingDismiss>(pendingDismisses);
        pendingDismisses.clear();
        // Highest first: positions 2 and 5 become [5, 2], so removing items in that order keeps
        // the lower positions valid.
        Collections.sort(done);
        int[] positions = new int[done.size()];
        for (int i = 0; i < done.size(); i++) {
            positions[i] = done.get(i).position;
        }
        callbacks.onDismiss(recyclerView, positions);

        // Restored only after onDismiss, so the rows stay hidden until the callback has run.
        for (PendingDismiss pending : done) {
            ViewHelper.setAlpha(pending.view, 1f);
            ViewHelper.setTranslationX(pending.view, 0);
            ViewGroup.LayoutParams lp = pending.view.getLayoutParams();
            lp.height = pending.originalLayoutHeight;
            pending.view.setLayoutParams(lp);
        }
    }

    /**
     * Clears per-gesture state only; the pending list and the running count survive, so a new
     * swipe can start while rows still collapse.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = RecyclerView.NO_POSITION;
        downX = 0;
        downY = 0;
        swiping = false;
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;
        final int originalLayoutHeight;

        PendingDismiss(int position, View view, int originalLayoutHeight) {
            this.position = position;
            this.view = view;
            this.originalLayoutHeight = originalLayoutHeight;
        }

        /**
         * Subtraction cannot overflow: onDown rejects NO_POSITION, so every stored position is
         * non-negative.
         */
        @Override
        public int compareTo(PendingDismiss other) {
            // Highest position first.
            return other.position - position;
        }
    }
}
