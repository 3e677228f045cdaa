/*
 * Snapshot image that uses the application-wide image loader and builds display options only when
 * none exist yet.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.cyvavo.together.TogetherApplication;

public class AlbumSnapshotView extends SnapshotView {
    public AlbumSnapshotView(Context context) {
        super(context);
        // Only the context-only constructor forces center-crop; instances inflated from XML keep
        // their attribute-defined scale type.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public AlbumSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumSnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initImageLoader() {
        if (imageLoader == null)
            imageLoader = TogetherApplication.getInstance().imageLoader;
        // Checks getOptions() rather than the field, so an override of getOptions decides whether
        // default options get built.
        if (getOptions() == null)
            initOptions();
    }

}
