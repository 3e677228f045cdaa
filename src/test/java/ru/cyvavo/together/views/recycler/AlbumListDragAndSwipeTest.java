package ru.cyvavo.together.views.recycler;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.NestedScrollListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album card's list, wired as AlbumCardFragment wires it: a header row without a handle, then
 * rows that move by their reorder handle and go by a sideways swipe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumListDragAndSwipeTest {
    private static final int ROW = 100;
    private RecyclerView list;
    private final List<int[]> moves = new ArrayList<int[]>();
    private final List<String> dismissed = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(null);
        list.setAdapter(new Rows());

        DragSortRecycler drag = new DragSortRecycler();
        drag.setViewHandleId(R.id.album_item_reorder_icon);
        drag.setFloatingAlpha(0.4f);
        drag.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                moves.add(new int[]{from, to});
            }
        });
        list.addItemDecoration(drag);
        list.addOnItemTouchListener(drag);
        SwipeDismissRecyclerViewTouchListener swipe = new SwipeDismissRecyclerViewTouchListener(list,
                new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return position != 0;
                    }

                    @Override
                    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
                        dismissed.add(Arrays.toString(reverseSortedPositions));
                    }
                });
        swipe.setCustomScrollListener(drag.getScrollListener());
        list.setOnTouchListener(swipe);
        NestedScrollListener scroll = new NestedScrollListener();
        scroll.addOnScrollListener(swipe.makeScrollListener());
        list.setOnScrollListener(scroll);

        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    @Test
    public void rowMovesByItsHandle() {
        // Row 1 (y 100-200) is picked up by its handle and its middle taken past row 2's.
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(MotionEvent.ACTION_MOVE, 20, 200);
        touch(MotionEvent.ACTION_MOVE, 20, 270);
        touch(MotionEvent.ACTION_UP, 20, 270);
        assertEquals(1, moves.size());
        assertEquals("[1, 2]", Arrays.toString(moves.get(0)));

        // Away from the handle a vertical move reorders nothing.
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 200, 170);
        touch(MotionEvent.ACTION_UP, 200, 170);
        assertEquals(1, moves.size());
    }

    @Test
    public void swipedRowGoesButTheHeaderStays() {
        touch(MotionEvent.ACTION_DOWN, 100, 250);
        touch(MotionEvent.ACTION_MOVE, 200, 252);
        touch(MotionEvent.ACTION_MOVE, 400, 252);
        touch(MotionEvent.ACTION_UP, 400, 252);
        assertEquals("[[2]]", dismissed.toString());

        // A short swipe springs back.
        touch(MotionEvent.ACTION_DOWN, 100, 350);
        touch(MotionEvent.ACTION_MOVE, 160, 350);
        touch(MotionEvent.ACTION_UP, 160, 350);
        // The header can't be swiped away.
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 450, 50);
        touch(MotionEvent.ACTION_UP, 450, 50);
        assertEquals("[[2]]", dismissed.toString());
        assertEquals(0f, list.getChildAt(3).getTranslationX(), 0f);
    }

    /**
     * A header row, then ten rows with a reorder handle at their left.
     */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
            if (viewType == 0) {
                View handle = new View(parent.getContext());
                handle.setId(R.id.album_item_reorder_icon);
                row.addView(handle, new LinearLayout.LayoutParams(50, ROW));
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 11;
        }
    }
}
