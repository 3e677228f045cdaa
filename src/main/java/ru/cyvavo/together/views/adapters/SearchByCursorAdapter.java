/*
 * Shows tag suggestions with an icon, a title and a count of videos, reading title and count from
 * the two column names given in from. Titles already in currentTitles are drawn in a different
 * colour and their count view is disabled. convertToString returns the row title, which becomes
 * the text of a picked suggestion.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.cyvavo.together.R;

public class SearchByCursorAdapter extends SimpleCursorAdapter implements Filterable{
    private String titleField;
    private String totalField;
    private int adapterIcon;
    private LayoutInflater inflater;
    /**
     * Titles already chosen by the caller. This list is read on each bind, so changes to it show
     * up on the next rebind.
     */
    private List<String> currentTitles;

    private int titleColIndex = -1;
    private int totalColIndex = -1;

    public SearchByCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int adapterIcon, List<String> currentTitles) {
        super(context, layout, c, from, to, flags);
        this.adapterIcon = adapterIcon;
        this.currentTitles = currentTitles;
        inflater = LayoutInflater.from(context);
        // Field names are set only when exactly two columns are given; otherwise both stay null.
        if (from != null && from.length == 2){
            titleField = from [0];
            totalField = from [1];
        }
        initColumns(c);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Columns can be resolved here because the constructor's cursor may have been null.
        initColumns(cursor);
        View v = inflater.inflate(R.layout.search_tag_grid_item, parent,
                false);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        if (c != null && v != null) {

            TextView title = (TextView)v.findViewById(R.id.search_tag_name);
            TextView total = (TextView)v.findViewById(R.id.search_tag_amongh);
            ImageView icon = (ImageView)v.findViewById(R.id.search_tag_icon);

            if (icon != null) {
                icon.setImageResource(adapterIcon);
            }

            if (title != null && total != null) {
                String name = c.getString(titleColIndex);
                // check if tag is chosen
                boolean enabled = !(currentTitles != null && currentTitles.contains(name));
                title.setText(name);
                if (enabled){
                    title.setTextColor(context.getResources().getColor(R.color.button_hint_gray_color));
                } else {
                    title.setTextColor(context.getResources().getColor(R.color.button_label_text_color));
                }
                int totalCount = c.getInt(totalColIndex);
                // A count above 1 uses the plural string, and 0 or 1 uses the singular. For
                // example, 3 shows "3 " followed by the plural and 1 shows "1 " followed by the
                // singular.
                total.setText(totalCount + " " + (totalCount > 1 ? context.getResources().getString(R.string.videos)
                                : context.getResources().getString(R.string.video)));
                total.setEnabled(enabled);
            }
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Looks the column up by name on every call instead of using the cached index, and falls
        // back to the superclass for a null or closed cursor.
        return cursor != null && !cursor.isClosed() ? cursor.getString(cursor.getColumnIndex(titleField)) : super.convertToString(cursor);
    }

    /**
     * Each index is resolved separately while it is -1, so a column that is missing is looked up
     * again on the next call.
     */
    private void initColumns(Cursor c){
        if (c != null) {
            if (titleColIndex == -1){
                titleColIndex = c.getColumnIndex(titleField);
            }
            if (totalColIndex == -1){
                totalColIndex = c.getColumnIndex(totalField);
            }
        }
    }
}
