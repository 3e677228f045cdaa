/*
 * Header row for a list section that holds a content provider key, an item total and an album id.
 * The constructor calls setLayout, so a subclass chooses the inflated layout, and that runs before
 * the subclass constructor body. setKey turns the key into a title through ConvertDataUtil, and
 * setTotal writes the count with a singular or plural word.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class ListRendererTitleBase extends RelativeLayout {

    private String cpKey;
    private int total;
    private int albumId;

    public ListRendererTitleBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayout(context);
    }

    protected void setLayout(Context context) {
        inflate(context, R.layout.list_renderer_title, this);
    }

    public void setKey(String cpKey, boolean byDates) {
        this.cpKey = cpKey;
        // A null key is stored but leaves the current title text unchanged.
        if(cpKey != null)
            setTitle( ConvertDataUtil.convertCpKeyToTitle(getContext(), cpKey, byDates));
    }

    public String getKey() {
        return cpKey;
    }

    public void setTitle(String title) {
        TextView v = (TextView) findViewById(R.id.title_label);
        if(v != null) v.setText(title);
    }

    public void setTotal(int total) {
        this.total = total;
        TextView v = (TextView) findViewById(R.id.title_total);
        // Only totals above 1 use the plural string: 3 gives 3 and the videos text, while 0 and 1
        // use the singular.
        if(v != null) v.setText(String.valueOf(total) + " " + (total > 1 ? getResources().getString(R.string.videos) :  getResources().getString(R.string.video)));
    }

    public int getTotal() {
        return total;
    }

    public void setIcon(int resource) {

    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }
}
