/*
 * Empty-state view for downloads: every constructor inflates the placeholder_downloads layout into
 * this LinearLayout and then centers the inflated children in a vertical stack.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class DownloadsPlaceholder extends LinearLayout {
    public DownloadsPlaceholder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DownloadsPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadsPlaceholder(Context context) {
        super(context);
        init();
    }

    /**
     * Gravity and orientation are set after inflation and apply to the inflated children. No
     * button or listener is wired in this placeholder.
     */
    private void init(){
        inflate(getContext(), R.layout.placeholder_downloads, this);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
    }
}
