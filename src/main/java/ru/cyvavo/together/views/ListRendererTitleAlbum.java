/*
 * Album title row that inflates its own layout and paints the title label in one of six color
 * resources, picked at random each time a row is built.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Random;

import ru.cyvavo.together.R;

public class ListRendererTitleAlbum extends ListRendererTitle {
    public ListRendererTitleAlbum(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static Random rand;
    private static final int[] colors = {
            R.color.dialog_magenta,
            R.color.dialog_red,
            R.color.dialog_orange,
            R.color.dialog_yellow,
            R.color.dialog_green,
            R.color.dialog_blue,
    };

    @Override
    protected void setLayout(Context context) {
        inflate(context, R.layout.list_renderer_title_album, this);
        // One generator is shared by all album rows and created on first use.
        if(rand == null)
            rand = new Random();
        int index = rand.nextInt(colors.length);
        int color = colors[index];

        TextView label = (TextView) findViewById(R.id.title_label);
        // The label is optional in the layout; without it the chosen color is dropped.
        if (label != null)
            label.setTextColor(getContext().getResources().getColor(color));
    }
}
