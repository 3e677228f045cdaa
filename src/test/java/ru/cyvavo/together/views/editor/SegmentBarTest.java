/*
 * Drives a SegmentBar with the range 0 to 100 through synthetic touches on a bar laid out 1000
 * pixels wide, and records every min and max pair the change listener reports. x maps a value to a
 * thumb centre, and drag sends a press there, one move halfway and a release at the target. The
 * tests check the range a drag selects, how many reports a drag gives, and that the min thumb
 * stops at the max thumb when only the release reports.
 */
package ru.cyvavo.together.views.editor;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.views.playback.RangeSeekBar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SegmentBarTest {
    private SegmentBar bar;
    /**
     * Each entry is {min, max} in the order reported, so the last entry is the current range.
     */
    private final List<int[]> reported = new ArrayList<>();
    private float trackLeft, trackWidth;

    @Before
    public void setUp() {
        bar = new SegmentBar(0, 100, RuntimeEnvironment.getApplication());
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer min, Integer max) {
                reported.add(new int[]{min, max});
            }
        });
        // The width is exact, but the height is left to the bar, and setUp then reads it as the
        // thumb size.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        // The thumbs' centres run from half a thumb in from the left edge to half a thumb from the right.
        float thumb = bar.getMeasuredHeight();
        trackLeft = thumb / 2f;
        // For a 40-pixel-tall bar, trackLeft is 20 and trackWidth is 960, so x(25) is 20 + 240 =
        // 260.
        trackWidth = 1000 - thumb;
    }

    private float x(int value) {
        return trackLeft + trackWidth * value / 100f;
    }

    private void drag(int from, int to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(from), y, 0));
        // The move lands halfway along the drag, e.g. at x(12.5) for drag(0, 25), so the thumb
        // travels before the release.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x(from) + x(to)) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x(to), y, 0));
    }

    private void assertLast(int min, int max) {
        int[] last = reported.get(reported.size() - 1);
        assertEquals(min, last[0]);
        assertEquals(max, last[1]);
    }

    @Test
    public void draggingTheThumbsReportsTheChosenRange() {
        // A press at value 0 lands on the min thumb, so only the lower end changes.
        drag(0, 25);
        assertLast(25, 100);
        drag(100, 75);
        assertLast(25, 75);
        // SegmentBar reports while dragging: each drag gave a move and a release.
        assertEquals(4, reported.size());
    }

    @Test
    public void aThumbStopsAtTheOtherAndReportsOnlyOnReleaseWhenAsked() {
        bar.setNotifyWhileDragging(false);
        bar.setSelectedMinValue(20);
        bar.setSelectedMaxValue(40);
        // The min thumb is dragged from 20 toward 90 past the max at 40, so it stops there and the
        // range becomes 40 to 40.
        drag(20, 90);
        // With notifying while dragging turned off, the move reports nothing and only the release
        // adds an entry.
        assertEquals(1, reported.size());
        assertLast(40, 40);
    }
}
