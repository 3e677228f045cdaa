/*
 * A compound view that inflates an image and a checkbox and reports a click on either one,
 * together with its border id, to an optional listener. Each click leaves the box checked. A click
 * on the checkbox first toggles it, and the shared handler then checks it again. setScreen passes
 * a remote and a local URL to the image only when the remote URL differs from the last one
 * applied. The border id stays -1 until setBorderRemoteId is called.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;

public class StickerView extends RelativeLayout {
    private SnapshotSquareView imageView;
    private CheckBox checkBox;
    private IStickerClickListener clickListener;
    private View.OnClickListener onClickListener;

    private int borderRemoteId = -1;
    /**
     * The last remote URL sent to the image, so that repeated calls with the same URL skip
     * reloading.
     */
    private String currentUrl = null;

    public StickerView(Context context) {
        super(context);
        initListener();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListener();
    }

    private void initListener() {
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(true);
                if(clickListener != null)
                    clickListener.onStickerClick(StickerView.this, borderRemoteId);
                }
        };

        // Inflation must come before the lookups below, or findViewById returns null and attaching
        // the listeners fails.
        inflate(getContext(), R.layout.sticker_snapshot, this);
        imageView = (SnapshotSquareView) findViewById(R.id.pick_border_image);
        checkBox = (CheckBox) findViewById(R.id.pick_border_check_box);
        imageView.setOnClickListener(onClickListener);
        checkBox.setOnClickListener(onClickListener);
    }

    public void setScreen(String remoteUrl, String localUrl) {
        // A null remote URL is ignored entirely, and so is a new local URL alone: setScreen("a",
        // "x") followed by setScreen("a", "y") keeps the first call's image.
        if(remoteUrl != null && !remoteUrl.equals(currentUrl)) {
            currentUrl = remoteUrl;
            imageView.setScreen(remoteUrl, localUrl);
        }
    }

    public void setChecked(boolean isChecked){
        checkBox.setChecked(isChecked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }

    public void setOnBorderClickListener(IStickerClickListener listener){
        clickListener = listener;
    }

    public void setBorderRemoteId(int id) {
        borderRemoteId = id;
    }
}
