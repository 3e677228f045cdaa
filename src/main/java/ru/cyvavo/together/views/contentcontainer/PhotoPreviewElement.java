/*
 * A photo preview that inflates its layout, finds the snapshot, duration label, trim button and
 * change-photo button, and forwards button clicks to one OnEditActionsClickListener. Each button
 * is gated by a flag: the change button by the editable state held by the superclass, and the trim
 * button by the trimmable field. Each button is hidden when its flag is false. Durations in
 * seconds are shown as text formatted by TimeUtil.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class PhotoPreviewElement extends BasePhotoPreviewElement implements IPhotoPreviewElement {
    protected ImageView trimIcon;
    private TextView durationText;
    private View changePhoto;
    /**
     * Starts false, so trim clicks are ignored until setTrimable(true); the icon's visibility is
     * only updated when setTrimable runs.
     */
    private boolean trimmable = false;

    public PhotoPreviewElement(Context context) {
        super(context);
    }

    public PhotoPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreviewClickListener(OnEditActionsClickListener listener) {
        // Stores the listener in the superclass field that both click handlers read; with null,
        // clicks do nothing.
        mPreviewListener = listener;
    }

    @Override
    protected void makeInflate() {
        inflate(getContext(), R.layout.photo_preview_element, this);
    }

    @Override
    protected void initView() {
        screenView = (AlbumSnapshotView) findViewById(R.id.frame_background_photo);
        durationText = (TextView) findViewById(R.id.duration_label_photo);
        trimIcon = (ImageView) findViewById(R.id.trim_button_photo);
        changePhoto = findViewById(R.id.change_preview_photo);

        // The click is dropped when no listener is set or the element is not editable, even if the
        // button is visible.
        changePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviewListener != null && editable) {
                    mPreviewListener.onActionClick();
                }
            }
        });
        trimIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviewListener != null && trimmable) {
                    mPreviewListener.onTrim();
                }
            }
        });
    }

    @Override
    public void setEditable(Boolean isEditable) {
        // The superclass updates editable first, and the button's visibility is then derived from
        // it, so the button is GONE when the element is not editable.
        super.setEditable(isEditable);
        changePhoto.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTrimable(boolean isTrimmable) {
        trimmable = isTrimmable;
        trimIcon.setVisibility(trimmable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDuration(int seconds) {
        String time = TimeUtil.secondsToDuration(seconds);
        durationText.setText(time);
    }

    @Override
    public void setScreen(String remoteUrl, String localUrl) {
        screenView.setScreen(remoteUrl, localUrl);
    }
}
