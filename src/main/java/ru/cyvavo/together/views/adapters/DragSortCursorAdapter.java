package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleCursorAdapter whose rows can be reordered and removed in the list without touching the
 * cursor: list positions are mapped onto cursor rows. The mapping starts over with every new
 * cursor.
 */
public class DragSortCursorAdapter extends SimpleCursorAdapter {
    /**
     * Cursor row shown at each list position; null while the list matches the cursor.
     */
    private List<Integer> rowOrder;

    public DragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Moves the row at list position from to list position to.
     */
    public void drop(int from, int to) {
        List<Integer> order = getRowOrder();
        if (from == to || from < 0 || from >= order.size() || to < 0 || to >= order.size()) {
            return;
        }
        order.add(to, order.remove(from));
        notifyDataSetChanged();
    }

    /**
     * Takes the row at list position which out of the list.
     */
    public void remove(int which) {
        List<Integer> order = getRowOrder();
        if (which < 0 || which >= order.size()) {
            return;
        }
        order.remove(which);
        notifyDataSetChanged();
    }

    private List<Integer> getRowOrder() {
        if (rowOrder == null) {
            int count = super.getCount();
            rowOrder = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                rowOrder.add(i);
            }
        }
        return rowOrder;
    }

    private int toCursorRow(int position) {
        return (rowOrder == null || position < 0 || position >= rowOrder.size()) ? position : rowOrder.get(position);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        rowOrder = null;
        return super.swapCursor(c);
    }

    @Override
    public int getCount() {
        return rowOrder == null ? super.getCount() : rowOrder.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(toCursorRow(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(toCursorRow(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(toCursorRow(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(toCursorRow(position), convertView, parent);
    }
}
