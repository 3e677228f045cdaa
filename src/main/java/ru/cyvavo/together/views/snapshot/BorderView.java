/*
 * Selectable border tile made of a square snapshot and a check box, both inflated from a layout.
 * Tapping either child checks the box and reports the tile and its border id to the registered
 * listener. The caller unchecks other tiles through setChecked. setScreen reloads only when the
 * remote url changes.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class BorderView extends RelativeLayout {
    private SnapshotSquareView imageView;
    private CheckBox checkBox;
    /**
     * Stays -1 until setBorderRemoteId is called, and is passed to the listener as is.
     */
    private int borderRemoteId = -1;
    private IBorderClickListener clickListener;
    /**
     * Last remote url handed to the image, kept to skip redundant loads.
     */
    private String currentUrl = null;

    public BorderView(Context context) {
        super(context);
        initListener();
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public BorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListener();
    }

    private void initListener() {
        // Children must exist before listeners can be attached, so every constructor inflates
        // first.
        inflate(getContext(), R.layout.border_snapshot, this);
        imageView = (SnapshotSquareView) findViewById(R.id.pick_border_image);
        checkBox = (CheckBox) findViewById(R.id.pick_border_check_box);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BorderView.this.checkBox.setChecked(true);
                if (clickListener != null)
                    clickListener.onBorderClick(BorderView.this, borderRemoteId);
            }
        });
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only ever check: a check box tap that toggled it off is forced back to
                // checked.
                BorderView.this.checkBox.setChecked(true);
                if (clickListener != null)
                    clickListener.onBorderClick(BorderView.this, borderRemoteId);
            }
        });
    }


    public void setScreen(String url, String localUrl) {
        // A null url is ignored. Only the remote url is compared, so a change to localUrl alone
        // does not reload.
        if (url != null && !url.equals(currentUrl)) {
            currentUrl = url;
            imageView.setScreen(url, localUrl);
        }
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public void setOnBorderClickListener(IBorderClickListener l) {
        this.clickListener = l;
    }

    public void setBorderRemoteId(int remoteId) {
        borderRemoteId = remoteId;
    }

}
