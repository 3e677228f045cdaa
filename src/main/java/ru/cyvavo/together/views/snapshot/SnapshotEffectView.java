/*
 * Square snapshot that applies an image effect once its picture has finished loading. A loading
 * listener records when loading ends, and both applyEffect and every loading end call
 * manageEffect. manageEffect processes the current bitmap on a background executor and posts the
 * result to the view, keeping it only if the same drawable is still shown. effectApplied limits
 * this to a single run per view.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.utils.bimap.BitmapProcessingUtil;

public class SnapshotEffectView extends SnapshotSquareView {
    /**
     * 0 means no effect, and manageEffect returns early.
     */
    private int currentEffectId;
    /**
     * Failed and cancelled loads also count as complete, so the effect pass runs on whatever
     * drawable is present.
     */
    private boolean loadingComplete;
    /**
     * Only ever set to true, so once an effect has started, later applyEffect calls and loads do
     * not start another.
     */
    private boolean effectApplied;

    public SnapshotEffectView(Context context) {
        super(context);
        initListener();
    }

    public SnapshotEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public SnapshotEffectView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initListener();
    }

    private void initListener() {
        // Fills the loadingListener inherited from SnapshotView, which setScreen passes to
        // displayImage. This runs after the super constructor has finished.
        loadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingComplete = false;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                loadingComplete = true;
                manageEffect();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadingComplete = true;
                manageEffect();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadingComplete = true;
                manageEffect();
            }

        };
    }

    private void manageEffect() {
        if (currentEffectId == 0) return;
        if (loadingComplete) {
            // Needs a BitmapDrawable holding a bitmap. Otherwise nothing runs and effectApplied
            // stays false, so a later load can try again.
            if (!effectApplied && getDrawable() != null && getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)getDrawable()).getBitmap()!=null) {
                final BitmapDrawable sourceDrawable = (BitmapDrawable) getDrawable();
                final Bitmap sourceBitmap = sourceDrawable.getBitmap();
                // Captured now so the background task uses this id even if applyEffect changes the
                // field meanwhile.
                final int effectId = currentEffectId;
                CommandRunner.getInstance().getOtherPurposesExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap image = BitmapProcessingUtil.applyEffect(effectId, sourceBitmap, BitmapProcessingUtil.getDefaultSpecific(effectId));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The result is discarded if another image replaced the drawable
                                // while the effect was running.
                                if (getDrawable() == sourceDrawable) setImageBitmap(image);
                            }
                        });
                    }
                });
                // Set before the background work finishes, so calls in the meantime do not start a
                // second run.
                effectApplied = true;
            }
        }
    }

    public void applyEffect(int effectId) {
        currentEffectId = effectId;
        manageEffect();
    }

}
