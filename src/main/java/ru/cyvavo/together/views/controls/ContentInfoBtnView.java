/*
 * Horizontal row inflated from content_btn that gets and sets its label text and icon by looking
 * up each child by id on every call.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class ContentInfoBtnView extends LinearLayout {

    public ContentInfoBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children here, so findViewById
        // later finds cb_label and cb_icon.
        inflate(context, R.layout.content_btn, this);
        setOrientation(HORIZONTAL);
    }

    public void setLabel(final String text)
    {
        TextView lab_v = (TextView)findViewById(R.id.cb_label);
        lab_v.setText(text);
    }

    public String getLabel()
    {
        TextView lab_v = (TextView)findViewById(R.id.cb_label);
        return lab_v.getText().toString();
    }

    public void setIcon(final int resource)
    {
        ImageView img_v = (ImageView)findViewById(R.id.cb_icon);
        // A resource of 0 leaves the current icon as it is rather than clearing it.
        if (resource != 0) {
            img_v.setImageResource(resource);
        }
    }
}
