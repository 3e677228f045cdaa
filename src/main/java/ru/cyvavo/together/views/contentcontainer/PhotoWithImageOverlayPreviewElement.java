/*
 * A photo preview that stacks a second snapshot view over the background photo and loads a remote
 * image into it through setOverlay. The first setOverlay call sets the overlay's stub image
 * resource to 0, and a once flag stops this from being repeated. onMeasure sizes the overlay to
 * the background's height and to its width plus getPaddingsByWidth.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class PhotoWithImageOverlayPreviewElement extends BasePhotoPreviewElement implements IPhotoWithImageOverlayPreviewElement {
    private AlbumSnapshotView overlayView;
    /**
     * Becomes true on the first setOverlay call and is never reset.
     */
    private boolean once;
    private View premiumBent;

    public PhotoWithImageOverlayPreviewElement(Context context) {
        super(context);
    }

    public PhotoWithImageOverlayPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void makeInflate() {
        inflate(getContext(), R.layout.photo_with_overlay_preview_element, this);
    }

    @Override
    protected void initView() {
        screenView = (AlbumSnapshotView) findViewById(R.id.frame_background_photo);
        overlayView = (AlbumSnapshotView) findViewById(R.id.frame_overlay);
        premiumBent = findViewById(R.id.premium_bent_photo);
    }

    public void setPremium(boolean isPremium) {
        // The banner is visible when isPremium is false and hidden when it is true.
        if (premiumBent != null) {
            premiumBent.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        }
    }

    public final AlbumSnapshotView getOverlayView() {
        return overlayView;
    }

    @Override
    public void setScreen(String remoteUrl, String localUrl) {
        screenView.setScreen(remoteUrl, localUrl);
    }

    @Override
    public void setOverlay(String url) {
        if (!once) {
            overlayView.setStubImageResource(0);
            once = true;
        }
        // Loads only the remote URL; the local URL argument is passed as null.
        overlayView.setScreen(url, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Unlike the effect preview, the width adds getPaddingsByWidth: a snapshot width of 600
        // with 20 of padding gives an overlay width of 620.
        overlayView.getLayoutParams().width = screenView.getLayoutParams().width + getPaddingsByWidth();
        overlayView.getLayoutParams().height = screenView.getLayoutParams().height;
    }
}
