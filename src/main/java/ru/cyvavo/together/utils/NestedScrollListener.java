package ru.cyvavo.together.utils;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView takes one listener through setOnScrollListener; this one passes every scroll
 * callback on to the listeners added with addOnScrollListener, in the order they were added.
 */
public class NestedScrollListener extends RecyclerView.OnScrollListener {
    private final List<RecyclerView.OnScrollListener> listeners = new ArrayList<RecyclerView.OnScrollListener>();

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        for (RecyclerView.OnScrollListener listener : listeners) {
            listener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        for (RecyclerView.OnScrollListener listener : listeners) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }

    /**
     * Drops every added listener; later scroll callbacks reach none of them.
     */
    public void dispose() {
        listeners.clear();
    }
}
