/*
 * Builds a GroupForCursorAdapter over a four-row cursor with ids 1 to 4 and reads the shown order
 * back through getItemId at each position. In edit mode, drop and remove rearrange list positions
 * and a swapped-in cursor restores its own order; outside edit mode both calls leave the order as
 * it was.
 */
package ru.cyvavo.together.views.adapters;

import android.app.Application;
import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.R;

import static org.junit.Assert.assertEquals;

/**
 * Reordering and removing rows of the group list maps list positions onto cursor rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupForCursorAdapterReorderTest {
    private GroupForCursorAdapter adapter;

    @Before
    public void setUp() {
        // setUp runs before each test and hands the adapter a fresh cursor, so every test starts
        // from [1, 2, 3, 4].
        adapter = new GroupForCursorAdapter(RuntimeEnvironment.getApplication(), R.layout.album_list_grid_item,
                rows(), new String[]{"durationSeconds"}, new int[]{}, 0);
    }

    private static MatrixCursor rows() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "durationSeconds"});
        for (int id = 1; id <= 4; id++) {
            // durationSeconds is ten times the id, e.g. 30 for id 3; the tests only check _id.
            c.addRow(new Object[]{id, 10 * id});
        }
        return c;
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    @Test
    public void editModeMovesAndRemovesRowsByListPosition() {
        adapter.setEditMode(true);
        // The item at position 0 moves to position 2: taking id 1 out of [1, 2, 3, 4] leaves [2,
        // 3, 4], and inserting it at position 2 gives [2, 3, 1, 4].
        adapter.drop(0, 2);
        assertEquals("[2, 3, 1, 4]", ids().toString());
        // Positions are list positions after the move, not cursor rows.
        adapter.remove(2);
        assertEquals("[2, 3, 4]", ids().toString());
        // Position 2 of [2, 3, 4] holds id 4, which moves to the front, giving [4, 2, 3].
        adapter.drop(2, 0);
        assertEquals("[4, 2, 3]", ids().toString());

        // A new cursor shows its own order again.
        adapter.swapCursor(rows());
        assertEquals("[1, 2, 3, 4]", ids().toString());
    }

    @Test
    public void outsideEditModeTheOrderStays() {
        adapter.setEditMode(false);
        adapter.drop(0, 3);
        adapter.remove(1);
        assertEquals("[1, 2, 3, 4]", ids().toString());
    }
}
