/*
 * A photo preview that draws an effect over its snapshot. setEffectId stores an effect id and
 * optional settings, then applyEffect runs BitmapProcessingUtil on the snapshot's current bitmap
 * and shows the result in a separate overlay ImageView. The effect is drawn only when the snapshot
 * already holds a BitmapDrawable with a bitmap; otherwise the id is stored and nothing appears
 * until setEffectId runs again. onMeasure copies the snapshot's layout size to the overlay.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.bimap.BitmapProcessingUtil;
import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class PhotoWithEffectPreviewElement extends BasePhotoPreviewElement implements IPhotoWithEffectPreviewElement {
    private ImageView overlayView;
    /**
     * Last id passed to setEffectId; 0 until the first call.
     */
    private int effectId;
    /**
     * Replaced on every setEffectId call; when null, applyEffect fills it with
     * BitmapProcessingUtil's default for the current id.
     */
    private BaseEffectSpecific effectSpecific;
    private View premiumBent;

    public PhotoWithEffectPreviewElement(Context context) {
        super(context);
    }

    public PhotoWithEffectPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void makeInflate() {
        inflate(getContext(), R.layout.photo_with_effect_preview_element, this);
    }

    @Override
    protected void initView() {
        screenView = (AlbumSnapshotView) findViewById(R.id.frame_background_photo);
        overlayView = (ImageView) findViewById(R.id.frame_overlay);
        premiumBent = findViewById(R.id.premium_bent_photo);
    }

    @Override
    public void setPremium(boolean isPremium) {
        if (premiumBent != null) {
            // The banner is visible when isPremium is false and hidden when it is true; the null
            // check covers layouts that lack the view.
            premiumBent.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setScreen(String remoteUrl, String localUrl) {
        screenView.setScreen(remoteUrl, localUrl);
    }

    @Override
    public void setEffectId(int effectId, BaseEffectSpecific effectSpecific) {
        this.effectId = effectId;
        this.effectSpecific = effectSpecific;
        applyEffect();
    }

    private void applyEffect() {
        // All four checks must pass: a snapshot view, a drawable, a BitmapDrawable, and a non-null
        // bitmap. Any other drawable type skips the effect.
        if (screenView != null && screenView.getDrawable() != null && screenView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) screenView.getDrawable()).getBitmap() != null) {
            if (effectSpecific == null) {
                effectSpecific = BitmapProcessingUtil.getDefaultSpecific(effectId);
            }
            // The processed bitmap is shown in the overlay view on top of the snapshot.
            overlayView.setImageBitmap(BitmapProcessingUtil.applyEffect(effectId, ((BitmapDrawable) screenView.getDrawable()).getBitmap(), effectSpecific));
        }
    }

    @Override
    public int getEffectId() {
        return effectId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Copies the snapshot's LayoutParams width and height into the overlay's, so both cover
        // the same area; values such as MATCH_PARENT are copied as they are.
        overlayView.getLayoutParams().width = screenView.getLayoutParams().width;
        overlayView.getLayoutParams().height = screenView.getLayoutParams().height;
    }
}
