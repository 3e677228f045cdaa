package ru.cyvavo.together.views.recycler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a RecyclerView with a vertical list. A row is picked up by touching its
 * handle view (see {@link #setViewHandleId}); a translucent copy of it then follows the finger
 * while the other rows make room where it would land, and on release the listener is told the
 * adapter positions it moved from and to. Rows without the handle can't be picked up and are no
 * drop places. Dragging near the top or bottom edge scrolls the list.
 * <p>
 * Add it both as an item decoration and as an item touch listener.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    /**
     * Part of the list's height, at each end, where dragging scrolls the list.
     */
    private static final float AUTO_SCROLL_AREA = 0.1f;
    private static final float AUTO_SCROLL_STEP = 0.05f;

    private int viewHandleId = View.NO_ID;
    private float floatingAlpha = 0.5f;
    private OnItemMovedListener onItemMovedListener;
    private RecyclerView.OnScrollListener customScrollListener;

    private RecyclerView recyclerView;
    private int selectedPosition = -1;
    private int targetPosition = -1;
    /**
     * The drop position the current layout of the rows shows.
     */
    private int laidOutTarget = -1;
    private int selectedHeight;
    private int fingerY;
    private int fingerOffsetInRow;
    private Bitmap floatingRow;
    private final Rect floatingBounds = new Rect();
    private final Paint floatingPaint = new Paint();

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (customScrollListener != null) {
                customScrollListener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The rows moved under a still finger: the drop place may have changed.
            if (isDragging()) {
                updateTarget(recyclerView);
            }
            if (customScrollListener != null) {
                customScrollListener.onScrolled(recyclerView, dx, dy);
            }
        }
    };

    public DragSortRecycler() {
    }

    public void setViewHandleId(int viewHandleId) {
        this.viewHandleId = viewHandleId;
    }

    /**
     * Opacity, 0 to 1, of the row copy that follows the finger.
     */
    public void setFloatingAlpha(float floatingAlpha) {
        this.floatingAlpha = floatingAlpha;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.onItemMovedListener = listener;
    }

    /**
     * Gets the scroll callbacks that reach {@link #getScrollListener()}, after the drag has used
     * them.
     */
    public void setCustomScrollListener(RecyclerView.OnScrollListener listener) {
        this.customScrollListener = listener;
    }

    /**
     * The listener that must get the list's scroll callbacks, so a drag follows scrolling.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    private boolean isDragging() {
        return selectedPosition != -1;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return startDrag(rv, e);
        }
        return isDragging();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!isDragging()) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloatingRow(rv, (int) e.getY());
                autoScroll(rv);
                updateTarget(rv);
                break;
            case MotionEvent.ACTION_UP:
                moveFloatingRow(rv, (int) e.getY());
                updateTarget(rv);
                int from = selectedPosition;
                int to = targetPosition;
                endDrag(rv);
                if (onItemMovedListener != null) {
                    onItemMovedListener.onItemMoved(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(rv);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean startDrag(RecyclerView rv, MotionEvent e) {
        if (viewHandleId == View.NO_ID) {
            return false;
        }
        int x = (int) e.getX();
        int y = (int) e.getY();
        View row = rv.findChildViewUnder(x, y);
        if (row == null || !isOnHandle(rv, row, x, y)) {
            return false;
        }
        int position = rv.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        recyclerView = rv;
        selectedPosition = position;
        targetPosition = position;
        laidOutTarget = position;
        selectedHeight = row.getHeight();
        fingerOffsetInRow = y - row.getTop();
        floatingRow = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatingRow));
        floatingBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        floatingPaint.setAlpha((int) (255 * floatingAlpha));
        fingerY = y;
        // Keeps parents such as a refresh layout from taking the gesture.
        if (rv.getParent() != null) {
            rv.getParent().requestDisallowInterceptTouchEvent(true);
        }
        rv.invalidateItemDecorations();
        return true;
    }

    private boolean isOnHandle(RecyclerView rv, View row, int x, int y) {
        View handle = row.findViewById(viewHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        rv.offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y);
    }

    private void moveFloatingRow(RecyclerView rv, int y) {
        fingerY = y;
        int top = y - fingerOffsetInRow;
        floatingBounds.offsetTo(floatingBounds.left, top);
        rv.invalidate();
    }

    private void autoScroll(RecyclerView rv) {
        int height = rv.getHeight();
        int step = (int) (height * AUTO_SCROLL_STEP);
        if (fingerY < height * AUTO_SCROLL_AREA && rv.canScrollVertically(-1)) {
            rv.scrollBy(0, -step);
        } else if (fingerY > height * (1 - AUTO_SCROLL_AREA) && rv.canScrollVertically(1)) {
            rv.scrollBy(0, step);
        }
    }

    /**
     * The drop place is past every row whose middle the copy's middle has passed; rows are judged
     * where they would be without the room made for the dragged one.
     */
    private void updateTarget(RecyclerView rv) {
        int floatingMiddle = floatingBounds.centerY();
        int target = selectedPosition;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == selectedPosition
                    || child.findViewById(viewHandleId) == null) {
                continue;
            }
            int middle = (child.getTop() + child.getBottom()) / 2;
            if (position > selectedPosition && position <= laidOutTarget) {
                middle += selectedHeight;
            } else if (position < selectedPosition && position >= laidOutTarget) {
                middle -= selectedHeight;
            }
            if (position > selectedPosition && floatingMiddle > middle) {
                target = Math.max(target, position);
            } else if (position < selectedPosition && floatingMiddle < middle) {
                target = Math.min(target, position);
            }
        }
        if (target != targetPosition) {
            targetPosition = target;
            rv.invalidateItemDecorations();
        }
    }

    private void endDrag(RecyclerView rv) {
        selectedPosition = -1;
        targetPosition = -1;
        laidOutTarget = -1;
        if (floatingRow != null) {
            floatingRow.recycle();
            floatingRow = null;
        }
        recyclerView = null;
        rv.invalidateItemDecorations();
        rv.invalidate();
    }

    /**
     * The dragged row keeps its place but takes no room and is hidden; the row at the drop place
     * gets the dragged row's height as room on the side the row comes from.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        int position = parent.getChildAdapterPosition(view);
        if (!isDragging() || position == RecyclerView.NO_POSITION) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        laidOutTarget = targetPosition;
        if (position == selectedPosition) {
            view.setVisibility(View.INVISIBLE);
            if (targetPosition != selectedPosition) {
                outRect.bottom = -selectedHeight;
            }
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (position == targetPosition) {
            if (targetPosition > selectedPosition) {
                outRect.bottom = selectedHeight;
            } else {
                outRect.top = selectedHeight;
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (isDragging() && floatingRow != null && parent == recyclerView) {
            c.drawBitmap(floatingRow, null, floatingBounds, floatingPaint);
        }
    }
}
