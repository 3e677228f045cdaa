/*
 * Empty-state placeholder for the date view. Its init, run from the PlaceholderBase constructor,
 * inflates placeholder_by_date, stacks and centers the children vertically, and makes the
 * importVideos button forward clicks to the listener's onImport.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class PlaceholderByDate extends PlaceholderBase {
    public PlaceholderByDate(Context context) {
        super(context);
    }

    public PlaceholderByDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderByDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(){
        inflate(getContext(), R.layout.placeholder_by_date, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The handler reads listener at click time, so a listener set after construction still
        // receives onImport. A click made before any listener is set does nothing.
        Button importBtn = (Button) findViewById(R.id.importVideos);
        importBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onImport();
                }
            }
        });
    }
}
