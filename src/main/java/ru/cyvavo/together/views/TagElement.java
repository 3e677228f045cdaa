/*
 * Removable tag chip made of a background, a label and a click handler that passes the tag to its
 * RemovableTag callback. init must run after the fields are set, since it reads the callback and
 * the starting label; the one-argument constructor leaves both null, so that tag shows none and
 * ignores clicks.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class TagElement extends FrameLayout {

    protected View view;
    private RemovableTag mCallback;
    private String initlabel;

    public TagElement(Context context, RemovableTag parent, String label) {
        super(context);
        initlabel = label;
        mCallback = parent;
        // With this view as root, inflate returns this view, so the click listener covers the
        // whole tag.
        view = inflate(context, R.layout.tag_element, this);

        init();
    }

    public TagElement(Context context) {
        super(context);

        view = inflate(context, R.layout.tag_element, this);

        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.tag_bckgr);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null)
                    mCallback.onRemove(TagElement.this);
            }
        });
        if(initlabel != null) {
            setLabel(initlabel);
        } else {
            setLabel("none");
        }
    }

    public void setLabel(String text) {
        TextView lab_v = (TextView) findViewById(R.id.te_label);
        lab_v.setText(text);
    }

    /**
     * Reads the text shown on screen, so a tag built without a label returns none.
     */
    public String getLabel() {
        TextView lab_v = (TextView) findViewById(R.id.te_label);
        return lab_v.getText().toString();
    }

    public interface RemovableTag {
        public void onRemove(TagElement tag);
    }
}
