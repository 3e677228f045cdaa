/*
 * Binds grouped rows into list items that hold a title and a content area, and marks at most one
 * matching row with a checked overlay. Column names come from the constructor's from array: the
 * key first, the total second, and an optional album id third. initColumns resolves them into
 * indices at construction and again in each newView. The mark is matched by album id when baseUri
 * is the by-album URI, and by key string for every other URI. setCheckedKey only stores values, so
 * the mark changes on the next bind.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.views.ListContentArea;
import ru.cyvavo.together.views.ListRendererTitle;

public class GroupByCursorAdapter extends SimpleCursorAdapter {
    
    private LayoutInflater inflater;
    private Uri baseUri;
    private int layoutResId;
    private String keyField;
    private int keyColIndex = -1;
    private String totalField;
    private int totalColIndex = -1;
    private String albumidField;
    private int albumidIndex = -1;
    
    private String checkedKey = null;
    private int checkedAlbumId = -1;

    public GroupByCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Uri uri) {
        super(context, layout, c, from, to, flags);
        baseUri = uri;
        layoutResId = layout;
        inflater = LayoutInflater.from(context);
        // With fewer than two names every field stays null and the indices stay -1. An album id
        // column is taken only when exactly three names are given.
        if (from != null && from.length >= 2) {
            keyField = from[0];
            totalField = from[1];
            if (from.length == 3) albumidField = from[2];
        }
        initColumns(c);
    }
    
    public void setCheckedKey(String key, int albumId) {
        checkedKey = key;
        checkedAlbumId = albumId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Resolving indices again for each new view keeps them valid after the adapter is given a
        // cursor whose column order differs.
        initColumns(cursor);
        return inflater.inflate(layoutResId, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        if (c == null || v == null) return;
        String key = c.getString(keyColIndex);
        int albumId = -1;
        // Rows stay at album id -1 when no album id column was configured or found.
        if (albumidIndex != -1) albumId = c.getInt(albumidIndex);
        View checkedOverlay = v.findViewById(R.id.checked_overlay);
        
        if (baseUri.equals(Contract.CONTENT_URI_BY_ALBUM)) {
            // A -1 on either side never matches, so rows without an album id are never marked. For
            // example, checkedAlbumId 5 marks only rows whose album id is 5.
            if (checkedAlbumId != -1 && albumId != -1 && checkedAlbumId == albumId) {
                checkedOverlay.setVisibility(View.VISIBLE);
            }
            else {
                checkedOverlay.setVisibility(View.GONE);
            }
        } else {
            if (checkedKey != null && checkedKey.equals(key)) {
                checkedOverlay.setVisibility(View.VISIBLE);
            }
            else {
                checkedOverlay.setVisibility(View.GONE);
            }
        }
        
        ListRendererTitle title = (ListRendererTitle) v.findViewById(R.id.title);
        ListContentArea content = (ListContentArea) v.findViewById(R.id.data_renderer_cont);
        //Дата
        title.setKey(key, baseUri.equals(Contract.CONTENT_URI_BY_DATE));
        title.setTotal(c.getInt(totalColIndex));
        title.setAlbumId(albumId);
        // The title receives the raw key, but the content area gets an empty string in place of a
        // null key.
        content.setKey(baseUri, (key != null) ? key : "", albumId);
    }
    
    /**
     * Вычисление номеров колонок в курсоре.
     * @param c
     */
    private void initColumns(Cursor c) {
        // When nothing can be resolved, the previously found indices are kept.
        if (c != null && keyField != null && totalField != null) {
            keyColIndex = c.getColumnIndex(keyField);
            totalColIndex = c.getColumnIndex(totalField);
            if (albumidField != null) albumidIndex = c.getColumnIndex(albumidField);
        }
    }
}
