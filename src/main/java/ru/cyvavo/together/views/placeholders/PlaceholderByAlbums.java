/*
 * Empty-state placeholder for albums. Its init, run from the PlaceholderBase constructor, inflates
 * placeholder_by_album, stacks and centers the children vertically, and makes the addAlbum button
 * forward clicks to the listener's onCreateAlbum.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class PlaceholderByAlbums extends PlaceholderBase {
    public PlaceholderByAlbums(Context context) {
        super(context);
    }

    public PlaceholderByAlbums(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderByAlbums(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(){
        inflate(getContext(), R.layout.placeholder_by_album, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The handler reads listener at click time, not when it is wired, so a listener set later
        // through setPlaceholderListener still gets the event. With no listener set, the click
        // does nothing.
        Button createAlbum = (Button) findViewById(R.id.addAlbum);
        createAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onCreateAlbum();
                }
            }
        });

    }
}
