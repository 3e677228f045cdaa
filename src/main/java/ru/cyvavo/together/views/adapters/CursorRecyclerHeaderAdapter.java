package ru.cyvavo.together.views.adapters;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor, with an optional header row at position 0. With a header,
 * adapter position p shows cursor row p - 1. The cursor is watched while it is set: a change of
 * its data set rebinds the list. A change of its content or its invalidation rebinds nothing: the
 * loaders hand over a fresh cursor, and a rebind would read the old one after its loader closed it.
 */
public abstract class CursorRecyclerHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the header row.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_BASIC = 0;

    private Cursor mCursor;
    private final ContentObserver mChangeObserver = new ChangeObserver();
    private final DataSetObserver mDataSetObserver = new MyDataSetObserver();

    public CursorRecyclerHeaderAdapter(Cursor cursor) {
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public abstract boolean useHeader();

    public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

    /**
     * @param cursor the adapter's cursor, moved to the row of this item
     */
    public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, Cursor cursor);

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Sets a new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        if (old != null) {
            old.unregisterContentObserver(mChangeObserver);
            old.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
        }
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    /**
     * Rows of the cursor, without the header.
     */
    public int getBasicItemCount() {
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount() + (useHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && useHeader()) ? TYPE_HEADER : TYPE_BASIC;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0 && useHeader()) {
            onBindHeaderView(holder, position);
            return;
        }
        int row = useHeader() ? position - 1 : position;
        if (mCursor == null || !mCursor.moveToPosition(row)) {
            throw new IllegalStateException("couldn't move cursor to position " + row);
        }
        onBindBasicItemView(holder, mCursor);
    }

    /**
     * Watches the content behind the cursor; its loader reloads on a change.
     */
    protected class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Rebinds the list when the cursor's data set changes.
     */
    protected class MyDataSetObserver extends DataSetObserver {
        public MyDataSetObserver() {
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    }
}
