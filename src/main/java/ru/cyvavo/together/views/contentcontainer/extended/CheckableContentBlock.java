/*
 * Adds a CheckBox to a content block. The superclass first runs its own extension hook, then the
 * check box layout is inflated into the container_extension group, and the resulting CheckBox is
 * returned by getExtendedControl.
 */
package ru.cyvavo.together.views.contentcontainer.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;

public class CheckableContentBlock extends ContentContainer {
    private CheckBox checkBox;

    public CheckableContentBlock(Context context) {
        super(context);
    }

    public CheckableContentBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableContentBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void createExtensionView() {
        // getExtendedControl returns null until this method has run, because checkBox is assigned
        // only here.
        super.createExtensionView();
        ViewGroup parent = (ViewGroup) findViewById(R.id.container_extension);

        // With a non-null parent the layout root is attached to container_extension; if that id is
        // not found, parent is null, nothing is attached and the lookup below yields null.
        inflate(getContext(), R.layout.list_check_box, parent);

        checkBox = (CheckBox)findViewById(R.id.records_picker);
    }

    @Override
    public View getExtendedControl() {
        return checkBox;
    }
}
