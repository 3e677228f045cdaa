/*
 * Icon and label pair inflated from renderer_info_field. The code-side constructor sets the icon
 * at once, while the XML one keeps whatever the layout sets; setIcon and setLabel look up the
 * child on each call and expect it to exist.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class RendererInfoField extends FrameLayout {

    public RendererInfoField(Context context, int iconResource) {
        super(context);

        inflate(context, R.layout.renderer_info_field, this);
        setIcon(iconResource);
    }

    public RendererInfoField(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.renderer_info_field, this);
    }

    public void setIcon(int iconResource) {
        ((ImageView) findViewById(R.id.renderer_info_icon)).setImageResource(iconResource);
    }

    public void setLabel(String label) {
        ((TextView) findViewById(R.id.renderer_info_label)).setText(label);
    }
}
