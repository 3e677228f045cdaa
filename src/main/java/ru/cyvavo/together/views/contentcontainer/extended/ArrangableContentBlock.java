/*
 * Adds an image control to a content block. The superclass first runs its own extension hook, then
 * the arrange image layout is inflated into the container_extension group, and the resulting
 * ImageView is returned by getExtendedControl.
 */
package ru.cyvavo.together.views.contentcontainer.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;

public class ArrangableContentBlock extends ContentContainer {
    private ImageView arrange;

    public ArrangableContentBlock(Context context) {
        super(context);
    }

    public ArrangableContentBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrangableContentBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void createExtensionView() {
        // getExtendedControl returns null until this method has run, because arrange is assigned
        // only here.
        super.createExtensionView();
        ViewGroup parent = (ViewGroup) findViewById(R.id.container_extension);

        // With a non-null parent the layout root is attached to container_extension; if that id is
        // not found, parent is null, nothing is attached and the lookup below yields null.
        inflate(getContext(), R.layout.arrange_image_view, parent);

        arrange = (ImageView)findViewById(R.id.album_list_arrange);
    }

    @Override
    public View getExtendedControl() {
        return arrange;
    }
}
